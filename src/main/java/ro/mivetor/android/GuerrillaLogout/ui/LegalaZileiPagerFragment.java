/*
 * A swipeable detail pager over the same rows as the list, opened at the row that was tapped.
 * onCreate starts the loader; onLoadFinished puts the cursor into the pager adapter and moves to
 * pagerPosition. Each page change records an analytics view, stores the position and rebuilds the
 * menu. The share item then takes its title and url from the current page fragment's arguments: on
 * ICS and later it is set up when the menu is built, and below ICS doShare opens a chooser when
 * the item is tapped.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.DBHelper;
import ro.mivetor.android.GuerrillaLogout.db.dao.LegalaZileiDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.LegalaZileiInfoCursorPagerAdapter;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class LegalaZileiPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * It shares the activity's loader manager with the list fragment, so it uses an id distinct
	 * from the list's 0x7.
	 */
	private static final int LoaderID = 0x8;

	private LegalaZileiDAO legalaZileiDAO;
	private LegalaZileiInfoCursorPagerAdapter adapter = null;
	private SQLiteCursorLoader loader = null;

	private static final String TAG = LogUtils.makeLogTag(LegalaZileiPagerFragment.class);
	
	private ViewPager mPager;
	EasyTracker gaTracker;
	MenuItem refreshItem;
	boolean loadingData = false;
 	private View mEmptyView;
 	
 	private int pagerPosition;
 	private ResultReceiver mApiReceiver;
	
	public LegalaZileiPagerFragment() {
		Log.d(TAG,"public constructor");
		// Retaining the instance keeps pagerPosition, the tracker and the loader field across
		// activity recreation.
		setRetainInstance(true);
	} 
	
    public static LegalaZileiPagerFragment newInstance(int position){
    	LegalaZileiPagerFragment fragment = new LegalaZileiPagerFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGER_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }
    

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG,"onAttach");

		Bundle args = getArguments();
		if(args != null){
			if(args.containsKey("ARG_PAGER_POSITION")){
				// If the argument is missing, pagerPosition stays 0 and the pager opens at the
				// first page.
				pagerPosition = args.getInt("ARG_PAGER_POSITION");
			}
			Log.d(TAG,"pager pos "+pagerPosition);
		}

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG,"Menu options create");
		// The menu is cleared so only the share item shows here, not the list's refresh item.
		menu.clear();
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(),AppData.Menu.LegalaZilei));
		
		inflater.inflate(R.menu.share, menu);
		MenuItem item = menu.findItem(R.id.share);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		// mPager is set in onCreateView and adapter in onViewCreated, so the adapter null check
		// also covers a menu built before the view exists.
		if(UIUtils.hasICS() && adapter !=null){
			Fragment fragment = adapter.getItem(mPager.getCurrentItem());
			if(fragment !=null){
				Bundle b = fragment.getArguments();
				if(b !=null){
					UIUtils.tryConfigureShareMenuItem(getActivity(), item, b.getString("title"), b.getString("url"));
				}
			}


		}
	} 
	
	/**
	 * Only acts below ICS; on newer versions the share item was already set up in
	 * onCreateOptionsMenu.
	 */
	public void doShare(){
		Log.d(TAG,"doShare");
		if(!UIUtils.hasICS() && adapter !=null){
			Fragment fragment = adapter.getItem(mPager.getCurrentItem());
			if(fragment !=null){
				Bundle b = fragment.getArguments();
				if(b !=null){
					startActivity(UIUtils.createShareIntentChooser(getActivity(), b.getString("title"), b.getString("url")));	
					
				}
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"Menu options selected ");
		switch (item.getItemId()) {			
			case R.id.share:
				doShare();
				break; 
		}
		// Returning false lets normal menu processing continue after sharing.
		return false;
	}

	 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"createview");
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager_with_empty_container, container, false);
		 mEmptyView = rootView.findViewById(android.R.id.empty);
		 mPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		 inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);
		 
		 mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// gaTracker is set in onCreate, which runs before onCreateView attaches this
				// listener.
				gaTracker.send(MapBuilder
					    .createAppView()
					    .set("&cd", "/LegalaZilei/Info")
					    .build());
				// the share item follows the page shown
				getActivity().supportInvalidateOptionsMenu();
				pagerPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		 });
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);	
		setHasOptionsMenu(true);	
		// The tracker has to exist before any page change can fire.
		gaTracker = EasyTracker.getInstance(getActivity());
		// The loader starts before the adapter exists, and onLoadFinished checks the adapter for
		// null.
		getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG,"view created");
		
		//get adapter here
		DBAdapter db = BaseApplication.getDB();
		legalaZileiDAO = new LegalaZileiDAO(db);
		FragmentActivity activity = getActivity();
		// The pager adapter starts with no cursor and gets one in onLoadFinished.
		adapter = new LegalaZileiInfoCursorPagerAdapter(activity, null);

		mPager.setAdapter(adapter);
	}

	private ActionBar getActionBar(){
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG,"onCreateLoader");
		FragmentActivity activity = getActivity();
		DBHelper dbHelper =BaseApplication.getDB().dbHelper;		
		String sql = LegalaZileiDAO.SQL.SelectAllSQL;
		// This is the same query as the list fragment, so the pager's page index equals the list's
		// row index.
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
		if(mPager !=null){
			// Moves to the position only after the cursor is swapped in, once the pager has rows.
			// Every finished load goes back to the original position, or to the page shown last.
			mPager.setCurrentItem(pagerPosition);
			// The menu is rebuilt so the share item reflects the page just selected.
			getActivity().supportInvalidateOptionsMenu();
			Log.d(TAG,"mPager position "+pagerPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		Log.d(TAG,"onLoaderReset");
		adapter.changeCursor(null);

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
		// The loader is registered on the activity's manager, so it is removed explicitly when
		// this fragment is destroyed.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID);	
	}


}
