/*
 * Binds rows from a cursor into podcast_list_item views, turning each current row into a Podcast
 * through PodcastDAO and showing its title in the NeoSans face. bindView highlights the row whose
 * cursor position equals the value stored by setSelectedOnLoad, and resets the background on every
 * other row, because list views are recycled.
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
import ro.mivetor.android.GuerrillaLogout.db.dao.PodcastDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Podcast;

public class PodcastCursorAdapter extends CursorAdapter {

    Typeface txtTypeface;
    Typeface headerTypeface;

    private LayoutInflater mInflater;
    private Context context;

    /**
     * -1 matches no cursor position, so no row is highlighted until setSelectedOnLoad is called.
     */
    int lastSelectedPos = -1;


    /**
     * The typefaces are created once per adapter, so every bindView call reuses the same
     * instances.
     */
    public PodcastCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        txtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicGothicFederal.otf");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // attachToRoot is false because the list attaches the returned view itself; passing
        // viewGroup still lets the root's layout params be resolved.
        return   mInflater.inflate(R.layout.podcast_list_item, viewGroup, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // If the cursor is null, or the DAO returns null for the row, the view keeps whatever an
        // earlier bind put in it.
        if(cursor == null) return;

        Podcast item = PodcastDAO.populateFromCursor(cursor);

        if(item == null) return;

        LinearLayout v = (LinearLayout) view;

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(item.title);
        title.setTypeface(txtTypeface);

        // Both branches are needed because a recycled view keeps its old background. With
        // lastSelectedPos 3, only the row at position 3 turns purple, and a view reused from it at
        // position 7 goes back to transparent.
        if(lastSelectedPos == cursor.getPosition()){
            v.setBackgroundColor(context.getResources().getColor(R.color.PurpleBgSelection));
        }else{
            v.setBackgroundColor(context.getResources().getColor( android.R.color.transparent));
        }

        v.setOnLongClickListener(null);
        v.setLongClickable(false);

    }

    /**
     * Only stores the position. Rows that are already visible change only when they are bound
     * again.
     */
    public void setSelectedOnLoad(int pos){
        lastSelectedPos = pos;

    }
}
