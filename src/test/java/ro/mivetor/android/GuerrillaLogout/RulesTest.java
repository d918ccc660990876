/*
 * Checks the app's storage and helper rules against the real SQLite database under Robolectric.
 * Each test starts MainActivity through AppTest so that BaseApplication holds a DBAdapter, then
 * works on it directly: through the DAOs, through raw inserts and deletes, and through count
 * queries. Model objects for the DAO checks are built by reflection from a public constructor and
 * compared by their public fields without _id, so one loop covers all seven models without naming
 * their columns.
 */
package ro.mivetor.android.GuerrillaLogout;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.db.dao.*;
import ro.mivetor.android.GuerrillaLogout.db.model.*;
import ro.mivetor.android.GuerrillaLogout.util.GCMUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

import static org.junit.Assert.*;

public class RulesTest extends AppTest {

    /**
     * Starting the activity is what makes the adapter usable; db() itself never calls open(), yet
     * the tests read db.database, so they rely on the started app having opened it.
     */
    private DBAdapter db() {
        start();
        return BaseApplication.getDB();
    }

    /**
     * Reads the first column of the first row of a single-value query; with count(*) there is
     * always exactly one row.
     */
    private static int count(DBAdapter db, String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    // DBAdapter kv: null for a missing key, one row per key after rewrites, the newest of several rows.
    @Test
    public void kvGivesNewestValueAndUpdatesInPlace() {
        // The key never written must give null, not an empty string.
        DBAdapter db = db();
        assertNull(db.getKV("nokey"));
        // The first write inserts and the next two update that row, so one row holding "c"
        // remains.
        for (String v : List.of("a", "b", "c")) db.addOrUpdateKV("k1", v);
        assertEquals("c", db.getKV("k1"));
        assertEquals(1, count(db, "select count(*) from kv where k = 'k1'"));
        // Raw inserts with an explicit uts bypass addOrUpdateKV to give k2 two rows; "old" is
        // inserted last and would win on rowid alone, so "new" coming back proves uts desc is the
        // first sort key.
        ContentValues row = new ContentValues();
        row.put("k", "k2");
        row.put("v", "new");
        row.put("uts", "2020-01-02 00:00:00");
        db.database.insert("kv", null, row);
        row.put("v", "old");
        row.put("uts", "2020-01-01 00:00:00");
        db.database.insert("kv", null, row);
        assertEquals("new", db.getKV("k2"));
    }

    // The 7 DAOs: resetDatabase replaces the rows, stores identical records once, reads back each field in place,
    // and stores more records than SQLite's 500 terms of a compound select.
    @Test
    public void resetDatabaseReplacesRowsAndReadsBackEachColumn() throws Exception {
        DBAdapter db = db();
        // Each entry pairs a DAO with the model class it stores; all are driven through the same
        // DBDaoArrayAdapter calls.
        Object[][] daos = {{new PlaylistDAO(db), Playlist.class}, {new ArtistiLaRebootDAO(db), ArtistiLaReboot.class},
                {new LegalaZileiDAO(db), LegalaZilei.class}, {new StiriDAO(db), Stire.class},
                {new RecomandariDAO(db), Recomandare.class}, {new PodcastDAO(db), Podcast.class}, {new FavoriteDAO(db), Favorite.class}};
        for (Object[] d : daos) {
            @SuppressWarnings("unchecked") DBDaoArrayAdapter<Object> dao = (DBDaoArrayAdapter<Object>) d[0];
            Class<?> cls = (Class<?>) d[1];
            // The first reset leaves an "old" row that the second reset must remove.
            dao.resetDatabase(List.of(make(cls, "old")));
            // Two identical "a" records go in; the set comparison plus the size of 2 require them
            // to be stored once.
            dao.resetDatabase(List.of(make(cls, "a"), make(cls, "a"), make(cls, "b")));
            List<Object> rows = dao.getAllToShow();
            Set<Map<String, Object>> got = new HashSet<>();
            for (Object o : rows) got.add(fields(o));
            assertEquals(cls.getSimpleName(), Set.of(fields(make(cls, "a")), fields(make(cls, "b"))), got);
            assertEquals(cls.getSimpleName(), 2, rows.size());
            List<Object> many = new ArrayList<>();
            // The prefixes r0 to r599 give every record distinct values, so none collapse as
            // duplicates and all 600 must come back.
            for (int n = 0; n < 600; n++) many.add(make(cls, "r" + n));
            assertTrue(dao.resetDatabase(many));
            assertEquals(cls.getSimpleName(), 600, dao.getAllToShow().size());
        }
    }

    /**
     * Fills every constructor parameter with prefix-index strings, e.g. prefix "a" and three
     * parameters give "a-0", "a-1", "a-2". Identical prefixes therefore build equal records, and
     * each model needs a constructor that accepts only strings.
     */
    private static Object make(Class<?> cls, String prefix) throws Exception {
        Constructor<?> k = cls.getConstructors()[0];
        Object[] args = new Object[k.getParameterCount()];
        for (int i = 0; i < args.length; i++) args[i] = prefix + "-" + i;
        return k.newInstance(args);
    }

    /**
     * Public field names mapped to values, without _id, since a stored row carries an id the made
     * object lacks; equal records give equal maps for the set comparison.
     */
    private static Map<String, Object> fields(Object o) throws Exception {
        Map<String, Object> m = new HashMap<>();
        for (Field f : o.getClass().getFields()) if (!f.getName().equals("_id")) m.put(f.getName(), f.get(o));
        return m;
    }

    // RecomandariDAO: info filter 0..3, ordered by etdate desc with efdate for an empty etdate.
    @Test
    public void recomandariFilterByInfoAndOrderByEndDate() {
        // The sort key is etdate, or efdate when etdate is empty: 1 gives 2020-05-01, 2 gives
        // 2020-06-01, 3 gives 2020-04-01, 4 gives 2020-03-01, so descending order is 2, 1, 3, 4.
        // Filters 1 to 3 keep that order.
        DBAdapter db = db();
        RecomandariDAO dao = new RecomandariDAO(db);
        dao.resetDatabase(List.of(rec("1", "1", "2020-01-01", "2020-05-01"), rec("2", "2", "2020-06-01", ""),
                rec("3", "3", "2020-01-01", "2020-04-01"), rec("4", "1", "2020-02-01", "2020-03-01")));
        assertEquals(List.of("2", "1", "3", "4"), ids(db, 0));
        assertEquals(List.of("1", "4"), ids(db, 1));
        assertEquals(List.of("2"), ids(db, 2));
        assertEquals(List.of("3"), ids(db, 3));
    }

    /**
     * Only the id, the info value and the two dates vary; the other fields are fixed.
     */
    private static Recomandare rec(String id, String info, String efdate, String etdate) {
        return new Recomandare(id, "t" + id, "src", "url", "img", "desc", info, efdate, etdate, "2020-01-01", "10:00:00");
    }

    /**
     * Runs the DAO's own select for one info value and maps rows with its populateFromCursor, so
     * the list keeps exactly the SQL's order.
     */
    private static List<String> ids(DBAdapter db, int info) {
        List<String> out = new ArrayList<>();
        Cursor c = db.database.rawQuery(RecomandariDAO.SQL.SelectAllSQL(info), null);
        while (c.moveToNext()) out.add(RecomandariDAO.populateFromCursor(c).id);
        c.close();
        return out;
    }

    // ArtistiLaRebootDAO: only the row of SQLite current_date is today's; saveFromJSONArray stores each field; the
    // nullable fields may be null.
    @Test
    public void artistOfTheDayIsTodaysRowAndSavedFromJson() throws Exception {
        DBAdapter db = db();
        ArtistiLaRebootDAO dao = new ArtistiLaRebootDAO(db);
        // The three dates come from SQLite rather than Java, so they agree with the DAO's
        // current_date, which SQLite takes in UTC, even where the device's local date differs.
        Cursor c = db.database.rawQuery("select date('now','-1 day'), current_date, date('now','+1 day')", null);
        c.moveToFirst();
        String yesterday = c.getString(0), today = c.getString(1), tomorrow = c.getString(2);
        c.close();
        // Only yesterday and tomorrow are stored, so no row is today's; the yesterday row's last
        // three fields are null.
        dao.resetDatabase(List.of(new ArtistiLaReboot("Ieri", "s", "f", yesterday, "v", null, null, null),
                new ArtistiLaReboot("Maine", "s", "f", tomorrow, "v", "i", "1", "d")));
        assertNull(dao.getBySdateToday());
        JSONObject o = new JSONObject().put("artist", "Azi").put("song", "Cantec").put("fulltitle", "Azi - Cantec")
                .put("sdate", today).put("video_url", "http://v").put("info_url", "http://i")
                .put("id_week", "12").put("description", "Descriere");
        // Saving from JSON adds today's row next to the two already stored, which gives the count
        // of 3.
        dao.saveFromJSONArray(new JSONArray().put(o));
        ArtistiLaReboot a = dao.getBySdateToday();
        assertEquals(List.of("Azi", "Cantec", "Azi - Cantec", today, "http://v", "http://i", "12", "Descriere"),
                List.of(a.artist, a.song, a.fulltitle, a.sdate, a.video_url, a.info_url, a.id_week, a.description));
        assertEquals(3, dao.getAllToShow().size());
    }

    // FavoriteDAO: a new favourite gets its row id, a repeat (any case) gives 1 and no row, remove deletes it.
    @Test
    public void favoriteAddedOnceIgnoringCaseAndRemoved() {
        DBAdapter db = db();
        FavoriteDAO dao = new FavoriteDAO(db);
        // A first favourite makes the next row id greater than 1, so a real id cannot be mistaken
        // for the repeat result of 1.
        assertTrue(dao.addFavorite("Alta", "Piesa") > 0);
        long id = dao.addFavorite("Vama Veche", "Epilog");
        assertTrue(id > 1);
        assertEquals(1, dao.addFavorite("Vama Veche", "Epilog"));
        assertEquals(1, dao.addFavorite("VAMA veche", "epilog"));
        assertEquals(1, count(db, "select count(*) from favorite where artist = 'Vama Veche'"));
        assertEquals(2, count(db, "select count(*) from favorite"));
        dao.removeFromFavorite("Vama Veche", "Epilog");
        List<Favorite> left = dao.getAllToShow();
        assertEquals(1, left.size());
        assertEquals("Alta", left.get(0).artist);
    }

    // GCMUtils: the stored registration id counts only for the same versionCode; the sent flag is never null.
    @Test
    public void registrationIdNeedsSameAppVersion() throws Exception {
        DBAdapter db = db();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The app registers on its own at start; waiting until it has stored the version keeps it
        // from overwriting the values the test writes next.
        waitFor(() -> db.getKV("PROPERTY_APP_VERSION") != null, 5000);
        db.database.delete("kv", "k = ?", new String[]{"PROPERTY_REG_ID"});
        assertEquals("", GCMUtils.getRegistrationId(app));
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        db.addOrUpdateKV("PROPERTY_REG_ID", "reg-1");
        db.addOrUpdateKV("PROPERTY_APP_VERSION", "" + version);
        assertEquals("reg-1", GCMUtils.getRegistrationId(app));
        // A stored version one above versionCode makes the stored id count as absent.
        db.addOrUpdateKV("PROPERTY_APP_VERSION", "" + (version + 1));
        assertEquals("", GCMUtils.getRegistrationId(app));
        db.database.delete("kv", "k = ?", new String[]{"PROPERTY_REG_ID_SENT"});
        assertEquals("", GCMUtils.getRegistrationIdSent(app));
        db.addOrUpdateKV("PROPERTY_REG_ID_SENT", "1");
        assertEquals("1", GCMUtils.getRegistrationIdSent(app));
    }

    // AppData.Utils date formats (unparsable values come back as given) and UIUtils.millisToHMS.
    @Test
    public void dateAndDurationFormats() {
        assertEquals("07.03.2014", AppData.Utils.dateFormat("2014-03-07"));
        assertEquals("mar.", AppData.Utils.monthFormat("2014-03-07"));
        assertEquals("dec.", AppData.Utils.monthFormat("2014-12-25"));
        assertEquals("07", AppData.Utils.dayFormat("2014-03-07"));
        for (String bad : List.of("", "azi"))
            assertEquals(List.of(bad, bad, bad),
                    List.of(AppData.Utils.dateFormat(bad), AppData.Utils.monthFormat(bad), AppData.Utils.dayFormat(bad)));
        // The dates read before and after the call bracket it, so a change of day during the call
        // still passes.
        String before = LocalDate.now().toString();
        String now = AppData.Utils.currentDateAsStdYMD();
        assertTrue(now, now.equals(before) || now.equals(LocalDate.now().toString()));
        // Leftover milliseconds are dropped: 3725999 ms is 3725 s, that is 1 h 2 min 5 s;
        // 360059000 ms is 100 h 0 min 59 s, so hours can take three digits.
        assertEquals("00:00:00", UIUtils.millisToHMS(999));
        assertEquals("01:02:05", UIUtils.millisToHMS(3725999));
        assertEquals("100:00:59", UIUtils.millisToHMS(360059000));
    }
}
