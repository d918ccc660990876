/*
 * Shows podcasts read from the local database as a list and plays the tapped one through a
 * MediaPlayer kept on the hosting activity. A SQLite cursor loader fills the list. When the table
 * is empty, or a refresh is requested, a background service fetches the data first and reports
 * back through a ResultReceiver, and a successful report starts or restarts the loader. Player
 * state lives on the activity (mediaPlayer, mediaPlayerStatus, mediaPlayerCurrentUrl,
 * mediaPlayerControlsVisible), so playback outlives this fragment, and onResume re-binds listeners
 * and the progress timer to a player that is still running. onPlayerBtnClick stops and resets the
 * player, and can then load a new URL. The row that was playing is saved as a key-value pair on
 * destroy and restored when the loader delivers rows.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.DBHelper;
import ro.mivetor.android.GuerrillaLogout.db.dao.PodcastDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Podcast;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.PodcastCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class PodcastFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(PodcastFragment.class);

    /**
     * Refresh entry in the action bar; it stays null until onCreateOptionsMenu runs, which is why
     * startRefreshItem and stopRefreshItem check it first.
     */
    MenuItem refreshItem;
    /**
     * True from startRefreshItem until stopRefreshItem; onCreateOptionsMenu reads it, so a menu
     * rebuilt during a load keeps the refresh entry hidden.
     */
    boolean loadingData = false;
    /**
     * Set on the first onViewCreated, so the forced fetch for a notification launch happens at
     * most once; because the instance is retained, later view creations read cached rows.
     */
    boolean loaded = false;
    /**
     * The same id must be used by initLoader, restartLoader and destroyLoader so that they all
     * address one loader.
     */
    private final static int LoaderID = 18;
    private PodcastCursorAdapter adapter = null;
    /**
     * Stays null until onCreateLoader runs; setListData and onAPIResultReceived use it to choose
     * between initLoader (first query) and restartLoader (query again after new data).
     */
    private SQLiteCursorLoader loader = null;
    /**
     * -1 means no row is selected; it is set on tap, cleared by a full stop, and restored from the
     * stored key in onLoadFinished.
     */
    int lastSelectedItemPosition = -1;

    private TextView player_title;
    private ImageButton player_btn;


    /**
     * Container with id android.R.id.empty that holds the waiting layout; its visibility is driven
     * by hand rather than by the ListView.
     */
    private View mEmptyView;
    /**
     * Holds the shared player state; it comes from the constructor or, for a recreated fragment,
     * from onAttach.
     */
    BaseActivity baseActivity;
    private PodcastDAO podcastDAO;
    /**
     * The receiver's Handler is bound to the looper of the thread that built the fragment, so
     * results arrive on that thread and can touch views.
     */
    private ResultReceiver mApiReceiver;


    /**
     * Used by the system to re-create the fragment; onAttach then sets baseActivity.
     */
    public PodcastFragment() {
        // Delegating keeps both constructors equal: each sets retain-instance and creates the
        // result receiver.
        this(null);
    }

    @SuppressLint("ValidFragment")
    public PodcastFragment(BaseActivity baseActivity) {
        super();
        this.baseActivity = baseActivity;

        // A retained instance keeps loaded, loader, adapter and the receiver across configuration
        // changes, so the receiver held by a running service still reaches this object.
        setRetainInstance(true);

        mApiReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "received result");
                // The payload is passed only for a positive code with an API_CALL_RESULT entry;
                // anything else reaches onAPIResultReceived with null, which treats it as a
                // failure and picks the message by code.
                if (resultCode > 0 && resultData != null && resultData.containsKey("API_CALL_RESULT")) {
                    onAPIResultReceived(resultCode, resultData.getString("API_CALL_RESULT"));
                } else
                    onAPIResultReceived(resultCode, null);
            }
        };
    }

    /**
     * Same as the three-argument form with fromNotif false.
     */
    public static PodcastFragment newInstance(BaseActivity baseActivity, int sectionNumber) {
        return newInstance(baseActivity, sectionNumber, false);
    }

    public static PodcastFragment newInstance(BaseActivity baseActivity, int sectionNumber, boolean fromNotif) {
        PodcastFragment fragment = new PodcastFragment(baseActivity);
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_POSITION", sectionNumber);
        // The key is added only when true, because onViewCreated checks whether FromNotif is
        // present, not its value.
        if (fromNotif)
            args.putBoolean("FromNotif", fromNotif);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires the host activity to be an ActionBarActivity, or the cast fails.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(TAG, "onListItemClick");

        // The list's clickable flag serves as a busy lock. It is cleared here and set again only
        // by onPrepared, onCompletion, onError or a failed load, so another tap while a podcast is
        // preparing does nothing.
        if (getListView().isClickable()) {

            getListView().setClickable(false);
            lastSelectedItemPosition = position;
            // Tells the adapter which row to highlight when it next draws; invalidateViews below
            // forces that redraw.
            adapter.setSelectedOnLoad(lastSelectedItemPosition);

            // The cursor adapter returns its cursor moved to this row, and populateFromCursor
            // reads the current row.
            Cursor rowData = (Cursor) this.getListAdapter().getItem(position);

            Podcast podcast = podcastDAO.populateFromCursor(rowData);

            Log.d(TAG, podcast.title);

            getListView().invalidateViews();

            player_title.setText(podcast.title + " - Se incarca...");
            if (baseActivity.playerStatus == 1)
                baseActivity.PlayerStop(0);

            final Uri podcastUri = Uri.parse(podcast.url);

            // Stored before any listener is attached, because setupMediaPlayerListeners parses
            // this URL.
            baseActivity.mediaPlayerCurrentUrl = podcast.url;

            // Worked out before a player may be created here: true only if a player already exists
            // and is marked playing (status 1). Then onPlayerBtnClick stops, resets and loads the
            // new URI while keeping the list selection. Otherwise listeners are attached here and
            // the new URI is loaded straight onto the player.
            boolean switchPodcast = baseActivity.mediaPlayer != null && baseActivity.mediaPlayerStatus == 1;

            // Created once and kept on the activity; later taps reuse it after reset.
            if (baseActivity.mediaPlayer == null) {
                baseActivity.mediaPlayer = new MediaPlayer();
                baseActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            if (switchPodcast)
                onPlayerBtnClick(switchPodcast, podcastUri);

            if (!switchPodcast) {

                try {

                    // Listeners go on before prepareAsync so that onPrepared or onError sees this
                    // preparation.
                    setupMediaPlayerListeners();

                    baseActivity.mediaPlayer.setDataSource(baseActivity, podcastUri);
                    // The pause icon appears at once, although playback starts only in onPrepared.
                    player_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_pause));
                    baseActivity.mediaPlayer.prepareAsync();

                } catch (IOException e) {
                    e.printStackTrace();
                    // as onError does: clear the player, tell the user, take taps again
                    onPlayerBtnClick(false, null);
                    UIUtils.showDialogOk(getActivity(), "Podcast", "Nu s-a putut deschide podcastul.");
                    getListView().setClickable(true);
                }
            }
        }
    }

    public void setupMediaPlayerListeners() {

        // The listeners below capture this URI as it stands when they are attached.
        final Uri podcastUri = Uri.parse(baseActivity.mediaPlayerCurrentUrl);

        // On completion the player is reset, the list selection is cleared and taps are accepted
        // again.
        baseActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                //finished: also when the listeners were set again from onResume during playback
                onPlayerBtnClick(false, podcastUri);

                getListView().setClickable(true);
            }
        });

        baseActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //ready to start
                baseActivity.setMediaPlayerStatus(1);

                mediaPlayer.start();

                getListView().setClickable(true);

                Log.d(TAG, "duration: " + mediaPlayer.getDuration());

                // From here on a tap on the button stops and resets playback and clears the list
                // selection.
                player_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPlayerBtnClick(false, podcastUri);
                    }
                });

                // The timer runs on the UI thread and reposts itself every 1000 ms, so after 5 s
                // of playback the title has been rewritten six times (at 0, 1000 ... 5000 ms). It
                // ends by returning without reposting once status is 0 or the controls are hidden.
                baseActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        final Handler timerHandler = new Handler();
                        Runnable timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // stop the timer once playback stops or the controls are hidden
                                    if (baseActivity.mediaPlayerStatus == 0 ||
                                            !baseActivity.mediaPlayerControlsVisible)
                                        return;
                                    player_title.setText(UIUtils.millisToHMS(baseActivity.mediaPlayer.getDuration()) + " / " +
                                            UIUtils.millisToHMS(baseActivity.mediaPlayer.getCurrentPosition()));
                                }
                                catch (Throwable ex) {
                                    // Errors are logged and the timer is still reposted, so one
                                    // failed read does not end it.
                                    Log.e(TAG, ex.getMessage(), ex);
                                }

                                timerHandler.postDelayed(this, 1000);
                            }
                        };
                        timerHandler.postDelayed(timerRunnable, 0);
                    }
                });
            }
        });

        baseActivity.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                onPlayerBtnClick(false, null);
                UIUtils.showDialogOk(getActivity(), "Podcast", "Nu s-a putut deschide podcastul.");
                getListView().setClickable(true);
                // Returning false makes MediaPlayer also call the completion listener, which runs
                // the same reset again and re-enables the list.
                return false;
            }
        });
    }

    /**
     * Stops and resets the shared player. With switchPodcast false it stops there and clears the
     * list selection. With switchPodcast true it keeps the selection and starts preparing
     * podcastUri on the same player.
     */
    public void onPlayerBtnClick(boolean switchPodcast, Uri podcastUri) {

        if (getListView() != null) {
            Log.d(TAG, "getListView ok");
            // When switching, the newly tapped row stays marked.
            if (!switchPodcast) {
                getListView().clearChoices();
                getListView().requestLayout();
                getListView().invalidateViews();
                lastSelectedItemPosition = -1;
            }
        }
        else
            Log.d(TAG, "getListView null");

        try {
            // Status 0 is set first, so any running progress timer ends on its next tick.
            baseActivity.setMediaPlayerStatus(0);
            if (baseActivity.mediaPlayer != null) {
                // stop is skipped when the position equals the duration, as after playback reaches
                // its end (for example both 180000 ms); reset follows either way.
                if (baseActivity.mediaPlayer.getDuration() != baseActivity.mediaPlayer.getCurrentPosition())
                    baseActivity.mediaPlayer.stop();

                // reset returns the player to its idle state, which setDataSource needs before it
                // can be called again.
                baseActivity.mediaPlayer.reset();
            }

            player_title.setText("");
            player_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_play));
            // With no listener, the button does nothing while playback is stopped.
            player_btn.setOnClickListener(null);

            if (!switchPodcast)
                return;

        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // If stopping fails, no new URI is loaded.
            return;
        }

        try {

            player_title.setText("Se incarca...");
            if (baseActivity.mediaPlayer == null)
                Log.d(TAG, "null baseActivity.mediaPlayer");
            // Loads the new URI onto the same player object; preparation is asynchronous and ends
            // in onPrepared or onError.
            baseActivity.mediaPlayer.setDataSource(baseActivity, podcastUri);
            player_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_pause));
            baseActivity.mediaPlayer.prepareAsync();
        } catch (Throwable ex) {
            // as onError does: clear the player, tell the user, take taps again
            onPlayerBtnClick(false, null);
            // The call above passes false, so it returns after stopping and cannot recurse
            // further.
            UIUtils.showDialogOk(getActivity(), "Podcast", "Nu s-a putut deschide podcastul.");
            getListView().setClickable(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Gives a fragment recreated through the no-argument constructor its activity; if
        // ARG_MENU_POSITION is set, the host must also be a MainActivity.
        baseActivity = (BaseActivity) activity;
        if (getArguments() != null && getArguments().containsKey("ARG_MENU_POSITION")) {
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt("ARG_MENU_POSITION"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Menu options create Podcast");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or by other fragments before the
        // refresh entry is added.
        menu.clear();
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Podcast));
        // Item id 1 is the one onOptionsItemSelected handles.
        refreshItem = menu.add(Menu.NONE, 1, Menu.FIRST, "Reincarca");
        MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem.setIcon(R.drawable.ic_action_refresh);
        refreshItem.setVisible(!loadingData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "Menu options selected Podcast");
        switch (item.getItemId()) {
            case 1:
                // Passing true calls the API even when rows already exist.
                setListData(true);

                break;
            default:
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
        // Hiding the controls ends the progress timer on its next tick; onResume starts a new one.
        baseActivity.mediaPlayerControlsVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        baseActivity.mediaPlayerControlsVisible = true;

        // Runs only while a podcast is playing; the URL must be non-null here, or length() throws.
        if (baseActivity.mediaPlayer != null &&
                baseActivity.mediaPlayerStatus == 1 &&
                baseActivity.mediaPlayerCurrentUrl.length() > 0) {

            final Uri podcastUri = Uri.parse(baseActivity.mediaPlayerCurrentUrl);

            // Attaches listeners again so that completion, error and preparation callbacks update
            // this fragment's views.
            setupMediaPlayerListeners();


            // onPrepared will not run again for playback that is already going, so the stop button
            // and timer are set here directly.
            player_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayerBtnClick(false, podcastUri);
                }
            });
            player_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_pause));

            // Same timer as in onPrepared; with the controls flag now true it ticks until pause or
            // stop.
            baseActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final Handler timerHandler = new Handler();
                    Runnable timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // stop the timer once playback stops or the controls are hidden
                                if (baseActivity.mediaPlayerStatus == 0 ||
                                        !baseActivity.mediaPlayerControlsVisible)
                                    return;

                                player_title.setText(UIUtils.millisToHMS(baseActivity.mediaPlayer.getDuration()) + " / " +
                                                UIUtils.millisToHMS(baseActivity.mediaPlayer.getCurrentPosition()));

                            } catch (Throwable ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }

                            timerHandler.postDelayed(this, 1000);
                        }
                    };
                    timerHandler.postDelayed(timerRunnable, 0);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        try {
            DBAdapter db = BaseApplication.getDB();
            // The key is cleared first and written only while playing, so a position from stopped
            // playback never survives; row 3 is stored as "3".
            db.addOrUpdateKV("podcast_selected_position", "");

            if (baseActivity.mediaPlayerStatus == 1)
                db.addOrUpdateKV("podcast_selected_position", "" + lastSelectedItemPosition);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        // Drops the loader so that a later fragment starts a fresh query under the same id.
        getActivity().getSupportLoaderManager().destroyLoader(LoaderID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "createview");

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_podcast, container, false);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        // The waiting layout is inflated inside the empty container, which startRefreshItem shows
        // during loads.
        inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);

        player_title = (TextView) rootView.findViewById(R.id.player_title);
        player_btn = (ImageButton) rootView.findViewById(R.id.player_btn);

        // The typeface is loaded from assets on each view creation.
        player_title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "view created");
        view.setBackgroundResource(R.color.ContentBgYellow);

        ListView listView = getListView();
        // A null empty view keeps ListFragment from swapping the list out; mEmptyView is shown and
        // hidden by the refresh methods and onLoadFinished instead.
        listView.setEmptyView(null);

        listView.setLongClickable(false);
        listView.setOnLongClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView.setSelector(android.R.color.transparent);

        DBAdapter db = BaseApplication.getDB();
        podcastDAO = new PodcastDAO(db);

        Activity activity = getActivity();
        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter = new PodcastCursorAdapter(activity, null, 0);
        setListAdapter(adapter);

        // A forced fetch happens only on the first view creation and only when FromNotif is
        // present; otherwise local rows are used if any exist.
        if (!loaded && getArguments() != null && getArguments().containsKey("FromNotif")) {
            loaded = true;
            setListData(true);
        } else {
            loaded = true;
            setListData(false);
        }
    }

    /**
     * Fetches through the service when the table is empty or forceReloadAPI is true; otherwise
     * queries the database at once. Both paths begin in the busy state, which stopRefreshItem
     * clears.
     */
    private void setListData(boolean forceReloadAPI) {

        final Activity activity = getActivity();
        if (activity != null) {

            startRefreshItem();

            boolean loadApi = false;
            // An empty table always triggers a fetch, even without forceReloadAPI.
            if (!podcastDAO.existsRecords()) {
                loadApi = true;
            }
            Log.d(TAG, "loadAPI: " + loadApi);
            if (loadApi || forceReloadAPI) {

                Intent intent;

                intent = new Intent(activity, APICallService.class);
                intent.putExtra("API_TO_CALL", "PODCAST");
                // The service sends its result back through this receiver, which calls
                // onAPIResultReceived.
                intent.putExtra("RESULT_RECEIVER", mApiReceiver);
                Bundle params = new Bundle();
                intent.putExtra("API_PARAMS ", params);

                activity.startService(intent);

            } else {
                // initLoader is used for the first query; once a loader exists, restartLoader runs
                // it again so that new rows show up.
                if (loader == null)
                 {
                    getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
                     }
                else {
                    getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
                }
            }
        }
    }

    public void onAPIResultReceived(int resultCode, String result) {

        if (resultCode > 0 && result != null) {
            try {

                // After a successful fetch the database is queried again. A failure here, such as
                // the fragment no longer being attached, is swallowed, and the busy state is still
                // cleared.
                if (loader == null)
                    getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
                else {
                    getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
                }

            } catch (Throwable ex) {
            }

            stopRefreshItem();
        } else {
            stopRefreshItem();
            Activity activity = getActivity();
            if (activity != null) {
                // A code of -2 gets its own message; every other failure, including a positive
                // code with no payload, gets the general one.
                if (resultCode == -2){
                    Toast.makeText(activity, "Nu exista o conexiune activa la internet!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(activity, "Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Leaves the busy state: shows the refresh entry, hides the waiting view and returns the list
     * to full opacity.
     */
    void stopRefreshItem() {
        loadingData = false;
        if (refreshItem != null)
            refreshItem.setVisible(true);

        if (mEmptyView != null)
            mEmptyView.setVisibility(View.GONE);


        try {
            View v = this.getListView();
            // Undoes the 0.2 alpha set by startRefreshItem.
            if (v != null)
                ViewHelper.setAlpha(v, 1F);
        }
        catch (Throwable ex) {
        }

        // Removes any action view and its animation so that the plain icon shows again.
        if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
            MenuItemCompat.getActionView(refreshItem).clearAnimation();
            MenuItemCompat.setActionView(refreshItem, null);
        }
    }

    /**
     * Enters the busy state: hides the refresh entry, shows the waiting view and dims the list to
     * 0.2 alpha.
     */
    void startRefreshItem() {
        loadingData = true;
        if (refreshItem != null)
            refreshItem.setVisible(false);
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.VISIBLE);
        if (this.getListView() != null)
            ViewHelper.setAlpha(this.getListView(), 0.2F);

        if (refreshItem != null && MenuItemCompat.getActionView(refreshItem) != null) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");

        Activity activity = getActivity();
        DBHelper helper = BaseApplication.getDB().dbHelper;
        String sql = PodcastDAO.SQL.SelectAllSQL;
        // The loader is kept so that later refreshes call restartLoader instead of initLoader.
        loader = new SQLiteCursorLoader(activity, helper, sql, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished");
        loader = (SQLiteCursorLoader) cursorLoader;
        // changeCursor closes the cursor the adapter held before.
        adapter.changeCursor(cursor);

        if (getListView().getCount() > 0)
            mEmptyView.setVisibility(View.GONE);

        stopRefreshItem();

        ListView l = getListView();
        if (l != null) {

            // Selection is restored only while a podcast is still playing with a known URL.
            boolean podcastPlaying = baseActivity.mediaPlayer != null && baseActivity.mediaPlayerStatus == 1 && baseActivity.mediaPlayerCurrentUrl.length() > 0;

            if (podcastPlaying) {

                try {
                    // Restores the stored row; with "4" stored and 10 rows, row 4 is selected and
                    // painted, but with 3 rows nothing happens. Bad values are caught and logged.
                    String pos = BaseApplication.getDB().getKV("podcast_selected_position");
                    if (pos != null && !pos.isEmpty()) {
                        Log.d(TAG, "pos: " + pos);

                        int iPos = Integer.parseInt(pos);

                        if (l.getCount() > iPos) {
                            adapter.setSelectedOnLoad(iPos);
                            l.setSelection(iPos);
                            l.setSelected(true);

                            // getSelectedView can return null, so the background is set only when
                            // a view exists.
                            prevSelectedItem = l.getSelectedView();
                            lastSelectedItemPosition = iPos;

                            if (prevSelectedItem != null) {
                                Log.d(TAG, "set bg selected");
                                prevSelectedItem.setBackgroundColor(getResources().getColor(R.color.PurpleBgSelection));
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }

        // When no row, or only the first row, is selected, the list is scrolled to the top.
        if (lastSelectedItemPosition <= 0)
            getListView().setSelection(0);
    }

    /**
     * Row view painted with the selection colour when onLoadFinished restores a selection.
     */
    View prevSelectedItem;

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Log.d(TAG, "onLoaderReset");
        // The adapter drops the cursor so that it holds none while the loader has no data.
        adapter.changeCursor(null);
    }
}
