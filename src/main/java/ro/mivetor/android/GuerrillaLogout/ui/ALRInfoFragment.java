package ro.mivetor.android.GuerrillaLogout.ui;

/**
 * A page of an artist la Reboot.
 */
public class ALRInfoFragment extends InfoFragment {

    public ALRInfoFragment() {
        super("fulltitle", "sdate", "description", "video_url");
    }

    public static ALRInfoFragment newInstance() {
        return new ALRInfoFragment();
    }
}
