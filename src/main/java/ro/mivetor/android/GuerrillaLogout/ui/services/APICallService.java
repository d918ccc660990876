/*
 * Runs one Volley request per incoming intent: the API_TO_CALL extra picks a feed URL, and the
 * JSON reply's "list" array is parsed into model objects and written into the matching table
 * through its DAO's resetDatabase. The ResultReceiver from the RESULT_RECEIVER extra is told the
 * outcome through result codes. 200 means a response arrived, 0 means Volley reported an error, -2
 * means there is no network, and -1 means an exception was thrown before the request was queued. A
 * single resultData bundle is created per intent and shared by every callback that reports back.
 * onHandleIntent returns as soon as the request is queued, so parsing and storing happen later in
 * the response listener and its helper thread.
 */
package ro.mivetor.android.GuerrillaLogout.ui.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.LegalaZileiDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.PlaylistDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.PodcastDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.RecomandariDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.StiriDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.ArtistiLaReboot;
import ro.mivetor.android.GuerrillaLogout.db.model.LegalaZilei;
import ro.mivetor.android.GuerrillaLogout.db.model.Playlist;
import ro.mivetor.android.GuerrillaLogout.db.model.Podcast;
import ro.mivetor.android.GuerrillaLogout.db.model.Recomandare;
import ro.mivetor.android.GuerrillaLogout.db.model.Stire;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomJSONPostRequest;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.NetUtils;

public class APICallService extends IntentService {

	private static final String TAG = LogUtils.makeLogTag(APICallService.class);

	/**
	 * Android creates services through a public no-argument constructor, so this one must stay;
	 * the name is used for the IntentService worker thread.
	 */
	public APICallService() {
		super("APICallService");
	}

	public APICallService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Without extras there is neither a receiver nor an API name, so the intent is only logged
		// and nothing is reported back.
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e(TAG, "You did not pass extras or data with the Intent.");
		}
		else {

			for (String key : extras.keySet())
				Log.e(TAG, "extra key: " + key);

			// The caller is expected to put a ResultReceiver under this key; every outcome below
			// is reported through it.
			final ResultReceiver receiver = extras.getParcelable("RESULT_RECEIVER");

			// The same bundle is sent with every result code. Only the response path adds a key to
			// it.
			final Bundle resultData = new Bundle();

			try {

				if (NetUtils.isNetworkConnected(getApplicationContext())) {

					RequestQueue queue = BaseApplication.getRequestQueue(getApplicationContext());

					// This single parameter, api=1, is passed into the request for every feed.
					Map<String, String> params = new HashMap<String, String>();
					params.put("api", "1");

					String url = "";

					// If API_TO_CALL is missing, the equalsIgnoreCase call below throws, the outer
					// catch handles it and the receiver gets -1.
					final String api_to_call = extras.getString("API_TO_CALL");

					// The match ignores case, so "playlist" and "Playlist" both select the
					// Playlist link. These six names are the only ones that set a URL.
					if (api_to_call.equalsIgnoreCase("PLAYLIST")) {
						url = AppData.CONSTANTS.API.LINKS.Playlist;
					}

					if (api_to_call.equalsIgnoreCase("ArtistiLaReboot")) {
						url = AppData.CONSTANTS.API.LINKS.ArtistiLaReboot;
					}

					if (api_to_call.equalsIgnoreCase("LegalaZilei")) {
						url = AppData.CONSTANTS.API.LINKS.LegalaZilei;
					}

					if (api_to_call.equalsIgnoreCase("Stiri")) {
						url = AppData.CONSTANTS.API.LINKS.Stiri;
					}

					if (api_to_call.equalsIgnoreCase("Recomandari")) {
						url = AppData.CONSTANTS.API.LINKS.Recomandari;
					}

					if (api_to_call.equalsIgnoreCase("PODCAST")) {
						url = AppData.CONSTANTS.API.LINKS.Podcasts;
					}

					// Any other API name leaves url empty, so nothing is queued and the receiver
					// is not called for this intent.
					if (url.length() > 0) {

						CustomJSONPostRequest jsObjRequest = new CustomJSONPostRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {

									Log.d(TAG, "API response: " + response.toString());

									// The stored result is the fixed text "{}", not the response
									// body. Receivers learn of new data from the code and then
									// read the tables.
									resultData.putString("API_CALL_RESULT", "{}");

									// The reply is re-parsed into a local object so the helper
									// thread can read it after this listener has returned.
									JSONObject json = new JSONObject(response.toString());

									// A reply without "list" is reported with code 200 straight
									// away, and no table is touched.
									if (json.has("list")) {

										// parse the list and store it off the main thread
										Thread t = new Thread() {
											public void run() {
												try {

													// A "list" key that is not an array throws here, the
													// catch below handles it and 200 is still sent.
													JSONArray jsonList = json.getJSONArray("list");

													Log.d(TAG, "list " + api_to_call);

													if (api_to_call.equalsIgnoreCase("PLAYLIST")) {

														List<Playlist> items = new ArrayList<Playlist>();

														for (int i = 0; i < jsonList.length(); i++) {
															// Each element must be a JSON object; any other
															// value throws a ClassCastException and drops the
															// whole batch.
															JSONObject obj = (JSONObject) jsonList.get(i);

															// getString throws when a key is absent. Then no
															// item from this reply is stored, because the writes
															// come only after the loop finishes.
															String artist = obj.getString("artist");
															String song = obj.getString("song");
															String rdate = obj.getString("rdate");
															String rtime = obj.getString("rtime");

															Playlist tmpObj = new Playlist(artist, song, rdate, rtime);
															items.add(tmpObj);
														}

														Log.d(TAG, "total items " + items.size());

														// An empty list keeps the rows already stored, since
														// resetDatabase is called only when at least one
														// item was parsed. The same check guards every feed
														// below.
														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															PlaylistDAO tmpDao = new PlaylistDAO(db);
															tmpDao.resetDatabase(items);
														}
													}

													if (api_to_call.equalsIgnoreCase("ArtistiLaReboot")) {

														List<ArtistiLaReboot> items = new ArrayList<ArtistiLaReboot>();

														for (int i = 0; i < jsonList.length(); i++) {
															JSONObject obj = (JSONObject) jsonList.get(i);

															String artist = obj.getString("artist");
															String song = obj.getString("song");
															String fulltitle = obj.getString("fulltitle");
															String sdate = obj.getString("sdate");
															String video_url = obj.getString("video_url");
															String info_url = obj.getString("info_url");
															String id_week = obj.getString("id_week");
															String description = obj.getString("description");

															ArtistiLaReboot tmpObj = new ArtistiLaReboot(artist, song, fulltitle, sdate, video_url, info_url, id_week, description);
															items.add(tmpObj);
														}

														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															ArtistiLaRebootDAO tmpDao = new ArtistiLaRebootDAO(db);
															tmpDao.resetDatabase(items);
														}
													}

													if (api_to_call.equalsIgnoreCase("LegalaZilei")) {

														List<LegalaZilei> items = new ArrayList<LegalaZilei>();

														for (int i = 0; i < jsonList.length(); i++) {
															JSONObject obj = (JSONObject) jsonList.get(i);

															// These keys are copied to the constructor
															// positionally, so the order here must match the
															// LegalaZilei constructor parameters.
															String url = obj.getString("url");
															String description = obj.getString("description");
															String id = obj.getString("id");
															String src = obj.getString("src");
															String title = obj.getString("title");
															String pubdate = obj.getString("pubdate");

															LegalaZilei tmpObj = new LegalaZilei(url, description, id, src, title, pubdate);
															items.add(tmpObj);
														}

														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															LegalaZileiDAO tmpDao = new LegalaZileiDAO(db);
															tmpDao.resetDatabase(items);
														}
													}

													if (api_to_call.equalsIgnoreCase("Stiri")) {

														List<Stire> items = new ArrayList<Stire>();

														for (int i = 0; i < jsonList.length(); i++) {
															JSONObject obj = (JSONObject) jsonList.get(i);

															String id = obj.getString("id");
															String title = obj.getString("title");
															String content_src = obj.getString("content_src");
															String url = obj.getString("url");
															String img = obj.getString("img");
															String rdate = obj.getString("rdate");
															String rtime = obj.getString("rtime");

															Stire tmpObj = new Stire(id, title, content_src, url, img, rdate, rtime);
															items.add(tmpObj);
														}

														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															StiriDAO tmpDao = new StiriDAO(db);
															tmpDao.resetDatabase(items);
														}

													}

													if (api_to_call.equalsIgnoreCase("Recomandari")) {

														List<Recomandare> items = new ArrayList<Recomandare>();

														for (int i = 0; i < jsonList.length(); i++) {
															JSONObject obj = (JSONObject) jsonList.get(i);

															String id = obj.getString("id");
															String title = obj.getString("title");
															String content_src = obj.getString("content_src");
															String url = obj.getString("url");
															String img = obj.getString("img");
															String description = obj.getString("description");
															String info = obj.getString("info");
															String efdate = obj.getString("efdate");
															String etdate = obj.getString("etdate");
															String rdate = obj.getString("rdate");
															String rtime = obj.getString("rtime");

															// All eleven values are passed positionally; adding
															// or reordering a field means changing both this
															// call and the Recomandare constructor.
															Recomandare tmpObj = new Recomandare(id, title, content_src, url, img, description, info, efdate, etdate, rdate, rtime);
															items.add(tmpObj);
														}

														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															RecomandariDAO tmpDao = new RecomandariDAO(db);
															tmpDao.resetDatabase(items);
														}

													}

													if (api_to_call.equalsIgnoreCase("PODCAST")) {

														List<Podcast> items = new ArrayList<Podcast>();

														for (int i = 0; i < jsonList.length(); i++) {
															JSONObject obj = (JSONObject) jsonList.get(i);

															String id = obj.getString("id");
															String title = obj.getString("title");
															String url = obj.getString("url");
															// Podcasts read edate, while the other feeds read
															// rdate, sdate or pubdate.
															String edate = obj.getString("edate");

															Podcast tmpObj = new Podcast(id, title, url, edate);
															items.add(tmpObj);
														}

														if (items.size() > 0) {

															DBAdapter db = BaseApplication.getDB();
															PodcastDAO tmpDao = new PodcastDAO(db);
															tmpDao.resetDatabase(items);
														}

													}

												}
												catch (Throwable e) {
													// Parse and database failures are only logged at
													// debug level, and control falls through to the send
													// below.
													Log.d(TAG, "onResponse parse response err:", e);
												}

												// This runs whether parsing succeeded or threw, so
												// 200 tells the receiver a response arrived, not
												// that rows were replaced.
												receiver.send(200, resultData);
											}
										};
										// The thread is started and not joined. The listener
										// returns at once, and the receiver hears back only when
										// the thread finishes.
										t.start();

									}
									else {
										receiver.send(200, resultData);
									}

								}
								catch (Throwable e) {
									// If the response cannot be re-parsed or the thread cannot
									// start, the error is only logged and the receiver gets no
									// code.
									Log.d(TAG, "onResponse err:", e);
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								try {
									// Wrapped in its own try so that an exception while logging
									// cannot keep the receiver from getting code 0.
									Log.d(TAG, "onErrorResponse", error);
								}
								catch (Throwable e) {
									Log.d(TAG, "onErrorResponse ex", e);
								}

								// On a network or HTTP failure the receiver gets 0 with the bundle
								// still empty.
								receiver.send(0, resultData);
							}
						});

						// Queueing is asynchronous: the IntentService may finish this intent
						// before either listener runs, and the listeners run on whatever thread
						// the queue delivers on.
						queue.add(jsObjRequest);
					}
				}
				else {
					// no network connection
					receiver.send(-2, resultData);
				}
			}
			catch (Throwable e) {
				Log.e(TAG, "APICallService err", e);
				// Only exceptions thrown before queueing reach this catch; failures inside the
				// listeners are handled in them.
				receiver.send(-1, resultData);
			}
		}

	}

}
