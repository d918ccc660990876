package ro.mivetor.android.GuerrillaLogout;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstStartCreatesTheDatabaseAndShowsHomeAndTheDrawer() {
        MainActivity activity = start();
        List<String> shown = texts(activity.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.containsAll(List.of("GUERRILLA LOGOUT", "ASCULTA", "RADIO GUERRILLA")));
        assertEquals("GUERRILLA LOGOUT", activity.getSupportActionBar().getTitle().toString());

        List<String> tables = new ArrayList<>();
        Cursor c = BaseApplication.getDB().database.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(List.of("kv", "playlist", "alr", "legala_zilei", "stiri", "favorite", "recomandari", "podcast")));

        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(12, drawer.getAdapter().getCount());
        assertEquals(AppData.Menu.Setari, drawer.getAdapter().getItem(11));
    }

    /** The start after the system ended the process: the fragments come back from the saved state. */
    @Test
    public void startsAgainFromTheSavedStateOfAnEndedProcess() {
        start();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        settle();
        List<String> shown = texts(controller.get().findViewById(R.id.container));
        assertTrue(shown.toString(), shown.containsAll(List.of("GUERRILLA LOGOUT", "ASCULTA", "RADIO GUERRILLA")));
    }
}
