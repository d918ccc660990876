/*
 * Supplies a fixed four-tab pager, creating a RecomandariTabFragment for each tab index and
 * choosing titles by position. The notification flag given to the constructor reaches only the
 * first fragment this adapter creates.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ro.mivetor.android.GuerrillaLogout.ui.RecomandariTabFragment;

public class RecomandariAdapter extends FragmentStatePagerAdapter {

    boolean notifLoaded = false;
    boolean fromNotif = false;

    public RecomandariAdapter(FragmentManager fm, boolean notif) {
        super(fm);
        fromNotif = notif;
    }

    @Override
    public Fragment getItem(int i) {

        // If notif is true, the first getItem call gets true whatever its index. Every later call,
        // including pages that are recreated, gets false, because notifLoaded stays set.
        Fragment fragment = RecomandariTabFragment.newInstance(i, fromNotif && !notifLoaded);

        notifLoaded = true;

        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position){
            // default falls into case 0, so an out-of-range position gets the first tab's title.
            default:
            case 0:
                title = "TOATE";
                break;
            case 1:
                title = "LOCURI DE PETRECUT TIMPUL";
                break;
            case 2:
                title = "LOCURI DE PARCAT INTELECTUL";
                break;
            case 3:
                title = "RECOMANDATE";
                break;
        }

        return title;
    }
}
