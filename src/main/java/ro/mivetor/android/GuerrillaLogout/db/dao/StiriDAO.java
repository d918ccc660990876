/*
 * Stores and reads rows of the stiri table through the database taken from the DBAdapter at
 * construction. resetDatabase swaps the table's contents for a new list in one transaction and
 * folds identical rows. getAllToShow maps each row of SelectAllSQL into a Stire with
 * populateFromCursor. getAllToShowAsCursor instead hands the caller an open cursor over the same
 * rows without the synthetic _id column.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Stire;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class StiriDAO implements DBDaoArrayAdapter<Stire> {

    private static final String TAG = LogUtils.makeLogTag(StiriDAO.class);
    private static DBAdapter dbAdapter;

    public SQLiteDatabase database = null;

    public StiriDAO(DBAdapter dbAdapter) {
        StiriDAO.dbAdapter = dbAdapter;
        this.database = dbAdapter.database;
    }


    public static class SQL {

        /**
         * Column 0 joins title, rdate and rtime. Rows sort by rdate descending, and rows with the
         * same rdate sort by rtime descending.
         */
        public static String SelectAllSQL = "SELECT title||rdate||rtime as _id,*  from stiri order by rdate desc, rtime desc";

    }


    /**
     * Reads by position from index 1, so the table's columns must come in the order id, title,
     * content_src, url, img, rdate, rtime.
     */
    public static Stire populateFromCursor(Cursor c) {
        Stire obj = Stire.createEmpty();
        // column 0 is the synthetic _id
        int index = 1;
        obj.id = c.getString(index++);
        obj.title = c.getString(index++);
        obj.content_src = c.getString(index++);
        obj.url = c.getString(index++);
        obj.img = c.getString(index++);
        obj.rdate = c.getString(index++);
        obj.rtime = c.getString(index++);

        return obj;
    }

    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql = "select * from stiri limit 1";
        Cursor c = database.rawQuery(sql, null);
        if (c != null && c.moveToNext()) {
            response = true;
        }
        c.close();
        return response;

    }

    @Override
    public boolean resetDatabase(List<Stire> newRecords) {
        Log.d(TAG, "resetdb " + newRecords.size());

        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "delete from stiri ";
            Cursor c = database.rawQuery(sqld, null);
            // Moving the cursor makes rawQuery run the delete. If it fails, it is only logged and
            // the inserts still go ahead.
            c.moveToFirst();
            c.close();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Each record is its own insert, with its values as parameters in this column
                // order. The rows of identical records are then folded into one.
                sqli = "insert into stiri (id,  title, content_src, url, img, rdate, rtime) values (?,?,?,?,?,?,?)";
                for (Stire obj : newRecords) {
                    database.execSQL(sqli, new Object[]{obj.id, obj.title, obj.content_src, obj.url, obj.img, obj.rdate, obj.rtime});
                }
                // Rows equal in all seven columns collapse to the one with the lowest rowid, e.g.
                // A, A, B at rowids 1, 2, 3 leave 1 and 3.
                database.execSQL("delete from stiri where rowid not in (select min(rowid) from stiri group by id,title,content_src,url,img,rdate,rtime)");
            }
            // An empty list skips the inserts, so the commit empties the table and the method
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
    public List<Stire> getAllToShow() {


        ArrayList<Stire> records = new ArrayList<Stire>();
        Cursor c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                Stire obj = StiriDAO.populateFromCursor(c);
                records.add(obj);
            }
        }
        c.close();
        return records;
    }

    /**
     * Returns an open cursor that the caller must close. It has no _id column, so its columns
     * start at index 0, one earlier than populateFromCursor reads.
     */
    public Cursor getAllToShowAsCursor() {


        String sql = "select * from stiri order by rdate desc, rtime desc";
        Cursor c = database.rawQuery(sql, null);
       return c;
    }


}
