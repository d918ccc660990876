/*
 * Binds a cursor of favorites to list rows showing artist and song, grouped under a date header,
 * with a button that deletes the favorite. bindView builds the model through FavoriteDAO and hides
 * the header when the previous row has the same rdate. A delete click removes the artist and song
 * pair through a FavoriteDAO on the application database. It then restarts the owning fragment's
 * loader, with the fragment itself as the loader callbacks, so the list loads again.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData.Utils;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.dao.FavoriteDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Favorite;
import ro.mivetor.android.GuerrillaLogout.ui.FavoriteFragment;

public class FavoriteCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Loader id passed to restartLoader after a delete; it has to match the id the fragment uses
     * for this list's loader for the reload to reach this list.
     */
    private static final int LoaderID = 13;
    Typeface txtTypeface, headerTypeface;
    FavoriteFragment fragment;

    public FavoriteCursorAdapter(FavoriteFragment frag, Cursor c, int flags) {
        super(frag.getActivity(), c, flags);
        this.context = frag.getActivity();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With mAutoRequery set, content-change notifications on the cursor make CursorAdapter
        // requery it.
        this.mAutoRequery = true;

        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
        fragment = frag;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.favorite_list_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        if (cursor == null) { return; }

        final Favorite item = FavoriteDAO.populateFromCursor(cursor);
        if (item == null) { return; }

        int position = cursor.getPosition();

        final LinearLayout row = (LinearLayout) view;
        TextView mArtist = (TextView)row.findViewById(R.id.artist);
        TextView mSong = (TextView)row.findViewById(R.id.song);
        TextView mHeader = (TextView)row.findViewById(R.id.header);

        if (mHeader != null){
            mHeader.setText(item.rdate);
            // The header is made visible on every bind because rows are recycled and may carry a
            // header hidden by an earlier binding.
            mHeader.setVisibility(View.VISIBLE);
        }

        mArtist.setText(item.artist);
        mSong.setText(item.song);

        mArtist.setTypeface(txtTypeface);
        mSong.setTypeface(txtTypeface);


        if (position > 0) {
            cursor.moveToPrevious();

            Favorite item_prev = FavoriteDAO.populateFromCursor(cursor);

            // Dates are compared ignoring case; equal rdate values mean the same group, so only
            // the first row of a date shows the header.
            if (item_prev.rdate.equalsIgnoreCase(item.rdate)) {
                if (mHeader != null) {
                    mHeader.setVisibility(View.GONE);
                }
            }
        }

        if (mHeader != null){
            if (mHeader.getVisibility() != View.GONE){
                mHeader.setText(Utils.dateFormat(item.rdate));
                mHeader.setTypeface(headerTypeface);
                mHeader.setBackgroundResource(R.color.ContentRed);
            }
        }

        //remove favorite
        final ImageButton del_btn = (ImageButton) row.findViewById(R.id.delete_btn);
        if(del_btn!=null){
            del_btn.setClickable(true);
            // item is captured when the row is bound, so the click deletes that binding's
            // favorite; rebinding the row replaces the listener.
            del_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.d("", "del");

                    DBAdapter db = BaseApplication.getDB();

                    FavoriteDAO dao = new FavoriteDAO(db);
                    dao.removeFromFavorite(item.artist,item.song);

                    // Restarting discards the old loader's data and runs a fresh load after the
                    // removal.
                    fragment.getLoaderManager().restartLoader(LoaderID, null, fragment);
                }
            });
        }

        //remove click and long click
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        row.setLongClickable(false);
    }
}
