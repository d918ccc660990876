/*
 * Shows the news list (Stire rows) from the local database, loaded through a SQLiteCursorLoader
 * with id 10 on the activity's LoaderManager. setListData decides the source: if the table is
 * empty or a reload is forced, it starts APICallService with mApiReceiver; otherwise it queries
 * the database directly. The service's answer comes back through mApiReceiver to
 * onAPIResultReceived, which reloads the cursor on success. onLoadFinished then swaps the cursor
 * into the adapter and ends the loading state. startRefreshItem and stopRefreshItem share
 * loadingData, refreshItem and mEmptyView to dim the list and hide the refresh action while a load
 * runs.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.nineoldandroids.view.ViewHelper;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.dao.StiriDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Stire;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.StiriCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class StiriFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(StiriFragment.class);

	// db controls
	private StiriDAO stiriDAO;

	/**
	 * adapter is created in onViewCreated with no cursor. loader stays null until onCreateLoader
	 * runs, and setListData and onAPIResultReceived read null as "call initLoader" rather than
	 * "call restartLoader".
	 */
	private StiriCursorAdapter adapter = null;
	private SQLiteCursorLoader loader = null;

	ListView listView;
	MenuItem refreshItem;
	/**
	 * True between startRefreshItem and stopRefreshItem; onCreateOptionsMenu hides the refresh
	 * action while it is set.
	 */
	boolean loadingData = false;

	/**
	 * Set on the first onViewCreated. Because the instance is retained, later view creations skip
	 * the forced API reload that a FromNotif argument asks for.
	 */
	boolean loaded = false;

	/**
	 * Built in the constructor on a Handler, so onReceiveResult runs on the looper of the thread
	 * that constructed the fragment.
	 */
	private ResultReceiver mApiReceiver;

	/**
	 * 
	 * @param menuPosition
	 * @return new fragment with arg menu position
	 */
	public static StiriFragment newInstance(int menuPosition) {
		// Passes false, so the bundle gets no FromNotif key.
		return newInstance(menuPosition, false);
	}

	public static StiriFragment newInstance(int menuPosition, boolean fromNotif) {
		StiriFragment fragment = new StiriFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("ARG_MENU_POSITION", menuPosition);
		// The key is written only when true, and onViewCreated tests only for its presence, not
		// its value.
		if (fromNotif) {
			args.putBoolean("FromNotif", fromNotif);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public StiriFragment() {
		Log.d(TAG, "StiriFragment");
		// Retaining the instance keeps loaded, loader and mApiReceiver across activity recreation.
		setRetainInstance(true);

		// setup the api call receiver for messages from the api call service
		mApiReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Log.d(TAG, "received result");

				// A positive code with an API_CALL_RESULT entry passes that string on. Any other
				// case passes null, which onAPIResultReceived treats as a failure; for example,
				// code 1 without the key ends in the failure toast.
				if (resultCode > 0 && resultData != null
						&& resultData.containsKey("API_CALL_RESULT")) {
					onAPIResultReceived(resultCode,
							resultData.getString("API_CALL_RESULT"));
				} else {
					onAPIResultReceived(resultCode, null);
				}
			}
		};
	}

	/**
	 * 
	 * @return actionbar
	 */
	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * on list item click, starts new fragment to display the info page
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "onListItemClick");

		// The cast relies on the adapter returning a Cursor positioned at the clicked row.
		Stire stire = StiriDAO.populateFromCursor((Cursor) getListAdapter()
				.getItem(position));
		Log.d(TAG, stire.title);

		// Create fragment and give it an argument for the selected article
		Fragment nextFragment = StiriPagerFragment.newInstance(position);
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction().setCustomAnimations(
						R.anim.slide_rtl_from_100, R.anim.slide_rtl_from_0);

		fragmentTransaction.replace(R.id.container, nextFragment);
		// Putting the transaction on the back stack lets Back return to this list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * on attach to an activity, notifies it of the attached menu section
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.d(TAG, "onAttach");

		if (getArguments() != null) {

			// The host must be a MainActivity, or the cast throws.
			if (getArguments().containsKey("ARG_MENU_POSITION")) {
				((MainActivity) activity)
						.onSectionAttached(getArguments().getInt(
								"ARG_MENU_POSITION"));
			}
		}

	}

	/**
	 * creates the actionbar options menu, with refresh button
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "Menu options create");
		// Clearing first drops items added by others, so only the refresh item with id 1 remains,
		// the id onOptionsItemSelected matches.
		menu.clear();
		if (refreshItem != null) {
		}
		refreshItem = menu.add(Menu.NONE, 1, 1, "Reincarca");
		MenuItemCompat.setShowAsAction(refreshItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.ic_action_refresh);
		// Keeps the action hidden if the menu is rebuilt mid-load.
		refreshItem.setVisible(!loadingData);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.StiriNoutati));
		getActionBar().setDisplayShowTitleEnabled(true);

		// home button support
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "Menu options selected");

		switch (item.getItemId()) {
		case 1:
			// Forces an API call even when records already exist.
			setListData(true);
			break;
		default:

			break;
		}
		// Returning false does not consume the selection, so other handlers still see it.
		return false;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");


    }

	@Override
	public void onResume() {
		super.onResume();
	}

    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createview");

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_list_with_empty_container_divider_solid, container,
                        false);
        mEmptyView = rootView.findViewById(android.R.id.empty);
        // The waiting layout fills the empty container. startRefreshItem shows it and
        // stopRefreshItem hides it.
        inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);

        return rootView;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Ensures the first setListData goes through initLoader.
		loader = null;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "view created");

        view.setBackgroundResource(R.color.ContentWhiteGrayBg);

        listView = getListView();

        UIUtils.setLayerTypeSoftwareForView(listView);

        // The ListView does not manage the empty container on its own; its visibility is switched
        // by hand in the refresh methods.
        listView.setEmptyView(null);
        listView.setDivider(getResources().getDrawable(R.drawable.dash_red_list));

        // init db conn and db adapter
        DBAdapter db = BaseApplication.getDB();
        stiriDAO = new StiriDAO(db);

        FragmentActivity faActivity = getActivity();

        // set cursor adapter
        adapter = new StiriCursorAdapter(faActivity, null, 0);
        setListAdapter(adapter);

        // set list data
        if (!loaded && getArguments() != null
                && getArguments().containsKey("FromNotif")) {
            loaded = true;
            setListData(true);
        } else {
            loaded = true;
            setListData(false);
        }
    }

	/**
	 * sets list data from db or api
	 * 
	 * @param forceReloadAPI
	 */
	private void setListData(boolean forceReloadAPI) {
		Log.d(TAG, "setListData");
		FragmentActivity faActivity = getActivity();
		// Skipped when detached, because the intent and the LoaderManager both need the activity.
		if (faActivity != null) {

			boolean loadAPI = false;

			// An empty table always triggers an API call, whatever forceReloadAPI says.
			if (!stiriDAO.existsRecords()) {
				loadAPI = true;
			}

			Log.d(TAG, "loadAPI: " + loadAPI + " and loader " + loader);

			if (loadAPI || forceReloadAPI) {
				startRefreshItem();
				// use the api to load list data
				Intent apiIntent = new Intent(faActivity, APICallService.class);
				apiIntent.putExtra("API_TO_CALL", "Stiri");
				apiIntent.putExtra("RESULT_RECEIVER", mApiReceiver);

				Bundle apiParams = new Bundle();
				apiIntent.putExtra("API_PARAMS ", apiParams);
				faActivity.startService(apiIntent);
			} else {
                // initLoader creates the loader through onCreateLoader. Once one exists,
                // restartLoader re-runs the query so new rows appear. Id 10 is also used in
                // onAPIResultReceived and onDestroy, separate from StiriPagerFragment's 9.
                if (loader == null) {
                    getActivity().getSupportLoaderManager().initLoader(10, null,
                            this);
                } else {
                    getActivity().getSupportLoaderManager().restartLoader(10,
                            null, this);
                }
			}
		}
	}

	/**
	 * API Call Service calls this method to receive a response
	 */
	public void onAPIResultReceived(int resultCode, String result) {

		Log.d(TAG, "onAPIResultReceived");

		// Success needs both a positive code and a non-null payload.
		if (resultCode > 0 && result != null) {
			// getActivity can be null if the result arrives after detach. Any exception here is
			// dropped, and stopRefreshItem still runs.
			try {
	            if (loader == null) {
	            	getActivity().getSupportLoaderManager().initLoader(10, null,
	                        this);
	            } else {
	            	getActivity().getSupportLoaderManager().restartLoader(10,
	                        null, this);
	            }
			} catch (Throwable t) {}

			stopRefreshItem();

		} else {

			stopRefreshItem();

			Activity mActivity = getActivity();
			if (mActivity != null) {
				// A code of -2 selects the no-connection message. Zero, other negative codes, or a
				// positive code with a null result get the generic message.
				if (resultCode == -2) {
					Toast.makeText(mActivity,
							"Nu exista o conexiune activa la internet!",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							mActivity,
							"Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * stop refresh item animation
	 */
	void stopRefreshItem() {
		loadingData = false;
		if (refreshItem != null) {
			refreshItem.setVisible(true);
		}
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        // getListView needs the fragment's view to exist, so the alpha reset waits for it.
        if (getView() != null) {
            // Undoes the 0.2 dimming applied by startRefreshItem.
            ViewHelper.setAlpha(getListView(), 1f);
        }
		// Stop the animation
		if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
			MenuItemCompat.getActionView(refreshItem).clearAnimation();
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}

	/**
	 * start refresh item animation
	 */
	void startRefreshItem() {
		// Shows the waiting layout over a list dimmed to 0.2 until stopRefreshItem runs from
		// onLoadFinished or onAPIResultReceived.
		loadingData = true;
		if (refreshItem != null) {
			refreshItem.setVisible(false);
		}
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            ViewHelper.setAlpha(getListView(), 0.2f);
        }
		if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
		}
	}

	/**
	 * called when loader is created
	 * 
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		FragmentActivity faActivity = getActivity();

		// create SQLiteCursorLoader with current activity instance

		return loader = new SQLiteCursorLoader(faActivity, BaseApplication
				.getDB().dbHelper, StiriDAO.SQL.SelectAllSQL, null);
	}

	/**
	 * called when loader finished filling
	 * 
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished");

		// cast current loader variable
		this.loader = (SQLiteCursorLoader) loader;

		// update cursor adapter
		if (adapter != null) {
			// changeCursor closes the previous cursor as it swaps in the new one.
			adapter.changeCursor(data);
		}

		if (listView != null) {
			try {
				// Scrolls back to the top after every load, including refreshes.
				listView.setSelection(0);
			} catch (Throwable t) {
				Log.e(TAG, "err: ", t);
			}
		}
		stopRefreshItem();
	}

	/**
	 * called when loader is reset
	 * 
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// nullify cursor adapter cursor
		if (adapter != null) {
			// Detaches the cursor the loader is about to close, so the adapter never reads a
			// closed cursor.
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * destroy loader on activity destroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();		
		Log.d(TAG, "onDestroy");
		// The activity's LoaderManager outlives this fragment, so loader 10 has to be destroyed
		// explicitly, using the same id as initLoader.
		getActivity().getSupportLoaderManager().destroyLoader(10);
	}
}
