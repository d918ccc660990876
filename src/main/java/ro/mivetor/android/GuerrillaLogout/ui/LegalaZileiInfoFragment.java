/*
 * Shows a legala zilei row through InfoFragment, dated by its pubdate column, with its url below
 * the description.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

/**
 * A page of legala zilei.
 */
public class LegalaZileiInfoFragment extends InfoFragment {

    public LegalaZileiInfoFragment() {
        super("title", "pubdate", "description", "url");
    }

    public static LegalaZileiInfoFragment newInstance() {
        return new LegalaZileiInfoFragment();
    }
}
