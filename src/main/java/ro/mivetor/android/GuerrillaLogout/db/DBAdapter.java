package ro.mivetor.android.GuerrillaLogout.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app database through DBHelper and reads and writes the kv table.
 */
public class DBAdapter {

    public SQLiteDatabase database;
    public DBHelper dbHelper;

    public DBAdapter(Context context) {
        dbHelper = new DBHelper(context);
    }

    public DBAdapter open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The newest value stored for k, or null when there is none.
     */
    public String getKV(String k) {
        Cursor c = database.rawQuery("select v from kv where k = ? order by uts desc, rowid desc limit 1", new String[]{k});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Updates the rows of k, or inserts k when it has none.
     */
    public void addOrUpdateKV(String k, String v) {
        ContentValues values = new ContentValues();
        values.put("v", v);
        if (database.update("kv", values, "k = ?", new String[]{k}) == 0) {
            values.put("k", k);
            database.insert("kv", null, values);
        }
    }
}
