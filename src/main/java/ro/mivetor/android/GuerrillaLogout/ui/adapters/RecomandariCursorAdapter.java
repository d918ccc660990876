/*
 * Fills recomandare_list_item rows from a cursor, turning the current row into a Recomandare
 * through RecomandariDAO. Each row shows the title, the description and a month and day date pair,
 * all in the NeoSans face loaded once in the constructor. The date comes from efdate when that is
 * non-empty and from rdate otherwise, and AppData.Utils formats both labels.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.dao.RecomandariDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Recomandare;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class RecomandariCursorAdapter extends CursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(RecomandariCursorAdapter.class);

    Typeface txtTypeface;
    Typeface headerTypeface;

    private LayoutInflater mInflater;
    private Context context;



    public RecomandariCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return   mInflater.inflate(R.layout.recomandare_list_item, viewGroup, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // If the cursor is null, or the DAO returns null for the row, the view keeps what an
        // earlier bind put in it.
        if(cursor == null) return;

        Recomandare item = RecomandariDAO.populateFromCursor(cursor);

        if(item == null) return;

        LinearLayout v = (LinearLayout) view;

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView description = (TextView) v.findViewById(R.id.description);


        title.setText(item.title);
        title.setTypeface(txtTypeface);

        description.setText(item.description);
        description.setTypeface(txtTypeface);

        TextView pubdate = (TextView) v.findViewById(R.id.pubdate);
        TextView pubdate_day = (TextView) v.findViewById(R.id.pubdate_day);
        // Writes all three date strings of every bound row to the debug log.
        Log.d(TAG,  item.efdate + ", " + item.etdate + ", " + item.rdate + " ");
        // efdate is checked with isEmpty, so it has to be non-null here. For example, if efdate is
        // "" the month and day come from rdate. The month label is upper-cased after formatting.
        pubdate.setText(AppData.Utils.monthFormat(item.efdate.isEmpty() ? item.rdate : item.efdate).toUpperCase());
        pubdate_day.setText(AppData.Utils.dayFormat(item.efdate.isEmpty() ? item.rdate : item.efdate));

        pubdate.setTypeface(txtTypeface);
        pubdate_day.setTypeface(txtTypeface);

        // Removes any long-click handler and turns off long presses on the row.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
    }

}
