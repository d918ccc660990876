/*
 * Binds cursor rows into list items that show a title and a shortened description, grouped under
 * week headers. For each row bindView builds the model through ArtistiLaRebootDAO, compares its
 * id_week with the previous row's, and shows a header only on the first row of a week. When sdate
 * parses, a shown header spans Monday to Sunday of the week containing it. The two typefaces are
 * loaded once in the constructor and reused for every row.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData.Utils;
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.ArtistiLaReboot;

import static ro.mivetor.android.GuerrillaLogout.util.LogUtils.makeLogTag;

public class ArtistiLaRebootCursorAdapter extends CursorAdapter {

    private static final String TAG = makeLogTag(ArtistiLaRebootCursorAdapter.class);
    private Context context;
    private LayoutInflater mInflater;
    Typeface txtTypeface, headerTypeface;



    public ArtistiLaRebootCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.alr_list_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor == null) return;


        ArtistiLaReboot item = ArtistiLaRebootDAO.populateFromCursor(cursor);
        if (item == null) return;

        int position = cursor.getPosition();

        final LinearLayout row = (LinearLayout) view;
        TextView title = (TextView)row.findViewById(R.id.artist);
        TextView lyric = (TextView)row.findViewById(R.id.song);
        TextView mHeader = (TextView)row.findViewById(R.id.header);

        if (mHeader != null){
            mHeader.setText(item.sdate);
        }

        title.setText(item.fulltitle);
        // Trimmed descriptions over 120 characters are cut to their first 120 plus "..."; a
        // 150-character text shows 120 characters and the ellipsis, while a 90-character one shows
        // whole.
        lyric.setText(item.description.trim().length() > 120 ? item.description.trim().substring(0, 120) + "..." : item.description.trim());

        title.setTypeface(txtTypeface);
        lyric.setTypeface(txtTypeface);
        // Rows are recycled, so the header is made visible again before the comparison below may
        // hide it; otherwise a header hidden for an earlier binding would stay hidden.
        mHeader.setVisibility(View.VISIBLE);


        //GROUP BY WEEK
        if (position > 0) {
            // Steps back to read the previous row, then forward again so the cursor is left on the
            // row being bound.
            cursor.moveToPrevious();

            ArtistiLaReboot item_prev = ArtistiLaRebootDAO.populateFromCursor(cursor);
            cursor.moveToNext();

            if (item_prev.id_week.equalsIgnoreCase(item.id_week)) {
                mHeader.setVisibility(View.GONE);
            }
        }



        if (mHeader.getVisibility() != View.GONE){
            mHeader.setText(Utils.dateFormat(item.sdate));
            mHeader.setTypeface(headerTypeface);
            mHeader.setBackgroundResource(R.color.ContentRed);

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try
            {
                calendar.setTime(dateFormat.parse(item.sdate));

                int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; //-1 so that Sunday is 0 and Monday is 1

                //Sunday counts as the last day of the week
                if (currentDayOfWeek==0) currentDayOfWeek=7;

                // A Wednesday has currentDayOfWeek 3, so adding 1-3 = -2 days lands on Monday; a
                // Sunday has 7 and moves back 6 days to the Monday before it.
                calendar.add(Calendar.DATE, 1-(currentDayOfWeek)); // Monday of that week

                Calendar calendar2 = (Calendar)calendar.clone();
                // Six days after that Monday is the Sunday ending the week, the second bound of
                // the header range.
                calendar2.add(Calendar.DATE, 6);

                mHeader.setText(Utils.dateFormat(dateFormat.format(calendar.getTime()))+ " - " + Utils.dateFormat(dateFormat.format(calendar2.getTime())));
            }
            catch (ParseException e)
            {
                // If sdate does not parse as yyyy-MM-dd, the header keeps the single formatted
                // date set above.
                e.printStackTrace();
            }


        }


        // Rows in this list take no long clicks.
        row.setOnLongClickListener(null);
        row.setLongClickable(false);

    }
}
