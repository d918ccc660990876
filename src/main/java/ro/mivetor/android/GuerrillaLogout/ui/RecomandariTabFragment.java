/*
 * Lists the rows that RecomandariDAO selects for one tab, reading them from the local database
 * through a SQLiteCursorLoader. It calls APICallService to download data when the table has no
 * records or when a refresh is requested. setListData chooses between the two paths. The service
 * reports back through mApiReceiver, and its callback onAPIResultReceived starts or restarts the
 * loader. onLoadFinished then hands the cursor to the adapter. startRefreshItem and
 * stopRefreshItem bracket each load by setting loadingData, hiding the refresh item, showing the
 * waiting view and dimming the list. The loader field tells whether a loader already exists, so
 * later loads restart it instead of initialising it.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import ro.mivetor.android.GuerrillaLogout.db.dao.RecomandariDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Recomandare;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.RecomandariCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class RecomandariTabFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = LogUtils.makeLogTag(RecomandariTabFragment.class);

	/**
	 * Set up in onCreateView; onLoadFinished shows it when the adapter has no rows and hides it
	 * otherwise.
	 */
	private TextView emptyListTxt;

	/**
	 * The loader's unique ID for the given tab. Loader IDs are specific to the
	 * Activity or Fragment in which they reside.
	 */
	private static final int LoaderID(int position) {
		Log.d(TAG, "LoadedID " + position);
		// Tab 1 maps to 15, tab 2 to 16 and tab 3 to 17; position 0 and any other value fall back
		// to 14, so for example position 5 shares ID 14 with position 0.
		int LoaderID = 14;
		switch (position) {
		case 1:
			LoaderID = 15;
			break;
		case 2:
			LoaderID = 16;
			break;
		case 3:
			LoaderID = 17;
			break;
		}
		return LoaderID;
	}

	/**
	 * Built in the constructor with a Handler bound to the constructing thread's looper, so
	 * service results arrive on that thread.
	 */
	private ResultReceiver mApiReceiver;
	
	public RecomandariTabFragment() {
		super();
		Log.d(TAG, "constructor");
		setRetainInstance(false);

		mApiReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Log.d(TAG, "received result");
				// The string is passed on only for a positive code with a bundle holding
				// API_CALL_RESULT; every other case passes null, which onAPIResultReceived handles
				// as a failure.
				if (resultCode > 0 && resultData != null
						&& resultData.containsKey("API_CALL_RESULT"))
					onAPIResultReceived(resultCode,
							resultData.getString("API_CALL_RESULT"));
				else
					onAPIResultReceived(resultCode, null);
			}
		};
	}

	public static RecomandariTabFragment newInstance(int tab_position) {
		return newInstance(tab_position, false);
	}

	public static RecomandariTabFragment newInstance(int tab_position,
			boolean from_notif) {
		RecomandariTabFragment fragment = new RecomandariTabFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_TAB_POSITION", tab_position);
		// FromNotif is stored only when true; onAttach reads it only when present, so fromNotif
		// otherwise keeps its false default.
		if (from_notif)
			args.putBoolean("FromNotif", from_notif);
		fragment.setArguments(args);
		return fragment;
	}

	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		if (getArguments() != null
				&& getArguments().containsKey("ARG_MENU_POSITION"))
			((MainActivity) activity)
					.onSectionAttached(getArguments().getInt(
							"ARG_MENU_POSITION"));

		// Copied here so that onViewCreated can force a download the first time the view is
		// created.
		Bundle args = getArguments();
		if (args.containsKey("FromNotif"))
			fromNotif = args.getBoolean("FromNotif");
	}

	MenuItem refreshItem;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "Menu options create");

		// Removing every existing item leaves the refresh item as the only entry this fragment
		// shows.
		menu.clear();

		// Item ID 1 is the ID onOptionsItemSelected matches to force a download.
		refreshItem = menu.add(Menu.NONE, 1, 1, "Reincarca");
		MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.ic_action_refresh);
		// Keeps the item hidden if the menu is rebuilt while a load is running, since
		// startRefreshItem only hides the item instance that exists at that moment.
		refreshItem.setVisible(!loadingData);

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(
				UIUtils.generateSpannableFontTitle(getActivity(),
						AppData.Menu.Recomandari));
		getActionBar().setDisplayShowTitleEnabled(true);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "Menu options selected");
		int itemID = item.getItemId();

		// Item 1 forces a service download even when the table already has records; returning
		// false lets other handlers see the selection too.
		switch (itemID) {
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
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Starting with no loader makes the first load call initLoader rather than restartLoader.
		loader = null;

		Bundle args = getArguments();
		// Without this argument tab_position stays 0, which maps to loader ID 14.
		if (args != null && args.containsKey("ARG_TAB_POSITION")) {
			tab_position = args.getInt("ARG_TAB_POSITION");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createview");
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_empty_container_divider_solid,
				container, false);

		mEmptyView = rootView.findViewById(android.R.id.empty);
		// The waiting layout goes inside the empty container, whose visibility the refresh helpers
		// switch on and off.
		inflater.inflate(R.layout.empty_waiting_for_sync,
				(ViewGroup) mEmptyView, true);

		emptyListTxt = (TextView) rootView.findViewById(R.id.empty_list_txt);
		emptyListTxt.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/NeoSans.otf"));
		emptyListTxt.setText("Nu a fost gasita nici o recomandare.");
		emptyListTxt.setTextColor(getActivity().getResources().getColor(
				R.color.ContentRed));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "view created " + fromNotif);

		view.setBackgroundResource(R.color.ContentWhiteGrayBg);

		listView = getListView();

		UIUtils.setLayerTypeSoftwareForView(listView);
		// With no empty view attached, the list never hides itself; emptyListTxt and mEmptyView
		// are shown and hidden by hand instead.
		listView.setEmptyView(null);
		listView.setDivider(getResources().getDrawable(
				R.drawable.dash_red_list));

		DBAdapter db = BaseApplication.getDB();
		// Must exist before setListData runs, because setListData calls existsRecords on it.
		recomandariDAO = new RecomandariDAO(db);

		FragmentActivity context = getActivity();
		// Starts without a cursor; onLoadFinished supplies one.
		adapter = new RecomandariCursorAdapter(context, null, 0);

		setListAdapter(adapter);

		// A forced download happens only on the first view creation after a notification; loaded
		// is set either way, so a later view on the same instance downloads only when the table is
		// empty.
		if (!loaded && fromNotif) {
			loaded = true;
			setListData(true);
		} else {
			loaded = true;
			setListData(false);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "onListItemClick");
		Recomandare obj = recomandariDAO
				.populateFromCursor((Cursor) getListAdapter().getItem(position));

		Log.d(TAG, obj.title);

		// The pager receives the tab and the row position, not the record read above.
		Fragment nextFragment = RecomandariPagerFragment.newInstance(
				tab_position, position);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction().setCustomAnimations(
						R.anim.slide_rtl_from_100, R.anim.slide_rtl_from_0);
		fragmentTransaction.replace(R.id.container, nextFragment);
		// Adding to the back stack lets Back return to this list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Does nothing when detached. It downloads through the service when reloadAPI is true or the
	 * table is empty; otherwise it clears the adapter and queries the database. For example, the
	 * refresh item passes true, so the service starts even when records exist.
	 */
	private void setListData(boolean reloadAPI) {
		Log.d(TAG, "setListData");

		Activity mActivity = getActivity();

		if (mActivity != null) {
			boolean loadAPI = false;

			if (!recomandariDAO.existsRecords())
				loadAPI = true;

			Log.d(TAG, "loadAPI: " + loadAPI + " and loader " + loader);

			if (loadAPI || reloadAPI) {
				startRefreshItem();

				{
					Intent intent;
					intent = new Intent(mActivity, APICallService.class);
					intent.putExtra("API_TO_CALL", "Recomandari");
					// ResultReceiver is Parcelable, so the service can send its result back to
					// mApiReceiver through the intent.
					intent.putExtra("RESULT_RECEIVER", mApiReceiver);

					Bundle apiParams = new Bundle();
					intent.putExtra("API_PARAMS ", apiParams);
					mActivity.startService(intent);
				}
			} else {
				if (listView != null) {

					// Dropping the cursor empties the list while the new query runs.
					adapter.changeCursor(null);
					adapter.notifyDataSetChanged();
				}
				startRefreshItem();
				// initLoader would reuse an existing loader with this ID and redeliver its old
				// data, so a loader seen before is restarted to query the table again.
				if (loader == null)
					getActivity()
							.getSupportLoaderManager()
							.initLoader(LoaderID(tab_position), null, this);
				else
					getActivity()
							.getSupportLoaderManager()
							.restartLoader(LoaderID(tab_position), null, this);
			}
		}
	}

	/**
	 * Success means a positive code and a non-null string. The string itself is not parsed here;
	 * the list is reloaded from the database instead. On failure, code -2 gives a no-connection
	 * toast and other codes give a generic one, but only while attached.
	 */
	public void onAPIResultReceived(int resultCode, String JSONstring) {
		Log.d(TAG, "onAPIResultReceived");
		if (resultCode > 0 && JSONstring != null) {

			// When the fragment is detached, getActivity returns null and the resulting exception
			// is caught, so the refresh state is still stopped below.
			try {
				if (loader == null)
					getActivity()
							.getSupportLoaderManager()
							.initLoader(LoaderID(tab_position), null, this);
				else
					getActivity()
							.getSupportLoaderManager()
							.restartLoader(LoaderID(tab_position), null, this);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
			// onLoadFinished calls stopRefreshItem again once the query completes.
			stopRefreshItem();

		} else {
			stopRefreshItem();

			Activity resultActivity = getActivity();
			if (resultActivity != null) {
				// -2: no internet connection
				if (resultCode == -2)
					Toast.makeText(resultActivity,
							"Nu exista o conexiune activa la internet!", Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(resultActivity,
							"Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.",
							Toast.LENGTH_SHORT)
							.show();
			}
		}
	}

	/**
	 * Read by onCreateOptionsMenu to keep the refresh item hidden while a load is running.
	 */
	boolean loadingData = false;

	/**
	 * Undoes startRefreshItem and also removes any action view set on the refresh item. Each step
	 * checks for null because the menu and views may not exist yet.
	 */
	void stopRefreshItem() {
		loadingData = false;

		if (refreshItem != null)
			refreshItem.setVisible(true);

		if (mEmptyView != null)
			mEmptyView.setVisibility(View.GONE);

		// getListView requires the fragment's view to exist, so the check comes first.
		if (getView() != null) {
			ViewHelper.setAlpha(getListView(), 1f);
		}

		if (refreshItem != null
				&& MenuItemCompat.getActionView(refreshItem) != null) {
			MenuItemCompat.getActionView(refreshItem).clearAnimation();
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}

	void startRefreshItem() {
		loadingData = true;

		if (refreshItem != null)
			refreshItem.setVisible(false);

		if (mEmptyView != null)
			mEmptyView.setVisibility(View.VISIBLE);

		// listView is set only in onViewCreated, so loads started earlier skip the dimming.
		if (listView != null) {
			ViewHelper.setAlpha(getListView(), 0.2f);
		}
	}

	/**
	 * Stays null until a loader has been created or has delivered data; setListData and
	 * onAPIResultReceived use it to choose initLoader or restartLoader.
	 */
	private SQLiteCursorLoader loader = null;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");

		FragmentActivity activity = getActivity();


		DBHelper dbHelper = BaseApplication.getDB().dbHelper;

		// The query depends on tab_position, and no selection arguments are passed.
		final String SELECT_ALL_SQL = RecomandariDAO.SQL.SelectAllSQL(tab_position);
		loader = new SQLiteCursorLoader(activity, dbHelper, SELECT_ALL_SQL,
				null);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished");
		// Recording the loader here means every later load uses restartLoader.
		this.loader = (SQLiteCursorLoader) loader;

		// A null cursor leaves the adapter's current data in place.
		if (adapter != null && data != null) {
			// Assign the new data.
			adapter.changeCursor(data);
		}

		if (listView != null) {
			try {
				// A non-empty list scrolls back to the first row; any error here is only logged,
				// so stopRefreshItem still runs.
				if (adapter.getCount() > 0) {
					emptyListTxt.setVisibility(View.GONE);
					listView.setSelection(0);
				} else {
					emptyListTxt.setVisibility(View.VISIBLE);
				}
			} catch (Throwable thr) {
				Log.e(TAG, "err: ", thr);
			}
		}

		stopRefreshItem();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// The loader is about to close this cursor, so the adapter must stop using it.
		if (adapter != null) {
			// Remove all references to the old cursor.
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// Loaders are registered with the activity's loader manager, not the fragment's, so they
		// would outlive this fragment unless destroyed here; each tab position has its own ID.
		getActivity().getSupportLoaderManager().destroyLoader(
				LoaderID(tab_position));
	}

	/**
	 * Null until onViewCreated; startRefreshItem and onLoadFinished check it before use.
	 */
	ListView listView;
	private View mEmptyView;
	boolean fromNotif = false;

	private int tab_position = 0;
	private RecomandariCursorAdapter adapter = null;
	private RecomandariDAO recomandariDAO;
	boolean notifLoaded;
	/**
	 * Set by the first onViewCreated so that the notification-forced download happens only once
	 * per instance.
	 */
	boolean loaded = false;

}
