package ro.mivetor.android.GuerrillaLogout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.ui.MainActivity;

/**
 * The app's start, as the README gives it: `mvn -B test -Dtest=Launch`. It does the host's part
 * (backend replacement, launcher start, looper and services), prints the screen's texts and
 * writes target/launch.png. It taps nothing and asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

    @Test
    public void launch() throws Exception {
        BaseApplication.getDB().open().addOrUpdateKV(AppData.DB.KV.ckAudioStream, BASE + "/stream");
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        System.out.println("API: " + BASE);
        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Texts on screen: " + texts(screen));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launch.png");
    }
}
