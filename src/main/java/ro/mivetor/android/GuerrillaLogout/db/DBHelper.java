/*
 * Creates and opens the app's SQLite database "app_db" at schema version 7, holding eight tables.
 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
 * version is lower than 7. onUpgrade runs the same create statements as onCreate. Each table gets
 * a uts column that SQLite fills on insert. Every table but podcast gets at least one index, on
 * the column its readers sort or filter by.
 */
package ro.mivetor.android.GuerrillaLogout.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ro.mivetor.android.GuerrillaLogout.util.LogUtils;

public class DBHelper extends SQLiteOpenHelper {

    // Define the database version and database name
    private static final int databaseVersion = 7;
    private final static String databaseName = "app_db";

    // Get the Logger tag name for the database helper class
    private static final String TAG = LogUtils.makeLogTag(DBHelper.class);

    // Pass the databaseName and databaseVersion to the parent constructor.
    public DBHelper(Context context) {
        // The null factory selects the default cursor factory; the file is opened only on the
        // first getReadableDatabase or getWritableDatabase call, not in this constructor.
        super(context, databaseName, null, databaseVersion);
        Log.d(TAG,"create");
    }

    // Create the tables and their indexes if they do not exist yet.
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"onCreate");
        // Every statement here says "if not exists", so running this method against a database
        // that already has some of these tables only adds what is missing and leaves existing rows
        // alone; onUpgrade depends on that.
        String kvSQL =
                "CREATE TABLE if not exists  kv (" +
                        " k text not null, " + // Store the keys.
                        "v text not null," + // Store the values.
                        "uts datetime not null default current_timestamp" +
                        ");";
        // No column is declared unique or as a key, so kv can hold several rows with the same k;
        // the index on k only speeds up lookups and does not enforce uniqueness.
        db.execSQL(kvSQL);
        String kvIndexSQL =
                "CREATE index if not exists idx_kv_k " +
                        "on kv(k);";
        db.execSQL(kvIndexSQL);
        Log.d(TAG,"kv ok");

        // SQLite has no real date type: date, time and datetime columns take NUMERIC affinity, so
        // strings such as 'YYYY-MM-DD' stay text and sort in date order only because that format
        // also sorts correctly as text.
        String playlistSQL =
                "CREATE TABLE if not exists  playlist (" +
                        " artist text not null, " + // Represent the artist.
                        "song text not null, " + // Represent the song.
                        "rdate date not null, " + // Represent the date.
                        "rtime time not null ," + // Represent the time.
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec playlistSQL");
        db.execSQL(playlistSQL);
        Log.d(TAG,"playlistSQL ok");
        String playlistIndexSQL =
                "CREATE index if not exists idx_playlist_rdate " +
                        "on playlist(rdate);";
        // This index matches the rdate ordering that PlaylistDAO uses when it reads this table.
        db.execSQL(playlistIndexSQL);
        Log.d(TAG,"playlistIndexSQL ok");

        // In alr only info_url, id_week and description may be null; an insert that leaves any
        // other column out, or sets it to null, fails with a constraint error.
        String alrSQL =
                "CREATE TABLE if not exists  alr (" +
                        " artist text not null, " + // Represent the artist.
                        "song text not null, " + // Represent the song.
                        "fulltitle text not null, " + // Represent the full title.
                        "sdate date not null, " + // Represent the date.
                        "video_url text not null, " + // Represent the video link.
                        "info_url text, " + // Represent the info link.
                        "id_week text, " + // Represent the week id.
                        "description text, " + // Represent the description.
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec alrSQL");
        db.execSQL(alrSQL);
        Log.d(TAG,"alrSQL ok");
        String alrIndexSQL =
                "CREATE index if not exists idx_alr_sdate " +
                        "on alr(sdate);";
        db.execSQL(alrIndexSQL);
        Log.d(TAG,"alrIndexSQL ok");


        // pubdate is plain nullable text, so ordering by it compares strings, and SQLite sorts
        // nulls below every value, which puts them last in a descending read.
        String legalaSQL =
                "CREATE TABLE if not exists  legala_zilei (" +
                        " url text not null, " + // Represent the link.
                        "description text not null, " + // Represent the description.
                        "id text not null, " + // Represent the id.
                        "src text not null, " + // Represent the source.
                        "title text not null, " + // Represent the title.
                        "pubdate text," + // Represent the date.
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec legalaSQL");
        db.execSQL(legalaSQL);
        Log.d(TAG,"legalaSQL ok");
        String legalaIndexSQL =
                "CREATE index if not exists idx_legala_zilei_pubdate " +
                        "on legala_zilei(pubdate);";
        db.execSQL(legalaIndexSQL);
        Log.d(TAG,"legalaIndexSQL  ok");


        // Apart from uts, which has a default, every column of stiri must be given a value on
        // insert.
        String stiriSQL =
                "CREATE TABLE if not exists  stiri(" +
                        " id text not null," +
                        "title text not null," +
                        "content_src text not null, " +
                        "url text not null, " +
                        "img text not null, " +
                        "rdate date not null,"+
                        "rtime time not null,"+
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec stiriSQL");
        db.execSQL(stiriSQL);
        Log.d(TAG,"stiriSQL ok");
        String stiriIndexSQL =
                "CREATE index if not exists idx_stiri_rdate " +
                        "on stiri(rdate);";
        db.execSQL(stiriIndexSQL);
        Log.d(TAG,"stiriIndexSQL ok");

        // favorite has the same columns as playlist but is a table of its own, so clearing or
        // refilling one list does not touch the other.
        String favoriteSQL =
                "CREATE TABLE if not exists  favorite ( artist text not null, " + // Represent the artist.
                        "song text not null, " + // Represent the song.
                        "rdate date not null, " + // Represent the date.
                        "rtime time not null ," + // Represent the time.
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec favoriteSQL");
        db.execSQL(favoriteSQL);
        Log.d(TAG,"favoriteSQL ok");
        String favoriteIndexSQL =
                "CREATE index if not exists idx_favorite_rdate " +
                        "on favorite(rdate);";
        db.execSQL(favoriteIndexSQL);
        Log.d(TAG,"favoriteIndexSQL ok");

        // efdate and etdate are the only nullable dates here; recomandari gets two separate
        // single-column indexes, on efdate and on info.
        String recomandariSQL =
                "CREATE TABLE if not exists  recomandari (" +
                        " id text not null," +
                        "title text not null," +
                        "content_src text not null, " +
                        "url text not null, " +
                        "img text not null, " +
                        "description text , " +
                        "info text not null, " +
                        "efdate date," +
                        "etdate date, " +
                        "rdate date not null,"+
                        "rtime time not null,"+
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec recomandariSQL");
        db.execSQL(recomandariSQL);
        Log.d(TAG,"recomandariSQL ok");
        String recom1IndexSQL =
                "CREATE index if not exists idx_recomandari_efdate " +
                        "on recomandari(efdate);";
        db.execSQL(recom1IndexSQL);
        Log.d(TAG,"recom1IndexSQL  ok");
        String recom2IndexSQL =
                "CREATE index if not exists idx_recomandari_info " +
                        "on recomandari(info);";
        db.execSQL(recom2IndexSQL);
        Log.d(TAG,"recom2IndexSQL  ok");

        // podcast is the only table created without an index.
        String podcastSQL =
                "CREATE TABLE if not exists  podcast ( " +
                        "id text not null, " +
                        "title text not null," +
                        "url text not null, " +
                        "edate date not null," +
                        "uts datetime not null default current_timestamp" +
                        ");";
        Log.d(TAG,"exec podcastSQL");
        db.execSQL(podcastSQL);
        Log.d(TAG,"podcastSQL ok");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is dropped or altered and neither version number is read: tables already
        // present keep their rows and columns, and only tables and indexes the old database lacks
        // get created.
        Log.d(TAG,"onUprade");

        onCreate(db);
    }

}
