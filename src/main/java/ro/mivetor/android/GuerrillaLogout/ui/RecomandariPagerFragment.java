/*
 * Shows the recommendations of one tab as swipeable detail pages, backed by a database cursor. The
 * newInstance arguments give a tab index and a start page, which onAttach copies into fields.
 * onCreateView sets an adapter with no cursor and starts a loader whose id depends on the tab.
 * onCreateLoader then builds an SQLiteCursorLoader running the tab's SQL, and onLoadFinished swaps
 * the cursor in and moves to the remembered page. Sharing reads the title and url arguments of the
 * fragment for the current page. On ICS and later this happens in onCreateOptionsMenu, which page
 * changes and loads trigger again; below ICS, doShare opens a chooser.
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
import ro.mivetor.android.GuerrillaLogout.db.dao.RecomandariDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.RecomandareInfoCursorPagerAdapter;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class RecomandariPagerFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(RecomandariPagerFragment.class);

	EasyTracker gaTracker;
	private ViewPager mPager;
	private View mEmptyView;
	private int pagerPosition;
	/**
	 * Chooses both the loader id and the SQL query run for this fragment.
	 */
	private int tab_position;

	// Each tab gets its own loader id
	private static final int LoaderID(int position) {
		int res;
		switch (position) {
		case 0:
			res = 14;
			break;
		case 1:
			res = 15;
			break;
		case 2:
			res = 16;
			break;
		case 3:
			res = 17;
			break;
		default:
			res = 14;
			break;
		}
		return res;
	}

	private RecomandariDAO recomandariDAO;
	MenuItem refreshItem;
	private ResultReceiver mApiReceiver;

	public RecomandariPagerFragment() {
		Log.d(TAG, "public constructor");
		setRetainInstance(false);
	}

	/**
	 * The tab index comes first and the start page second, the reverse of the field order in
	 * onAttach.
	 */
	public static RecomandariPagerFragment newInstance(int tab_position,
			int position) {
		RecomandariPagerFragment fragment = new RecomandariPagerFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_PAGER_POSITION", position);
		args.putInt("ARG_TAB_POSITION", tab_position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("ARG_PAGER_POSITION")) {
				pagerPosition = args.getInt("ARG_PAGER_POSITION");
			}
			if (args.containsKey("ARG_TAB_POSITION")) {
				tab_position = args.getInt("ARG_TAB_POSITION");
			}
			Log.d(TAG, "pager pos " + pagerPosition + " tab " + tab_position);
		}
	}

		// this is called at creation and re-creation
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createview");
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_pager_with_empty_container, container, false);
		mEmptyView = rootView.findViewById(android.R.id.empty);
		mPager = (ViewPager) rootView.findViewById(R.id.view_pager);

		/* ----------------------------- Database ---------------------------- */
		DBAdapter db = BaseApplication.getDB();
		recomandariDAO = new RecomandariDAO(db);

		FragmentActivity activity = getActivity();
		// Starts without a cursor, so the pager has no pages until onLoadFinished delivers one.
		adapter = new RecomandareInfoCursorPagerAdapter(activity, null);
		mPager.setAdapter(adapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				// Each page selection sends an app view hit with the screen name
				// "/Recomandari/Info" in the &cd field.
				gaTracker.send(MapBuilder.createAppView()
						.set("&cd", "/Recomandari/Info").build());
				// the share item follows the page shown
				getActivity().supportInvalidateOptionsMenu();
				// Remembered so the next delivered cursor returns the pager to this page.
				pagerPosition = position;
			}
		});

		inflater.inflate(R.layout.empty_waiting_for_sync,
				(ViewGroup) mEmptyView, true);

		// If a loader with this id already exists on the activity's manager, it is reused and its
		// last data delivered again; otherwise onCreateLoader is called.
		getActivity().getSupportLoaderManager().initLoader(LoaderID(tab_position), null,
				this);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		gaTracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "view created");
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		Log.d(TAG, "onActivityCreated");
	}

	private RecomandareInfoCursorPagerAdapter adapter = null;
	private SQLiteCursorLoader loader = null;

	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "Menu options create");
		// Clears items added earlier by the activity or other fragments, so only the share item
		// remains.
		menu.clear();
		inflater.inflate(R.menu.share, menu);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(
				UIUtils.generateSpannableFontTitle(getActivity(),
						AppData.Menu.Recomandari));
		MenuItem shareItem = menu.findItem(R.id.share);
		MenuItemCompat.setShowAsAction(shareItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		// On ICS and later the share item's provider is filled here with the current page's title
		// and url; a page fragment with no arguments leaves it unconfigured.
		if (UIUtils.hasICS() && adapter != null) {
			Fragment realFragment = adapter.getItem(mPager
					.getCurrentItem());
			if (realFragment != null) {
				Bundle args = realFragment.getArguments();
				if (args != null) {
					UIUtils.tryConfigureShareMenuItem(getActivity(),
							shareItem, args.getString("title"),
							args.getString("url"));

				}

			}
		}
	}

	public void doShare() {
		Log.d(TAG, "doShare");
		String url, title;
		Bundle args;
		// Acts only below ICS; on newer systems the share item is handled by the provider
		// configured in onCreateOptionsMenu.
		if (!UIUtils.hasICS() && adapter != null) {
			Fragment realFragment = adapter.getItem(mPager.getCurrentItem());
			if (realFragment != null) {
				args = realFragment.getArguments();
				if (args != null) {
					title = args.getString("title");
					url = args.getString("url");
					startActivity(UIUtils.createShareIntentChooser(
							getActivity(), title, url));

				}
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(TAG, "Menu options selected ");
		switch (item.getItemId()) {
		case R.id.share:
			doShare();
			break;
		}
		// Returns false for every item, share included, so the selection is never marked as
		// consumed.
		return false;
	}

	@SuppressWarnings("deprecation")
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		Activity activity = getActivity();
		// Every id takes the default branch; the query is chosen by tab_position, not by loaderId.
		switch (loaderId) {
		default:
			DBAdapter db = BaseApplication.getDB();
			DBHelper dbHelper = db.dbHelper;
			String sql = RecomandariDAO.SQL.SelectAllSQL(tab_position);
			// Runs the raw SQL through the helper with no selection arguments.
			loader = new SQLiteCursorLoader(activity, dbHelper, sql, (String[]) null);
			break;
		}
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d(TAG, "onLoadFinished");
		this.loader = (SQLiteCursorLoader) loader;
		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
		if (mPager != null) {
			// Runs after every delivered cursor, including reloads, so the pager returns to the
			// position given in the arguments, or to the page shown last.
			mPager.setCurrentItem(pagerPosition);
			// Rebuilds the menu so the share item matches the page shown after the load.
			getActivity().supportInvalidateOptionsMenu();
			Log.d(TAG, "mPager position " + pagerPosition);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// Clears the adapter's cursor before the loader releases the old one.
		adapter.changeCursor(null);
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
		// The loader belongs to the activity's manager, so it is destroyed here explicitly;
		// without this it would outlive the fragment.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID(tab_position));
	}

	boolean loadingData = false;

}
