package velvilia.com.velvilia.activity;

import android.content.Intent;

import com.velvilia.driver.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import velvilia.com.velvilia.AppTest;
import velvilia.com.velvilia.util.Constants;

/** Helpers of the trip screen tests: a logged-in driver with location, trips set up on the stand-in. */
public abstract class TripScreenTest extends AppTest {

    /** Allows the location and gives a fix in town. */
    protected void locationOn() {
        locationAt(7.0731, 125.6128);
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

    protected static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
