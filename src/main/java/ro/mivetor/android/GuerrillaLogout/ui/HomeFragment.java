/*
 * Runs the home screen of the app: a start and stop button for an audio stream that the hosting
 * BaseActivity plays, a now-playing strip with elapsed time, artist and song, and a small menu for
 * stream choice, favourites and sharing. Playback state lives in BaseActivity (playerStatus,
 * playerStartTime, playerControlsVisible). This fragment builds a PlayerCallback in
 * createRadioCallback and hands it over through startRadio and preparePlayer, or installs a fresh
 * one in onResume. The callback writes stream metadata into the database key-value store, and the
 * once-a-second timer, share button and favourite button read it back from there. On weekday
 * afternoons checkAlrShow looks for today's ArtistiLaReboot record, polling a web API every ten
 * minutes when it has none, and setupHomeAlr swaps the text block for a WebView and a comment
 * dialog that posts to a second API.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.spoledge.aacdecoder.PlayerCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.FavoriteDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.ArtistiLaReboot;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomJSONPostRequest;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.NetUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class HomeFragment extends Fragment  {

    /**
     * Bundle key for the menu position. newInstance writes it, and onAttach reads it back to
     * report the section to MainActivity.
     */
    private static final String ARG_MENU_POSITION = "ARG_MENU_POSITION";
    static final String TAG = LogUtils.makeLogTag(HomeFragment.class);

    /**
     * Host activity that owns the player and its status fields, which every listener and callback
     * here reads or writes. It is set both by newInstance and by onAttach.
     */
    BaseActivity baseActivity;
    View rootView;
    Menu menu;

    ImageButton playerBtn,
                home_player_options,
                home_menu_fav,
                home_menu_share;

    RelativeLayout home_player_menu;
    Button home_player_menu_audio_32kbit,
            home_player_menu_audio_48kbit;

    TextView home_player_time,
             home_player_artist,
             home_player_song;
    /**
     * Both are null until playerStarted first runs. playerMetadata reuses the builder to change
     * the notification text, and the stop paths cancel through the manager, which is why those
     * paths check for null.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;

    /**
     * Wall-clock milliseconds at which playback began; 0 means not yet stamped. The timer tick
     * stamps it on its first pass. Stop and stream change reset it to 0, and onResume restores it
     * from baseActivity.playerStartTime.
     */
    long startTime = 0;

    View container_home_txt,
         container_home_alr;

    /**
     * Default stream address. onViewCreated replaces it with the value stored under ckAudioStream
     * when that value is present and not empty.
     */
    String currentPlayURL = "http://live.guerrillaradio.ro:8010/guerrilla.aac";
    /**
     * Set to 1 by the stream buttons just before PlayerStop(1). playerStopped checks it: when it
     * is above 0, playerStopped clears it and restarts the stream instead of resetting the screen
     * to its stopped state.
     */
    int changing_kbit = 0;
    /**
     * Created in onViewCreated. checkAlrShow uses it on the UI thread, and the response listener's
     * worker thread uses it too.
     */
    ArtistiLaRebootDAO artistiLaRebootDAO;
    // Runs the artist-of-the-day polling: onPause drops what it holds, onResume starts it again.
    final Handler alrTimerHandler = new Handler();

    /**
     * The activity is stored directly on the instance rather than in the arguments, and again in
     * onAttach. Only the menu position goes into the Bundle.
     */
    public static HomeFragment newInstance(BaseActivity activity, int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        fragment.baseActivity = activity;
        // Options menu enabled so onCreateOptionsMenu runs; that method clears the menu and sets
        // the action bar title again.
        fragment.setHasOptionsMenu(true);

        Bundle args = new Bundle();
        args.putInt(ARG_MENU_POSITION, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works only when the host is an ActionBarActivity; any other host fails the cast with
     * ClassCastException.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The framework uses this no-argument constructor when it re-creates the fragment, so it must
     * stay public and empty.
     */
    public HomeFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Also set here, for a fragment that the system re-creates with the empty constructor.
        baseActivity = (BaseActivity) activity;

        // When arguments exist, the host is cast to MainActivity, so this path needs a
        // MainActivity host.
        if (getArguments() != null)
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_MENU_POSITION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained across configuration changes, fields such as currentPlayURL,
        // startTime and changing_kbit survive the change. The views are still rebuilt through
        // onCreateView and onViewCreated.
        setRetainInstance(true);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "createview");
        // Kept in rootView because onViewCreated and its listeners look views up through this
        // field rather than through their own parameter; both refer to the same inflated view.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
        Log.d(TAG, "view created");

        //attach db
        DBAdapter db = BaseApplication.getDB();
        // DAO over the application-wide DBAdapter; checkAlrShow and the polling thread both query
        // through it.
        artistiLaRebootDAO = new ArtistiLaRebootDAO(db);

        container_home_txt = rootView.findViewById( R.id.container_home_txt);
        container_home_alr = rootView.findViewById( R.id.container_home_alr);
        // The text block shows first; setupHomeAlr later hides it and reveals the ArtistiLaReboot
        // block.
        container_home_txt.setVisibility( View.VISIBLE);
        container_home_alr.setVisibility( View.GONE);

        TextView lbl1 = (TextView) rootView.findViewById(R.id.txt_home_1);
        TextView lbl2 = (TextView) rootView.findViewById(R.id.txt_home_2);
        TextView lbl3 = (TextView) rootView.findViewById(R.id.txt_home_3);

        playerBtn = (ImageButton) rootView.findViewById( R.id.home_player_btn);
        home_player_options = (ImageButton) rootView.findViewById( R.id.home_player_options);
        home_menu_fav = (ImageButton) rootView.findViewById( R.id.home_player_menu_fav_btn);
        home_menu_share = (ImageButton) rootView.findViewById( R.id.home_player_menu_share_btn);

        home_player_time = (TextView) rootView.findViewById(R.id.home_player_time);
        home_player_artist = (TextView) rootView.findViewById(R.id.home_player_artist);
        home_player_song = (TextView) rootView.findViewById(R.id.home_player_song);

        home_player_menu = (RelativeLayout) rootView.findViewById( R.id.home_player_menu);
        home_player_menu_audio_32kbit = (Button) rootView.findViewById( R.id.home_player_menu_audio_32kbit);
        home_player_menu_audio_48kbit = (Button) rootView.findViewById( R.id.home_player_menu_audio_48kbit);

        try {

            // A missing or empty stored stream leads to the default being written back, so later
            // launches find a value. Any failure is swallowed and currentPlayURL keeps its
            // default.
            String storedURL = db.getKV(AppData.DB.KV.ckAudioStream);
            if( storedURL!=null && !storedURL.isEmpty())
            {
                currentPlayURL = storedURL;
            }
            else
            {
                db.addOrUpdateKV(AppData.DB.KV.ckAudioStream, currentPlayURL);
            }
        }
        catch(Throwable ex){}

        String txt1="GUERRILLA LOGOUT";
        String txt2="CU MIHAI DUMITRU";
        String txt3="MARTI - VINERI, 17.00 - 20.00";

        Paint mPaint = new Paint();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, Resources.getSystem().getDisplayMetrics());
        mPaint.setTextSize(textSize);
        mPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        Rect textBounds = new Rect();
        mPaint.getTextBounds(txt1, 0, txt1.length(), textBounds);

        Canvas c = new Canvas();

        c.drawText(txt1, 0, 0, mPaint);

        // Each label and player line below loads the same font asset from the activity's assets
        // and gets its size through TypedValue.applyDimension with the system display metrics.
        lbl1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        lbl1.setText( txt1);
        lbl1.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, Resources.getSystem().getDisplayMetrics()));

        lbl2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        lbl2.setText( txt2);
        lbl2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, Resources.getSystem().getDisplayMetrics()));

        lbl3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        lbl3.setText( txt3);
        lbl3.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, Resources.getSystem().getDisplayMetrics()));

        home_player_time.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        // Idle texts. playerStopped and the stop branch of the play button restore these same
        // three strings.
        home_player_time.setText("ASCULTA");
        home_player_time.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, Resources.getSystem().getDisplayMetrics()));

        home_player_artist.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        home_player_artist.setText("RADIO GUERRILLA");
        home_player_artist.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, Resources.getSystem().getDisplayMetrics()));

        home_player_song.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicGothicFederal.otf"));
        home_player_song.setText("");
        home_player_song.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, Resources.getSystem().getDisplayMetrics()));

        Bundle data = getArguments();
        if( data != null) {
            getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.GuerrillaLogout));

        } else {
            getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.GuerrillaLogout));
        }

        // Initial selection: the 48kbit button is marked when the current address equals the
        // default stream address, ignoring case, and the 32kbit button is marked otherwise.
        if( currentPlayURL.equalsIgnoreCase( "http://live.guerrillaradio.ro:8010/guerrilla.aac"))
        {
            home_player_menu_audio_32kbit.setSelected( false);
            home_player_menu_audio_48kbit.setSelected( true);
        } else {
            home_player_menu_audio_48kbit.setSelected( false);
            home_player_menu_audio_32kbit.setSelected( true);
        }
        // Acts only when the current address equals the default one. It then updates the
        // selection, raises changing_kbit, stops the player with argument 1 and stores the
        // address. playerStopped sees the raised flag and calls startRadio with currentPlayURL.
        home_player_menu_audio_32kbit.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                if( currentPlayURL.equalsIgnoreCase( "http://live.guerrillaradio.ro:8010/guerrilla.aac")) {
                    currentPlayURL = "http://live.guerrillaradio.ro:8010/guerrilla.aac";
                    home_player_menu_audio_48kbit.setSelected( false);
                    home_player_menu_audio_32kbit.setSelected( true);
                    // The flag has to be raised before PlayerStop so that playerStopped, when it
                    // runs, takes the restart branch and not the reset branch.
                    changing_kbit = 1;
                    baseActivity.PlayerStop( 1);
                    try {
	                    DBAdapter db = BaseApplication.getDB();
                        // A failed write is ignored here; the in-memory address still changes, so
                        // the effect lasts only until the next onViewCreated reads the stored one.
                        db.addOrUpdateKV(AppData.DB.KV.ckAudioStream, currentPlayURL);
                    }
                    catch(Throwable ex){}
                }
            }
        });

        // Same sequence as the 32kbit listener, marking the 48kbit button instead and logging a
        // failed store write rather than ignoring it.
        home_player_menu_audio_48kbit.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                if( currentPlayURL.equalsIgnoreCase( "http://live.guerrillaradio.ro:8010/guerrilla.aac")) {
                    currentPlayURL = "http://live.guerrillaradio.ro:8010/guerrilla.aac";
                    home_player_menu_audio_48kbit.setSelected( true);
                    home_player_menu_audio_32kbit.setSelected( false);
                    changing_kbit = 1;
                    baseActivity.PlayerStop( 1);
                    try {
	                    DBAdapter db = BaseApplication.getDB();
                        db.addOrUpdateKV(AppData.DB.KV.ckAudioStream, currentPlayURL);
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
        });

        // Before toggling the stream, any other media player the activity runs with
        // mediaPlayerStatus 1 is marked 0, stopped and reset. The toggle itself follows
        // baseActivity.playerStatus: 0 starts the stream, any other value stops it.
        playerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (baseActivity.mediaPlayerStatus == 1) {
                        baseActivity.setMediaPlayerStatus(0);
                        if (baseActivity.mediaPlayer != null) {
                            baseActivity.mediaPlayer.stop();
                            baseActivity.mediaPlayer.reset();
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }

                if (baseActivity.playerStatus == 0) {
                    //start
                    startRadio(currentPlayURL);
                    // The pause icon is shown at once, before the player confirms. playerStarted
                    // sets the same icon again on the UI thread once playback actually begins.
                    playerBtn.setImageDrawable( getActivity().getResources().getDrawable( R.drawable.ic_player_pause));
                }
                else
                {
                    try {
                        // Argument 0 and a changing_kbit of 0 send playerStopped down its reset
                        // branch. If this block throws, the method returns early and the
                        // notification is left in place.
                        baseActivity.PlayerStop(0);
                        playerBtn.setImageDrawable( getActivity().getResources().getDrawable( R.drawable.ic_player_play));

                        home_player_time.setText("ASCULTA");
                        home_player_artist.setText("RADIO GUERRILLA");
                        home_player_song.setText("");
                        // startTime goes back to 0 so that the next playback's first timer tick
                        // stamps a fresh start.
                        startTime = 0;
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        return;
                    }
                    try {
                        // The manager exists only after playerStarted has run at least once.
                        if(mNotificationManager!=null)
                            mNotificationManager.cancel(AppData.CONSTANTS.UI.NOTIFICATION_ID_HomePlayer);
                    } catch (Throwable ex) {}
                }
            }
        });

        home_player_options.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the small menu's visibility. On API level 11 and above it also plays a
                // 500 ms slide-out or slide-in animation.
                if(  home_player_menu.getVisibility() == View.VISIBLE) {

                    home_player_menu.setVisibility( View.GONE);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        Animation animation = AnimationUtils.loadAnimation(baseActivity, R.anim.abc_slide_out_bottom);
                        animation.setDuration(500);
                        home_player_menu.setAnimation(animation);
                        home_player_menu.animate();
                        animation.start();
                    }
                } else {
                    home_player_menu.setVisibility( View.VISIBLE);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        Animation animation = AnimationUtils.loadAnimation(baseActivity, R.anim.abc_slide_in_bottom);
                        animation.setDuration(500);
                        home_player_menu.setAnimation(animation);
                        home_player_menu.animate();
                        animation.start();
                    }
                }
            }
        });

        home_menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sharing needs playerStatus 1. Artist and song come from the key-value store that
                // playerMetadata fills, and they are sent through the chooser intent built by
                // UIUtils.
                if( baseActivity.playerStatus!=1) {
                    UIUtils.showDialogOk(baseActivity, "Favorite", "Asculta Radio Guerrilla pentru a putea identifica piesa");
                    return;
                }
                Log.d(TAG, "share");
                //get from db artist, song
                try {
                    DBAdapter db = BaseApplication.getDB();
                    String artist = db.getKV(AppData.DB.KV.ckPlayerArtist);
                    String song = db.getKV(AppData.DB.KV.ckPlayerSong);

                    UIUtils.startChooserIntent(getActivity(), "Ascultat la Radio GUERRILLA",
                            "Ascultat la Radio GUERRILLA:\n" + artist + " - " + song + "\nPrin aplicatia Guerrilla Logout");
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });

        home_menu_fav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Favourites need playerStatus 1. Artist and song are read from the key-value
                // store that playerMetadata writes.
                if( baseActivity.playerStatus!=1) {
                    UIUtils.showDialogOk(baseActivity, "Favorite", "Asculta Radio Guerrilla pentru a putea identifica piesa");
                    return;
                }
                Log.d(TAG, "fav");
                //get from db artist, song
                DBAdapter db = BaseApplication.getDB();
                String artist = db.getKV(AppData.DB.KV.ckPlayerArtist);
                String song = db.getKV(AppData.DB.KV.ckPlayerSong);

                FavoriteDAO favoriteDAO = new FavoriteDAO( db);
                // favoriteId stays 0 when either value is null or empty, or when addFavorite
                // throws, and 0 leads to the not-identified dialog. For example, artist X with an
                // empty song is never offered to addFavorite. A result above 0 shows the success
                // dialog.
                long favoriteId = 0;
                if( artist != null && artist.length()>0
                    && song != null && song.length()>0) {

                    try {
                        favoriteId = favoriteDAO.addFavorite(artist, song);
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }

                if( favoriteId > 0){
                    UIUtils.showDialogOk(baseActivity, "Favorite", "Piesa a fost adaugata la favoritele tale:\n" + artist + " - " + song);
                }
                else{
                    UIUtils.showDialogOk(baseActivity, "Favorite", "Piesa nu a fost adaugata, \naceasta nu a fost identificata inca.");
                }
            }
        });
    }

    /**
     * Builds the PlayerCallback that BaseActivity drives. playerStarted and playerStopped move
     * playerStatus between 1 and 0, and playerMetadata turns stream titles into stored artist and
     * song. Every view change is wrapped in runOnUiThread, so it runs on the UI thread whichever
     * thread invokes the callback.
     */
    private PlayerCallback createRadioCallback(final String url) {
        Log.d(TAG, "createRadioCallback");

        return new PlayerCallback() {
            @Override public void playerStarted() {
                Log.d(TAG, "playerStarted");
                // Status 1 is what the share and favourite buttons and the timer tick check for.
                baseActivity.setPlayerStatus(1);
                //notificare playing pe taskbar

                mNotificationManager =
                        (NotificationManager) baseActivity.getSystemService(baseActivity.NOTIFICATION_SERVICE);
                // setOngoing keeps the notification from being swiped away. setOnlyAlertOnce stops
                // the repeated notify calls from playerMetadata from alerting again.
                mBuilder =
                        new NotificationCompat.Builder(baseActivity)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Guerrilla Logout")
                                .setContentText("Asculta Radio Guerrilla")
                                .setOngoing(true)
                                .setOnlyAlertOnce(true);
                try {
                    mNotificationManager.notify(AppData.CONSTANTS.UI.NOTIFICATION_ID_HomePlayer, mBuilder.build());
                } catch (Throwable ex) {}

                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final DBAdapter db = BaseApplication.getDB();

                        home_player_artist.setText("RADIO GUERRILLA");
                        home_player_song.setText("");
                        playerBtn.setImageDrawable( getActivity().getResources().getDrawable( R.drawable.ic_player_pause));


                        // Each playerStarted call creates its own handler and its own one-second
                        // loop. The loop ends as soon as a tick returns before the repost.
                        final Handler timerHandler = new Handler();
                        Runnable timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // every second: update elapsed play time and current artist/song
                                Log.d(TAG, "playerStarted time run: " + baseActivity.playerStatus + " " + baseActivity.playerControlsVisible);
                                try {
                                    // These early returns skip the postDelayed at the end, so a
                                    // stopped player or hidden controls end this loop for good. It
                                    // does not resume by itself.
                                    if(baseActivity.playerStatus == 0) {return;}
                                    if(!baseActivity.playerControlsVisible) {return;}

                                    if( startTime == 0){
                                        // Backdated by one second so the first display reads
                                        // 00:00:01. The value is also handed to the activity so
                                        // onResume can restore it.
                                        startTime = System.currentTimeMillis() - 1000;
                                        baseActivity.setPlayerStartTime( startTime);
                                    }

                                    // Worked example: millis 3723000 gives seconds 3723 and
                                    // minutes 62, then seconds 3, hours 1 and minutes 2, shown as
                                    // 01:02:03.
                                    long millis = System.currentTimeMillis() - startTime;
                                    int seconds = (int) (millis / 1000);
                                    int minutes = seconds / 60;
                                    seconds = seconds % 60;
                                    int hours = minutes / 60;
                                    minutes = minutes % 60;

                                    home_player_time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                                    // The artist and song lines are rewritten together, but only
                                    // when the stored artist differs, ignoring case, from the
                                    // artist on screen.
                                    if( !home_player_artist.getText().toString().equalsIgnoreCase(db.getKV(AppData.DB.KV.ckPlayerArtist))){
                                        home_player_artist.setText(db.getKV(AppData.DB.KV.ckPlayerArtist)) ;
                                        home_player_song.setText(db.getKV(AppData.DB.KV.ckPlayerSong)) ;
                                    }


                                } catch (Throwable ex) {
                                    Log.e(TAG, ex.getMessage(), ex);
                                }
                                // The repost also runs after a caught exception, so one failed
                                // tick does not end the loop.
                                timerHandler.postDelayed(this, 1000);
                            }
                        };
                        // First tick after 10 ms; later ticks follow every 1000 ms.
                        timerHandler.postDelayed(timerRunnable, 10);
                    }
                });

            }
            // The restart branch leaves playerStatus as it is and calls startRadio with the
            // updated address. The other branch sets status 0 and resets the views. Those views
            // and getActivity are checked for null because the stop can arrive after the fragment
            // has lost its views or its activity.
            @Override public void playerStopped(int perf) {
                Log.d(TAG, "playerStopped:" + perf + " " + changing_kbit);
                if( changing_kbit > 0)
                {
                    changing_kbit = 0;
                    startTime = 0;

                    startRadio( currentPlayURL);
                } else {
                    baseActivity.setPlayerStatus(0);
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "stop ok,change res");
                            try {
                                if( home_player_time!=null)
                                    home_player_time.setText("ASCULTA");
                                if( home_player_artist!=null)
                                    home_player_artist.setText("RADIO GUERRILLA");
                                if( home_player_song!=null)
                                    home_player_song.setText("");
                                if( playerBtn!=null
                                    && getActivity()!=null
                                    && getActivity().getResources()!=null )
	                                playerBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_player_play));

	                            if( mNotificationManager!=null)
		                            mNotificationManager.cancel(AppData.CONSTANTS.UI.NOTIFICATION_ID_HomePlayer);

                            } catch (Throwable ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }
            // Only logged; playerStatus and the screen are not changed here.
            @Override public void playerException(Throwable t) {
                Log.d(TAG, "playerException: " + t.getMessage());
            }
            @Override public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {}
            @Override public void playerMetadata(final String key, final String value) {
                Log.d(TAG, "playerMetadata: " + key + " := " + value);

                // Only the stream-title key is handled; every other metadata key is logged and
                // dropped.
                if( key!=null && key.equalsIgnoreCase( AppData.CONSTANTS.UI.Player.MetadataStreamTitle)){

                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Split on dashes. For "Artist - Song" this gives artist "Artist" and
                            // song "Song". With a leading dash, s[0] is empty and the default
                            // artist label is used. Without any dash, the song is empty. Only s[1]
                            // becomes the song, so with "A - B - C" the song is "B".
                            final String[] s = value.split( "-");
                            String artist;
                            String song;
                            if( s[0].length()==0){
                                artist = "RADIO GUERRILLA";
                            } else {
                                artist = s[0].trim();
                            }
                            if( s.length>1){
                                song = s[1].trim();
                            } else {
                                song = "";
                            }

                            try {
                                Log.d(TAG, "set title  " + artist + " cu " + song + " from " + value);
                                DBAdapter db = BaseApplication.getDB();
                                // Stored so the timer tick, share and favourite can read them
                                // without holding a reference to this callback.
                                db.addOrUpdateKV(AppData.DB.KV.ckPlayerArtist, artist);
                                db.addOrUpdateKV(AppData.DB.KV.ckPlayerSong, song);


                                // The notification text becomes "artist - song", or just the
                                // artist when the song is empty. This happens only once
                                // playerStarted has created the builder and manager.
                                if(artist != null && mBuilder!=null && mNotificationManager!=null)
                                {
                                    mBuilder.setContentText(artist + (song!=null && song.length()>0 ? " - " + song: ""));
                                    mNotificationManager.notify( AppData.CONSTANTS.UI.NOTIFICATION_ID_HomePlayer, mBuilder.build());
                                }
                            } catch (Throwable ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }


        };
    }

    private void startRadio( String url) {
        // The callback is built first and passed together with the address to the activity, which
        // prepares and starts the player.
        baseActivity.preparePlayer( url, createRadioCallback( url));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Menu options create");

        // All items are removed, so this screen shows no menu items. The menu reference is kept,
        // and the title is set again through the UIUtils font helper.
        menu.clear();

        this.menu = menu;

        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.GuerrillaLogout));

    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Hidden controls make the running timer loop stop at its next tick. Removing every
        // pending message on alrTimerHandler cancels any scheduled poll.
        baseActivity.setPlayerControlsVisible( false);
        alrTimerHandler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + baseActivity.playerStatus);

        // Controls are marked visible again. While playing, startTime comes back from the activity
        // and a new callback is installed, so later player events reach this instance's views.
        baseActivity.setPlayerControlsVisible( true);
        if( baseActivity.playerStatus == 1)
        {
            startTime = baseActivity.playerStartTime;
            final PlayerCallback clb = createRadioCallback( currentPlayURL);
            baseActivity.setPlayerCallback( clb);
        }

        checkAlrShow();
    }


    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // startTime is written under the key STARTTIME.
        outState.putLong( "STARTTIME", startTime);
    }

    private void checkAlrShow(){

        // Calendar counts SUNDAY as 1 through SATURDAY as 7. Subtracting 1 and mapping Sunday's 0
        // to 7 gives Monday 1 through Friday 5. Example: a Tuesday at 15:30 gives day 2 and hour
        // 15, which is inside the window of days 1 to 5 and hours 14 to 19.
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
        if( currentDay == 0) currentDay=7; //duminica
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Log.d(TAG, "current day & hour: " + currentDay + " " + currentHour);

        if( currentDay< 1 || currentDay>5
            || currentHour<14 || currentHour>19 ) //luni-vineri
        {
        } else {
            Log.d(TAG, "check alr: " + currentDay);
            //get alr cu data mai noua; daca e de azi afisam
            ArtistiLaReboot alr = artistiLaRebootDAO.getBySdateToday();
            // A record dated today is shown at once from the local database, with no network
            // request and no polling.
            if( alr !=null ){
                //set vizual webview
                setupHomeAlr( alr);
            } else {
                //timerHandler - check daca e in server

                final Handler timerHandler = alrTimerHandler;
                // The runnable is posted on the shared alrTimerHandler so onPause can cancel it.
                // Every failure path reposts it after 600000 ms, which is ten minutes.
                Runnable timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Kept so the nested Volley listeners and the worker thread can repost
                        // this same runnable.
                        final Runnable self = this;

                        try {
                            Log.d(TAG, "timerHandler alrShow: ");

                            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                            if (currentDay == 0) currentDay = 7; //duminica
                            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            Log.d(TAG, "current day & hour: " + currentDay + " " + currentHour);

                            // Inside the loop the hour limit is 20 rather than 19, so polling
                            // started by 19:59 keeps going through hour 20. The first tick outside
                            // the window returns without reposting, and that ends the polling. An
                            // exception in this check is swallowed and the tick goes on to the
                            // network step.
                            if( currentDay< 1 || currentDay>5
                                || currentHour<14 || currentHour>20 ) //luni-vineri
                            {
                                return;
                            }
                        } catch(Throwable ex) {}

                        try {
                            //daca are neta afisam alr (webview)

                            if ( NetUtils.isNetworkConnected(getActivity())) {
                                //volley
                                RequestQueue queue = BaseApplication.getRequestQueue(getActivity());
                                // The request carries the single parameter api=1 and is sent
                                // through the app's shared Volley queue.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("api", "1");

                                String url = AppData.CONSTANTS.API.LINKS.ArtistiLaRebootRoday;
                                // With an empty address nothing is sent and nothing is reposted,
                                // so polling ends at this point.
                                if (url.length() > 0) {
                                    CustomJSONPostRequest jsObjRequest =
                                            new CustomJSONPostRequest(
                                                    Request.Method.GET,
                                                    url,
                                                    params,
                                                    new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {

                                                            try {
                                                                Log.d(TAG, "API response: " + response.toString());

                                                                // A response without a "list" array, or one that
                                                                // fails to parse, reposts the poll for ten minutes
                                                                // later.
                                                                final JSONObject resp = new JSONObject(response.toString());

                                                                // Saving the list and querying it run on a new
                                                                // thread, off the Volley callback. setupHomeAlr
                                                                // moves its own view work back onto the UI thread
                                                                // through runOnUiThread.
                                                                if (resp.has("list")) {
                                                                    // store the received list and show today's entry
                                                                    Thread t1 = new Thread() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                artistiLaRebootDAO.saveFromJSONArray(resp.getJSONArray("list"));
                                                                                ArtistiLaReboot alr = artistiLaRebootDAO.getBySdateToday();
                                                                                if (alr != null) {
                                                                                    setupHomeAlr(alr);
                                                                                } else {
                                                                                    // The list was saved but still holds no entry for
                                                                                    // today, so another poll is scheduled.
                                                                                    timerHandler.postDelayed( self, 600000);
                                                                                }
                                                                            } catch (Throwable ex) {
                                                                                Log.e(TAG, ex.getMessage(), ex);
                                                                                timerHandler.postDelayed( self, 600000);
                                                                            }
                                                                        }
                                                                    };
                                                                    t1.start();
                                                                } else {
                                                                    timerHandler.postDelayed( self, 600000);
                                                                }

                                                            } catch (Throwable ex) {
                                                                Log.d(TAG, "onResponse err:", ex);
                                                                timerHandler.postDelayed( self, 600000);
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            try {
                                                                Log.d(TAG, "onErrorResponse", error);
                                                            } catch (Throwable ex) {
                                                                Log.d(TAG, "onErrorResponse ex", ex);
                                                            } finally {
                                                                // The finally block makes sure a network error
                                                                // always schedules the next poll.
                                                                timerHandler.postDelayed( self, 600000);
                                                            }
                                                        }
                                                    }
                                            );

                                    queue.add(jsObjRequest);
                                }
                            } else {
                                // Offline: no request is made, and another try is scheduled ten
                                // minutes later.
                                timerHandler.postDelayed( self, 600000);
                            }

                        } catch ( Throwable ex){
                            Log.e(TAG, ex.getMessage(), ex);
                            timerHandler.postDelayed( self, 600000);
                        }
                    }
                };
                timerHandler.postDelayed(timerRunnable, 0);
            }
        }
    }

    /**
     * Callable from any thread, since everything runs inside runOnUiThread. It hides the text
     * block, turns the record's video_url into a page address, loads it in the WebView, and wires
     * the comment button to open a dialog.
     */
    final void setupHomeAlr( final ArtistiLaReboot alr) {

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                container_home_txt.setVisibility( View.GONE);
                container_home_alr.setVisibility( View.VISIBLE);

                Button btn_new_comment = (Button) container_home_alr.findViewById( R.id.btn_new_comment);

                WebView webView = (WebView) container_home_alr.findViewById(R.id.web_view);

                TextView home_alr_title = (TextView) container_home_alr.findViewById( R.id.home_alr_title);
                home_alr_title.setTypeface( UIUtils.generateTypeFaceTitle( getActivity()));

                String video_url = alr.video_url;
                String base_scheme = "http://";
                if( video_url.toLowerCase().startsWith( "https://")) base_scheme = "https://";
                String[] url_parts = video_url.split(base_scheme)[1].split("/");
                String base_domain = base_scheme + url_parts[0];
                String video_id = url_parts[url_parts.length - 1];

                Log.d(TAG, "id: " + video_id + " " + base_domain +  "  ; "+ video_url);
                String video_web_url = video_url;

                // When the domain contains "youtube", ignoring case, the watch page is built from
                // the extracted id; any other domain loads video_url as stored.
                if( base_domain.toLowerCase().indexOf("youtube")>=0)
                {
                    video_web_url = "https://www.youtube.com/watch?v=" + video_id + "&feature=player_embedded";
                }

                WebSettings ws = webView.getSettings();
                ws.setBuiltInZoomControls(false);
                // Built-in zoom controls are off and JavaScript is on for the loaded page.
                ws.setJavaScriptEnabled(true);

                // Setting a WebViewClient keeps link navigation inside this WebView. Returning the
                // super result, false, lets the WebView load each URL itself after logging it.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "load url: " + url);

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                });

                // A WebChromeClient with no overrides, so the default handling applies.
                webView.setWebChromeClient(new WebChromeClient() {

                });
                webView.loadUrl( video_web_url);


                //setare click btn_new
                btn_new_comment.setTypeface( UIUtils.generateTypeFaceTitle( getActivity()));
                btn_new_comment.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //show diag

                        final Dialog dialog = new Dialog(getActivity());
                        // The title bar is removed before setContentView, and the dialog's own
                        // title view is filled instead.
                        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
                        dialog.setContentView( R.layout.dialog_alr_comment);
                        TextView titleView = (TextView) dialog.findViewById( R.id.dialog_title);
                        titleView.setText( "Spune-ti parerea");
                        titleView.setTypeface( UIUtils.generateTypeFaceTitle( getActivity()));

                        final TextView dialog_ch_counter = (TextView) dialog.findViewById( R.id.dialog_ch_counter);
                        dialog_ch_counter.setTypeface( UIUtils.generateTypeFaceTxtRegular( getActivity()));

                        final TextView dialog_info = (TextView) dialog.findViewById(R.id.dialog_info);
                        final ProgressBar dialog_progress = (ProgressBar) dialog.findViewById(R.id.dialog_progress);

                        final EditText editText = (EditText) dialog.findViewById( R.id.dialog_edit);
                        editText.addTextChangedListener( new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Shows how many of 140 characters remain; with 25 characters
                                // typed it reads "115 / 140".
                                dialog_ch_counter.setText( (140-editText.getText().length())+ " / 140");
                                dialog_ch_counter.requestLayout();
                            }
                        });
                        editText.requestFocus();
                        // After 400 ms a synthetic down and up touch is dispatched at the field's
                        // top-left corner, the same as a tap on the focused field.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            }
                        }, 400);

                        Button btnCancel = (Button) dialog.findViewById( R.id.dialog_btn_cancel);
                        btnCancel.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        final Button btnTrimite = (Button) dialog.findViewById( R.id.dialog_btn_trimite);
                        btnTrimite.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The text needs more than 30 characters: 30 is refused with a
                                // dialog, while 31 goes on to the request.
                                if( editText.getText().length() <= 30)
                                {
                                    UIUtils.showDialogOk(getActivity(), "Spune-ti parerea", "Scrie un mesaj de minim 30 caractere.");
                                } else {
                                    // While the request runs, the editor is hidden and the
                                    // progress bar is shown. Both listeners hide the progress
                                    // again. The error path, and the refused and exception paths in
                                    // onResponse, bring the editor back so the user can retry.
                                    dialog_progress.setVisibility( View.VISIBLE);
                                    // The editor is hidden at this point, so the text can't change
                                    // while the request is running.
                                    editText.setVisibility( View.GONE);

                                    // Sent through the app's one Volley queue. The message is
                                    // posted together with today's date taken from AppData.Utils.
                                    RequestQueue queue = BaseApplication.getRequestQueue(getActivity());
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("mesaj", editText.getText().toString());
                                    // The date comes from AppData.Utils.currentDateAsStdYMD at the
                                    // moment of sending.
                                    params.put("sdate", AppData.Utils.currentDateAsStdYMD());

                                    String url = AppData.CONSTANTS.API.LINKS.ArtistiLaRebootComment;
                                    CustomJSONPostRequest jsObjRequest =
                                            new CustomJSONPostRequest(
                                                    Request.Method.POST,
                                                    url,
                                                    params,
                                                    new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            // The progress bar is hidden before the response is
                                                            // inspected, whichever way it turns out.
                                                            dialog_progress.setVisibility( View.GONE);

                                                            try {
                                                                Log.d (TAG, "API response: " + response.toString());

                                                                JSONObject resp = new JSONObject(response.toString());
                                                                // Success requires a "status" field whose string
                                                                // form equals "1", ignoring case. org.json's
                                                                // getString also turns a numeric 1 into "1".
                                                                if( resp.has("status") &&
                                                                        (resp.getString("status").equalsIgnoreCase("1") ) )
                                                                {
                                                                    dialog_info.setText( "Mesajul a fost trimis.");
                                                                    dialog_info.setVisibility( View.VISIBLE);

                                                                    // The confirmation stays visible for 1500 ms, then
                                                                    // the dialog closes with the editor still hidden.
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        public void run() {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }, 1500);
                                                                } else {
                                                                    UIUtils.showDialogOk(getActivity(), "Spune-ti parerea", "Mesajul nu poate fi trimis, incearca din nou.");
                                                                    editText.setVisibility(View.VISIBLE);
                                                                }

                                                            } catch (Throwable ex) {
                                                                Log.d (TAG, "onResponse err:", ex);
                                                                UIUtils.showDialogOk(getActivity(), "Spune-ti parerea", "Mesajul nu poate fi trimis, incearca din nou.");
                                                                editText.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            try {
                                                                Log.d (TAG, "onErrorResponse", error);
                                                            } catch (Throwable ex) {
                                                                Log.d (TAG, "onErrorResponse ex", ex);
                                                            } finally {
                                                                dialog_progress.setVisibility( View.GONE);
                                                                UIUtils.showDialogOk(getActivity(), "Spune-ti parerea", "Mesajul nu poate fi trimis, incearca din nou.");
                                                                // On a network error the info text is hidden as well
                                                                // and the editor comes back, so the user can send
                                                                // again.
                                                                dialog_info.setVisibility(View.GONE);
                                                                editText.setVisibility( View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                            );

                                    // The request is queued asynchronously, and either the
                                    // response listener or the error listener above handles what
                                    // comes back.
                                    queue.add(jsObjRequest);
                                }
                            }
                        });
                        // Shown only after every view and listener has been wired.
                        dialog.show();
                    }
                });
            }
        });

    }
}
