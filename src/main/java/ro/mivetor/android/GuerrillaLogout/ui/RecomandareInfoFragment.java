/*
 * Shows a recommendation row through InfoFragment, dated by its efdate column, with its url below
 * the description.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

/**
 * A page of a recommendation.
 */
public class RecomandareInfoFragment extends InfoFragment {

    public RecomandareInfoFragment() {
        super("title", "efdate", "description", "url");
    }

    public static RecomandareInfoFragment newInstance() {
        return new RecomandareInfoFragment();
    }
}
