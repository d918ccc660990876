package ro.mivetor.android.GuerrillaLogout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;
import ro.mivetor.android.GuerrillaLogout.ui.services.APICallService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: the backend replacement from stubs/backend on a loopback port
 * (one for the whole run, on a scratch copy of its data), MainActivity started as the launcher
 * does, the main looper idled and the services the app starts run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final File DATA;
    protected static final String BASE;

    static {
        try {
            Path dir = Files.createTempDirectory("backend-data");
            try (var files = Files.list(new File("stubs/backend/data").toPath())) {
                for (Path f : (Iterable<Path>) files::iterator)
                    Files.copy(f, dir.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            DATA = dir.toFile();
            BASE = "http://127.0.0.1:" + BackendServer.start(0, DATA).getAddress().getPort();
            System.setProperty("guerrillalogout.api", BASE);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected ActivityController<MainActivity> controller;

    @After
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity start() {
        return start(new Intent());
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Taps a section in the drawer (0-based, as the drawer lists them) and waits for it. */
    protected void openSection(int position) {
        ListView drawer = (ListView) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle();
    }

    /** The texts of the dialog shown last. */
    protected static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The lines the backend replacement recorded for a path, e.g. "/contact". */
    protected static List<String> received(String path) throws IOException {
        File log = new File(DATA, "received.tsv");
        List<String> out = new ArrayList<>();
        if (log.exists())
            for (String line : Files.readAllLines(log.toPath()))
                if (line.startsWith(path + "\t")) out.add(line);
        return out;
    }

    /** Idles the main looper and runs started services until nothing is left to do now. */
    protected void settle() {
        waitFor(() -> false, 300);
    }

    /** Does the host's part until the condition holds; fails after the timeout. */
    protected void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                deliverResultsOnMainThread(service);
                Robolectric.buildIntentService(APICallService.class, service).handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.nanoTime() > end) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (condition.getAsBoolean()) return;
        if (timeoutMs > 300) fail("timed out");
    }

    /**
     * As the system does, the service's results reach the app's receiver on the main thread
     * (Robolectric's ResultReceiver would call it on the sending thread).
     */
    private static void deliverResultsOnMainThread(Intent service) {
        final ResultReceiver app = service.getParcelableExtra("RESULT_RECEIVER");
        if (app == null) return;
        service.putExtra("RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                new Handler(Looper.getMainLooper()).post(() -> app.send(code, data));
            }
        });
    }

    static <V> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    Menu menu() {
        return find(controller.get().getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
