/*
 * Reads and writes the alr table through the SQLiteDatabase taken from a DBAdapter. Rows come back
 * either as ArtistiLaReboot objects built by populateFromCursor, which expects a computed _id
 * column first, or as a raw cursor that the caller closes. resetDatabase swaps the whole table for
 * a new list inside one transaction. addNew and saveFromJSONArray append rows one at a time and
 * leave duplicates in place.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.ArtistiLaReboot;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class ArtistiLaRebootDAO implements DBDaoArrayAdapter<ArtistiLaReboot> {

    private static final String TAG = LogUtils.makeLogTag(ArtistiLaRebootDAO.class);

    /**
     * Static, so each new DAO replaces the adapter seen by all instances; database is kept per
     * instance.
     */
    private static DBAdapter dbAdapter = null;
    public SQLiteDatabase database = null;


    public ArtistiLaRebootDAO(DBAdapter adapter) {
        dbAdapter = adapter;
        database = adapter.database;

    }

    /**
     * Reading starts at index 1 because column 0 is the _id that SelectAllSQL and getBySdateToday
     * put in front of the table columns; a plain select * cursor, such as getAllToShowAsCursor
     * returns, starts with artist at 0.
     */
    public static ArtistiLaReboot populateFromCursor(Cursor c) {
        ArtistiLaReboot obj = ArtistiLaReboot.createEmpty();
        obj.artist = c.getString( 1 );
        obj.song = c.getString( 2 );
        obj.fulltitle = c.getString( 3 );
        obj.sdate = c.getString( 4 );
        obj.video_url = c.getString( 5 );
        obj.info_url = c.getString( 6 );
        obj.id_week = c.getString( 7 );
        obj.description = c.getString( 8 );
        return obj;
    }


    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql;
        Cursor c;

        // limit 1 stops at the first row, so the result only tells whether the table has at least
        // one row.
        sql = "select * from alr limit 1";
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
    public boolean resetDatabase(List<ArtistiLaReboot> newRecords) {
        Log.d(TAG, "resetdb "+newRecords.size());
        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "";
            sqld = "delete from alr ";

            // rawQuery does not run the statement until the cursor is moved, so moveToFirst is
            // what performs the delete; a failing delete is only logged and the inserts still go
            // ahead in the same transaction.
            Cursor c = database.rawQuery(sqld, null);
            c.moveToFirst();
            c.close();

        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Each record is its own insert, with its values as parameters, so null values
                // are stored as null. The rows of identical records are then folded into one.
                sqli = "insert into alr (artist,song,fulltitle,sdate,video_url,info_url,id_week,description) values (?,?,?,?,?,?,?,?)";
                for (ArtistiLaReboot obj : newRecords) {
                    database.execSQL(sqli, new Object[]{obj.artist, obj.song, obj.fulltitle, obj.sdate, obj.video_url, obj.info_url, obj.id_week, obj.description});
                }
                // Example: three identical records inserted with rowids 10, 11 and 12 form one
                // group whose min is 10, so 11 and 12 are deleted; GROUP BY treats nulls as equal,
                // so records with null in the same optional columns still fold together.
                database.execSQL("delete from alr where rowid not in (select min(rowid) from alr group by artist,song,fulltitle,sdate,video_url,info_url,id_week,description)");
            }
            // With an empty list nothing is inserted and the commit leaves the table empty.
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
    public List<ArtistiLaReboot> getAllToShow() {
        Cursor c;
        ArrayList<ArtistiLaReboot> records = new ArrayList<>();

        // Rows arrive newest sdate first and each becomes one object; an empty table gives an
        // empty list.
        c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                ArtistiLaReboot obj = populateFromCursor(c);
                records.add(obj);
            }
        }

        c.close();
        return records;
    }

    /**
     * The caller owns this cursor and must close it; it has no _id column, so column indexes start
     * with artist at 0.
     */
    public Cursor getAllToShowAsCursor() {
        Cursor c;
        String sql = "select * from alr order by sdate desc";
        c = database.rawQuery(sql, null);
        return c;
    }

    public static class SQL {
        /**
         * CursorAdapter needs a column named _id; here it is artist and sdate joined with no
         * separator, and both are not null, so _id is never null.
         */
        public static String SelectAllSQL = "SELECT artist||sdate as _id,*  FROM alr order by sdate desc";
    }

    public ArtistiLaReboot getBySdateToday() {
        ArtistiLaReboot obj = null;
        Cursor c;

        // current_date is SQLite's UTC date as YYYY-MM-DD, so a row matches only when sdate holds
        // exactly that text; null is returned when none does.
        c = database.rawQuery("select  artist||sdate as _id,*  FROM alr where sdate=current_date order by sdate desc limit 1", null);
        if (c != null) {
            if (c.moveToNext()) {
                obj = populateFromCursor(c);
            }
        }
        c.close();
        return obj;
    }

    public void addNew(ArtistiLaReboot obj)
    {
        try {
            // The same single-record insert that resetDatabase makes, with the values as
            // parameters. Errors are logged and thrown on to the caller.
            String sqli = "insert into alr (artist,song,fulltitle,sdate,video_url,info_url,id_week,description) values (?,?,?,?,?,?,?,?)";
            database.execSQL(sqli, new Object[]{obj.artist, obj.song, obj.fulltitle, obj.sdate, obj.video_url, obj.info_url, obj.id_week, obj.description});

        } catch (Throwable e) {
            Log.e(TAG, "", e);
            // Rethrowing the caught Throwable compiles without a throws clause because the try
            // body can throw only unchecked exceptions.
            throw e;
        }
    }

    /**
     * Stores each entry of an API list, with the fields APICallService reads, through addNew.
     */
    public void saveFromJSONArray(JSONArray list) throws JSONException {
        // Entries are inserted one by one outside any transaction: if getString throws
        // JSONException at entry i, entries before i stay stored, and repeated entries are not
        // folded.
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            addNew(new ArtistiLaReboot(obj.getString("artist"), obj.getString("song"), obj.getString("fulltitle"),
                    obj.getString("sdate"), obj.getString("video_url"), obj.getString("info_url"),
                    obj.getString("id_week"), obj.getString("description")));
        }
    }

}
