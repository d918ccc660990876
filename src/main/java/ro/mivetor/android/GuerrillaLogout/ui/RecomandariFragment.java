/*
 * Shows a tabbed set of recommendation lists as a ViewPager under a PagerSlidingTabStrip, with the
 * pages supplied by a RecomandariAdapter built on the activity's fragment manager. The newInstance
 * arguments carry a menu position, which is reported to the host MainActivity on attach, and an
 * optional notification flag. That flag reaches every adapter as fromNotif && !notifLoaded. The
 * position of the visible page is tracked by a page listener and put back in onResume, where the
 * adapter is built again.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.extensions.PagerSlidingTabStrip;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.RecomandariAdapter;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class RecomandariFragment extends Fragment {
	/**
	 * Log tag derived from the class, shared by every log call here.
	 */
	private static final String TAG = LogUtils.makeLogTag(RecomandariFragment.class);
	EasyTracker gaTracker;
	private ViewPager mPager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Written by the page listener while scrolling and on selection, and read back in onResume; it
	 * starts at 0.
	 */
	private int pagerPosition;
	private View mEmptyView;
	MenuItem refreshItem;
	boolean loadingData = false;
	/**
	 * Set in onAttach only when the FromNotif argument exists; otherwise it keeps the default
	 * false.
	 */
	boolean fromNotif;
	/**
	 * Becomes true in onResume right after an adapter is built, so later adapters get false even
	 * when fromNotif is true.
	 */
	boolean notifLoaded;

	public RecomandariFragment() {
		Log.d(TAG, getClass().toString());
		setRetainInstance(false);
	}

	public static RecomandariFragment newInstance(int menuPosition) {
		return newInstance(menuPosition, false);
	}

	/**
	 * The FromNotif key is written only for true, so newInstance(2, false) yields the same
	 * arguments as newInstance(2).
	 */
	public static RecomandariFragment newInstance(int menuPosition,
			boolean notif) {
		RecomandariFragment fragment = new RecomandariFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_MENU_POSITION", menuPosition);
		if (notif) {// putAgrument only if from Notification
			args.putBoolean("FromNotif", notif);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		Bundle args = getArguments();
		if (args != null) {
			// The host must be a MainActivity; any other activity makes this cast throw.
			if (args.containsKey("ARG_MENU_POSITION")) {
				((MainActivity) activity)
						.onSectionAttached(getArguments().getInt(
								"ARG_MENU_POSITION"));
			}
			if (args.containsKey("FromNotif")) {
				fromNotif = args.getBoolean("FromNotif");
			}
			Log.d(TAG, "pager pos " + pagerPosition + " notif " + fromNotif);
		}
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		Log.d(TAG, "onActivityCreated");
	}

	private RecomandariAdapter adapter = null;

	// this is called at creation and re-creation
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createview " + pagerPosition);
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_recomandari, container, false);
		rootView.setBackgroundColor(getActivity().getResources().getColor(
				R.color.ContentWhiteGrayBg));
		mEmptyView = rootView.findViewById(android.R.id.empty);

		mPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		tabs = (PagerSlidingTabStrip) rootView
				.findViewById(R.id.pager_title_strip);
		tabs.setTabTypeface(Typeface.createFromAsset(getActivity()
				.getApplicationContext().getAssets(),
				"fonts/PublicGothicFederal.otf"));

		// The adapter works on the activity's fragment manager, not a child manager of this
		// fragment.
		adapter = new RecomandariAdapter(getActivity()
				.getSupportFragmentManager(),
				(fromNotif && !notifLoaded));

		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// During a drag, position is the page at the left edge, so pagerPosition can
				// briefly lag the page that settles.
				RecomandariFragment.this.pagerPosition = position;
			}

			@Override
			public void onPageSelected(int position) {
				RecomandariFragment.this.pagerPosition = position;
				if (getActionBar() != null) {
				}
			}
		});
		// Binds the strip after the adapter is set, since the strip reads its tabs from the
		// pager's adapter.
		tabs.setViewPager(mPager);

		// Adds the waiting layout into the empty container, attached at once.
		inflater.inflate(R.layout.empty_waiting_for_sync,
				(ViewGroup) mEmptyView, true);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		gaTracker = EasyTracker.getInstance(getActivity());
	}

	/**
	 * Maps a tab index to its heading; indexes 0, 1 and any outside 0 to 4 all give "TOATE".
	 */
	private String tabTitle(int position) {
		String title;
		switch (position) {
		case 0:
			title = "TOATE";
			break;
		case 1:
			title = "TOATE";
			break;
		case 2:
			title = "LOCURI DE PETRECUT TIMPUL";
			break;
		case 3:
			title = "LOCURI DE PARCAT INTELECTUL";
			break;
		case 4:
			title = "RECOMANDATE";
			break;
		default:
			title = "TOATE";
			break;
		}
		return title;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "view created");
	}

	/**
	 * The host must be an ActionBarActivity for this cast to succeed.
	 */
	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume " + pagerPosition + " " + mPager.getCurrentItem());
		try {
			pagerPosition = mPager.getCurrentItem();
			// Rebuilt on every resume. The current item is read before setAdapter because a new
			// adapter resets the pager to page 0; setCurrentItem then restores it. For example,
			// being on tab 3 before pausing brings back tab 3.
			// Only the first resume after a notification passes it on.
			adapter = new RecomandariAdapter(getActivity()
					.getSupportFragmentManager(), (fromNotif && !notifLoaded));
			notifLoaded = true;
			mPager.setAdapter(adapter);
			mPager.setCurrentItem(pagerPosition);

		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Drops the view and adapter references held past the view's life.
		tabs = null;
		mPager = null;
		adapter = null;
	}

	/**
	 * Returns false in every case, reporting that the back press was not handled here.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
