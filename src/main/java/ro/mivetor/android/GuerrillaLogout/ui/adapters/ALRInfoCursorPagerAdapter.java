/*
 * Serves a ViewPager with one ALRInfoFragment per cursor row, handing each fragment that row's
 * columns as string arguments. The pager reads getCount for the page total and getItem for each
 * page it builds; changeCursor swaps the data source and tells the pager to rebuild.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import ro.mivetor.android.GuerrillaLogout.ui.ALRInfoFragment;

public class ALRInfoCursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private FragmentActivity activity;

    public ALRInfoCursorPagerAdapter(FragmentActivity activity, Cursor cursor) {
        super(activity.getSupportFragmentManager());
        this.cursor = cursor;
        this.activity = activity;
    }


    @Override
    public ALRInfoFragment getItem(int i) {
        if (cursor == null)
            return null;

        // Positions the cursor on row i; the column loop below reads whatever row this leaves it
        // on.
        cursor.moveToPosition(i);

        ALRInfoFragment frag;
        try {
            frag = ALRInfoFragment.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        String[] columns = cursor.getColumnNames();
        Bundle bundle = new Bundle();
        // Every column becomes a Bundle entry keyed by its name and read with getString, so
        // numeric columns arrive as text.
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

        if (this.cursor != c) {

            this.cursor = c;

            notifyDataSetChanged();
        }
    }
    public Cursor getCursor() {
        return cursor;
    }
}
