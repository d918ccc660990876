package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Podcast;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

/**
 * Reads and rewrites the podcast table through the database taken from the adapter at
 * construction. The static dbAdapter is shared by all instances and holds whichever adapter was
 * passed last.
 */
public class PodcastDAO implements DBDaoArrayAdapter<Podcast> {

    private static final String TAG = LogUtils.makeLogTag(PodcastDAO.class);
    private static DBAdapter dbAdapter;

    public SQLiteDatabase database = null;

    public PodcastDAO(DBAdapter dbAdapter) {
        PodcastDAO.dbAdapter = dbAdapter;
        this.database = dbAdapter.database;
    }


    public static class SQL {

        /**
         * The _id alias joins id and title so the result carries an _id column. Column 0 is that
         * alias and "*" follows it, which is why populateFromCursor starts at 1.
         */
        public static String SelectAllSQL = "SELECT id||title as _id,*  FROM podcast order by edate desc";

    }


    /**
     * Reads columns by position, not by name. Positions 1 to 4 must match the table's declared
     * order id, title, url, edate, so reordering the table's columns shifts every field.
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
        if (c != null && c.moveToNext()) {
            response = true;
        }
        c.close();
        return response;

    }

    @Override
    public boolean resetDatabase(List<Podcast> newRecords) {
        // newRecords is dereferenced here, before the null check further down.
        Log.d(TAG, "resetdb " + newRecords.size());


        try {
            String sqld = "delete from podcast ";
            Cursor c = database.rawQuery(sqld, null);
            // rawQuery only prepares the statement. Moving the cursor is what makes the delete
            // run.
            c.moveToFirst();
            c.close();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        try {
            String sqli = "";
            if (newRecords != null && newRecords.size() > 0) {
                // Builds one insert fed by a UNION of single-row selects. Every value is quoted
                // with sqlEscapeString. For two records: "insert into podcast (id,title,url,edate)
                // select * from (select 'a','b','c','d' UNION select 'e','f','g','h' )". UNION
                // drops identical rows, so duplicate records are stored once.
                sqli = "insert into podcast (id,title,url,edate) " +
                        "select * from (";

                int i = 0;

                for (Podcast obj : newRecords) {

                    // " UNION " goes before every select except the first.
                    if ((++i) > 1) {
                        sqli += " UNION ";
                    }
                    sqli += "select " +

                            DatabaseUtils.sqlEscapeString(obj.id) + "," +
                            DatabaseUtils.sqlEscapeString(obj.title) + "," +
                            DatabaseUtils.sqlEscapeString(obj.url) + "," +
                            DatabaseUtils.sqlEscapeString(obj.edate);


                }
                sqli += " )";
            }

            Cursor ci = database.rawQuery(sqli, null);
            ci.moveToFirst();
            ci.close();


        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        // Always true. Failures in either step are only logged.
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
