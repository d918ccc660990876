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
import ro.mivetor.android.GuerrillaLogout.db.dao.StiriDAO;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.StireInfoCursorPagerAdapter;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * This fragment shows the article pager
 */
public class StiriPagerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(StiriPagerFragment.class);

    // db controls
    private StiriDAO stiriDAO;
    EasyTracker gaTracker;
    private StireInfoCursorPagerAdapter adapter = null;
    private SQLiteCursorLoader loader = null;
    private ViewPager mPager;
    /**
     * Index into the cursor rows, taken from the arguments and applied each time a load finishes.
     */
    private int pagerPosition;
    private View mEmptyView;

    MenuItem refreshItem;
    boolean loadingData = false;

    private ResultReceiver mApiReceiver;

    public StiriPagerFragment() {
        Log.d(TAG, "public constructor");
        // Retained, so onCreate and its initLoader run only once per instance.
        setRetainInstance(true);
    }

    /**
     * create and return a new instance given the news index
     *
     * @return a StiriPagerFragment instance ready for displaying the news sent
     * as index
     */
    public static StiriPagerFragment newInstance(int position) {
        StiriPagerFragment fragment = new StiriPagerFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        // Holds the list position chosen in StiriFragment.
        args.putInt("ARG_PAGER_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * on attach to an activity, reads the pager position from the arguments
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("ARG_PAGER_POSITION")) {
                // Without the key, the position stays 0, the first row.
                pagerPosition = bundle.getInt("ARG_PAGER_POSITION");
            }
            Log.d(TAG, "pager pos "+pagerPosition);
        }

    }

    /**
     * @return the actionbar
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Menu options create");
        // clear menu
        menu.clear();

        // inflate share menu
        inflater.inflate(R.menu.share, menu);

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        // set activity title
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.StiriNoutati));
        // find share menu item
        MenuItem mi = menu.findItem(R.id.share);
        // show it as action button in actionbar
        MenuItemCompat.setShowAsAction(mi,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // On ICS and later, the share item is configured from the current page's "title" and "url"
        // arguments. Before ICS, sharing goes through doShare.
        if (UIUtils.hasICS()) {
            if (adapter != null) {
                Fragment f = adapter
                        .getItem(mPager.getCurrentItem());
                if (f != null) {
                    Bundle bundle = f.getArguments();
                    if (bundle != null) {
                        UIUtils.tryConfigureShareMenuItem(getActivity(), mi,
                                bundle.getString("title"),
                                bundle.getString("url"));
                    }
                }
            }
        }
    }

    /**
     * perform a share intent
     */
    public void doShare() {
        Log.d(TAG, "doShare");
        // call and return the intent chooser
        if (!UIUtils.hasICS()) {
            if (adapter != null) {
                Fragment f = adapter
                        .getItem(mPager.getCurrentItem());
                if (f != null) {
                    Bundle bundle = f.getArguments();
                    if (bundle != null) {
                        startActivity(UIUtils.createShareIntentChooser(
                                getActivity(), bundle.getString("title"),
                                bundle.getString("url")));
                    }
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
            default:

                break;
        }
        // Returning false lets other handlers also process the item.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "createview");

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_pager_with_empty_container, container,
                        false);

        mEmptyView = rootView.findViewById(android.R.id.empty);

        // setup news pager

        mPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        // Only page selections are reported. gaTracker is set in onCreate, which runs before this
        // view is created.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                           @Override
                                           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                           }

                                           @Override
                                           public void onPageSelected(int position) {
                                               // report the screen view to Analytics
                                               gaTracker.send(MapBuilder.createAppView()
                                                       .set("&cd", "/Stiri/Info")
                                                       .build());
                                               // the share item follows the page shown
                                               getActivity().supportInvalidateOptionsMenu();
                                               pagerPosition = position;
                                           }

                                           @Override
                                           public void onPageScrollStateChanged(int state) {
                                           }
                                       }
        );

        inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView,
                true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The tracker must exist before onCreateView registers the listener that uses it. The
        // loader below uses id 9 on the activity's LoaderManager, separate from the list's id 10
        // and from LegalaZileiPagerFragment's 8.
        gaTracker = EasyTracker.getInstance(getActivity());

        // load loader
        getActivity().getSupportLoaderManager().initLoader(9, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "view created");

        // init db conn and db adapter
        DBAdapter db = BaseApplication.getDB();
        stiriDAO = new StiriDAO(db);

        FragmentActivity faActivity = getActivity();

        // set cursor adapter
        adapter = new StireInfoCursorPagerAdapter(faActivity, null);
        // The adapter starts with no cursor. The adapter null check in onLoadFinished covers a
        // load that completes before this point.
        mPager.setAdapter(adapter);
    }

    /**
     * called when loader is created
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        FragmentActivity faActivity = getActivity();

        // create SQLiteCursorLoader with current activity instance

        // Same query as the list, so pager indices match list positions.
        return loader = new SQLiteCursorLoader(faActivity, BaseApplication
                .getDB().dbHelper, StiriDAO.SQL.SelectAllSQL, null);
    }

    /**
     * called when loader finished filling
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished");

        // cast current loader variable
        this.loader = (SQLiteCursorLoader) loader;

        // update cursor adapter
        if (adapter != null) {
            adapter.changeCursor(data);
        }

        if (mPager != null) {
            // Applied after every load, so a reload returns the pager to the position from the
            // arguments, or to the page shown last.
            mPager.setCurrentItem(pagerPosition);
            getActivity().supportInvalidateOptionsMenu();
            Log.d(TAG, "mPager position "+pagerPosition);
        }
    }

    /**
     * called when loader is reset
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        // nullify cursor adapter cursor
        adapter.changeCursor(null);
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
        // Must use the same id 9 as initLoader, because the activity's LoaderManager outlives this
        // fragment.
        getActivity().getSupportLoaderManager().destroyLoader(9);

    }

}
