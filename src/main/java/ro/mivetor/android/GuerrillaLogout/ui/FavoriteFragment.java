/*
 * Lists favorite items read from the local database through an SQLiteCursorLoader into a
 * FavoriteCursorAdapter. onViewCreated sets up the list, the DAO and an adapter with no cursor,
 * then calls setListData, which shows a dimmed loading state and starts or restarts the loader on
 * the activity's loader manager. onLoadFinished swaps in the new cursor, toggles the empty-list
 * text and ends the loading state through stopRefreshItem. A ResultReceiver forwards API results
 * to onAPIResultReceived, which reloads from the database on success or shows a toast on failure.
 * The loader field, set in onCreateLoader and onLoadFinished, decides between initLoader and
 * restartLoader.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.nineoldandroids.view.ViewHelper;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.DBHelper;
import ro.mivetor.android.GuerrillaLogout.db.dao.FavoriteDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.FavoriteCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * Favorite module
 */

public class FavoriteFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = LogUtils.makeLogTag(FavoriteFragment.class);
    /**
     * Loader id
     */
    private static final int LoaderID = 13;
    /**
     * Optional refresh menu item; every use checks it for null, so the loading state works without
     * it.
     */
    MenuItem refreshItem;
    /**
     * True between startRefreshItem and stopRefreshItem.
     */
    boolean loadingData = false;
    /**
     * Holder for the waiting layout, used as a loading overlay rather than as the list's empty
     * view.
     */
    private View mEmptyView;
    private TextView mEmptyListTxt;
    private FavoriteDAO favoriteDAO;
    private FavoriteCursorAdapter adapter = null;
    /**
     * Last loader created or delivered; null means none has been seen yet, so setListData and
     * onAPIResultReceived call initLoader instead of restartLoader.
     */
    private SQLiteCursorLoader loader = null;
    private ResultReceiver mApiReceiver;

    public FavoriteFragment() {
        // Retaining the instance keeps loader and mApiReceiver across activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The Handler binds to the looper of the thread that constructs the fragment, so
        // onReceiveResult runs on that thread.
        mApiReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "received result");
                // A positive code with API_CALL_RESULT passes that string on; anything else,
                // including a positive code without the key, passes null, which
                // onAPIResultReceived treats as a failure.
                if (resultCode > 0 && resultData != null && resultData.containsKey("API_CALL_RESULT")) {
                    String result = resultData.getString("API_CALL_RESULT");
                    onAPIResultReceived(resultCode, result);
                } else
                    onAPIResultReceived(resultCode, null);
            }
        };
    }

    /**
     * @return new instance of this fragment
     */
    public static FavoriteFragment newInstance(int sectionNumber) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        // onAttach reads this position back to tell MainActivity which section is shown.
        args.putInt("ARG_MENU_POSITION", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Only arguments that carry a position notify the host, and the cast requires the host to
        // be MainActivity.
        if (getArguments() != null && getArguments().containsKey("ARG_MENU_POSITION")) {
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt("ARG_MENU_POSITION"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Menu options create Favorite");
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added elsewhere, so this section's bar shows only its title.
        menu.clear();
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Favorite));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "Menu options selected Favorite");
        switch (item.getItemId()) {
            // An item with id 1 forces a reload; returning false still lets the activity see every
            // item.
            case 1:
                setListData(true);
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The loader is registered with the activity's loader manager, which outlives this
        // fragment, so it is destroyed here to stop further callbacks.
        getActivity().getSupportLoaderManager().destroyLoader(LoaderID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createview");
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container_divider_solid, container, false);
        assert rootView != null;
        mEmptyView = rootView.findViewById(android.R.id.empty);
        // The empty container is filled with the waiting layout and serves as the loading overlay
        // that startRefreshItem and stopRefreshItem toggle.
        inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    public void myClickHandler(View view) {

        Log.d(TAG, "click");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "view created");
        view.setBackgroundResource(R.color.ContentBgYellow);

        // The empty state is shown through this text, which onLoadFinished toggles from the
        // adapter count.
        mEmptyListTxt = (TextView) view.findViewById(R.id.empty_list_txt);
        mEmptyListTxt.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NeoSans.otf"));
        mEmptyListTxt.setText("Nu ai nici o piesa favorita.");
        mEmptyListTxt.setTextColor(getActivity().getResources().getColor(R.color.ContentRed));

        ListView listView = getListView();
        // Detaching the empty view keeps the list from toggling the loading overlay on its own;
        // emptiness is shown by mEmptyListTxt instead.
        listView.setEmptyView(null);
        listView.setSelector(android.R.color.transparent); // prevent list item selection

        // allow elements from list items to get focus
        listView.setFocusable(true);
        // Lets controls inside rows take focus and clicks instead of the whole row.
        listView.setItemsCanFocus(true);
        listView.setFocusableInTouchMode(true);

        DBAdapter db = BaseApplication.getDB();
        favoriteDAO = new FavoriteDAO(db);

        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter = new FavoriteCursorAdapter(this, null, 0);
        setListAdapter(adapter);

        //start load data
        setListData(false);

    }

    /**
     * Shows the loading state, then chooses how to query: with no stored favorites, or with
     * forceReloadAPI set, it restarts the loader; otherwise it calls initLoader on the first load
     * and restartLoader afterwards. For example, a first call with records present and loader null
     * uses initLoader, while a later menu refresh through id 1 restarts. It does nothing while
     * detached.
     */
    private void setListData(boolean forceReloadAPI) {
        Activity activity = getActivity();
        if (activity != null) {
            startRefreshItem();

            /*check for records in db*/
            boolean loadApi;
            // existsRecords decides the branch, so an empty table sets loadApi to true.
            if (!favoriteDAO.existsRecords())
                loadApi = true;
            else loadApi = false;

            Log.d(TAG, "loadAPI: " + loadApi);

            if (loadApi || forceReloadAPI) {
                try {
                    // restartLoader discards any earlier loader with this ID and runs the query
                    // again; exceptions here are swallowed.
                    getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
                } catch (Throwable e) {}

            } else {
                // initLoader reuses an existing loader with this ID and redelivers its last
                // cursor, so it is used only while no loader has been seen.
                if (loader == null)
                    getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
                else
                    getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
            }
        }
    }

    /**
     * Called from mApiReceiver: a positive code with a non-null result reloads the list from the
     * database; anything else ends the loading state and, if the fragment is still attached, shows
     * a toast asking the user to retry.
     */
    public void onAPIResultReceived(int resultCode, String result) {
        if (resultCode > 0 && result != null) {
            try {
                //reload from local db
                if (loader == null)
                    getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
                else
                    getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
            } catch (Throwable e) {
            }
            stopRefreshItem();
        } else {
            stopRefreshItem();
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, "Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Undoes startRefreshItem: clears the flag, shows the refresh item, hides the overlay,
     * restores full opacity and removes any action view.
     */
    void stopRefreshItem() {
        loadingData = false;
        if (refreshItem != null)
            refreshItem.setVisible(true);

        if (mEmptyView != null)
            mEmptyView.setVisibility(View.GONE);

        try {
            // getListView throws when the fragment has no content view, so the call is wrapped.
            View v = getListView();
            if (v != null) {
                ViewHelper.setAlpha(v, 1.0f);
            }
        } catch (Throwable e) {
        }

        if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
            MenuItemCompat.getActionView(refreshItem).clearAnimation();
            MenuItemCompat.setActionView(refreshItem, null);
        }
    }

    /**
     * Marks loading, hides the refresh item, shows the overlay and dims the list to 0.2 opacity.
     */
    void startRefreshItem() {
        loadingData = true;
        if (refreshItem != null)
            refreshItem.setVisible(false);


        if (mEmptyView != null)
            mEmptyView.setVisibility(View.VISIBLE);

        if (getListView() != null)
            ViewHelper.setAlpha(getListView(), 0.2f);


        if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        Log.d(TAG, "onCreateLoader");

        Activity activity = getActivity();
        //create loader
        DBHelper dbHelper = BaseApplication.getDB().dbHelper;
        // Every load runs the DAO's select-all query with no arguments on the shared database
        // helper.
        String sql = FavoriteDAO.SQL.SelectAllSQL;
        // Stored so that later calls to setListData take the restartLoader path.
        loader = new SQLiteCursorLoader(activity, dbHelper, sql, null);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished");
        // Keeps the delivered loader, which may be a retained one that this instance did not
        // create.
        loader = (SQLiteCursorLoader) cursorLoader;

        //bind data to adapter
        adapter.changeCursor(cursor);
        // The changeCursor call above closes the previous cursor; an empty result shows the
        // no-favorites text, and any row hides it.
        if (adapter.getCount() == 0)
            mEmptyListTxt.setVisibility(View.VISIBLE);
        else
            mEmptyListTxt.setVisibility(View.GONE);

        // Scrolls back to the first row after each load.
        getListView().setSelection(0);


        stopRefreshItem();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Log.d(TAG, "onLoaderReset");
        // Drops the cursor so the adapter keeps no reference to one that the loader is about to
        // close.
        adapter.changeCursor(null);
    }
}
