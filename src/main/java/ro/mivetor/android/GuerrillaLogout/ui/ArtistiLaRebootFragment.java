/*
 * Shows a list of ArtistiLaReboot rows read from the local SQLite database, and fills that table
 * through APICallService when it is empty or the user asks for a reload. setListData makes the
 * choice: it either starts the service and dims the list behind a waiting view, or (re)starts the
 * cursor loader directly. The service reports back through mApiReceiver to onAPIResultReceived,
 * which on success starts the loader. onLoadFinished then swaps the cursor into the adapter and
 * restores the UI through stopRefreshItem. Tapping a row opens ALRInfoPagerFragment at that row's
 * position.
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
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.ArtistiLaReboot;
import ro.mivetor.android.GuerrillaLogout.ui.adapters.ArtistiLaRebootCursorAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

@SuppressWarnings("ALL")
public class ArtistiLaRebootFragment extends ListFragment  implements
	LoaderManager.LoaderCallbacks<Cursor>
{
	
	private static final String TAG = LogUtils.makeLogTag(ArtistiLaRebootFragment.class);
	
	
    /**
     * Set by startRefreshItem and cleared by stopRefreshItem; onCreateOptionsMenu hides the reload
     * item while it is true, so a menu rebuilt mid-fetch offers no second reload.
     */
    boolean loadingData = false;
    /**
     * Set on the first onViewCreated; because the instance is retained, a recreated view skips the
     * FromNotif forced reload and takes the normal path.
     */
    boolean loaded = false;

    /**
     * Carried inside the service intent; its Handler is bound to the looper of the thread that
     * constructed the fragment, so results are handled on that thread.
     */
    private ResultReceiver mApiReceiver;
    
    MenuItem refreshItem;
    ListView listView;
	private View mEmptyView;

	/**
	 * One id is shared by initLoader, restartLoader and destroyLoader, so all three act on the
	 * same loader.
	 */
	private static final int LoaderID = 2;
	private ArtistiLaRebootDAO artistiLaRebootDAO;
	private ArtistiLaRebootCursorAdapter adapter=null;
	/**
	 * Null until onCreateLoader or onLoadFinished sets it; callers use it to choose initLoader the
	 * first time and restartLoader afterwards, so the query is run again.
	 */
	private SQLiteCursorLoader loader=null;
	
    public static ArtistiLaRebootFragment newInstance(int positionOfRootMenu) {
        return newInstance(positionOfRootMenu,false);
	}
	/**
	 * FromNotif is stored only when true, so the containsKey check in onViewCreated matches the
	 * flag's value.
	 */
	public static ArtistiLaRebootFragment newInstance(int positionOfRootMenu,boolean fromNotif) {
 		ArtistiLaRebootFragment fragment = new ArtistiLaRebootFragment();
 	    Bundle args = new Bundle();
 	    args.putInt("ARG_MENU_POSITION", positionOfRootMenu);
 	    
 	   if(fromNotif) {
 		   args.putBoolean("FromNotif", fromNotif);
 	   }
 	    
 	    fragment.setArguments(args);
	     return fragment;
	}
	public ArtistiLaRebootFragment() {
    	Log.d(TAG, "ArtistiLaRebootFragment");
		// The retained instance keeps mApiReceiver, loaded and loader across activity recreation.
		setRetainInstance(true);
		mApiReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            	Log.d(TAG,"received result");
	            	// Only a positive code with a string payload is forwarded with text; every
	            	// other case passes null, which onAPIResultReceived treats as a failure.
	            	if(resultCode>0 && resultData !=null && resultData.containsKey("API_CALL_RESULT")) {
	            		String result = resultData.getString("API_CALL_RESULT");
	            		onAPIResultReceived(resultCode,result);
	            	}else {
	            		onAPIResultReceived(resultCode,null);
	            	}
            }
        };
	}
	private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "onListItemClick");
		
		// The adapter item is the cursor moved to the tapped row, and populateFromCursor reads
		// that row.
		ArtistiLaReboot obj = ArtistiLaRebootDAO.populateFromCursor (((Cursor) getListAdapter().getItem(position)));
		Log.d(TAG, obj.fulltitle);
		
		// The pager gets only the list index (2 for the third row), not the row id.
		Fragment nextFragment = ALRInfoPagerFragment.newInstance(position);
		FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();		
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().setCustomAnimations(
    			R.anim.slide_rtl_from_100,  // enter
    			R.anim.slide_rtl_from_0);  // exit
    	fragmentTransaction.replace(R.id.container, nextFragment);
    	// Adding to the back stack lets Back return to this list after the replace.
    	fragmentTransaction.addToBackStack(null);
    	fragmentTransaction.commit();
		
		
	}
	@Override
     public void onAttach(Activity activity) {
      super.onAttach(activity);
      Log.d(TAG,"onAttach");
      // Reports the menu position to the host, which is cast to MainActivity, only when the
      // arguments carry it.
      if(getArguments()!=null && getArguments().containsKey("ARG_MENU_POSITION"))
    	  ((MainActivity) activity).onSectionAttached(getArguments().getInt("ARG_MENU_POSITION"));
     }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG,"Menu options create ArtistiLaReboot");
		    // Clearing first drops items added by the activity or other fragments, so only the
		    // reload item is shown.
		    menu.clear();
	    	if(refreshItem !=null) {
	    	}
	        // Id 1 is the value handled by onOptionsItemSelected.
	        refreshItem = menu.add(Menu.NONE, 1, 1, "Reincarca");
	        MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	        refreshItem.setIcon(R.drawable.ic_action_refresh);
	        refreshItem.setVisible(!loadingData);
	        getActionBar().setDisplayShowTitleEnabled(true);
	        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(),AppData.Menu.ArtistiLaReboot));
	        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"Menu options selected ArtistiLaReboot");
		switch(item.getItemId()) {
		case 1:// reload
				// Forces a service call even when rows already exist.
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
		Log.d(TAG,"onActivityCreated");
	}
	@Override
	public void onResume() {
		super.onResume();
			    
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		Log.d(TAG,"createview");
		ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_list_with_empty_container_divider_solid, container, false);
		
		// Fill the empty container with the "waiting for sync" layout
		mEmptyView = rootView.findViewById(android.R.id.empty);
		// attachToRoot true puts the waiting layout inside the empty container.
		inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);
		return rootView;
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		loader=null;
	}
	    	
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	      super.onViewCreated(view, savedInstanceState);
	      
	      Log.d(TAG,"view created");
	      view.setBackgroundResource(R.color.ContentBgYellow);
	      listView = getListView();
	      // Detaching the empty view stops ListView from toggling it automatically, so only
	      // startRefreshItem and stopRefreshItem control its visibility.
	      listView.setEmptyView(null);
	      DBAdapter db = BaseApplication.getDB();
	      artistiLaRebootDAO = new ArtistiLaRebootDAO(db);
		  FragmentActivity ctx = getActivity();
		  // The adapter starts without a cursor; onLoadFinished supplies one.
		  adapter = new ArtistiLaRebootCursorAdapter(ctx,null,0);
		  setListAdapter(adapter);
	      
	      if(!loaded && getArguments()!=null && getArguments().containsKey("FromNotif"))
    	  {
    		  loaded=true;
    		  setListData(true);
    	  }
    	  else
    	  {
    		  loaded=true;
	        setListData(false);
    	  }
	    
	  }
	   private void setListData(boolean forceReloadAPI) {
			   	Log.d(TAG, "setListData");
			 	FragmentActivity a = getActivity();
				if(a!=null) {
						// True when the DAO reports no stored rows.
						boolean loadAPI = !artistiLaRebootDAO.existsRecords();
						Log.d(TAG,"loadAPI: "+loadAPI+" and loader "+loader);
						// For example, an empty table with forceReloadAPI false calls the service,
						// while existing rows with forceReloadAPI false only reload from the
						// database.
						if(loadAPI || forceReloadAPI) {
							startRefreshItem();
							Intent intent = new Intent(a, APICallService.class);
						    intent.putExtra("API_TO_CALL", "ArtistiLaReboot");
						    // The receiver is Parcelable, so it travels in the intent and the
						    // service can report back to this fragment.
						    intent.putExtra("RESULT_RECEIVER", mApiReceiver);
						    Bundle params = new Bundle();
						    intent.putExtra("API_PARAMS ",params);
						    // startService returns at once; the outcome arrives later through
						    // mApiReceiver.
						    a.startService(intent);
						    
						}else {
							    if(loader==null) {
							    	getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
							    }else {
							    	getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
							    }
							}
			  }
		  }
	   public void onAPIResultReceived(int resultCode , String result) {
			   Log.d(TAG,"onAPIResultReceived");
			   if(resultCode>0 && result!=null) {
				    try {
				    		// The loader is registered on the activity's LoaderManager, not the
				    		// fragment's own.
				    		if(loader==null) {
						    	getActivity().getSupportLoaderManager().initLoader(LoaderID, null, this);
						    }else {
						    	getActivity().getSupportLoaderManager().restartLoader(LoaderID, null, this);
						    }
				    	
				    }catch(Throwable e) {
				    }
				    // Runs right away, before the query finishes; onLoadFinished calls it again
				    // when the cursor arrives.
				    stopRefreshItem();
			   }else {
					 stopRefreshItem();
					 Activity activity = getActivity();
					 if(activity!=null) {
						 // Code -2 selects its own message; every other failure shows the generic
						 // one.
						 if(resultCode==-2)
							 Toast.makeText(activity, "Nu exista o conexiune activa la internet!", Toast.LENGTH_SHORT).show();
						 else
							 Toast.makeText(activity, "Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.", Toast.LENGTH_SHORT).show();
					 }
					 
            }
	   }
       /**
        * Undoes startRefreshItem: clears the flag, shows the reload item, hides the waiting view,
        * restores full list opacity and drops any action view. A second call changes nothing
        * further.
        */
       void stopRefreshItem() {
    	   loadingData = false;
	       if(refreshItem!=null) {
	    	   refreshItem.setVisible(true);
	       }
	       if (mEmptyView != null) 
	            mEmptyView.setVisibility(View.GONE);
		    try {
		    	if(getListView()!=null)
		    		ViewHelper.setAlpha(getListView(), 1.0f);
		    }catch(Throwable e) {}
	       if(refreshItem!=null) {
	    	   if(MenuItemCompat.getActionView(refreshItem)!=null) {
			       // Drop the refreshing action view, if any
		    	   MenuItemCompat.getActionView(refreshItem).clearAnimation();
				   MenuItemCompat.setActionView(refreshItem, null);
	    	   }
	       }
    
       }
       /**
        * Marks a fetch as running: hides the reload item, shows the waiting view and dims the list
        * to 20% opacity.
        */
       void startRefreshItem() {
    	   loadingData = true;
	       if(refreshItem!=null) {
	    	   refreshItem.setVisible(false);
	       }
        
	       if (mEmptyView != null) mEmptyView.setVisibility(View.VISIBLE);
		   if (listView != null) ViewHelper.setAlpha(getListView(), 0.2f);
	       if(refreshItem!=null) {
	    	   if(MenuItemCompat.getActionView(refreshItem)!=null) {
	    	   }
	       }
       }
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG,"onCreateLoader");
		FragmentActivity ctx = getActivity();
		// Queries the same database the DAO checks in setListData.
		DBHelper dbHelper = BaseApplication.getDB().dbHelper;
		String sql = ArtistiLaRebootDAO.SQL.SelectAllSQL;
		// The loader runs SelectAllSQL with no arguments in the background and delivers the cursor
		// to onLoadFinished.
		loader = new SQLiteCursorLoader(ctx,dbHelper,sql,null);
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		Log.d(TAG,"onLoadFinished");
		// Records the loader even when the LoaderManager reused one without calling
		// onCreateLoader, so later reloads restart it.
		loader = (SQLiteCursorLoader)cursorLoader;
		if(adapter!=null)
			adapter.changeCursor(cursor);
		if(listView!=null) {
			try {
				// Scrolls back to the top after every load.
				listView.setSelection(0);
			}catch(Throwable e) {
				Log.e(TAG, "err: ",e);
			}
		}
		stopRefreshItem();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		Log.d(TAG,"onLoaderReset");
		if(adapter!=null)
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
		// Registered on the activity's LoaderManager, the loader would otherwise stay there after
		// this fragment is destroyed.
		getActivity().getSupportLoaderManager().destroyLoader(LoaderID);
		
	}
	
	

}
