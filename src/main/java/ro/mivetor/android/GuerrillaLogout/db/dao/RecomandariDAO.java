/*
 * Stores and reads rows of the recomandari table through the database taken from the DBAdapter at
 * construction. resetDatabase deletes every row and inserts the new list, then folds duplicates.
 * getAllToShow runs the unfiltered query from SQL.SelectAllSQL and maps each row with
 * populateFromCursor. existsRecords checks for a first row. Inserts and reads both follow the same
 * eleven-column order.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Recomandare;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class RecomandariDAO implements DBDaoArrayAdapter<Recomandare> {

    private static final String TAG = LogUtils.makeLogTag(RecomandariDAO.class);
    private static DBAdapter dbAdapter;

    public SQLiteDatabase database = null;

    public RecomandariDAO(DBAdapter dbAdapter) {
        RecomandariDAO.dbAdapter = dbAdapter;
        this.database = dbAdapter.database;
    }


    public static class SQL {

        /**
         * A positive info adds a filter on that value, quoted as a string literal, so 3 gives
         * "where info = '3'". Zero or a negative value adds no filter and selects every row.
         */
        public static String SelectAllSQL(int info) {
            String filter = "";
            if (info > 0)
                filter = "where info = " + DatabaseUtils.sqlEscapeString("" + info);

            // The sort key is etdate unless it is null or empty, in which case it is efdate. So a
            // row with etdate "" and efdate X sorts as X, and a row with both set sorts by etdate.
            // Column 0 joins id and title.
            String sql = "SELECT id||title as _id,*  from recomandari " + filter + " order by (case when etdate is null or length(etdate)=0 then efdate else etdate end) desc";

            return sql;
        }

    }


    /**
     * Positional reads assume the table's columns after _id follow exactly the order of the
     * insert's column list below. Any column added or moved shifts every later field.
     */
    public static Recomandare populateFromCursor(Cursor c) {
        Recomandare obj = Recomandare.createEmpty();
        // column 0 is the synthetic _id
        int index = 1;
        obj.id = c.getString(index++);
        obj.title = c.getString(index++);
        obj.content_src = c.getString(index++);
        obj.url = c.getString(index++);
        obj.img = c.getString(index++);
        obj.description = c.getString(index++);
        obj.info = c.getString(index++);
        obj.efdate = c.getString(index++);
        obj.etdate = c.getString(index++);
        obj.rdate = c.getString(index++);
        obj.rtime = c.getString(index++);

        return obj;
    }

    @Override
    public boolean existsRecords() {
        boolean response = false;
        String sql = "select * from recomandari limit 1";
        Cursor c = database.rawQuery(sql, null);
        if (c != null && c.moveToNext()) {
            response = true;
        }
        c.close();
        return response;

    }

    @Override
    public boolean resetDatabase(List<Recomandare> newRecords) {
        Log.d(TAG, "resetdb " + newRecords.size());

        // One transaction, so two fetches storing at once (two tabs open together) cannot
        // interleave their delete and insert and leave every row twice, and a failed insert rolls
        // the delete back.
        database.beginTransaction();
        try {
            String sqld = "delete from recomandari ";
            // Moving the cursor makes rawQuery execute the delete. If it fails, it is only logged
            // and the inserts below still run in the same transaction.
            Cursor c = database.rawQuery(sqld, null);
            c.moveToFirst();
            c.close();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Each record is its own insert, with its values as parameters in the order of
                // the column list. The rows of identical records are then folded into one.
                sqli = "insert into recomandari (id, title, content_src, url, img,description,info, efdate, etdate, rdate, rtime) values (?,?,?,?,?,?,?,?,?,?,?)";
                for (Recomandare obj : newRecords) {
                    database.execSQL(sqli, new Object[]{obj.id, obj.title, obj.content_src, obj.url, obj.img, obj.description, obj.info, obj.efdate, obj.etdate, obj.rdate, obj.rtime});
                }
                // Keeps the lowest rowid among rows equal in all eleven columns: rows A, B, A at
                // rowids 1, 2, 3 leave 1 and 2.
                database.execSQL("delete from recomandari where rowid not in (select min(rowid) from recomandari group by id,title,content_src,url,img,description,info,efdate,etdate,rdate,rtime)");
            }
            // An empty list skips the inserts, so the commit leaves the table empty and true is
            // returned.
            database.setTransactionSuccessful();

        } catch (Throwable e) {
            Log.e(TAG, "", e);
            // Reached when an insert or the fold throws. endTransaction then runs without the
            // success mark.
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public List<Recomandare> getAllToShow() {

        ArrayList<Recomandare> records = new ArrayList<Recomandare>();
        // Passing 0 applies no info filter, so every row is returned in the etdate-or-efdate
        // order, newest first.
        Cursor c = database.rawQuery(SQL.SelectAllSQL(0), null);
        if (c != null) {
            while (c.moveToNext()) {
                Recomandare obj = RecomandariDAO.populateFromCursor(c);
                records.add(obj);
            }
        }
        c.close();
        return records;
    }


}
