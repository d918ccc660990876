package ro.mivetor.android.GuerrillaLogout;

import org.junit.Test;

import java.util.List;

import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsHome() {
        MainActivity activity = start();
        List<String> shown = texts(activity.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.containsAll(List.of("GUERRILLA LOGOUT", "ASCULTA", "RADIO GUERRILLA")));
        assertEquals("GUERRILLA LOGOUT", activity.getSupportActionBar().getTitle().toString());
    }
}
