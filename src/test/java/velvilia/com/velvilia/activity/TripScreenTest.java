package velvilia.com.velvilia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.velvilia.driver.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;

import velvilia.com.velvilia.AppTest;
import velvilia.com.velvilia.util.Constants;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trip screen tests: a logged-in driver with location, trips set up on the stand-in. */
public abstract class TripScreenTest extends AppTest {

    /** Allows the location and gives a fix in town. */
    protected void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(7.0731);
        fix.setLongitude(125.6128);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Posts form parameters to the stand-in as the driver would from elsewhere (another device). */
    protected void post(String path, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + preference.getAuthorizationToken());
        c.getOutputStream().write(params.getBytes(UTF_8));
        c.getInputStream().readAllBytes();
    }

    /** A new trip of the demo driver (on duty), accepted on the stand-in. */
    protected int acceptedTrip(boolean reservation) throws Exception {
        int id = server.addTrip(reservation, reservation ? LocalDateTime.now().plusHours(2) : null, 1);
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        post(Constants.TRIP_ACCEPT, "IdTrip=" + id);
        return id;
    }

    /** The active-trip screen, opened as HomeActivity opens it, once the trip is shown. */
    protected MapActivityParallaxForActivTrip openActiveTrip(int id) throws Exception {
        MapActivityParallaxForActivTrip activity = Robolectric.buildActivity(MapActivityParallaxForActivTrip.class,
                new Intent().putExtra("activeTrip", "" + id)).setup().get();
        await(() -> shown(activity, R.id.tripMapLayout));
        return activity;
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The message of the alert shown last, or null. */
    protected static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
