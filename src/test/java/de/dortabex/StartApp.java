package de.dortabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import de.dortabex.activities.MainActivity;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.helpers.DropboxClientFactory;
import de.dortabex.net.WeatherHTTPClient;
import de.dortabex.prefs.SharedPreference;
import standin.drive.DriveService;
import standin.dropbox.DropboxService;
import standin.weather.WeatherService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the host here) as the phone would: MainActivity, and the screen it
 * opens first, and writes a picture of that screen to target/screen.png. The stand-ins of the weather
 * service, Dropbox and Google Drive run on loopback, and the app's settings point at them.
 * Run it with: mvn test -Dtest=StartApp   (it is not part of the ordinary test run)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SharedPreference settings = SharedPreference.getInstance();
        settings.savePreference(WeatherHTTPClient.PREF_BASE_URL, WeatherService.start().getBaseUrl());
        settings.savePreference(DropboxClientFactory.PREF_API_HOST, DropboxService.start().getBaseUrl());
        settings.savePreference(DriveConnector.PREF_API_HOST, DriveService.start().getBaseUrl());
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(started, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        File png = new File("target/screen.png");
        screenshot(shown, png);
        System.out.println("Shown: " + shown.getClass().getName() + ", picture: " + png.getAbsolutePath());
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
