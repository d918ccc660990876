package ro.mivetor.android.GuerrillaLogout.ui;

/**
 * A page of a news item.
 */
public class StireInfoFragment extends InfoFragment {

    public StireInfoFragment() {
        super("title", "rdate", "content_src", "url");
    }

    public static StireInfoFragment newInstance() {
        return new StireInfoFragment();
    }
}
