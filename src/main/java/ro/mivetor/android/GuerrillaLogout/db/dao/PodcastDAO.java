/*
 * Stores and reads podcast rows in the podcast table through the database taken from the DBAdapter
 * at construction. resetDatabase replaces the table's contents with a new list in one transaction.
 * getAllToShow reads the rows back through SelectAllSQL and turns each into a Podcast with
 * populateFromCursor. existsRecords reports whether any row is stored.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Podcast;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class PodcastDAO implements DBDaoArrayAdapter<Podcast> {

    private static final String TAG = LogUtils.makeLogTag(PodcastDAO.class);
    private static DBAdapter dbAdapter;

    /**
     * Copied once in the constructor, so a database the adapter opens later is not seen here.
     */
    public SQLiteDatabase database = null;

    public PodcastDAO(DBAdapter dbAdapter) {
        PodcastDAO.dbAdapter = dbAdapter;
        this.database = dbAdapter.database;
    }


    public static class SQL {

        /**
         * Column 0 joins id and title, e.g. id "7" and title "Ep" give "7Ep". The table's own
         * columns follow it from "*", sorted by edate descending.
         */
        public static String SelectAllSQL = "SELECT id||title as _id,*  FROM podcast order by edate desc";

    }


    /**
     * Reads by position, so the table's columns after _id must come in the order id, title, url,
     * edate. The result's _id stays empty, and the caller must already have moved the cursor onto
     * a row.
     */
    public static Podcast populateFromCursor(Cursor c) {
        Podcast obj = Podcast.createEmpty();
        // column 0 is the synthetic _id
        int index = 1;
        obj.id = c.getString(index++);
        obj.title = c.getString(index++);
        obj.url = c.getString(index++);
        obj.edate = c.getString(index++);

        return obj;
    }

    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql = "select * from podcast limit 1";
        Cursor c = database.rawQuery(sql, null);
        // The limit means at most one row is fetched, and the result is true only when the cursor
        // can move onto it.
        if (c != null && c.moveToNext()) {
            response = true;
        }
        c.close();
        return response;

    }

    @Override
    public boolean resetDatabase(List<Podcast> newRecords) {
        Log.d(TAG, "resetdb " + newRecords.size());


        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "delete from podcast ";
            Cursor c = database.rawQuery(sqld, null);
            // Moving the cursor is what makes rawQuery run the delete. If the delete fails, it is
            // only logged and the inserts still run in the same transaction.
            c.moveToFirst();
            c.close();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Each record is its own insert, with its values as parameters. The rows of
                // identical records are then folded into one, so duplicate records are stored once.
                sqli = "insert into podcast (id,title,url,edate) values (?,?,?,?)";
                for (Podcast obj : newRecords) {
                    database.execSQL(sqli, new Object[]{obj.id, obj.title, obj.url, obj.edate});
                }
                // Keeps the lowest rowid of each group of identical rows: inserting A, B, A as
                // rowids 1, 2, 3 leaves rows 1 and 2.
                database.execSQL("delete from podcast where rowid not in (select min(rowid) from podcast group by id,title,url,edate)");
            }
            // An empty list skips the inserts, so the commit leaves the table empty and the method
            // returns true.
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
    public List<Podcast> getAllToShow() {
        ArrayList<Podcast> records = new ArrayList<Podcast>();
        Cursor c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                Podcast obj = PodcastDAO.populateFromCursor(c);
                records.add(obj);
            }
        }
        c.close();
        return records;
    }

}
