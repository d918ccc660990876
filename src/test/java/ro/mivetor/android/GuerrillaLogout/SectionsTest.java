/*
 * Drives MainActivity through its sections as a user would, tapping drawer items, list rows,
 * buttons and toggles, then checks the fragment in the container, the action bar title and menu,
 * dialogs, toasts, the kv table and the lines the backend replacement recorded. The helpers always
 * read the fragment currently in the container, so they are called only after settle or waitFor
 * has let pending transactions and service results run. Loss of network is simulated by clearing
 * Robolectric's active network info, and a push registration by writing the three registration kv
 * keys before or after start.
 */
package ro.mivetor.android.GuerrillaLogout;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.db.DBAdapter;
import ro.mivetor.android.GuerrillaLogout.ui.ContactFragment;
import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;
import ro.mivetor.android.GuerrillaLogout.ui.StiriFragment;
import ro.mivetor.android.GuerrillaLogout.ui.StiriPagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionsTest extends AppTest {

    /**
     * The seven notification toggles of Setari; the toggles test expects every one checked except
     * toggle_stiri, whose kv value it sets to 0.
     */
    private static final int[] TOGGLES = {R.id.toggle_alr, R.id.toggle_legala, R.id.toggle_loctimp,
            R.id.toggle_locintelect, R.id.toggle_recomandate, R.id.toggle_stiri, R.id.toggle_podcast};

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return controller.get().getSupportActionBar().getTitle().toString();
    }

    /**
     * The unchecked cast lets the caller's variable type pick the view class; an id not in the
     * shown fragment gives null.
     */
    private <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    /**
     * Section data arrives through the service and the main looper, so this waits up to 10 s for
     * exactly that many laid-out rows and fails otherwise; the counts used here assume every row
     * fits on screen.
     */
    private ListView list(int rows) {
        ListView list = ((ListFragment) shown()).getListView();
        waitFor(() -> list.getChildCount() == rows, 10000);
        return list;
    }

    private void tapFirstRow() {
        ListView list = ((ListFragment) shown()).getListView();
        waitFor(() -> list.getChildCount() > 0, 10000);
        // Passing the adapter's item id makes the click carry the same id a real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
    }

    private void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The dialog appears only after the service's result reaches the main thread, hence the wait
     * instead of an immediate check.
     */
    private void waitForDialog(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains(text), 10000);
    }

    /**
     * Version "1" is the version the start test finds stored, and a sent flag of "1" marks the
     * token as already sent to the API.
     */
    private static DBAdapter registered(String token) {
        DBAdapter db = BaseApplication.getDB().open();
        db.addOrUpdateKV("PROPERTY_REG_ID", token);
        db.addOrUpdateKV("PROPERTY_APP_VERSION", "1");
        db.addOrUpdateKV("PROPERTY_REG_ID_SENT", "1");
        return db;
    }

    /**
     * Job 2: each drawer item opens its section and the action bar shows its title and only its own
     * items, also after Recomandari, whose tabs stay added (offline: no loads racing).
     */
    @Test
    public void drawerOpensEachSectionWithItsTitle() {
        // With no network no section loads data while the loop switches sections.
        offline();
        start();
        String[] names = {"Home", "Playlist", "ArtistiLaReboot", "LegalaZilei", "Recomandari", "Stiri",
                "Podcast", "Despre", "Favorite", "Facebook", "Contact", "Setari"};
        String[] titles = {"GUERRILLA LOGOUT", "PLAYLIST", "ARTISTI LA REBOOT", "LEGALA ZILEI", "RECOMANDARI",
                "STIRI SI NOUTATI", "PODCAST", "DESPRE", "FAVORITE", "FACEBOOK", "CONTACT", "SETARI"};
        // Every position from 11 down to 0 is visited; 7, 4 and 9 come back again so that Despre
        // and Facebook are checked after Recomandari, whose tabs stay added.
        for (int i : new int[]{11, 10, 9, 8, 7, 6, 5, 4, 7, 4, 9, 3, 2, 1, 0}) {
            openSection(i);
            // The class name follows from the position, e.g. position 5 expects StiriFragment.
            assertEquals(names[i] + "Fragment", shown().getClass().getSimpleName());
            assertEquals(titles[i], title());
            if (i == 7 || i == 9) assertEquals(0, menu().size());
        }
    }

    /** Job 2: the section left open is shown again at the next start. */
    @Test
    public void lastSectionComesBackAtNextStart() {
        start();
        openSection(10);
        // The first activity is destroyed before the second start, so the section can come back
        // only from stored state; the @After step then ends the second controller.
        controller.pause().stop().destroy();
        start();
        assertTrue(shown() instanceof ContactFragment);
        assertEquals("CONTACT", title());
    }

    /** Job 2: Back and the Up arrow leave a detail pager for its list. */
    @Test
    public void backAndUpLeaveDetailPager() {
        MainActivity activity = start();
        // Position 5 is Stiri, whose rows open a pager.
        openSection(5);
        tapFirstRow();
        assertTrue(shown() instanceof StiriPagerFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof StiriFragment);
        tapFirstRow();
        assertTrue(shown() instanceof StiriPagerFragment);
        // While the pager is on the back stack the drawer fragment passes the home item on, so the
        // activity takes it back to the list instead of opening the drawer.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle();
        assertTrue(shown() instanceof StiriFragment);
        assertFalse(activity.isFinishing());
    }

    /** Job 14: Despre shows the about screen. */
    @Test
    public void despreShowsAboutScreen() {
        start();
        openSection(7);
        assertTrue(texts(shown().getView()).containsAll(List.of("GUERRILLA LOGOUT",
                "Cu Mihai Dumitru, marti - vineri, 17.00 - 20.00, la Radio Guerrilla.")));
        assertEquals("DESPRE", title());
    }

    /** Job 15: favourites under date headers; delete refreshes the list; none gives the message. */
    @Test
    public void favoritesGroupedDeletedAndEmpty() {
        // Two favourites on one date and one on an earlier date, inserted before start; the
        // expected texts show dates newest first, later times first within a date, and each date
        // header only once, above its first row.
        BaseApplication.getDB().open().database.execSQL("insert into favorite (artist,song,rdate,rtime) values "
                + "('Alt-J','Breezeblocks','2025-03-20','18:10:00'),('Kumm','Cand','2025-03-20','17:30:00'),"
                + "('Robin','Rock','2025-03-19','19:00:00')");
        start();
        openSection(8);
        assertEquals(List.of("20.03.2025", "Alt-J", "Breezeblocks", "Kumm", "Cand", "19.03.2025", "Robin", "Rock"),
                texts(list(3)));
        // Deleting the second row of the first date keeps that date's header on the remaining row.
        list(3).getChildAt(1).findViewById(R.id.delete_btn).performClick();
        assertEquals(List.of("20.03.2025", "Alt-J", "Breezeblocks", "19.03.2025", "Robin", "Rock"), texts(list(2)));
        list(2).getChildAt(0).findViewById(R.id.delete_btn).performClick();
        list(1).getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Waiting for zero rows ensures the last delete has refreshed the list before the empty
        // message is read.
        list(0);
        assertTrue(texts(shown().getView()).contains("Nu ai nici o piesa favorita."));
        assertEquals(0, DatabaseUtils.queryNumEntries(BaseApplication.getDB().database, "favorite"));
    }

    /** Job 16: the page shows in a web view; Back goes back inside it first, then leaves. */
    @Test
    public void facebookBackGoesBackInsideThePageFirst() {
        MainActivity activity = start();
        openSection(9);
        WebView web = (WebView) shown().getView();
        String page = "https://m.facebook.com/GuerrillaLogout";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Two history entries give the web view somewhere to go back to.
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory(page + "/photos");
        // The first Back goes back inside the page and the activity stays; the second finds no
        // history left and finishes the activity.
        activity.onBackPressed();
        assertEquals(page, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Job 17: a valid form is posted, confirmed and cleared. */
    @Test
    public void contactSendsMessage() throws Exception {
        start();
        openSection(10);
        EditText email = view(R.id.email_txt), msg = view(R.id.msg_txt);
        email.setText("ana@example.ro");
        msg.setText("Salut, va ascult in fiecare seara");
        view(R.id.btn).performClick();
        waitForDialog("Mesajul a fost trimis.");
        // The backend replacement records each post as a tab-separated line of path and fields.
        assertTrue(received("/contact").contains("/contact\temail=ana@example.ro\tmesaj=Salut, va ascult in fiecare seara"));
        assertEquals("", email.getText().toString());
        assertEquals("", msg.getText().toString());
    }

    /** Job 17 rules: empty fields, a bad address, a failed send and no network give their dialogs. */
    @Test
    public void contactRefusesBadInputFailureAndOffline() throws Exception {
        start();
        openSection(10);
        EditText email = view(R.id.email_txt), msg = view(R.id.msg_txt);
        View send = view(R.id.btn);
        // Both fields empty give the empty-fields dialog without any request.
        send.performClick();
        assertTrue(dialogTexts().contains("Completati toate campurile"));
        msg.setText("Salut");
        // One address has no dot after the @, the other no @ at all; both must get the bad-address
        // dialog.
        for (String bad : new String[]{"ana@example", "ana.example.ro"}) {
            email.setText(bad);
            send.performClick();
            assertTrue(bad, dialogTexts().contains("Completati corect adresa de email"));
        }
        email.setText("ana@example.ro");
        // A directory takes the name of received.tsv so the backend replacement cannot append to
        // it and the test expects the failure dialog; the finally block restores the log so later
        // calls to received() still work.
        File log = new File(DATA, "received.tsv"), aside = new File(DATA, "received.aside");
        log.renameTo(aside);
        log.mkdir();
        try {
            send.performClick();
            waitForDialog("Mesajul nu poate fi trimis, incearca din nou.");
        } finally {
            log.delete();
            aside.renameTo(log);
        }
        // After a failed send the message stays in its field.
        assertEquals("Salut", msg.getText().toString());
        offline();
        // The offline dialog is read right after the click, so it must be shown without any
        // request or wait.
        send.performClick();
        assertTrue(dialogTexts().contains("Nu esti conectat la internet. Trebuie sa te conectezi la internet pentru a putea trimite mesajul."));
    }

    /** Job 18: the start registers, sends the token to the API and stores the registration. */
    @Test
    public void startRegistersForPush() throws Exception {
        // The backend's log is shared by the whole run, so only lines after this count are
        // checked.
        int before = received("/push/register").size();
        start();
        DBAdapter db = BaseApplication.getDB();
        waitFor(() -> "1".equals(db.getKV("PROPERTY_REG_ID_SENT")), 10000);
        String token = db.getKV("PROPERTY_REG_ID");
        assertFalse(token.isEmpty());
        assertEquals("1", db.getKV("PROPERTY_APP_VERSION"));
        List<String> sent = received("/push/register");
        assertTrue(sent.subList(before, sent.size()).contains("/push/register\ttoken=" + token));
    }

    /** Job 19: the toggles show the kv values and a change is posted and stored. */
    @Test
    public void setariTogglesShowAndUpdateSettings() throws Exception {
        // The registration is written before start; the stiri setting is set to 0 and the others
        // are left unset, which the test expects to show as on.
        DBAdapter db = registered("tok-setari");
        db.addOrUpdateKV("cKNotifStiri", "0");
        start();
        openSection(11);
        for (int id : TOGGLES)
            assertEquals(id != R.id.toggle_stiri, ((ToggleButton) view(id)).isChecked());
        view(R.id.toggle_alr).performClick();
        // The setting is stored only after the update reaches the API, hence the wait for the kv
        // value.
        waitFor(() -> "0".equals(db.getKV("cKNotifAlr")), 10000);
        assertTrue(received("/push/update").contains("/push/update\tk=cKNotifAlr\tv=0\ttoken=tok-setari"));
    }

    /** Job 19 rules: without a registration id no toggles show; offline a change is not stored. */
    @Test
    public void setariUnregisteredAndOffline() {
        // A no-op executor drops every AsyncTask, so the app's own registration at start never
        // runs and no registration id appears.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        start();
        openSection(11);
        assertTrue(texts(shown().getView()).contains(
                "Nu te-ai inregistrat sa primesti notificari sau telefonul nu accepta notificarile."));
        assertEquals(View.GONE, view(R.id.settings_notif).getVisibility());
        DBAdapter db = registered("tok-offline");
        // Leaving Setari and opening it again rebuilds the fragment so it reads the registration
        // written after start.
        openSection(10);
        openSection(11);
        offline();
        view(R.id.toggle_podcast).performClick();
        settle();
        assertEquals("Nu exista o conexiune activa la internet!", ShadowToast.getTextOfLatestToast());
        // Offline the change gives the toast and nothing is written to the kv table.
        assertNull(db.getKV("cKNotifPodcast"));
    }
}
