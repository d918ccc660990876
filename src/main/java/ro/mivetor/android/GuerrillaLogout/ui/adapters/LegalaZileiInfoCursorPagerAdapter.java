/*
 * Supplies a ViewPager with one LegalaZileiInfoFragment per row of a cursor, passing the row's
 * columns as string arguments keyed by column name. The pager reads getCount for the page total
 * and getItem to build each page; changeCursor replaces the cursor and asks the pager to refresh
 * when the new cursor differs.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import ro.mivetor.android.GuerrillaLogout.ui.LegalaZileiInfoFragment;

public class LegalaZileiInfoCursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private FragmentActivity activity;

    public LegalaZileiInfoCursorPagerAdapter(FragmentActivity activity, Cursor cursor) {
        super(activity.getSupportFragmentManager());
        this.cursor = cursor;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int i) {
        if (cursor == null)
            return null;

        cursor.moveToPosition(i);

        LegalaZileiInfoFragment frag;
        try {
            frag = LegalaZileiInfoFragment.newInstance();
        } catch (Exception ex) {
            // Fragment creation failures are rethrown unchecked, ending the page build.
            throw new RuntimeException(ex);
        }

        String[] columns = cursor.getColumnNames();
        Bundle bundle = new Bundle();
        for (int j = 0; j < columns.length; j++) {
            bundle.putString(columns[j], cursor.getString(j));
        }
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }


    public void changeCursor(Cursor c) {

        // A call with the cursor already held does nothing, so no refresh is triggered.
        if (this.cursor != c) {

            this.cursor = c;

            notifyDataSetChanged();
        }
    }
    public Cursor getCursor() {
        return cursor;
    }
}
