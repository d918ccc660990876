/*
 * Renders each cursor row as a stiri_list_item view that shows only the title of the Stire that
 * StiriDAO builds from the current row. newView inflates the row layout, and bindView refills it
 * each time the list reuses a view.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.db.dao.StiriDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Stire;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class StiriCursorAdapter extends CursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(StiriCursorAdapter.class);

    Typeface txtTypeface;
    Typeface headerTypeface;

    private LayoutInflater mInflater;
    private Context context;



    /**
     * The typefaces are loaded once per adapter instead of once per row.
     */
    public StiriCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated without attaching, because the list adds the view itself while still using
        // viewGroup for layout params.
        return   mInflater.inflate(R.layout.stiri_list_item, viewGroup, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A null cursor, or a row the DAO turns into null, leaves the view as an earlier bind left
        // it.
        if(cursor == null) return;

        Stire item = StiriDAO.populateFromCursor(cursor);

        if(item == null) return;

        LinearLayout v = (LinearLayout) view;

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(item.title);
        title.setTypeface(txtTypeface);

        // Clears the long-click handler and turns off long presses, so a recycled row cannot keep
        // one.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
    }
}
