/*
 * Loads all artist rows through a SQLiteCursorLoader on the app's DBHelper and passes the cursor
 * to an ALRInfoCursorPagerAdapter, after which the pager moves to the saved position. The loader
 * starts in onCreate, before the view exists, so onLoadFinished checks that the adapter and the
 * pager are there. Each page change records the position, sends a page view and rebuilds the
 * options menu. The menu's share item takes its title and video link from the current page's
 * arguments.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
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
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.ALRInfoCursorPagerAdapter;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * Pages through the rows of ArtistiLaRebootFragment, opening at the position passed in, with
 * sharing of the page's title and video and page-view tracking.
 */
public class ALRInfoPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Must differ from ArtistiLaRebootFragment's 2 because both use the activity's loader manager.
	 */
	private static final int LoaderID = 3;

	private ALRInfoCursorPagerAdapter adapter = null;
	private ViewPager mPager;
	/**
	 * This is the page to show after each load. It starts from the argument and then follows the
	 * pager.
	 */
	private int pagerPosition;
	EasyTracker gaTracker;

	public ALRInfoPagerFragment() {
		// The instance is retained across configuration changes, so pagerPosition survives
		// rotation, and onCreate is not called again at that point.
		setRetainInstance(true);
	}

	public static ALRInfoPagerFragment newInstance(int position) {
		ALRInfoPagerFragment fragment = new ALRInfoPagerFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_PAGER_POSITION", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		pagerPosition = getArguments().getInt("ARG_PAGER_POSITION");
		gaTracker = EasyTracker.getInstance(getActivity());
		// If a loader with this id already exists, initLoader reuses it and delivers its cursor
		// again instead of starting a new query.
		getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager_with_empty_container, container, false);
		inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) rootView.findViewById(android.R.id.empty), true);
		mPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/ArtistiLaReboot/Info").build());
				// The menu is rebuilt so that the share item carries the new page's title and
				// link.
				getActivity().supportInvalidateOptionsMenu();
				pagerPosition = position;
			}
		});
		adapter = new ALRInfoCursorPagerAdapter(getActivity(), null);
		mPager.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// menu.clear drops the items that other fragments added, so only the share item remains.
		menu.clear();
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.ArtistiLaReboot));
		inflater.inflate(R.menu.share, menu);
		MenuItem item = menu.findItem(R.id.share);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// While no rows are loaded, the share item is shown without a title or link.
		if (adapter != null && adapter.getCount() > 0) {
			// The current page's arguments hold its row's columns by name, here fulltitle and
			// video_url, as ALRInfoFragment reads them.
			Bundle b = adapter.getItem(mPager.getCurrentItem()).getArguments();
			UIUtils.tryConfigureShareMenuItem(getActivity(), item, b.getString("fulltitle"), b.getString("video_url"));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The null selection arguments mean SelectAllSQL is run without bound parameters.
		return new SQLiteCursorLoader(getActivity(), BaseApplication.getDB().dbHelper, ArtistiLaRebootDAO.SQL.SelectAllSQL, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (adapter != null) adapter.changeCursor(cursor);
		// Setting the item after the cursor swap restores the position, for example the one passed
		// to newInstance, once the pages exist.
		if (mPager != null) mPager.setCurrentItem(pagerPosition);
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// The adapter lets go of its cursor before the loader closes it.
		if (adapter != null) adapter.changeCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader belongs to the activity's loader manager, so it is destroyed here, or it
		// would outlive this fragment.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID);
	}
}
