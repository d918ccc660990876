/*
 * Reads and replaces the rows of the legala_zilei table through the SQLiteDatabase taken from a
 * DBAdapter. resetDatabase swaps the whole table for a new list inside one transaction.
 * getAllToShow builds objects from a query that puts a computed _id first, while
 * getAllToShowAsCursor hands back a raw cursor that the caller closes.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.LegalaZilei;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class LegalaZileiDAO implements DBDaoArrayAdapter<LegalaZilei> {

    private static final String TAG = LogUtils.makeLogTag(LegalaZileiDAO.class);

    /**
     * Static, so each new DAO replaces the adapter seen by all instances.
     */
    private static DBAdapter dbAdapter = null;
    public SQLiteDatabase database = null;


    public LegalaZileiDAO(DBAdapter adapter) {
        dbAdapter = adapter;
        database = adapter.database;

    }

    /**
     * Index 0 is skipped because SelectAllSQL puts _id first; url is at 1 and pubdate at 6,
     * matching the column order in DBHelper.
     */
    public static LegalaZilei populateFromCursor(Cursor c) {
        LegalaZilei obj = LegalaZilei.createEmpty();
        obj.url = c.getString(1);
        obj.description = c.getString(2);
        obj.id = c.getString( 3 );
        obj.src = c.getString( 4 );
        obj.title = c.getString( 5 );
        obj.pubdate = c.getString( 6 );
        return obj;
    }


    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql;
        Cursor c;

        sql = "select * from legala_zilei limit 1";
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
    public boolean resetDatabase(List<LegalaZilei> newRecords) {
        Log.d(TAG, "resetdb "+newRecords.size());
        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "";
            sqld = "delete from legala_zilei ";

            // The delete runs only once the cursor is moved; if it fails, the error is logged and
            // the inserts still run in the same transaction.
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
                // identical records are then folded into one.
                sqli = "insert into legala_zilei (url,  description,  id,  src,  title,  pubdate) values (?,?,?,?,?,?)";
                for (LegalaZilei obj : newRecords) {
                    database.execSQL(sqli, new Object[]{obj.url, obj.description, obj.id, obj.src, obj.title, obj.pubdate});
                }
                // Example: two identical records at rowids 7 and 8 share one group with min 7, so
                // row 8 is removed; a null pubdate groups with other null pubdates.
                database.execSQL("delete from legala_zilei where rowid not in (select min(rowid) from legala_zilei group by url,description,id,src,title,pubdate)");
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
    public List<LegalaZilei> getAllToShow() {
        Cursor c;
        ArrayList<LegalaZilei> records = new ArrayList<>();

        // Rows come newest pubdate first, compared as text, with null pubdates last; an empty
        // table gives an empty list.
        c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                LegalaZilei obj = populateFromCursor(c);
                records.add(obj);
            }
        }

        c.close();
        return records;
    }

    /**
     * The caller must close this cursor; without _id its columns start with url at 0.
     */
    public Cursor getAllToShowAsCursor() {
        Cursor c;
        String sql = "select * from legala_zilei order by pubdate desc";
        c = database.rawQuery(sql, null);
        return c;
    }

    public static class SQL {
        /**
         * _id is title and pubdate joined; since pubdate may be null and joining with null yields
         * null, such rows get a null _id.
         */
        public static String SelectAllSQL = "SELECT title||pubdate as _id,*  FROM legala_zilei order by pubdate desc";
    }


}
