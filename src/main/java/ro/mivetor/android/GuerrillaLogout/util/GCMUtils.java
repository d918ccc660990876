package ro.mivetor.android.GuerrillaLogout.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomJSONPostRequest;

public class GCMUtils {

    public static final String TAG = LogUtils.makeLogTag(GCMUtils.class);

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        // Uses the application context for the availability check; the activity itself is needed
        // only to show the dialog or to be finished.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both failure branches return false. A recoverable error shows the Play Services
            // dialog, and 9000 is the request code it reports back to the activity. Any other
            // error closes the activity.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                Log.d(TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(BaseApplication app) {
        String registrationId = "";
        DBAdapter db = BaseApplication.getDB();
        String registrationIdStored = db.getKV("PROPERTY_REG_ID");
        // A null or empty stored ID both count as not registered.
        if ( registrationIdStored != null && !registrationIdStored.isEmpty()) {
            registrationId = registrationIdStored;
            String registrationVersion = db.getKV("PROPERTY_APP_VERSION");
            int currentVersion = getAppVersion(app.getApplicationContext());
            // The version is stored as a decimal string, so it is compared as text. A stored "12"
            // against versionCode 13 returns "" and forces a new registration. The old ID stays in
            // the database until it is overwritten.
            if (registrationVersion==null || !registrationVersion.equalsIgnoreCase(""+currentVersion)) {
                Log.d(TAG, "App version changed.");
                return "";
            }
        } else {
            Log.d(TAG, "Registration not found.");
        }
        return registrationId;
    }

    /**
     * Gets the flag telling whether the registration ID was accepted by the backend.
     * <p>"1" once the backend accepted it, reset when a new registration ID is stored</p>
     *
     * @return the sent flag, or empty string if the registration ID was not sent.
     */
    public static String getRegistrationIdSent(BaseApplication app) {
        DBAdapter db = BaseApplication.getDB();
        String registrationIdSent = db.getKV("PROPERTY_REG_ID_SENT");
        // Normalises null to "" so callers can test with isEmpty() or equals("1") without a null
        // check.
        if ( registrationIdSent == null || registrationIdSent.isEmpty()) {
            registrationIdSent = "";
            Log.d(TAG, "Registration not sent.");
        }
        return registrationIdSent;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is looked up under its own name, so this is wrapped unchecked instead of
            // being passed back as a checked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Using Async task stores the registration ID and the app versionCode in the database.
     */
    public static void registerInBackground(GoogleCloudMessaging gcmParam, final BaseApplication app) {
        Log.d(TAG, "register in bg");
        final GoogleCloudMessaging gcm;
        // Falls back to the shared instance when the caller has no GoogleCloudMessaging of its
        // own.
        if ( gcmParam == null) {
            gcm = GoogleCloudMessaging.getInstance(app.getApplicationContext());
        }
        else {
            gcm = gcmParam;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg;
                try {
                    // register() blocks on the network, so it has to run here in doInBackground
                    // and not on the main thread.
                    String regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    Log.d(TAG, "Device registered");

                    // Persist the regID - no need to register again. Stored first, as storing
                    // clears the sent flag that the backend's answer sets.
                    storeRegistrationId(app, regid);

                    // Send the registration ID to the backend so it can push messages to this app.
                    sendRegistrationIdToBackend(app, regid);
                } catch (IOException ex) {
                    // On IOException nothing is stored, so getRegistrationId keeps returning ""
                    // and a later call registers again.
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG, ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                super.onPostExecute(msg);
            }
        }.execute(null, null, null);
    }



    /**
     * Sends the registration ID to the backend server over HTTP, so it can use GCM for further messages.
     * On success the sent flag is stored in the database.
     *
     * @param regid The registration ID for the app
     */
    public static void sendRegistrationIdToBackend(final BaseApplication app, String regid) {
        try {
            // With no network the request is skipped and the sent flag stays "". Nothing here
            // retries it.
            if ( NetUtils.isNetworkConnected(app)) {
                RequestQueue queue = BaseApplication.getRequestQueue(app);
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", regid);
                String url = AppData.CONSTANTS.API.LINKS.PushSSAndroid;
                CustomJSONPostRequest jsObjRequest = new CustomJSONPostRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try{
                                    Log.d(TAG, "API response: "+response.toString());
                                    JSONObject responseJSON = new JSONObject(response.toString());
                                    // The status is read as a string, so a JSON number 1 and a
                                    // string "1" both count as accepted. Any other status leaves
                                    // the flag unchanged.
                                    if (responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase("1")) {
                                        BaseApplication.getDB().addOrUpdateKV("PROPERTY_REG_ID_SENT", "1");
                                    }
                                }catch (Throwable t){
                                    Log.d(TAG, "onResponse err:", t);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // Failed requests are only logged, and the sent flag is left
                                    // as it was.
                                    Log.d(TAG, "onErrorResponse", error);
                                } catch (Throwable t) {
                                    Log.d(TAG, "onErrorResponse ex", t);
                                }
                            }
                        });
                // Add the request to the RequestQueue.
                queue.add(jsObjRequest);
            }

        } catch (Throwable t) {
            Log.e(TAG, "APICallService err", t);
        }
    }

    /**
     * Stores the registration ID and the app version code in the database and clears the sent flag.
     */
    public static void storeRegistrationId(BaseApplication app, String regId) {

        DBAdapter db = BaseApplication.getDB();
        // Writing a new ID clears the sent flag, so each new ID has to be accepted by the backend
        // again.
        db.addOrUpdateKV("PROPERTY_REG_ID", regId);
        db.addOrUpdateKV("PROPERTY_REG_ID_SENT", "");
        int appVersion = getAppVersion(app);
        // Written with the same ""+int form that getRegistrationId compares against.
        db.addOrUpdateKV("PROPERTY_APP_VERSION", ""+appVersion);
    }


}
