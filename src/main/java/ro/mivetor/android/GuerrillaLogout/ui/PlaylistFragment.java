/*
 * Shows the playlist as a list backed by a local SQLite table, which is filled from the web
 * service when needed. setListData starts APICallService when the table is empty or a refresh is
 * forced. Otherwise it initialises or restarts loader LoaderID, whose cursor over PlaylistDAO's
 * select-all query is swapped into the cursor adapter. A successful API result also restarts that
 * loader, so rows always reach the screen from the database. startRefreshItem and stopRefreshItem
 * bracket each load by hiding the refresh action, showing the waiting view and dimming the list,
 * and then undoing all three.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.nineoldandroids.view.ViewHelper;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.DBHelper;
import ro.mivetor.android.GuerrillaLogout.db.dao.PlaylistDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.PlaylistAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.PlaylistCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class PlaylistFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(PlaylistFragment.class);
	/**
	 * The same id is used to init, restart and destroy the loader on the activity's loader
	 * manager.
	 */
	private static final int LoaderID = 1; 

    private PlaylistDAO playlistDAO;

    // Creates a new Fragment for the Activity layout
    public PlaylistFragment() {
		// A retained instance keeps mApiReceiver and the loader field across configuration
		// changes.
		setRetainInstance(true);
		// receives the result of the API call made by APICallService
		mApiReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Log.d(TAG, "received result");
				// The result string is passed on only for a positive code with the API_CALL_RESULT
				// key present. Any other case passes null, which onAPIResultReceived treats as a
				// failure.
				if (resultCode > 0 && resultData != null && resultData.containsKey("API_CALL_RESULT")) {
					onAPIResultReceived(resultCode, resultData.getString("API_CALL_RESULT"));
				} else {
					onAPIResultReceived(resultCode, null);
				}
			}
		};
	}
    public static PlaylistFragment newInstance(int sectionNumber) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
		// Read back in onAttach to set MainActivity's title; MainActivity passes 2 here.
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
		// The host must be a MainActivity, or the cast throws.
		if(getArguments() != null
				&& getArguments().containsKey("ARG_MENU_POSITION")) {
			((MainActivity) activity).onSectionAttached(
					getArguments().getInt("ARG_MENU_POSITION"));
		}
	}

	MenuItem refreshItem;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "Menu options create Playlist");

		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Playlist));
		// Id 1 is the id that onOptionsItemSelected matches for a forced reload.
		refreshItem = menu.add(Menu.NONE, 1, Menu.FIRST, "Reincarca");
		MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.ic_action_refresh);
		// Keeps the item hidden when the menu is rebuilt during a load that is still running.
		refreshItem.setVisible(!loadingData);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "Menu options selected Playlist");
		switch(item.getItemId()) {
			case 1:
				// A manual refresh always calls the API, even when rows already exist.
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

		// The loader was registered on the activity's loader manager rather than the fragment's,
		// so it has to be destroyed there explicitly.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID);
	}
	/**
	 * Called once the Fragment has been created in order for it to
	 * create its user interface.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG, "createview");

		// Inflate the layout for this fragment
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_empty_container_divider_solid, container, false);

		// Set empty view
		mEmptyView = rootView.findViewById(android.R.id.empty);
		// The waiting layout fills the empty container, and startRefreshItem and stopRefreshItem
		// show or hide it by hand.
		inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	private View mEmptyView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "view created");

		view.setBackgroundResource(R.color.ContentBgYellow);

		ListView listView = getListView();
		// Turns off the list's automatic empty-view switching, so only the refresh helpers control
		// mEmptyView.
		listView.setEmptyView(null);

		// disable selection background
		listView.setSelector(android.R.color.transparent);
		DBAdapter db = BaseApplication.getDB();
		// Must be set before setListData, which calls existsRecords on it.
		this.playlistDAO = new PlaylistDAO(db);

		// Create an empty adapter we will use to display the loaded data.
		// We pass null for the cursor, then update it in onLoadFinished()
		Activity activity = getActivity();
		// Starts with no cursor; onLoadFinished supplies one.
		adapter = new PlaylistCursorAdapter(activity, null, 0);
		setListAdapter(adapter);
		setListData(false);
	}
	private PlaylistCursorAdapter adapter = null;
	private SQLiteCursorLoader loader = null;



	/**
	 * Chooses the data source: an empty table or forceReloadAPI sends the request to
	 * APICallService, and the reply arrives through mApiReceiver. Otherwise the rows are queried
	 * from the database straight away.
	 */
	private void setListData(boolean forceReloadAPI) {
		Activity activity = getActivity();
		if (activity != null) {
			startRefreshItem();

			// verify if we should call webservice to get data
			boolean loadAPI = false;
			if(!playlistDAO.existsRecords()) {
				loadAPI = true;
			}
			Log.d(TAG, "loadAPI: " + loadAPI);
			if (loadAPI || forceReloadAPI) {
				// load from API
				Intent intent = new Intent(activity, APICallService.class);
				intent.putExtra("API_TO_CALL", "PLAYLIST");

				intent.putExtra("RESULT_RECEIVER", mApiReceiver);

				Bundle params = new Bundle();

				intent.putExtra("API_PARAMS ", params);
				activity.startService(intent);
			} else {
				// loader stays null until onCreateLoader runs, so the first query uses initLoader
				// and later ones use restartLoader to requery.
				if(loader == null) {
					// load from db
					getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
				} else {
					getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
				}
			}
		}
	}
	private void loadListDataFromDB() {
		// load the items to show from the DB
		mAdapter.setNewData(playlistDAO.getAllToShow());
		stopRefreshItem();
	}

	private ResultReceiver mApiReceiver;
	private PlaylistAdapter mAdapter;

	public void onAPIResultReceived(int resultCode, String result) {
		// On success the rows the service stored are reloaded through the loader. On failure the
		// loading state ends and a toast appears, with resultCode -2 getting a different message
		// from every other failure.
		if (resultCode > 0 && result != null) {
			try {
				if(loader == null) {
					// load from db
					getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
				} else {
					getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
				}
			} catch (Throwable ex) {
				// NOP
			}
			stopRefreshItem();
		} else {
			stopRefreshItem();
			Activity activity = getActivity();
			if(activity != null) {
				if (resultCode == -2) {
					Toast.makeText(activity, "Nu exista o conexiune activa la internet!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * True from startRefreshItem until stopRefreshItem; onCreateOptionsMenu reads it to decide
	 * whether the refresh item is visible.
	 */
	boolean loadingData = false;

	void stopRefreshItem() {
		loadingData = false;
		if(refreshItem != null) refreshItem.setVisible(true);
		if(mEmptyView != null) mEmptyView.setVisibility(View.GONE);
		try {
			View v = getListView();
			if (v != null) ViewHelper.setAlpha(v, 1);
		} catch (Throwable ex) {
			// view might be null on activity finish
			// NOP
		}
		// Clears any action view still attached to the refresh item so the normal icon shows
		// again.
		if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
			MenuItemCompat.getActionView(refreshItem).clearAnimation();
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}

	void startRefreshItem() {
		loadingData = true;
		if (refreshItem != null) refreshItem.setVisible(false);
		if(mEmptyView != null) mEmptyView.setVisibility(View.VISIBLE);
		// Dims the list to 0.2 alpha while loading; stopRefreshItem restores it to 1.
		if (getListView()!= null) {
			ViewHelper.setAlpha(getListView(), 0.2f);
		}
		if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		// This is called when a new Loader needs to be created.  This
		// fragment only has one Loader, so we don't care about the ID.

		Activity activity = this.getActivity();
		DBHelper dbHelper = BaseApplication.getDB().dbHelper;
		String sql = PlaylistDAO.SQL.SelectAllSQL;
		String[] selectionArgs = null;
		// Stored in the field so that later loads call restartLoader instead of initLoader.
		loader = new SQLiteCursorLoader(activity, dbHelper, sql, selectionArgs);
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished");
		this.loader = (SQLiteCursorLoader)loader;
		// Swap the new cursor in.
		adapter.changeCursor(data);
		// Scrolls back to the top after each reload.
		getListView().setSelection(0);
		if(getListView().getCount()>0) {
			mEmptyView.setVisibility(View.GONE);
		}
		stopRefreshItem();
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		adapter.changeCursor(null);
	}
}
