/*
 * Gives activities one AAC stream player and the callback that receives its events. preparePlayer
 * creates the player once, stops current playback, installs the given callback or a logging
 * default, then starts the stream asynchronously. setPlayerCallback swaps the callback on an
 * existing player and replays the stored artist and song as stream-title metadata. PlayerStop and
 * onDestroy stop playback, and the status, start-time and visibility fields are plain state that
 * other code sets through the setters.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.extensions.PlayerEventListener;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * A base activity that opens and closes the database and holds the shared
 * AAC stream player for the app's activities.
 */
abstract public class BaseActivity extends ActionBarActivity  {
    private static final String TAG = LogUtils.makeLogTag(BaseActivity.class);
    public AACPlayer aacPlayer;
    public int mediaPlayerStatus;
    public int playerStatus=0;
    public long playerStartTime=0;
	boolean playerControlsVisible=false;
    public boolean mediaPlayerControlsVisible=false;
	public String mediaPlayerCurrentUrl="";
	public MediaPlayer mediaPlayer;

	public PlayerCallback clb;
	
	static {
		  // Loaded once when the class is first loaded; a missing library is only logged, so the
		  // activity still starts.
		  try {
		    System.loadLibrary("aacdecoder");
		    Log.d("1","loaded aacdecoder");
		  }
		  catch (UnsatisfiedLinkError err) {
		  	Log.d("1","error loaded aacdecoder");
		  }
		}
	
	   
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity instance pairs this open with the close in onDestroy.
        BaseApplication.getDB().open();
		setTitle("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped before the database is closed.
        releaseMediaPlayer();
        BaseApplication.getDB().close();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }
     
    public void preparePlayer(String streamURL,PlayerCallback _playerCallback)  {
	
	// The player is created lazily and reused; stopping it before each new stream leaves only one
	// playing.
	if(aacPlayer==null)
		aacPlayer = new AACPlayer();
	aacPlayer.stop();
	// A null argument installs a default callback that only logs events.
	if(_playerCallback!=null)
		clb = _playerCallback;
	else {
		
		 
		    
		 clb = new PlayerCallback() {
			@Override
			public void playerStarted() {
				Log.d(TAG, "playerStarted");
				
			}

			@Override
			public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
				
			}

			@Override
			public void playerStopped(int perf) {
				Log.d(TAG, "playerStopped:" + perf);
			}

			@Override
			public void playerException(Throwable t) {
				Log.d(TAG, "playerException: " + t.getMessage());
			}

			@Override
			public void playerMetadata(String key, String val) {
				Log.d(TAG, "playerMetadata: "+key+" := "+val);
			}
		};
	}
	
	aacPlayer.setPlayerCallback(clb);
	// Returns immediately; progress and errors arrive through clb.
	aacPlayer.playAsync(streamURL);
	
	}

    private void releaseMediaPlayer() {
	if(aacPlayer!=null) {
	    aacPlayer.stop();
		// Clearing the field makes the next preparePlayer create a fresh player.
		aacPlayer = null;
	}
	}

	 /**
	  * A single slot: each addOnPlayerEventListener call replaces the previous listener.
	  */
	 private PlayerEventListener mOnPlayerEventListener;
	    
	 public void addOnPlayerEventListener(PlayerEventListener listener) {
	        mOnPlayerEventListener = listener;
	    }
	    
	    public void doEvent() {
	        if (mOnPlayerEventListener != null) {
	            mOnPlayerEventListener.onEvent(this);
	        }
	    }
    public void setPlayerStatus(int status) {
		playerStatus = status;
    }
    public void setPlayerStartTime(long starttime) {
		playerStartTime = starttime;
    }
    /**
     * A changingsong of 0 means a full stop that also detaches the callback; any other value keeps
     * it for the next stream. Status and start time reset to 0 in both cases.
     */
    public void PlayerStop(int changingsong) {
		if(aacPlayer!=null) {
			aacPlayer.stop();
			if(changingsong==0) {
				aacPlayer.setPlayerCallback(null);
				clb=null;
			}
			
		}
		playerStatus=0;
		playerStartTime = 0;
	}
	
    public void setPlayerControlsVisible(boolean status) {
	 playerControlsVisible = status;
    }    
    /**
     * Does nothing when no player exists or the callback is null.
     */
    public void setPlayerCallback(PlayerCallback radioCallback) {
	// lets a fragment replace the callback that receives player events
	if(aacPlayer!=null && radioCallback!=null) {
		// Update callback
		Log.d(TAG, "set new callback");
	    if(clb !=null) {
	    		clb = null;
		}
		clb =  radioCallback;
		try {
        	// Missing keys become empty strings, so artist "A" with no song is sent as "A-"; any
        	// exception here skips the metadata but still installs the callback.
        	DBAdapter db = BaseApplication.getDB();
        
			//send current data
			clb.playerMetadata(AppData.CONSTANTS.UI.Player.MetadataStreamTitle, UIUtils.emptyIfNull(db.getKV(AppData.DB.KV.ckPlayerArtist))+"-"+UIUtils.emptyIfNull(db.getKV(AppData.DB.KV.ckPlayerSong)));
   		}catch(Exception e) {}
		aacPlayer.setPlayerCallback(clb);
		// The new callback is told playback has started at once, without waiting for a player
		// event.
		clb.playerStarted();
	}
	
    }
   
    public void setMediaPlayerStatus(int status) {
	mediaPlayerStatus = status;
    }
}
