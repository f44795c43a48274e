/*
 * Resolves the launcher through the package manager, so the activity started is whichever one the
 * manifest marks MAIN and LAUNCHER. It is driven through setup() to the resumed state before it is
 * drawn. The backend is stopped in finally, whatever happens in between.
 */
package velvilia.com.velvilia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import backend.BackendServer;
import velvilia.com.velvilia.util.Constants;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the backend stand-in with its data file, the app pointed at it, and
 * the launcher activity that the manifest names; then saves a picture of the screen in target/app-start.png.
 * Not part of the test run (see README, "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server;
        try {
            // Port 8480 matches the default BASE_URL. If it is taken, the IOException leads to
            // port 0, where the system picks a free port.
            server = BackendServer.start(Paths.get("stubs/backend/data.json"), 8480);
        } catch (IOException portTaken) {
            server = BackendServer.start(Paths.get("stubs/backend/data.json"), 0);
        }
        // Set only after the port is known, since the fallback port differs on every run.
        Constants.BASE_URL = server.baseUrl();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first matching activity. get(0) throws IndexOutOfBoundsException when the
            // manifest names none.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            // Runs what startup posted to the main looper, so the picture includes it.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The decor view must already be laid out, since a width or height of 0 makes
            // createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Backend stand-in at " + server.baseUrl() + "; " + launcher.activityInfo.name
                    + " started; picture of the screen: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
