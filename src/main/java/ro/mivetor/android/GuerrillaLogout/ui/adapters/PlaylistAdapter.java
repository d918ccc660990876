/*
 * Shows a list of played songs, each row giving artist and song under a date header that appears
 * only on the first row of each rdate. setNewData replaces the field getView reads and the
 * ArrayAdapter's own contents. Each getView call inflates a fresh row, so grouping can remove the
 * header view outright instead of hiding it.
 */
package ro.mivetor.android.GuerrillaLogout.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData.Utils;
import ro.mivetor.android.GuerrillaLogout.db.model.Playlist;

import static ro.mivetor.android.GuerrillaLogout.util.LogUtils.makeLogTag;

public class PlaylistAdapter extends ArrayAdapter<Playlist> {

    private static final String TAG = makeLogTag(PlaylistAdapter.class);
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list rows are read from: the caller's list as passed, whose neighbouring items are
     * compared for grouping.
     */
    private List<Playlist> items;
    Typeface txtTypeface, headerTypeface;

    public PlaylistAdapter(Context context, List<Playlist> objects) {
        // own backing list, so that clear() in setNewData does not empty the caller's list
        super(context, 0, new ArrayList<Playlist>());
        this.items = objects;
        this.context=context;

        setNewData(objects);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d("assets/fonts",getContext().getAssets().toString());
        txtTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/NeoSans.otf");

        headerTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/PublicGothicFederal.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;



        if (items != null && items.size() >= position) {
            Playlist item = items.get(position);

            if (item != null) {

                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.playlist_list_item, null);

                TextView artist = (TextView)row.findViewById(R.id.artist);
                TextView song = (TextView)row.findViewById(R.id.song);
                TextView header = (TextView)row.findViewById(R.id.header);



                header.setText(item.rdate);
                artist.setText(item.artist);
                song.setText(item.song);

                artist.setTypeface(txtTypeface);
                song.setTypeface(txtTypeface);

                // This replaces the raw rdate set above with its formatted form.
                header.setText(Utils.dateFormat(item.rdate));
                header.setTypeface(headerTypeface);
                header.setBackgroundResource(R.color.ContentRed);

                // Rows whose previous item has the same rdate, compared ignoring case, lose their
                // header, while position 0 always keeps it; removing the view affects only this
                // row, because it was inflated for this call.
                if (position > 0 && items.get(position - 1).rdate.equalsIgnoreCase(item.rdate)) {
                    row.removeView(header);
                }


                // Clicks and long clicks are cleared on the row.
                row.setOnClickListener(null);
                row.setOnLongClickListener(null);
                row.setLongClickable(false);

                v = row;
            }
        }

        return v;

    }

    public void setNewData(List<Playlist> objects) {
        // clear empties the adapter's internal list, which with ArrayAdapter's default setting
        // also notifies observers before the new items go in.
        clear();
        items = objects;

        if (objects != null) {
            Log.d("objects: ", "" + objects.size());

            // addAll on ArrayAdapter is available from API 11 (HONEYCOMB); earlier platforms add
            // the items one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(objects);
            } else {
                for (Playlist item : objects) {
                    super.add(item);
                }
            }
        }
    }
}
