/*
 * Drives MainActivity's home screen under Robolectric with data from the test backend. It covers
 * the radio player (time, artist and song texts, the ongoing notification, quality buttons),
 * sharing and favouriting the song on air, StreamTitle splitting, and the artist-of-the-day card
 * with its comment dialog. Each test first sets the activity field a through start(), play() or
 * startWithArtistOfTheDay(); the other helpers read views from that field. Tests that depend on
 * weekday and hour replace the default TimeZone with one from zoneAt, and restoreZone puts back
 * the zone saved when the instance was built.
 */
package ro.mivetor.android.GuerrillaLogout;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ro.mivetor.android.GuerrillaLogout.config.AppData.DB.KV;
import ro.mivetor.android.GuerrillaLogout.db.dao.ArtistiLaRebootDAO;
import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;

import static java.time.Duration.ofMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /**
     * Artist-to-song pairs the test stream is expected to announce. play() waits until the stored
     * artist is one of these keys, and the radio test checks that the song shown belongs to the
     * artist shown.
     */
    static final Map<String, String> SONGS = Map.of("Vama Veche", "Epilog", "Luna Amara", "Gri dorian",
            "Alternosfera", "Ploaia de pe geam", "Coma", "Cerul de plumb");
    /**
     * JUnit 4 builds a new instance for each test, so this holds the zone in force before that
     * test changed it.
     */
    final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Activity under test; each test assigns it before any helper that calls findViewById on it.
     */
    MainActivity a;

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void radioPlaysCountsShowsSongAndStops() {
        play();
        TextView time = text(R.id.home_player_time), artist = text(R.id.home_player_artist), song = text(R.id.home_player_song);
        // Each poll advances the main looper by 100 ms so the player timer can tick. The wait ends
        // once the elapsed time reads 2 to 9 seconds and the song shown matches its artist in
        // SONGS.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(ofMillis(100));
            return time.getText().toString().matches("00:00:0[2-9]")
                    && song.getText().toString().equals(SONGS.get(artist.getText().toString()));
        }, 8000);
        // The first notification must carry the ongoing flag while playing, and its text must join
        // the stored artist and song with " - ".
        Notification n = notifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(kv(KV.ckPlayerArtist) + " - " + kv(KV.ckPlayerSong), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A second tap on the same button stops playback; the 3 s of looper time and settle() let
        // the stop reach the views and the notification manager.
        click(R.id.home_player_btn);
        shadowOf(Looper.getMainLooper()).idleFor(ofMillis(3000));
        settle();
        // After stopping, the time view holds the idle label, the artist view the station name and
        // the song view nothing.
        assertEquals(List.of("ASCULTA", "RADIO GUERRILLA", ""), List.of(time.getText().toString(),
                artist.getText().toString(), song.getText().toString()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void optionsMenuAndQualityButtons() {
        a = start();
        View menu = a.findViewById(R.id.home_player_menu), k32 = a.findViewById(R.id.home_player_menu_audio_32kbit),
                k48 = a.findViewById(R.id.home_player_menu_audio_48kbit);
        click(R.id.home_player_options);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // When the menu first opens, 48 kbit is expected to be the selected quality.
        assertTrue(k48.isSelected() && !k32.isSelected());
        // Clearing the stored stream first proves that the 32 kbit tap writes its own address
        // rather than leaving an older value in place.
        BaseApplication.getDB().addOrUpdateKV(KV.ckAudioStream, "");
        click(R.id.home_player_menu_audio_32kbit);
        assertTrue(k32.isSelected() && !k48.isSelected());
        assertEquals("http://live.guerrillaradio.ro:8010/guerrilla.aac", kv(KV.ckAudioStream));
        click(R.id.home_player_menu_audio_48kbit);
        assertTrue(k48.isSelected() && !k32.isSelected());
        click(R.id.home_player_options);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void shareSongOnAir() {
        play();
        String onAir = kv(KV.ckPlayerArtist) + " - " + kv(KV.ckPlayerSong);
        click(R.id.home_player_menu_share_btn);
        // Sharing goes through a chooser; the text to check sits in the inner intent under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // contains allows extra words around the artist and song; the shared text is passed as the
        // failure message.
        assertTrue(shared, shared.contains(onAir));
    }

    @Test
    public void favouriteSongOnAir() {
        play();
        String onAir = kv(KV.ckPlayerArtist) + " - " + kv(KV.ckPlayerSong);
        click(R.id.home_player_menu_fav_btn);
        // Exactly one favourite row is expected, formatted the same way as onAir.
        assertEquals(List.of(onAir), favourites());
        assertTrue(dialogTexts().contains("Piesa a fost adaugata la favoritele tale:\n" + onAir));
    }

    @Test
    public void shareAndFavouriteNeedThePlayingRadio() {
        // Without play(), neither button may act: both show the same dialog, no activity starts
        // and no favourite is stored.
        a = start();
        click(R.id.home_player_menu_share_btn);
        assertTrue(dialogTexts().contains("Asculta Radio Guerrilla pentru a putea identifica piesa"));
        assertNull(shadowOf(a).getNextStartedActivity());
        click(R.id.home_player_menu_fav_btn);
        assertTrue(dialogTexts().contains("Asculta Radio Guerrilla pentru a putea identifica piesa"));
        assertTrue(favourites().isEmpty());
    }

    @Test
    public void streamTitleSplitAndUnidentifiedSong() {
        play();
        // Each case is {raw StreamTitle, expected artist, expected song}. Empty gives the station
        // name and an empty song; "- Solo" keeps the station name with song "Solo"; "A - B - C"
        // keeps only the first two parts.
        for (String[] c : new String[][]{{"", "RADIO GUERRILLA", ""}, {"- Solo", "RADIO GUERRILLA", "Solo"}, {"A - B - C", "A", "B"}}) {
            // Calls the activity's metadata callback directly, so no stream data is needed to
            // reach the parsing.
            a.clb.playerMetadata("StreamTitle", c[0]);
            assertEquals(c[0], List.of(c[1], c[2]), List.of(kv(KV.ckPlayerArtist), kv(KV.ckPlayerSong)));
        }
        // An empty title leaves the song unidentified, so the favourite tap must be refused and
        // store no row.
        a.clb.playerMetadata("StreamTitle", "");
        click(R.id.home_player_menu_fav_btn);
        assertTrue(dialogTexts().contains("Piesa nu a fost adaugata, \naceasta nu a fost identificata inca."));
        assertTrue(favourites().isEmpty());
    }

    @Test
    public void artistOfTheDayFromDatabase() {
        startWithArtistOfTheDay();
        // When the card is shown, the general home text container is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.container_home_txt).getVisibility());
        assertTrue(texts(a.findViewById(R.id.container_home_alr)).contains("Spune-ti parerea"));
        // The embed address zS1 from addArtistOfTheDay is loaded as a watch address with
        // feature=player_embedded.
        assertEquals("https://www.youtube.com/watch?v=zS1&feature=player_embedded", loadedVideo());
    }

    @Test
    public void artistOfTheDayFromApi() throws Exception {
        // A Wednesday at 15:00 falls inside the window in which the card is shown; the next test
        // checks times outside it.
        TimeZone.setDefault(zoneAt(DayOfWeek.WEDNESDAY, 15));
        // The backend's alr.tsv gets a row dated today (real UTC date), and the database gets
        // none, so the card can only come from the API. The original bytes go back in finally,
        // even if the wait times out.
        Path tsv = new File(DATA, "alr.tsv").toPath();
        byte[] rows = Files.readAllBytes(tsv);
        Files.writeString(tsv, "Zdob si Zdub\tHora\tZdob si Zdub - Hora\t" + LocalDate.now(ZoneOffset.UTC)
                + "\thttps://www.youtube.com/embed/zA2\thttps://example.ro/z\t20\tIn studio.\n", StandardOpenOption.APPEND);
        try {
            a = start();
            View card = a.findViewById(R.id.container_home_alr);
            waitFor(() -> card.getVisibility() == View.VISIBLE, 8000);
        } finally {
            Files.write(tsv, rows);
        }
        // The row fetched from the API must have been stored as today's entry in the database.
        assertEquals("Zdob si Zdub - Hora", new ArtistiLaRebootDAO(BaseApplication.getDB()).getBySdateToday().fulltitle);
        assertEquals("https://www.youtube.com/watch?v=zA2&feature=player_embedded", loadedVideo());
    }

    @Test
    public void artistOfTheDayOnlyOnWeekdayAfternoons() {
        // Saturday 15:00, Friday 20:00 and Monday 13:00 must all hide the card and show the
        // general text instead, even with a row for today present.
        for (TimeZone zone : List.of(zoneAt(DayOfWeek.SATURDAY, 15), zoneAt(DayOfWeek.FRIDAY, 20), zoneAt(DayOfWeek.MONDAY, 13))) {
            TimeZone.setDefault(zone);
            addArtistOfTheDay();
            a = start();
            assertEquals(View.GONE, a.findViewById(R.id.container_home_alr).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.container_home_txt).getVisibility());
            // Tearing down the activity and clearing controller makes each pass through the loop
            // begin with a freshly started activity.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void commentIsSent() throws Exception {
        startWithArtistOfTheDay();
        Dialog d = openComment();
        TextView info = d.findViewById(R.id.dialog_info);
        // The base-36 nanoTime makes the message unique among the backend's received lines, and
        // the x padding guarantees at least 31 characters before the cut to exactly 31.
        String msg = ("Super piesa! " + Long.toString(System.nanoTime(), 36) + "xxxxxxxxxxxxxxxxxxxx").substring(0, 31);
        ((EditText) d.findViewById(R.id.dialog_edit)).setText(msg);
        // The counter shows the characters left: 140 - 31 = 109.
        assertEquals("109 / 140", ((TextView) d.findViewById(R.id.dialog_ch_counter)).getText().toString());
        d.findViewById(R.id.dialog_btn_trimite).performClick();
        waitFor(() -> info.getVisibility() == View.VISIBLE, 8000);
        assertEquals("Mesajul a fost trimis.", info.getText().toString());
        // The date is formatted in the shifted default zone; it must equal the sdate the app sends
        // with the comment.
        String sdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // received(path) yields the lines the backend logged for that path, here one line with
        // tab-separated parameters.
        assertTrue(received("/alr/comment").contains("/alr/comment\tmesaj=" + msg + "\tsdate=" + sdate));
    }

    @Test
    public void commentTooShortOrFailing() throws Exception {
        startWithArtistOfTheDay();
        Dialog d = openComment();
        EditText edit = d.findViewById(R.id.dialog_edit);
        // The count taken before the send shows that the rejected message makes no request.
        int before = received("/alr/comment").size();
        // This text is exactly 30 characters long, and the test expects it to be rejected with the
        // minimum-length dialog.
        edit.setText("Treizeci de caractere exact!!!");
        d.findViewById(R.id.dialog_btn_trimite).performClick();
        settle();
        assertTrue(dialogTexts().contains("Scrie un mesaj de minim 30 caractere."));
        assertEquals(before, received("/alr/comment").size());
        // received.tsv is moved aside and a directory with the same name is created in its place;
        // the test relies on this to make the comment request fail. finally removes the directory
        // and puts the file back only if the rename had succeeded.
        File log = new File(DATA, "received.tsv"), aside = new File(DATA, "received.aside");
        boolean had = log.renameTo(aside);
        assertTrue(log.mkdir());
        try {
            edit.setText("Serverul nu poate inregistra mesajul acesta.");
            d.findViewById(R.id.dialog_btn_trimite).performClick();
            // The edit field becoming visible again marks the dialog's return to editing after the
            // failed send.
            waitFor(() -> edit.getVisibility() == View.VISIBLE, 8000);
        } finally {
            log.delete();
            if (had) aside.renameTo(log);
        }
        assertTrue(dialogTexts().contains("Mesajul nu poate fi trimis, incearca din nou."));
    }

    /** A zone whose clock shows the real now as the next such weekday at that hour. */
    static TimeZone zoneAt(DayOfWeek day, int hour) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime at = now.with(TemporalAdjusters.next(day)).withHour(hour).withMinute(0).withSecond(0).withNano(0);
        return new SimpleTimeZone((int) (at.toInstant().toEpochMilli() - now.toInstant().toEpochMilli()), "Test");
    }

    static void addArtistOfTheDay() {
        // SQLite's current_date is the UTC date, so the row is dated the real current day whatever
        // the default zone is.
        BaseApplication.getDB().open().database.execSQL("insert into alr (artist,song,fulltitle,sdate,video_url,"
                + "info_url,id_week,description) values ('Subcarpati','Pamant','Subcarpati - Pamant',current_date,"
                + "'https://www.youtube.com/embed/zS1','https://example.ro/s','20','In studio.')");
    }

    void startWithArtistOfTheDay() {
        TimeZone.setDefault(zoneAt(DayOfWeek.WEDNESDAY, 15));
        addArtistOfTheDay();
        a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_home_alr).getVisibility());
    }

    Dialog openComment() {
        click(R.id.btn_new_comment);
        Dialog d = ShadowDialog.getLatestDialog();
        // A new comment dialog starts with all 140 characters left.
        assertEquals("140 / 140", ((TextView) d.findViewById(R.id.dialog_ch_counter)).getText().toString());
        return d;
    }

    String loadedVideo() {
        // Last address the shadowed WebView was asked to load.
        return shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    void play() {
        // Points the player at the backend's /stream before the activity starts; open() is called
        // before writing the key.
        BaseApplication.getDB().open().addOrUpdateKV(KV.ckAudioStream, BASE + "/stream");
        a = start();
        click(R.id.home_player_btn);
        // playerStatus 1 together with a known artist marks playback that has already received
        // metadata.
        waitFor(() -> a.playerStatus == 1 && SONGS.containsKey(String.valueOf(kv(KV.ckPlayerArtist))), 8000);
    }

    TextView text(int id) {
        return (TextView) a.findViewById(id);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // settle() lets the effects of the click run before the caller asserts.
        settle();
    }

    static String kv(String key) {
        return BaseApplication.getDB().getKV(key);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static List<String> favourites() {
        List<String> out = new ArrayList<>();
        // try-with-resources closes the cursor; each row is joined as "artist - song" to compare
        // with onAir.
        try (Cursor c = BaseApplication.getDB().database.rawQuery("select artist, song from favorite", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + " - " + c.getString(1));
        }
        return out;
    }
}
