/*
 * Exercises MainActivity's list sections against the backend's TSV data: playlist, artists grouped
 * by week, legal texts, recommendations with tabs, news and podcasts, plus APICallService result
 * codes and sections opened from a notification. data() rewrites a file in DATA and keeps its
 * first original bytes in saved, which restoreData writes back after each test. Sections are
 * opened through openSection; rows waits for a list's row count, tap opens a row's detail
 * ViewPager, swipe moves it, and assertShares reads the intent held by the action bar's share
 * item. waitShown advances the fake clock and draws frames so pager scrolls can finish before a
 * condition is checked.
 */
package ro.mivetor.android.GuerrillaLogout;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.*;
import android.os.*;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import ro.mivetor.android.GuerrillaLogout.db.dao.RecomandariDAO;
import ro.mivetor.android.GuerrillaLogout.db.dao.StiriDAO;
import ro.mivetor.android.GuerrillaLogout.db.model.Recomandare;
import ro.mivetor.android.GuerrillaLogout.db.model.Stire;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {

    /**
     * Titles of the recommendations the tab test expects; NONE is the text of a tab with no
     * entries.
     */
    private static final String E = "Expozitie de fotografie urbana", T = "Teatru: Ultimul tramvai", F = "Film: Vara lui Sandu",
            NONE = "Nu a fost gasita nici o recomandare.";
    /**
     * Two bytes written over a whole data file to make the fetch of that file fail.
     */
    private static final byte[] BROKEN = {(byte) 0xff, (byte) 0xfe};
    /**
     * Original contents per file; only the first copy is kept, so repeated edits still restore the
     * real original.
     */
    private final Map<File, byte[]> saved = new HashMap<>();

    @Test
    public void playlistFetchesShowsByDateAndReloads() throws Exception {
        start();
        openSection(1);
        // Five rows: date headers followed by that day's songs.
        rows(5);
        // Dates appear as dd.MM.yyyy headers, newest first; each song shows its artist and title
        // below its header.
        assertEquals(List.of("21.03.2025", "Robin and the Backstabbers", "Autobuzul de noapte", "Coma", "Cerul de plumb",
                "20.03.2025", "Alternosfera"), texts(list()).subList(0, 7));
        // Appends an entry dated a day later, so after the reload a new header for 22.03.2025
        // comes first.
        data("playlist.tsv", "Byron\tZeppelin\t2025-03-22\t10:00:00\n".getBytes(), true);
        // The options item with id 1 refetches the current section.
        menu().performIdentifierAction(1, 0);
        // One more header and one more song: 5 + 1 would miss the header, so the count becomes 6.
        rows(6);
        assertEquals(List.of("22.03.2025", "Byron", "Zeppelin", "21.03.2025"), texts(list()).subList(0, 4));
    }

    @Test
    public void playlistToastsWhenOfflineOrWhenTheCallFails() throws Exception {
        start();
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // With no active network, opening the section must toast the offline message.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        openSection(1);
        toast("Nu exista o conexiune activa la internet!");
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // With the network back but the file unreadable, the reload must toast the download
        // failure.
        data("playlist.tsv", BROKEN, false);
        menu().performIdentifierAction(1, 0);
        toast("Informatia ceruta nu a putut fi descarcata. Va rugam sa incercati din nou.");
    }

    @Test
    public void apiCallServiceAnswersWithItsResultCodes() throws Exception {
        // No activity is started here, so the database is opened explicitly.
        BaseApplication.getDB().open();
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // Codes: 200 on success, 0 when the data cannot be used, -2 when offline and -1 without an
        // API_TO_CALL extra.
        assertEquals(200, callApi("PLAYLIST"));
        data("playlist.tsv", BROKEN, false);
        assertEquals(0, callApi("PLAYLIST"));
        // The file is still broken here, yet -2 is expected, so the missing network is reported
        // before any download.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(-2, callApi("PLAYLIST"));
        // Network restored before the last call, so -1 comes only from the missing API name.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        assertEquals(-1, callApi(null));
    }

    @Test
    public void artistiLaRebootGroupsByWeekOpensThePagerSwipesAndShares() throws Exception {
        start();
        openSection(2);
        // Six rows: two weekly headers and their entries.
        rows(6);
        List<String> shown = texts(list());
        // Each week header is its Monday-to-Sunday range, followed by "artist - song" entries,
        // newest week first.
        assertEquals(List.of("17.03.2025 - 23.03.2025", "Coma - Sfarsit de iarna"), shown.subList(0, 2));
        assertEquals(List.of("10.03.2025 - 16.03.2025", "Luna Amara - Nord"), shown.subList(7, 9));
        // Tapping row 1 must open the pager at page 1 with that entry's title.
        ViewPager pager = tap(list(), 1, "Coma - Vantul de sud");
        assertShares("Coma - Vantul de sud", "https://www.youtube.com/embed/jK8lM0nO2pQ");
        swipe(pager, 2, "Coma - Cerul de plumb");
        assertShares("Coma - Cerul de plumb", "https://www.youtube.com/embed/bC2dE4fG6hI");
    }

    @Test
    public void legalaZileiShowsBadgesAndCutTextAndSharesThePage() throws Exception {
        // 14 repeats of an 11-character phrase give 154 characters, more than the 120 the list
        // shows.
        String longText = "Lege lunga ".repeat(14);
        data("legalazilei.tsv", ("https://example.ro/lege/lunga\t" + longText + "\t105\tSenat\tLegea lunga\t2025-03-22\n").getBytes(), true);
        start();
        openSection(3);
        rows(5);
        // Each item shows a month badge, a day badge, the title and the text cut to its first 120
        // characters plus "...".
        assertEquals(List.of("MAR.", "22", "Legea lunga", longText.substring(0, 120) + "...", "MAR.", "21", "Izvoarele orasului"),
                texts(list()).subList(0, 7));
        tap(list(), 2, "Spatii verzi protejate");
        assertShares("Spatii verzi protejate", "https://example.ro/lege/spatii-verzi");
        // before ICS the share item starts this chooser
        Intent chooser = UIUtils.createShareIntentChooser(controller.get(), "Spatii verzi protejate", "https://example.ro/lege/spatii-verzi");
        // The chooser must wrap a send intent whose text is the page address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.ro/lege/spatii-verzi", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recomandariFiltersItsTabsAndOpensThePager() throws Exception {
        // Drops the lines whose first column is 303 and writes the rest back truncating, so that
        // recommendation is missing from the backend data.
        data("recomandari.tsv", String.join("\n", Files.readAllLines(new File(DATA, "recomandari.tsv").toPath()).stream()
                .filter(l -> !l.startsWith("303\t")).toList()).getBytes(), false);
        start();
        openSection(4);
        // The tab strip appears only after the recommendations have loaded.
        waitFor(() -> content().findViewById(R.id.pager_title_strip) != null, 10000);
        ViewPager tabs = pager();
        // The strip's first child holds one view per tab, in tab order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) content().findViewById(R.id.pager_title_strip)).getChildAt(0);
        assertEquals(List.of("TOATE", "LOCURI DE PETRECUT TIMPUL", "LOCURI DE PARCAT INTELECTUL", "RECOMANDATE"), texts(strip));
        List<List<String>> shown = new ArrayList<>();
        // Tabs 0 to 3 are visited, then tab 1 again to check that returning to a tab applies the
        // same filter.
        for (int tab : new int[]{0, 1, 2, 3, 1}) {
            strip.getChildAt(tab).performClick();
            waitShown(() -> tabs.getCurrentItem() == tab && !page(tabs).isEmpty());
            // Only the known titles are kept, so other texts on the page do not affect the
            // comparison.
            shown.add(page(tabs).stream().filter(List.of(E, T, F, NONE)::contains).toList());
        }
        // All tab: E, T, F; tab 1: E and T; tab 2: F; tab 3: only the empty text; tab 1 again: E
        // and T.
        assertEquals(List.of(List.of(E, T, F), List.of(E, T), List.of(F), List.of(NONE), List.of(E, T)), shown);
        // The list sits inside the page now shown; row 1 must open T's detail page.
        tap(find(pageView(tabs), ListView.class), 1, T);
        // The third text on the detail page joins the description and the address with a blank
        // line.
        assertEquals("Piesa scurta, jucata in depou.\n\nhttps://example.ro/rec/ultimul-tramvai", page(pager()).get(2));
        swipe(pager(), 0, E);
        assertShares(E, "https://example.ro/rec/foto-urbana");
    }

    @Test
    public void stiriOpensThePagerAtTheTappedRowAlsoAfterALegalaZileiPage() throws Exception {
        start();
        openSection(3);
        rows(4);
        tap(list(), 1, "Spatii verzi protejate");
        openSection(5);
        rows(4);
        tap(list(), 1, "Tramvaiul 41 primeste vagoane noi");
        swipe(pager(), 2, "Biblioteca de noapte se deschide in Iasi");
        assertShares("Biblioteca de noapte se deschide in Iasi", "https://example.ro/stiri/biblioteca-iasi");
    }

    /** A list's download that ends after one of its pages was opened leaves that page as it is. */
    @Test
    public void aDownloadEndingAfterAPageWasOpenedLeavesThePage() throws Exception {
        start();
        // Sections 3, 4 and 5 map to the tables legala_zilei, recomandari and stiri through
        // section - 3.
        for (int section : new int[]{3, 4, 5}) {
            openSection(section);
            waitShown(() -> list() != null && list().getCount() > 2);
            String table = new String[]{"legala_zilei", "recomandari", "stiri"}[section - 3];
            long rows = DatabaseUtils.queryNumEntries(BaseApplication.getDB().database, table);
            // Deleting the newest row lets the reload put it back, so the end of the download
            // shows up as the row count returning to rows.
            BaseApplication.getDB().database.execSQL("delete from " + table + " where rowid = (select max(rowid) from " + table + ")");
            menu().performIdentifierAction(1, 0);
            // The page is opened before the reload has finished.
            list().performItemClick(list().getChildAt(1), 1, 1);
            waitShown(() -> pager() != null && !page(pager()).isEmpty());
            List<String> opened = page(pager());
            waitFor(() -> DatabaseUtils.queryNumEntries(BaseApplication.getDB().database, table) == rows, 10000);
            settle();
            // The page opened before the download ended must keep the same texts after it.
            assertEquals(opened, page(pager()));
        }
    }

    @Test
    public void podcastPlaysShowsTheTimeStopsAndReportsAFailure() throws Exception {
        start();
        openSection(6);
        rows(3);
        // Row 0 plays ep3, registered with a 754,000 ms duration, which shows as 00:12:34.
        ShadowMediaPlayer.addMediaInfo(source("/files/ep3.wav"), new ShadowMediaPlayer.MediaInfo(754_000, 0));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        // ep2 reports an I/O error 500 ms into playback.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(source("/files/ep2.wav"), broken);
        // ep1 throws while its source is set, so it cannot be opened at all.
        ShadowMediaPlayer.addException(source("/files/ep1.wav"), new IOException("cannot open"));
        TextView title = content().findViewById(R.id.player_title);
        list().performItemClick(list().getChildAt(0), 0, 0);
        // 3,000 ms of fake clock gives the elapsed 00:00:03 shown after the duration.
        clock(3000);
        assertEquals("00:12:34 / 00:00:03", title.getText().toString());
        assertTrue(controller.get().mediaPlayer.isPlaying());
        // The player button stops playback and clears the title.
        content().findViewById(R.id.player_btn).performClick();
        assertFalse(controller.get().mediaPlayer.isPlaying());
        assertEquals("", title.getText().toString());
        // an address that cannot be opened, tapped with nothing playing, then while an episode plays
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Row 2 (ep1) fails with nothing playing, then again while ep3 plays; each failure shows
        // one dialog, hence dialogs + 2.
        list().performItemClick(list().getChildAt(2), 2, 2);
        list().performItemClick(list().getChildAt(0), 0, 0);
        clock(1000);
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        assertTrue(dialogTexts().contains("Nu s-a putut deschide podcastul."));
        assertEquals("", title.getText().toString());
        // an episode played to its end after the screen was paused and resumed
        list().performItemClick(list().getChildAt(0), 0, 0);
        clock(1000);
        // Pausing and resuming mid-episode, then running the full 754 s, must end the episode and
        // clear the title.
        controller.pause().resume();
        clock(754_000);
        assertEquals("", title.getText().toString());
        // Row 1 (ep2) errors at 500 ms; 2,000 ms of fake clock passes that point.
        list().performItemClick(list().getChildAt(1), 1, 1);
        clock(2000);
        assertTrue(dialogTexts().contains("Nu s-a putut deschide podcastul."));
    }

    @Test
    public void aNotificationOpensItsSectionAndFetchesAfresh() throws Exception {
        BaseApplication.getDB().open();
        // Seeds the news table with an entry the backend does not have; a section opened from a
        // notification must fetch afresh and drop it.
        new StiriDAO(BaseApplication.getDB()).resetDatabase(List.of(
                new Stire("9", "Stire veche", "Redactia", "https://example.ro/veche", "", "2025-01-01", "10:00:00")));
        // FromNotif plus ARG_MENU_POSITION 5 open the news section directly.
        start(new Intent().putExtra("FromNotif", true).putExtra("ARG_MENU_POSITION", 5));
        rows(4);
        assertFalse(texts(list()).contains("Stire veche"));
        // The first activity is destroyed before the second start.
        controller.pause().stop().destroy();
        // The same check for recommendations at position 4; open() returns the database the DAO
        // needs.
        new RecomandariDAO(BaseApplication.getDB().open()).resetDatabase(List.of(new Recomandare("9", "Recomandare veche",
                "src", "https://example.ro/veche", "", "", "3", "2025-01-01", "2025-01-02", "2025-01-01", "10:00:00")));
        start(new Intent().putExtra("FromNotif", true).putExtra("ARG_MENU_POSITION", 4));
        // E comes from the backend, so seeing it means the fresh fetch has been shown.
        waitShown(() -> texts(content()).contains(E));
        assertFalse(texts(content()).contains("Recomandare veche"));
    }

    @After
    public void restoreData() throws Exception {
        for (Map.Entry<File, byte[]> e : saved.entrySet()) Files.write(e.getKey().toPath(), e.getValue());
    }

    private void data(String name, byte[] bytes, boolean append) throws Exception {
        File f = new File(DATA, name);
        // putIfAbsent keeps the first original when the same file is edited more than once in a
        // test.
        saved.putIfAbsent(f, Files.readAllBytes(f.toPath()));
        // APPEND adds rows to the existing data; TRUNCATE_EXISTING replaces the whole file.
        Files.write(f.toPath(), bytes, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Starts APICallService as the fragments do and gives the code it answers. */
    private int callApi(String api) {
        // MIN_VALUE means no answer yet; a one-element array lets the anonymous receiver write the
        // result.
        int[] code = {Integer.MIN_VALUE};
        Context app = RuntimeEnvironment.getApplication();
        // The service answers through this receiver, the same way the fragments receive it.
        Intent intent = new Intent(app, APICallService.class).putExtra("RESULT_RECEIVER", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
            }
        });
        // With api null the API_TO_CALL extra is left out entirely, not set to null.
        app.startService(api == null ? intent : intent.putExtra("API_TO_CALL", api));
        waitFor(() -> code[0] != Integer.MIN_VALUE, 10000);
        return code[0];
    }

    private static DataSource source(String path) {
        // Builds the same DataSource as the player's address, so ShadowMediaPlayer matches the
        // registered info or exception.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(BASE + path));
    }

    private void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private void rows(int count) {
        // The count must match exactly, so a partly filled list keeps the wait going.
        waitFor(() -> list() != null && list().getCount() == count, 10000);
    }

    private View content() {
        return controller.get().findViewById(R.id.container);
    }

    private ListView list() {
        return find(content(), ListView.class);
    }

    private ViewPager pager() {
        return find(content(), ViewPager.class);
    }

    /** Taps a row and checks that the detail pager opens on that row's page. */
    private ViewPager tap(ListView list, int row, String title) {
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        waitShown(() -> pager() != null && !page(pager()).isEmpty());
        // The pager must open on the tapped row's page, with that row's title as its first text.
        assertEquals(row, pager().getCurrentItem());
        assertEquals(title, page(pager()).get(0));
        return pager();
    }

    /** Swipes the pager to the next or previous page, item, and waits for it. */
    private void swipe(ViewPager pager, int item, String title) {
        pager.beginFakeDrag();
        // A drag of 70% of the width to the left moves to the next page; to the right, back to the
        // previous one.
        pager.fakeDragBy((item > pager.getCurrentItem() ? -0.7f : 0.7f) * pager.getWidth());
        pager.endFakeDrag();
        waitShown(() -> pager.getCurrentItem() == item && page(pager).contains(title));
    }

    /** Waits, running the fake clock and drawing frames so that scrolls end. */
    private void waitShown(BooleanSupplier condition) {
        // Drawing the decor view into a throwaway bitmap on each poll lets pending scrolls advance
        // along with the clock.
        View screen = controller.get().getWindow().getDecorView();
        waitFor(() -> {
            clock(200);
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return condition.getAsBoolean();
        }, 10000);
    }

    private static void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View pageView(ViewPager pager) {
        // The page shown is the child whose left edge equals the pager's scroll position; while a
        // scroll is still moving no child may match, and null is returned.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        return null;
    }

    private static List<String> page(ViewPager pager) {
        // An empty list stands for no settled page.
        return pageView(pager) == null ? List.of() : texts(pageView(pager));
    }

    /** Checks the intent the action bar's share item holds. */
    private void assertShares(String subject, String text) throws Exception {
        // The share item must carry a ShareActionProvider.
        assertTrue(MenuItemCompat.getActionProvider(menu().findItem(R.id.share)) instanceof ShareActionProvider);
        // The provider keeps its intent in the support library's ActivityChooserModel. The static
        // get, reached by reflection with the share_history.xml history name, returns that model,
        // and getIntent returns the intent to check.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Intent shared = (Intent) model.getMethod("getIntent").invoke(get.invoke(null, controller.get(), "share_history.xml"));
        assertEquals(subject, shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
