/*
 * The start command (README): the stand-ins of stubs/ up, the app started under Robolectric as its
 * manifest starts it, and a screenshot of the main screen written to target/screenshots/main.png.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalnovio.t100.client.AppRun;
import com.jalnovio.t100.client.ClientMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void start() throws IOException {
        ClientMainActivity a = app.launch();
        screenshot(a.getWindow().getDecorView(), "main");
    }

    public static File screenshot(View v, String name) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
        return f;
    }
}
