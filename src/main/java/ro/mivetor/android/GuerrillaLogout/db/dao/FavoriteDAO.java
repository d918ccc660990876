package ro.mivetor.android.GuerrillaLogout.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.model.Favorite;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

/**
 * Reads and changes the favorite table, where one row marks one artist and song.
 */
public class FavoriteDAO implements DBDaoArrayAdapter<Favorite> {

    private static final String TAG = LogUtils.makeLogTag(FavoriteDAO.class);

    private static DBAdapter dbAdapter = null;
    public SQLiteDatabase database = null;


    public FavoriteDAO(DBAdapter adapter) {
        dbAdapter = adapter;
        database = adapter.database;

    }

    public static Favorite populateFromCursor(Cursor c) {
        // Indexes start at 1 because SelectAllSQL puts _id at column 0: artist 1, song 2, rdate 3,
        // rtime 4.
        Favorite obj = Favorite.createEmpty();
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

        sql = "select * from favorite limit 1";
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
    public boolean resetDatabase(List<Favorite> newRecords) {
        Log.d(TAG, "resetdb "+newRecords.size());
        // One transaction: when the insert fails, the delete is rolled back with it and the old
        // rows stay.
        database.beginTransaction();
        try {
            String sqld = "";
            sqld = "delete from favorite ";

            // The delete runs only when the cursor is moved. A failure is logged, and the insert
            // still follows.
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
                // identical favorites are then folded into one.
                sqli = "insert into favorite (artist,song,rdate,rtime) values (?,?,?,?)";
                for (Favorite obj: newRecords) {
                    database.execSQL(sqli, new Object[]{obj.artist, obj.song, obj.rdate, obj.rtime});
                }
                database.execSQL("delete from favorite where rowid not in (select min(rowid) from favorite group by artist,song,rdate,rtime)");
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
    public List<Favorite> getAllToShow() {
        Cursor c;
        ArrayList<Favorite> records = new ArrayList<>();

        c = database.rawQuery(SQL.SelectAllSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                Favorite obj = populateFromCursor(c);
                records.add(obj);
            }
        }

        c.close();
        return records;
    }

    public Cursor getAllToShowAsCursor() {
        Cursor c;
        String sql = "select * from favorite order by rdate desc, rtime desc ";
        c = database.rawQuery(sql, null);
        return c;
    }

    public static class SQL {
        /**
         * _id joins all four text fields, as "A"+"S"+"yyyy-MM-dd"+"HH:mm:ss". Rows with equal
         * values share an _id.
         */
        public static String SelectAllSQL = "SELECT artist||song||rdate||rtime as _id,*  FROM favorite order by rdate desc,rtime desc";

    }

    // Returns 1 if the song is already a favorite, otherwise the row id of the new record.
    public long addFavorite(String artist,String song){
        long id = -1;

        // NOCASE ignores case for ASCII letters, so "abc" finds "ABC". The names are compared
        // whole, as parameters.
        String sql = "select * from favorite where artist = ? collate nocase and song = ? collate nocase";

        Cursor c = database.rawQuery(sql, new String[]{artist, song});

        if(c.moveToNext()){
            id = 1;
            c.close();
        }else{
            c.close();
            ContentValues contentValue = new ContentValues();
            contentValue.put("artist",artist);
            contentValue.put("song",song);
            // rdate and rtime come from the device clock in its default time zone, while SQLite
            // sets uts in UTC. Both are taken from the same instant.
            Date now = new Date();
            contentValue.put("rdate",new SimpleDateFormat("yyyy-MM-dd").format(now));
            contentValue.put("rtime",new SimpleDateFormat("HH:mm:ss").format(now));
            // insert returns -1 if the row cannot be written.
            id = database.insert("favorite",null,contentValue);
        }
        return id;
    }

    public void removeFromFavorite(String artist,String song){
        // This uses the same matching as addFavorite, so case variants are deleted too.
        String sql = "delete from favorite where artist = ? collate nocase and song = ? collate nocase";
        Log.d(TAG,sql);
        Cursor c;
        try {
            c = database.rawQuery(sql, new String[]{artist, song});

            // Moving the cursor is what runs the delete.
            c.moveToFirst();

            c.close();
        }catch(Throwable e){
            Log.e(TAG, "", e);
        }


    }

}
