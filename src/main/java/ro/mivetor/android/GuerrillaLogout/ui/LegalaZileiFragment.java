/*
 * A list screen that shows records from the local database, first asking a background service to
 * fetch them when the table is empty, when the user taps refresh, or on the first view creation
 * from a notification. setListData makes that choice: it either starts APICallService with
 * mApiReceiver or runs the cursor loader. The receiver hands the service's result to
 * onAPIResultReceived, which runs the loader on success or shows a toast on failure.
 * onLoadFinished puts the cursor into the adapter and ends the refresh state. startRefreshItem and
 * stopRefreshItem share loadingData, refreshItem and the waiting view. Tapping a row opens the
 * pager fragment at that row.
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
import ro.mivetor.android.GuerrillaLogout.db.DBHelper;
import ro.mivetor.android.GuerrillaLogout.db.dao.LegalaZileiDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.LegalaZilei;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.LegalaZileiCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class LegalaZileiFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Both fragments register loaders with the activity's loader manager, so this id must differ
	 * from the pager's 0x8.
	 */
	private static final int LoaderID = 0x7;

	private LegalaZileiDAO legalaZileiDAO;
	private LegalaZileiCursorAdapter adapter = null;
	private SQLiteCursorLoader loader = null;

	private static final String TAG = LogUtils.makeLogTag(LegalaZileiFragment.class);

	MenuItem refreshItem;
	boolean loadingData = false;
	boolean loaded = false;
	ListView listView;
	private ResultReceiver mApiReceiver;
	private View mEmptyView;

	/**
	 * setRetainInstance keeps this instance, its receiver and its flags across activity
	 * recreation.
	 */
	public LegalaZileiFragment() {
		Log.d(TAG, "LegalaZileiFragment");
		setRetainInstance(true);
		// Create a new Handler on the UI thread for our ApiCallsReceiver
		mApiReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Log.d(TAG,"received result");
				// Only a positive code carrying the result key passes the string on. Every other
				// case passes null, which sends onAPIResultReceived down its failure branch.
				if(resultCode> 0 && resultData !=null && resultData.containsKey("API_CALL_RESULT")){
					onAPIResultReceived(resultCode,resultData.getString("API_CALL_RESULT"));
				}
				else{
					onAPIResultReceived(resultCode,null);
				}

			}
		};		
	} 
	
    public static LegalaZileiFragment newInstance(int menuPosition){
    	return newInstance(menuPosition,false); 
    }
    
    /**
     * The "FromNotif" key is stored only when the flag is true, so the containsKey test in
     * onViewCreated is the same as checking the flag.
     */
    public static LegalaZileiFragment newInstance(int menuPosition,boolean fromNotif){
    	LegalaZileiFragment fragment = new LegalaZileiFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_POSITION", menuPosition);
        if(fromNotif){
        	args.putBoolean("FromNotif", fromNotif);
        }
        fragment.setArguments(args);
        return fragment;
    }
    
    private ActionBar getActionBar(){
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);		
		Log.d(TAG,"onListItemClick");		
		// The row is read at the clicked position, but the object is only used for logging.
		LegalaZilei obj = legalaZileiDAO.populateFromCursor((Cursor) getListAdapter().getItem(position));
		Log.d(TAG,obj.title);
		// show the pager fragment at the selected item
		Fragment nextFragment = LegalaZileiPagerFragment.newInstance(position);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
													.setCustomAnimations(R.anim.slide_rtl_from_100, R.anim.slide_rtl_from_0);
													
		fragmentTransaction.replace(R.id.container, nextFragment);
        // Adding to the back stack lets Back pop the pager and return to this list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG,"onAttach");
		// The host must be a MainActivity, or the cast below throws ClassCastException.
		if(getArguments() != null){
			if(getArguments().containsKey("ARG_MENU_POSITION")){
				((MainActivity) activity).onSectionAttached(getArguments().getInt("ARG_MENU_POSITION"));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG,"Menu options create");

		// Clearing the menu removes items added earlier before the single refresh item is added.
		menu.clear();

		if (refreshItem != null) {
		}

		// Item id 1 is the case handled in onOptionsItemSelected.
		refreshItem = menu.add(Menu.NONE, 1, 1, "Reincarca");
		MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.ic_action_refresh);
		// The item stays hidden while a fetch is running, matching the state set by
		// startRefreshItem.
		refreshItem.setVisible(!loadingData);

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(),AppData.Menu.LegalaZilei));

	}
 

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"Menu options selected");
		switch (item.getItemId()) {
		case 1:
			setListData(true);
			break;
		}
		// Returning false lets normal menu processing continue after the refresh is started.
		return false;
	}




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"createview");

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container_divider_solid, container, false);
		mEmptyView = rootView.findViewById(android.R.id.empty);
		// The waiting layout sits inside the empty container, whose visibility startRefreshItem
		// and stopRefreshItem switch by hand.
		inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);	
		setHasOptionsMenu(true);	
		loader = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG,"view created");
		view.setBackgroundResource(R.color.ContentWhiteGrayBg);
		listView = getListView();
		UIUtils.setLayerTypeSoftwareForView(listView);
		// With no empty view attached, the list does not toggle the waiting view itself; only the
		// refresh methods do.
		listView.setEmptyView(null);
		listView.setDivider(getResources().getDrawable(R.drawable.dash_red_list));
		
		//get adapter here
		DBAdapter db = BaseApplication.getDB();
		legalaZileiDAO = new LegalaZileiDAO(db);
		FragmentActivity activity = getActivity();
		// The adapter starts with no cursor, and onLoadFinished supplies one.
		adapter = new LegalaZileiCursorAdapter(activity, null, 0);
		setListAdapter(adapter);

		//load the data
		if(!loaded && getArguments() !=null && getArguments().containsKey("FromNotif")){
			loaded=true;			
			setListData(true);
		}
		else{
			loaded=true;
			setListData(false);
		}

	}

	/**
	 * Example: with an empty table and forceReloadAPI false, loadApi is true and the service
	 * starts. With rows present and false, the database is queried. With rows present and true,
	 * the service still starts.
	 */
	private void setListData(boolean forceReloadAPI) {	
		Log.d(TAG,"setListData");
		FragmentActivity activity = getActivity();
		if(activity !=null){
			//check if the API should be hit
			boolean loadApi;
			if( !legalaZileiDAO.existsRecords()){
				loadApi= true;
			}
			else{
				loadApi= false;
			}
			Log.d(TAG,"loadAPI: "+loadApi+ " and loader "+loader);
			if(loadApi || forceReloadAPI){
				startRefreshItem();
				Intent intent = new Intent(activity, APICallService.class);
				intent.putExtra("API_TO_CALL","LegalaZilei");
				intent.putExtra("RESULT_RECEIVER", mApiReceiver);
				Bundle params = new Bundle();				
				intent.putExtra("API_PARAMS ", params);
				//call the API; the result will be received by mApiReceiver
				activity.startService(intent);
			}
			else{
				//load from db
				if(loader ==null){
					getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
				}
				else{
					getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
				}
			}
		}

	}

	/**
	 * Success means a positive code and a non-null string. The loader is then rerun, and anything
	 * it throws, such as when the fragment is no longer attached, is ignored so the refresh state
	 * still ends.
	 */
	public void onAPIResultReceived(int resultCode, String result) {		
		Log.d(TAG,"onAPIResultReceived");
		if(resultCode> 0 && result !=null){			
			try { 
				if(loader ==null){
					getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
				}
				else{
					getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
				}
				
			} catch (Throwable e) {
			}
			stopRefreshItem();
		}
		else{
			stopRefreshItem();
			Activity activity = getActivity();
			if(activity !=null){
				// -2: no internet connection
				if(resultCode == -2){
					Toast.makeText(activity, "Nu exista o conexiune activa la internet!", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(activity, "Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	/**
	 * Reverses startRefreshItem: it shows the refresh item, hides the waiting view and makes the
	 * list fully opaque again.
	 */
	void stopRefreshItem(){
		loadingData = false;
		// refresh was completed, show the refresh item again
		if (refreshItem != null) {
			refreshItem.setVisible(true);
		}
		
		if(mEmptyView !=null){
			mEmptyView.setVisibility(View.GONE);
		}
		// getView is checked so the list is touched only once the fragment's view exists.
		if(getView() !=null){
			 ViewHelper.setAlpha(getListView(), 1);
		}
		if(refreshItem != null && MenuItemCompat.getActionView(refreshItem) !=null){
			// Remove the refresh progress action view
			MenuItemCompat.getActionView(refreshItem).clearAnimation();
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}

	/**
	 * While a fetch runs, the list is faded to 0.2 alpha behind the visible waiting view, and the
	 * refresh item is hidden.
	 */
	void startRefreshItem(){
		loadingData = true;
		if (refreshItem != null) {
			refreshItem.setVisible(false);
		}
		if(mEmptyView !=null){
			mEmptyView.setVisibility(View.VISIBLE);
		}
		if(listView !=null){
			 ViewHelper.setAlpha(getListView(), 0.2f);
		}
		if(refreshItem != null && MenuItemCompat.getActionView(refreshItem) !=null){
		}

	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG,"onCreateLoader");
		FragmentActivity activity = getActivity();
		DBHelper dbHelper =BaseApplication.getDB().dbHelper;		
		String sql = LegalaZileiDAO.SQL.SelectAllSQL;
		loader = new SQLiteCursorLoader(activity, dbHelper, sql, null);		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		Log.d(TAG,"onLoadFinished");
		loader = (SQLiteCursorLoader)cursorLoader;		
		if(adapter !=null){
			adapter.changeCursor(cursor);
		}
		if(listView !=null){
			try {
				// Each finished load scrolls back to the first row. Any error from this is logged
				// and the load still completes.
				listView.setSelection(0);
			} catch(Throwable e) {				
				Log.e(TAG,"err: ",e);
			}
		}
		// Also ends a refresh when a load comes straight from setListData without a fetch.
		stopRefreshItem();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		Log.d(TAG,"onLoaderReset");
		if(adapter !=null){
			adapter.changeCursor(null);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		// The loader belongs to the activity's manager, not the fragment's, so it is destroyed
		// here explicitly.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID);	
	}


}
