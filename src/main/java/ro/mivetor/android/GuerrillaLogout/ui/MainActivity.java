/*
 * Hosts a navigation drawer and swaps the main content fragment for the chosen menu section. It
 * tracks the shown section as a 1-based mCurrentPosition, while the drawer reports 0-based
 * positions. On create it picks the start section from notification extras or from the position
 * saved in the DB key-value store by onPause. It also restores the inherited player status fields,
 * sends an analytics view, and makes sure a GCM registration id exists and has been sent to the
 * backend. Each section switch sends an analytics screen view and refreshes the action bar title
 * and the drawer icon.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomTypefaceSpan;
import ro.mivetor.android.GuerrillaLogout.util.GCMUtils;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle = "";
    /**
     * 1-based section now shown, equal to drawer position + 1; -1 means nothing has been selected
     * yet.
     */
    private int mCurrentPosition = -1;
    /**
     * True only for a launch from a notification that targets a non-home section; it is passed to
     * the next section fragment once and then cleared.
     */
    private boolean fromNotif = false;

    public MainActivity() {
        Log.d(TAG, "constructor");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + mCurrentPosition);
		super.onCreate(savedInstanceState);

		onRestoreInstanceStateFromCreate(savedInstanceState);
		getTheme().applyStyle(R.style.AppTheme, true);

		// Must be set before any call to onNavigationDrawerItemSelected, because every section
		// switch sends through gaTracker.
		gaTracker = EasyTracker.getInstance(this);
		gaTracker.send(MapBuilder.createAppView().set("&cd", "/StartApp").build());

		setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

		// A 0-based drawer position, where 0 is Home; it is only acted on when positive.
		int nextPosition = 0;
		Bundle extras = getIntent().getExtras();
        Log.d(TAG, extras == null ? "null extra" : extras.toString());
		// The notification path needs both keys; otherwise the last saved menu position is used
		// instead.
		if(extras != null
				&& extras.containsKey("FromNotif")
				&& extras.containsKey("ARG_MENU_POSITION")) {
			nextPosition = extras.getInt("ARG_MENU_POSITION", 0);
			// Home, position 0, is already shown and takes no flag, so none is kept for later.
			fromNotif = nextPosition > 0;
		} else {
			// set last menu selection
			DBAdapter db = BaseApplication.getDB();
			// Holds mCurrentPosition - 1 as written in onPause. For example, Playlist shown
			// (mCurrentPosition 2) is stored as "1", parsed to nextPosition 1, and Playlist is
			// reopened. A never-set position is stored as "-2", which fails the check below.
			// Integer.parseInt throws on a non-numeric value.
			String menuPos = db.getKV("MenuCurrentPosition");
			if(menuPos != null && menuPos.length()>0) {
                Log.d(TAG, "onCreate " + menuPos);
				nextPosition = Integer.parseInt(menuPos);
			}
		}
		if(nextPosition > 0) onNavigationDrawerItemSelected(nextPosition);

		// Registration flow: with no stored id, registration runs in the background; with an id
		// that was never reported, the id is sent to the backend now.
		if(GCMUtils.checkPlayServices(this)) {
			// check registrationId
			gcm = GoogleCloudMessaging.getInstance(this);
            regid = GCMUtils.getRegistrationId((BaseApplication) getApplication());
            Log.d(TAG, "regid: " + regid);
            if (regid.isEmpty()) {
                GCMUtils.registerInBackground(gcm, (BaseApplication) getApplication());
			} else {
				String sentID = GCMUtils.getRegistrationIdSent((BaseApplication) getApplication());
				if(sentID.isEmpty()) {
					GCMUtils.sendRegistrationIdToBackend((BaseApplication) getApplication(), regid);
				}
			}
		} else {
            Log.d(TAG, "no check play services");
        }
	}

	/**
	 * Reads only the player keys; each key is applied only if present, so the current field values
	 * stay as they are when a key is missing.
	 */
	void onRestoreInstanceStateFromCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceStateFromCreate");
        if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ARG_PLAYER_STATUS")) {
				playerStatus = savedInstanceState.getInt("ARG_PLAYER_STATUS", 0);
			}
			if (savedInstanceState.containsKey("ARG_PLAYER_STARTITIME")) {
				playerStartTime = savedInstanceState.getLong("ARG_PLAYER_STARTITIME", 0);
			}
			if (savedInstanceState.containsKey("ARG_MEDIAPLAYER_STATUS")) {
				mediaPlayerStatus = savedInstanceState.getInt("ARG_MEDIAPLAYER_STATUS", 0);
			}
			// Whenever both aacPlayer and clb are non-null, playerStatus becomes 1, overriding the
			// saved value.
			if(aacPlayer != null && clb != null) {
				playerStatus = 1;
			}
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
		try {
			super.onSaveInstanceState(outState);
			// Stored 0-based, with the same offset that onPause uses for the DB key.
			outState.putInt("ARG_MENU_POSITION", mCurrentPosition - 1);
			outState.putInt("ARG_PLAYER_STATUS", playerStatus);
			outState.putLong("ARG_PLAYER_STARTITIME", playerStartTime);
			outState.putInt("ARG_MEDIAPLAYER_STATUS", mediaPlayerStatus);
		} catch (Throwable ex){
            Log.d(TAG, ex.getMessage());
        }
	}

	@Override
	protected void onDestroy() {
        Log.d(TAG, "on destroy");
		super.onDestroy();

		// remove notification
		try {
			// Removes the home-player notification when the activity is destroyed; any failure
			// here is swallowed.
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if(mNotificationManager != null) {
				mNotificationManager.cancel(AppData.CONSTANTS.UI.NOTIFICATION_ID_HomePlayer);
			}
		} catch (Throwable ex){
			// NOP
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + playerStatus);
    }
	@Override
	protected void onPause() {
        Log.d(TAG, "onPause");
		super.onPause();
		try {

			DBAdapter db = BaseApplication.getDB();
			// Saved 0-based so onCreate can pass it straight back as a drawer position.
			if (db != null) db.addOrUpdateKV("MenuCurrentPosition", "" + (mCurrentPosition - 1));
		} catch (Throwable ex){
			// NOP
		}
	}

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
		android.util.Log.d("MainAcitvity", "menu item: " + mCurrentPosition + " " + position);
		// A negative position is ignored once a section is shown; before that it falls back to
		// Home (mCurrentPosition 1).
		if(mCurrentPosition> 0 && position < 0) {
			return;
		}
		// For example, drawer position 1 while Playlist (mCurrentPosition 2) is shown rebuilds
		// nothing.
		if(position+1 == mCurrentPosition) {
			// same section already shown: only refresh the action bar
			restoreActionBar();
			return;
		}
        FragmentManager fragmentManager = getSupportFragmentManager();
		android.util.Log.d("MainAcitvity", "menu item: " + mCurrentPosition + " " + position);
		if(position >= 0) {
			// Maps the drawer position to a 1-based section number: drawer 0 becomes 1 (Home) and
			// drawer 11 becomes 12.
			mCurrentPosition = position + 1;
		} else {
			mCurrentPosition = 1;
		} 
		Fragment fragment = null;
		// Sections 1–12 each get their own fragment and analytics screen name, and any other value
		// shows Home. Only sections 3–7 receive the fromNotif flag.
		switch(mCurrentPosition) {
			case 1:
				fragment = HomeFragment.newInstance(this, mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/").build());
				break;
			case 2:
				fragment = PlaylistFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Playlist").build());
				break;
			case 3:
				fragment = ArtistiLaRebootFragment.newInstance(mCurrentPosition, fromNotif);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/ArtistiLaReboot").build());
				break;
			case 4:
				fragment = LegalaZileiFragment.newInstance(mCurrentPosition, fromNotif);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/LegalaZilei").build());
				break;
			case 5:
				fragment = RecomandariFragment.newInstance(mCurrentPosition, fromNotif);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Recomandari").build());
				break;
			case 6:
				fragment = StiriFragment.newInstance(mCurrentPosition, fromNotif);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Stiri").build());
				break;
			case 7:
				fragment = PodcastFragment.newInstance(this, mCurrentPosition, fromNotif);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Podcast").build());
				break;
			case 8:
				fragment = DespreFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Despre").build());
				break;
			case 9:
				fragment = FavoriteFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Favorite").build());
				break;
			case 10:
				fragment = FacebookFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Facebook").build());
				break;
			case 11:
				fragment = ContactFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Contact").build());
				break;
			case 12:
				fragment = SetariFragment.newInstance(mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/Setari").build());
				break;
			default:
				fragment = HomeFragment.newInstance(this, mCurrentPosition);
				gaTracker.send(MapBuilder.createAppView().set("&cd", "/").build());
				break;
		}
		fromNotif = false;

		// update the main content by replacing fragments
		FragmentTransaction transaction = fragmentManager.beginTransaction()
				.setCustomAnimations(
						R.anim.slide_rtl_from_100, // enter
						R.anim.slide_rtl_from_0 // exit
				)
				.replace(R.id.container, fragment);
		// The fragment is replaced without adding to the back stack, so switching sections never
		// grows the back stack that restoreActionBar and onBackPressed inspect.
		transaction.commit();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
			}
		}, 100);
		// onBackPressed casts this field according to mCurrentPosition, so it must always match
		// the section number.
		mCurrentFragment = fragment;
        restoreActionBar();
    }

	private Fragment mCurrentFragment;


    /**
     * Called from a fragment's onAttach with its section number; the new title appears on the next
     * restoreActionBar call.
     */
    public void onSectionAttached(int number) {
		mTitle = AppData.Menu.getTitle(number);
    }

    /**
     * Applies the custom font span to the whole title, falling back to app_title when mTitle is
     * null. The drawer indicator becomes a back arrow while the fragment back stack is non-empty,
     * and the drawer icon otherwise.
     */
    public void restoreActionBar() {
        Log.d(TAG, "restoreActionBar");
        ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			if(mTitle == null) mTitle = getString(R.string.app_title);
			final SpannableString spannableTitle = new SpannableString(mTitle);
			spannableTitle.setSpan(new CustomTypefaceSpan(this.getApplication(), "fonts/PublicGothicFederal.otf"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			actionBar.setTitle(spannableTitle);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			Log.d(TAG, "recreate drawer");
			// show back button
			if(mNavigationDrawerFragment != null) mNavigationDrawerFragment.recreateDrawer(R.drawable.abc_ic_ab_back_holo_dark);
		} else if(mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.recreateDrawer(R.drawable.ic_drawer);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Menu options create");
		super.onCreateOptionsMenu(menu);
		if(getMenuInflater() != null) {
			// The inflated menu is cleared at once, so the activity adds no items of its own;
			// fragments add theirs through their own onCreateOptionsMenu.
			getMenuInflater().inflate(R.menu.empty, menu);
			menu.clear();

			restoreActionBar();
			if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
			}
		}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
			// With back stack entries, the home button acts as back; otherwise the superclass
			// handles it.
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				onBackPressed();
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		Log.d(TAG, "back pressed " + mCurrentPosition);
		// Sections 10 and 5 may consume the back press themselves. These casts rely on
		// mCurrentFragment being the fragment built for that section.
		if(mCurrentPosition == 10) {
			if (((FacebookFragment)mCurrentFragment).onBackPressed()) {
				return;
			}
		}
		if(mCurrentPosition == 5) {
			if(((RecomandariFragment)mCurrentFragment).onBackPressed()) {
				return;
			}
		}
		// Sets the slide-back animation only when there is something on the back stack to pop.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			overridePendingTransition(R.anim.slide_ltr_from_minus_100, R.anim.slide_ltr_from_0);
		}
		super.onBackPressed();
	}

	/**
	 * Assigned in onCreate and used by every section switch.
	 */
	EasyTracker gaTracker;

	GoogleCloudMessaging gcm;
	/**
	 * The stored GCM registration id, read during onCreate.
	 */
	String regid;
}
