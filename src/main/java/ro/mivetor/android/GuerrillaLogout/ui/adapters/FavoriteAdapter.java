/*
 * Shows a list of Favorite items, each row giving artist and song with a delete button. setNewData
 * replaces both the field that getView reads from and the ArrayAdapter's own contents, using
 * addAll where the platform has it and single adds otherwise. getView inflates a fresh row for
 * each item rather than reusing convertView.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.db.model.Favorite;

import static ro.mivetor.android.GuerrillaLogout.util.LogUtils.makeLogTag;

public class FavoriteAdapter extends ArrayAdapter<Favorite> {

    private static final String TAG = makeLogTag(FavoriteAdapter.class);
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list getView reads rows from; it is the caller's list as passed, not the ArrayAdapter's
     * internal copy.
     */
    private List<Favorite> items;
    Typeface txtTypeface, headerTypeface;

    public FavoriteAdapter(Context context, List<Favorite> objects) {
        // own backing list, so that clear() in setNewData does not empty the caller's list
        super(context, 0, new ArrayList<Favorite>());
        this.items = objects;
        this.context=context;

        setNewData(objects);

        // The inflater is set after setNewData, which does not use it; getView needs it.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        txtTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/NeoSans.otf");
        headerTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/PublicGothicFederal.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // When items is null or the item is null, convertView is returned unchanged, and that may
        // itself be null.
        if (items != null && items.size() >= position) {
            Favorite item = items.get(position);

            if (item != null) {
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.favorite_list_item, null);

                TextView artist = (TextView)row.findViewById(R.id.artist);
                TextView song = (TextView)row.findViewById(R.id.song);

                final ImageButton del_btn = (ImageButton) row.findViewById(R.id.delete_btn);


                artist.setText(item.artist);
                song.setText(item.song);

                artist.setTypeface(txtTypeface);
                song.setTypeface(txtTypeface);

                del_btn.setClickable(true);
                // The delete button only logs; it changes no data.
                del_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "del");
                    }
                });

                v = row;
            }
        }

        return v;

    }

    public void setNewData(List<Favorite> objects) {
        // clear empties the adapter's internal list, which with ArrayAdapter's default setting
        // also notifies observers.
        clear();
        items = objects;

        if (objects != null) {
            Log.d("objects: ", "" + objects.size());

            // ArrayAdapter.addAll exists from API 11 (HONEYCOMB); older platforms get the items
            // one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(objects);
            } else {
                for (Favorite item : objects) {
                    super.add(item);
                }
            }
        }
    }
}
