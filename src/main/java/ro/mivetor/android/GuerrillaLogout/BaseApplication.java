package ro.mivetor.android.GuerrillaLogout;

import android.app.Application;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;

/**
 * The application: it holds the one DBAdapter that activities open and close.
 */
public class BaseApplication extends Application {

    private static DBAdapter db;

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBAdapter(this);
    }

    public static DBAdapter getDB() {
        return db;
    }
}
