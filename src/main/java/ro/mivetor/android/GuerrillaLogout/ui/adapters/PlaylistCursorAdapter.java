/*
 * Binds a cursor of played songs to list rows showing artist and song, with a date header shown
 * only on the first row of each rdate. bindView builds the model through PlaylistDAO, compares its
 * rdate with the previous row's, and formats and styles the header when it stays visible.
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
import ro.mivetor.android.GuerrillaLogout.db.dao.PlaylistDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Playlist;

public class PlaylistCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater mInflater;
    Typeface txtTypeface, headerTypeface;

    public PlaylistCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.playlist_list_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor == null) return;

        Playlist item = PlaylistDAO.populateFromCursor(cursor);

        if (item == null) return;

        int position = cursor.getPosition();

        final LinearLayout row = (LinearLayout) view;
        TextView mArtist = (TextView)row.findViewById(R.id.artist);
        TextView mSong = (TextView)row.findViewById(R.id.song);
        TextView mHeader = (TextView)row.findViewById(R.id.header);

        if (mHeader != null){
            mHeader.setText(item.rdate);
        }

        mArtist.setText(item.artist);
        mSong.setText(item.song);

        mArtist.setTypeface(txtTypeface);
        mSong.setTypeface(txtTypeface);

        // Recycled rows may arrive with the header hidden by an earlier binding, so it is shown
        // again before the comparison decides.
        mHeader.setVisibility(View.VISIBLE);

        //GROUP BY DATE
        if (position > 0) {
            // Moves to the previous row to read its rdate for the grouping check.
            cursor.moveToPrevious();

            Playlist item_prev = PlaylistDAO.populateFromCursor(cursor);

            // Case-insensitive equality of rdate puts this row in the previous row's group; among
            // rows sharing an rdate only the first keeps its header.
            if (item_prev.rdate.equalsIgnoreCase(item.rdate)) {
                mHeader.setVisibility(View.GONE);
            }
        }


        if (mHeader.getVisibility() != View.GONE){
            // Only a visible header has the raw rdate set above replaced by its formatted form.
            mHeader.setText(Utils.dateFormat(item.rdate));
            mHeader.setTypeface(headerTypeface);
            mHeader.setBackgroundResource(R.color.ContentRed);
        }


        // Clicks and long clicks are cleared on the row.
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        row.setLongClickable(false);
    }
}
