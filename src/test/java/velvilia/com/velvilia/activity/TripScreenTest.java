package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velvilia.driver.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import velvilia.com.velvilia.AppTest;
import velvilia.com.velvilia.gcm.MyGcmListenerService;
import velvilia.com.velvilia.util.Constants;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trip screen tests: a logged-in driver with location, trips set up on the stand-in. */
public abstract class TripScreenTest extends AppTest {

    /**
     * Each test starts without the local receivers of earlier tests' screens, as a new app process would; and the
     * device has a notification sound, which the trip screens play for pushes.
     */
    @Before
    public void freshReceivers() throws Exception {
        // Clears the LocalBroadcastManager singleton. The next getInstance builds a new one, and
        // receivers left by earlier tests' screens no longer get broadcasts. The name "mInstance"
        // must match the library's private field.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Gives the notification sound a 500 ms length and no preparation delay, so
        // ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Allows the location and gives a fix in town. */
    protected void locationOn() {
        locationAt(7.0731, 125.6128);
    }

    /** A new trip of the demo driver (on duty), accepted on the stand-in. */
    protected int acceptedTrip(boolean reservation) throws Exception {
        // A reservation is dated two hours ahead; a plain trip gets no date.
        int id = server.addTrip(reservation, reservation ? LocalDateTime.now().plusHours(2) : null, 1);
        // The driver goes on duty before accepting, as in the app.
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

    /** The extras of a trip-offer push as HomeActivity hands them on to the offer screen. */
    protected static Intent offer(int id, boolean reservation) {
        // Every value is a String except is_reservation, a boolean. reservation_date is local
        // time, with no zone. The key names must stay exactly as written.
        return new Intent()
                .putExtra("notification_type", "3").putExtra("trip_id", "" + id).putExtra("trip_id_display", "T-" + id)
                .putExtra("status_name", "Pending").putExtra("is_reservation", reservation)
                .putExtra("passenger_name", "Passenger " + id).putExtra("passenger_phone", "+1555000" + id)
                .putExtra("reservation_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                .putExtra("pickup_location_address", id + " Rizal Street, Davao")
                .putExtra("pickup_location_lat", "7.07").putExtra("pickup_location_lng", "125.61")
                .putExtra("dropof_location_address", "Francisco Bangoy Airport, Davao")
                .putExtra("dropof_location_lat", "7.13").putExtra("dropof_location_lng", "125.65")
                .putExtra("notes", "").putExtra("requestorCompany", "City Dispatch").putExtra("initial_price", "20.0");
    }

    /** Hands a push to the app's listener service as GCM does. */
    protected static void push(Map<String, String> data) {
        // Every data entry becomes its own String extra beside "from".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class).putExtra("from", "1234");
        data.forEach(intent::putExtra);
        // Start flags 0, start id 1. The idle then runs what the service posted to the main
        // thread.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The driver leaves the screen for another (its messages, or the location-off screen) and comes back. */
    protected static void leaveAndComeBack(ActivityController<?> screen) {
        // Every lifecycle step in order, as Android runs them when another screen covers this one.
        screen.pause().stop().restart().resume();
    }

    /** How many alerts on screen show this message. */
    protected static long alertsShowing(String message) {
        // Dismissed dialogs stay in getShownDialogs, so isShowing filters them out. String.valueOf
        // turns a missing message into "null" instead of throwing.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog && d.isShowing()
                && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))).count();
    }
}
