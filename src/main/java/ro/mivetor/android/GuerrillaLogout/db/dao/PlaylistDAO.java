/*
 * Reads and replaces the rows of the playlist table through the SQLiteDatabase taken from a
 * DBAdapter. resetDatabase clears the table and inserts a new list inside one transaction, then
 * folds identical rows. Reads return rows newest first by rdate, then rtime, either as Playlist
 * objects or as a raw cursor that the caller closes.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Playlist;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class PlaylistDAO implements DBDaoArrayAdapter<Playlist> {

    private static final String TAG = LogUtils.makeLogTag(PlaylistDAO.class);

    /**
     * Static, so each new DAO replaces the adapter seen by all instances.
     */
    private static DBAdapter dbAdapter = null;
    public SQLiteDatabase database = null;


    public PlaylistDAO(DBAdapter adapter) {
        dbAdapter = adapter;
        database = adapter.database;

    }

    /**
     * Column 0 is the _id from SelectAllSQL, so artist starts at 1; a plain select * cursor would
     * have artist at 0.
     */
    public static Playlist populateFromCursor(Cursor c) {
        Playlist obj = Playlist.createEmpty();
        obj.artist = c.getString( 1 );
        obj.song = c.getString( 2 );
        obj.rdate = c.getString( 3 );
        obj.rtime = c.getString( 4 );
        return obj;
    }


    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql;
        Cursor c;

        sql = "select * from playlist limit 1";
        c = database.rawQuery(sql, null);
        if (c != null) {
            if (c.moveToNext()) {
                response = true;
            }

        }
        c.close();
        return response;
    }

    @Override
    public boolean resetDatabase(List<Playlist> newRecords) {
        Log.d(TAG, "resetdb "+newRecords.size());
        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "";
            sqld = "delete from playlist ";

            // The delete runs only once the cursor is moved; a failure is logged and the inserts
            // go ahead anyway.
            Cursor c = database.rawQuery(sqld, null);
            c.moveToFirst();
            c.close();

        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Each record is its own insert, with its values as parameters. The rows of
                // identical records are then folded into one, so identical entries are stored once.
                sqli = "insert into playlist (artist,song,rdate,rtime) values (?,?,?,?)";
                for (Playlist obj: newRecords) {
                    database.execSQL(sqli, new Object[]{obj.artist, obj.song, obj.rdate, obj.rtime});
                }
                // Example: records inserted at rowids 3, 4 and 5 with the same artist, song, rdate
                // and rtime share min rowid 3, so 4 and 5 are deleted.
                database.execSQL("delete from playlist where rowid not in (select min(rowid) from playlist group by artist,song,rdate,rtime)");
            }
            database.setTransactionSuccessful();

        } catch (Throwable e) {
            Log.e(TAG, "", e);
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    @Override
    public List<Playlist> getAllToShow() {
        Cursor c;
        ArrayList<Playlist> records = new ArrayList<>();

        // An empty table gives an empty list, never null.
        c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                Playlist obj = populateFromCursor(c);
                records.add(obj);
            }
        }

        c.close();
        return records;
    }

    /**
     * The caller must close this cursor; it has no _id column, so a CursorAdapter cannot use it
     * directly.
     */
    public Cursor getAllToShowAsCursor() {
        Cursor c;
        String sql = "select * from playlist order by rdate desc, rtime desc ";
        c = database.rawQuery(sql, null);
        return c;
    }

    public static class SQL {
        /**
         * _id joins artist, rdate and rtime with no separator; two rows that differ only in song
         * get the same _id.
         */
        public static String SelectAllSQL = "SELECT artist||rdate||rtime as _id,*  FROM playlist order by rdate desc,rtime desc";

    }

}
