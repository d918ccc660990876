/*
 * Pages through a cursor, creating one RecomandareInfoFragment per row. Each fragment's arguments
 * Bundle holds all columns of that row, keyed by column name and stored as strings. getCount
 * follows the cursor's row count, and changeCursor swaps in another cursor and tells the pager to
 * refresh.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import ro.mivetor.android.GuerrillaLogout.ui.RecomandareInfoFragment;

public class RecomandareInfoCursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;
    private FragmentActivity activity;

    public RecomandareInfoCursorPagerAdapter(FragmentActivity activity, Cursor cursor){
        super(activity.getSupportFragmentManager());
        this.cursor = cursor;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {

        if(cursor == null) return null;

        // Moves to the requested row so the getString calls below read that row's values.
        cursor.moveToPosition(position);

        RecomandareInfoFragment frag = null;

        try {
            // Any exception from the factory is rethrown unchecked, because getItem cannot declare
            // checked exceptions.
            frag = RecomandareInfoFragment.newInstance();
        }catch (Exception ex){
            throw  new RuntimeException(ex);
        }

        String columns[] = cursor.getColumnNames();

        Bundle bundle = new Bundle();

        // Every column is read with getString whatever its type, so the fragment receives text
        // only.
        for(int i = 0; i < columns.length; i++){
            bundle.putString(columns[i], cursor.getString(i));
        }

        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    public void changeCursor(Cursor c){
        // Passing the current cursor again is ignored, which avoids an extra refresh.
        if(this.cursor != c){
            this.cursor = c;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(){
        return cursor;
    }
}
