package velvilia.com.velvilia.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.velvilia.driver.R;

import java.time.Duration;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.HomeTest;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens: the demo driver logged in on the home screen, drawer rows tapped as the driver does. */
public abstract class DrawerTest extends HomeTest {

    /** The home screen of the logged-in demo driver, once the start-up sync has shown the driver. */
    protected HomeActivity home() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        // The start-up sync has finished once the driver's id is shown.
        await(() -> ((TextView) home.findViewById(R.id.driver_id)).getText().toString().equals("D-001"));
        return home;
    }

    /**
     * The screen is drawn for half a second of frames. The drawer slides (and then tells that it is open or closed)
     * only while it is drawn, and Robolectric does not draw by itself.
     */
    protected static void frames(HomeActivity home) {
        View decor = home.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of 0 would make createBitmap
        // throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms, about 480 ms in all, enough for the slide to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Opens the drawer with the toolbar's home button, then taps the row. */
    protected static void open(HomeActivity home, int row) {
        shadowOf(home).clickMenuItem(android.R.id.home);
        // The drawer must be fully open before its row can be tapped.
        frames(home);
        home.findViewById(row).performClick();
        // Lets the drawer close after the tap.
        frames(home);
    }

    protected static SwitchCompat duty(HomeActivity home) {
        return (SwitchCompat) home.findViewById(R.id.switchForActionBar);
    }

    /** On duty with an active trip, then suspended by dispatch: the server refuses going on duty and going off. */
    protected void refusedBothWays() throws Exception {
        // The driver is on duty with an active trip before the suspension, so going off is refused
        // too.
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", server.addTrip(false, null, 1));
        server.setSuspended(1, true);
    }

    /** The off switch is tapped on; the server's refusal (suspended) turns it back off, and nothing more is sent or shown. */
    protected void goingOnIsUndoneOnce(HomeActivity home) throws Exception {
        // Starts from false, so the await below sees the refusal set it.
        preference.setISDriverSuspended(false);
        duty(home).performClick();
        await(() -> preference.getISDriverSuspended());
        // Leaves time for any further request or alert to arrive before checking that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(duty(home).isChecked());
        assertNull(alert());
    }
}
