/*
 * Binds cursor rows into list items showing a title, a shortened description and the publication
 * date split into an upper-cased month label and a day label. Each row is rebuilt through
 * LegalaZileiDAO and styled with the text typeface loaded once in the constructor.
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
import ro.mivetor.android.GuerrillaLogout.config.AppData.Utils;
import ro.mivetor.android.GuerrillaLogout.db.dao.LegalaZileiDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.LegalaZilei;

import static ro.mivetor.android.GuerrillaLogout.util.LogUtils.makeLogTag;

public class LegalaZileiCursorAdapter extends CursorAdapter {

    private static final String TAG = makeLogTag(LegalaZileiCursorAdapter.class);
    private Context context;
    private LayoutInflater mInflater;
    Typeface txtTypeface, headerTypeface;

    public LegalaZileiCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.legalazilei_list_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor == null) return;


        // A null model returns early, leaving the recycled view showing whatever it was last bound
        // to.
        LegalaZilei item = LegalaZileiDAO.populateFromCursor(cursor);
        if (item == null) return;

        final LinearLayout row = (LinearLayout) view;
        TextView title = (TextView)row.findViewById(R.id.title);
        TextView description = (TextView)row.findViewById(R.id.description);
        TextView pubdate = (TextView)row.findViewById(R.id.pubdate);
        TextView pubdate_day = (TextView)row.findViewById(R.id.pubdate_day);


        // Both labels come from the same pubdate value through Utils, the month label converted to
        // upper case in the default locale.
        pubdate.setText(Utils.monthFormat(item.pubdate).toUpperCase());
        pubdate_day.setText(Utils.dayFormat(item.pubdate));

        pubdate.setTypeface(txtTypeface);
        pubdate_day.setTypeface(txtTypeface);

        title.setText(item.title);
        // Trimmed descriptions longer than 120 characters become their first 120 characters plus
        // "...", so a 200-character text shows 123 characters in all; shorter ones appear whole.
        description.setText(item.description.trim().length() > 120 ? item.description.trim().substring(0, 120) + "..." : item.description.trim());

        title.setTypeface(txtTypeface);
        description.setTypeface(txtTypeface);

        // Long clicks are switched off on the row.
        row.setOnLongClickListener(null);
        row.setLongClickable(false);

    }
}
