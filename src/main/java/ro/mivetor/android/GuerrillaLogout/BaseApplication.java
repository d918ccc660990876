package ro.mivetor.android.GuerrillaLogout;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;

/**
 * The application: it holds the one DBAdapter that activities open and close, and the one Volley
 * queue that every request goes through.
 */
public class BaseApplication extends Application {

    private static DBAdapter db;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBAdapter(this);
    }

    public static DBAdapter getDB() {
        return db;
    }

    /**
     * The queue is started at the first request and its threads are kept for the process.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }
}
