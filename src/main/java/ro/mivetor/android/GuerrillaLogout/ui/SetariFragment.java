/*
 * Shows notification toggles, but only when GCMUtils returns a non-empty registration id;
 * otherwise a message is shown instead. Each toggle is bound to a key in the DBAdapter key-value
 * store and starts from the stored value. Changing a toggle posts the key, the new value and the
 * token to PushSSAndroidUpdate through Volley. The value is stored only when the server replies
 * with status "1". The container is dimmed and the waiting view is shown until either listener
 * runs. Without a network connection, only a toast is shown.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomJSONPostRequest;
import ro.mivetor.android.GuerrillaLogout.util.GCMUtils;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.NetUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

public class SetariFragment extends Fragment {
	private static final String TAG = LogUtils.makeLogTag(SetariFragment.class);

	private static final int LoaderID = 6;

	public SetariFragment() {
		super();
		Log.d(TAG, "public constructor");
		// The instance is retained across configuration changes, while view and mEmptyView are
		// reassigned on each onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public static SetariFragment newInstance(int menu_position) {
		SetariFragment fragment = new SetariFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_MENU_POSITION", menu_position);
		fragment.setArguments(args);
		return fragment;
	}

	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	Bundle args;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		if (getArguments() != null
				&& getArguments().containsKey("ARG_MENU_POSITION"))
			((MainActivity) activity)
					.onSectionAttached(getArguments().getInt(
							"ARG_MENU_POSITION"));

		args = getArguments();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "Menu options create");
		super.onCreateOptionsMenu(menu, inflater);

		// No items are added afterwards, so this screen shows an empty menu with only the title
		// set.
		menu.clear();

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(
				UIUtils.generateSpannableFontTitle(getActivity(),
						AppData.Menu.Setari));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "Menu options selected ");
		item.getItemId();
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
	}

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createview");
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_settings, container, false);

		// This is the settings container, not the root; the toggle listeners dim this view.
		view = rootView.findViewById(R.id.settings_container);

		mEmptyView = rootView.findViewById(android.R.id.empty);
		inflater.inflate(R.layout.empty_waiting_for_sync,
				(ViewGroup) mEmptyView, true);
		// Hidden at first and shown only while a toggle request is pending.
		mEmptyView.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		// Any failure in the token lookup or view setup is logged, and the partly set up root is
		// still returned.
		try {
			String gcmToken = GCMUtils
					.getRegistrationId((BaseApplication) getActivity()
							.getApplication());
			TextView txt = (TextView) view.findViewById(R.id.title);
			txt.setTypeface(Typeface.createFromAsset(getActivity()
					.getApplicationContext().getAssets(), "fonts/NeoSans.otf"));

			// A null token and an empty token are both treated as not registered.
			if (gcmToken != null && !gcmToken.isEmpty()) {
				txt.setText("Alege evenimentele pentru care doresti sa primesti notificari:");
				view.findViewById(R.id.settings_notif)
						.setVisibility(View.VISIBLE);

				setupToggle(R.id.toggle_alr);
				setupToggle(R.id.toggle_legala);
				setupToggle(R.id.toggle_loctimp);
				setupToggle(R.id.toggle_locintelect);
				setupToggle(R.id.toggle_recomandate);
				setupToggle(R.id.toggle_stiri);
				setupToggle(R.id.toggle_podcast);
			} else {
				txt.setText("Nu te-ai inregistrat sa primesti notificari sau telefonul nu accepta notificarile.");
				view.findViewById(R.id.settings_notif).setVisibility(View.GONE);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return rootView;
	}

	/**
	 * Each of the seven toggle ids used in onCreateView maps to its own store key, which drives
	 * both the initial state and the request.
	 */
	private void setupToggle(int id) {
		ToggleButton toggle = ((ToggleButton) view.findViewById(id));

		String key = "";
		switch (id) {
		case R.id.toggle_alr:
			key = "cKNotifAlr";
			break;
		case R.id.toggle_legala:
			key = "cKNotifLegalaZilei";
			break;
		case R.id.toggle_loctimp:
			key = "cKNotifLoctimp";
			break;
		case R.id.toggle_locintelect:
			key = "cKNotifLocintelect";
			break;
		case R.id.toggle_recomandate:
			key = "cKNotifRecomandate";
			break;
		case R.id.toggle_stiri:
			key = "cKNotifStiri";
			break;
		case R.id.toggle_podcast:
			key = "cKNotifPodcast";
			break;
		}

		final BaseApplication app = (BaseApplication) getActivity().getApplication();
		DBAdapter db = BaseApplication.getDB();

		final String db_key = key;
		final String curr_val = db.getKV(key);

		// A missing value counts as on, so every toggle starts checked before anything is saved; a
		// stored "1" in any case is checked and any other stored value is unchecked.
		toggle.setChecked(curr_val == null || curr_val.equalsIgnoreCase("1"));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Sent and stored as the string "1" or "0".
				final int new_val = isChecked ? 1 : 0;

				// Without a connection nothing is sent or stored.
				if (NetUtils.isNetworkConnected(app)) {
					ViewHelper.setAlpha(view, 0.3f);
					mEmptyView.setVisibility(View.VISIBLE);

					// Each toggle change goes through the app's one request queue.
					RequestQueue queue = BaseApplication.getRequestQueue(app);

					Map<String, String> params = new HashMap<String, String>();
					params.put("k", db_key);
					params.put("v", new_val + "");
					// The token is read again at change time rather than reused from onCreateView.
					params.put(
							"token",
							GCMUtils.getRegistrationId((BaseApplication) getActivity()
									.getApplication()));
					Log.d("", params.toString());
					Log.d("", AppData.CONSTANTS.API.LINKS.PushSSAndroidUpdate);

					@SuppressWarnings("deprecation")
					CustomJSONPostRequest jsObjRequest = new CustomJSONPostRequest(
							Request.Method.POST,
							AppData.CONSTANTS.API.LINKS.PushSSAndroidUpdate,
							params,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									try {
										Log.d(TAG, "API response: "
												+ response.toString() + " "
												+ new Date());
										JSONObject json = new JSONObject(
												response.toString());

										// Only status "1" saves the value; any other reply leaves
										// the stored value, which is what the toggle shows the
										// next time setupToggle runs.
										if (json.has("status")
												&& json.getString("status")
														.equalsIgnoreCase("1")) {
											BaseApplication.getDB().addOrUpdateKV(db_key,
													new_val + "");
										}
									} catch (Throwable tr) {
										Log.d(TAG, "onResponse err:", tr);
									} finally {
										// Runs for every response, including parse errors, so the
										// screen never stays dimmed after a reply.
										ViewHelper.setAlpha(view, 1f);
										mEmptyView.setVisibility(View.GONE);
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									try {
										Log.d(TAG, "onErrorResponse", error);
									} catch (Throwable tr) {
										Log.d(TAG, "onErrorResponse ex", tr);
									} finally {
										// A failed request also restores the screen, but nothing
										// is stored.
										ViewHelper.setAlpha(view, 1f);
										mEmptyView.setVisibility(View.GONE);
									}
								}
							});

					queue.add(jsObjRequest);
					queue.start();
				} else
					Toast.makeText(app, "Nu exista o conexiune activa la internet!",
							Toast.LENGTH_SHORT).show();

			}
		});
	}

	private View mEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "view created");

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
	}

	boolean loadingData = false;

}
