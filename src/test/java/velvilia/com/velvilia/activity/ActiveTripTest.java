/*
 * Drives the active-trip screen, MapActivityParallaxForActivTrip, through the steps a driver takes
 * on an accepted trip. After each tap it checks which panel is shown and which trip state the
 * backend stored. Most tests log in, grant location, accept a trip and open the screen for that
 * id. Some first move the trip ahead with direct posts, so the screen opens part-way through.
 * Other tests cover the bill, the cancel and no-show dialogs, calling, navigation, token renewal,
 * the detour through LocationOffActivity, and how many times a dispatcher push is shown after the
 * driver returns to a trip screen.
 */
package velvilia.com.velvilia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActiveTripTest extends TripScreenTest {

    @Test
    public void drivesAReservationFromEnRouteToItsBill() throws Exception {
        loggedIn();
        locationOn();
        // This trip starts on the en-route panel, so the whole chain of en route, arrived, on trip
        // and end can be stepped through from the first button.
        int id = acceptedTrip(true);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        assertEquals("Passenger " + id, ((TextView) trip.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        TextView eta = (TextView) trip.findViewById(R.id.estimated_time_arrival);
        // The ETA text is filled in some time after the screen opens, so the test waits for its
        // "ETA " prefix instead of reading it at once.
        await(() -> eta.getText().toString().startsWith("ETA "));

        // Each button moves the server one state along and swaps the visible panel. En route leads
        // to the arrive panel, arrived leads to start, and on trip leads to end.
        trip.findViewById(R.id.btnEnrouteToPickup).performClick();
        await(() -> shown(trip, R.id.llArrivedToPickup));
        assertEquals(BackendServer.ENROUTE, server.trip(id).state());
        trip.findViewById(R.id.btnArrivedToPickup).performClick();
        await(() -> shown(trip, R.id.llStartTrip) && !shown(trip, R.id.llArrivedToPickup));
        assertEquals(BackendServer.ARRIVED, server.trip(id).state());
        trip.findViewById(R.id.btnStartTrip).performClick();
        await(() -> shown(trip, R.id.llEndTrip) && !shown(trip, R.id.llStartTrip));
        assertEquals(BackendServer.ON_TRIP, server.trip(id).state());

        trip.findViewById(R.id.btnEndTrip).performClick();
        // Ending within the first minute is refused with an alert. The second tap comes only after
        // the main looper has been advanced 61 seconds, which passes that limit without real
        // waiting.
        assertEquals(trip.getString(R.string.can_not_stop_trip_until_1_minutes), alert());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        trip.findViewById(R.id.btnEndTrip).performClick();
        // The yes button confirms the end. The screen then starts BillActivity and finishes
        // itself.
        clickInDialog(R.id.btYes);
        Intent billIntent = shadowOf(trip).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), billIntent.getComponent().getClassName());
        assertTrue(trip.isFinishing());

        // The bill screen is built from the exact intent the trip screen fired, so whatever extras
        // that intent carries reach the bill.
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, billIntent).setup().get();
        EditText amount = (EditText) bill.findViewById(R.id.etAmount_bill);
        amount.performClick();
        amount.setText("25");
        // Confirming the amount of 25 reveals the rating bar. A rating of 4 plus Done completes
        // the trip, and the server stores bill 25.0 and rate 4.
        bill.findViewById(R.id.btnOK_bill).performClick();
        ((RatingBar) bill.findViewById(R.id.ratingBar_bill)).setRating(4);
        bill.findViewById(R.id.btnDone_billRating).performClick();
        await(bill::isFinishing);
        assertEquals(BackendServer.COMPLETED, server.trip(id).state());
        assertEquals(25.0, server.trip(id).bill(), 0);
        assertEquals(4, (int) server.trip(id).rate());
    }

    @Test
    public void anEnRouteReservationShowsOnlyTheEnRoutePanel() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(true);
        // The en-route step is posted to the server before the screen opens. This checks that the
        // panel comes from the stored state: only en route is shown, not start.
        post(Constants.TRIP_ENROUTE, "IdTrip=" + id);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        assertTrue(shown(trip, R.id.llEnrouteToPickup));
        assertFalse(shown(trip, R.id.llStartTrip));
    }

    @Test
    public void startsTheTripAfterLoggingInAgainWhenTheTokenHasExpired() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(false);
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        String oldToken = preference.getAuthorizationToken();
        // Setting the token's stored time to 0 makes the token look old. The start tap must log in
        // again before the step goes through, and the changed token shows that it did.
        preference.setTimeWhenTokenStored(0);
        trip.findViewById(R.id.btnStartTrip).performClick();
        await(() -> shown(trip, R.id.llEndTrip));
        assertEquals(BackendServer.ON_TRIP, server.trip(id).state());
        assertNotEquals(oldToken, preference.getAuthorizationToken());
    }

    @Test
    public void cancelsATripWithAReason() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(true);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        // The reason dialog with Just cancel checked ends the trip as cancelled-by-driver and
        // closes the screen.
        trip.findViewById(R.id.tvCancel_EnrouteToPickup).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbJustCancel)).setChecked(true);
        clickInDialog(R.id.btOK);
        await(trip::isFinishing);
        assertEquals(BackendServer.CANCELLED_BY_DRIVER, server.trip(id).state());
    }

    @Test
    public void reportsThatThePassengerDidNotShow() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(false);
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        // The first OK has no reason picked. After a short sleep and a looper idle the state is
        // still arrived, so nothing was sent.
        trip.findViewById(R.id.tvCancel_llStartTrip).performClick();
        clickInDialog(R.id.btOK);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackendServer.ARRIVED, server.trip(id).state());
        trip.findViewById(R.id.tvCancel_llStartTrip).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbPassengerNoShow)).setChecked(true);
        clickInDialog(R.id.btOK);
        await(trip::isFinishing);
        assertEquals(BackendServer.NO_SHOW, server.trip(id).state());
    }

    @Test
    public void callsThePassenger() throws Exception {
        loggedIn();
        locationOn();
        // The call goes out only with CALL_PHONE granted. The dialer intent's tel: number ends
        // with the trip id, so trip 7 would give tel:+15550007.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        int id = acceptedTrip(false);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        trip.findViewById(R.id.tvCall_arrivedToPickup).performClick();
        clickInDialog(R.id.btCall);
        Intent call = shadowOf(trip).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1555000" + id, call.getDataString());
    }

    @Test
    public void navigatesWithTheChosenApp() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(false);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        // With the default setting, navigation opens Google Maps. The URL carries the driver's
        // position as saddr and the pickup as daddr.
        trip.findViewById(R.id.ivNavigation_MapActivity).performClick();
        clickInDialog(R.id.btStart);
        Intent maps = shadowOf(trip).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getDataString().endsWith("saddr=7.0731,125.6128+&daddr=7.07,125.61"));

        // After Waze is stored as the navigation app, a freshly opened screen sends a waze.com
        // link that ends with the pickup coordinates and navigate=yes.
        preference.setNavigationSetting(Constants.PREF_SETTINGS_NAVIGATION, "Waze");
        trip = openActiveTrip(id);
        trip.findViewById(R.id.ivNavigation_MapActivity).performClick();
        clickInDialog(R.id.btStart);
        String waze = shadowOf(trip).getNextStartedActivity().getDataString();
        assertTrue(waze.startsWith("https://waze.com/ul?") && waze.endsWith("ll=7.07,125.61&navigate=yes"));
    }

    @Test
    public void withoutLocationPermissionSendsTheDriverToLocationOff() throws Exception {
        loggedIn();
        int id = acceptedTrip(false);
        MapActivityParallaxForActivTrip trip = Robolectric.buildActivity(MapActivityParallaxForActivTrip.class,
                new Intent().putExtra("activeTrip", "" + id)).setup().get();
        // Without locationOn, opening the screen immediately starts LocationOffActivity.
        Intent locationOff = shadowOf(trip).getNextStartedActivity();
        assertEquals(LocationOffActivity.class.getName(), locationOff.getComponent().getClassName());
        // The location-off screen stays open until both location permissions are granted and Allow
        // is tapped; only then does it finish.
        LocationOffActivity off = Robolectric.buildActivity(LocationOffActivity.class, locationOff).setup().get();
        assertFalse(off.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        off.findViewById(R.id.btnAllowLocation).performClick();
        assertTrue(off.isFinishing());
    }

    @Test
    public void refusesAStepOutOfOrderOrWithARefusedToken() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(true);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        // Meanwhile the trip moved on elsewhere: the en-route step is out of order.
        post(Constants.TRIP_ENROUTE, "IdTrip=" + id);
        // After both posts the server is already past en route when the stale button is tapped.
        // The reply is enroute_11, the panel does not change, and the state stays arrived.
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        trip.findViewById(R.id.btnEnrouteToPickup).performClick();
        await(() -> trip.getString(R.string.enroute_11).equals(alert()));
        assertTrue(shown(trip, R.id.llEnrouteToPickup));
        assertEquals(BackendServer.ARRIVED, server.trip(id).state());

        // The server refuses the token: the screen logs in again, and the driver taps once more.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        MapActivityParallaxForActivTrip started = openActiveTrip(id);
        String oldToken = preference.getAuthorizationToken();
        // With the token refused, the first start tap only renews the token and leaves the state
        // at arrived. A second tap is needed to reach on trip.
        server.expireTokens(1);
        started.findViewById(R.id.btnStartTrip).performClick();
        await(() -> !oldToken.equals(preference.getAuthorizationToken()));
        assertEquals(BackendServer.ARRIVED, server.trip(id).state());
        started.findViewById(R.id.btnStartTrip).performClick();
        await(() -> BackendServer.ON_TRIP.equals(server.trip(id).state()));
    }

    @Test
    public void anEmptyTripDetailReplyShowsTheGenericMessage() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(true);
        // The next trip-detail reply comes back empty, and the screen answers with common_msg as
        // soon as it opens.
        server.emptyNext(Constants.ActiveTripDetail);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        assertEquals(trip.getString(R.string.common_msg), alert());
    }

    @Test
    public void aTripCancelledAfterItsFirstMinuteClosesWithoutTheBill() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(false);
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        MapActivityParallaxForActivTrip trip = openActiveTrip(id);
        trip.findViewById(R.id.btnStartTrip).performClick();
        await(() -> shown(trip, R.id.llEndTrip));
        // The trip has been on for more than a minute when dispatch cancels it. The type 7 push
        // shows a cancel dialog whose OK closes the screen, and no bill is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        server.cancelTripByDispatch(id);
        push(server.tripPush(id, "7", "Trip cancelled", "The passenger cancelled the trip"));
        clickInDialog(R.id.btOkTripCancled);
        assertTrue(trip.isFinishing());
        assertNull(shadowOf(trip).getNextStartedActivity());
    }

    @Test
    public void theTripScreensComeBackFromLocationOffOnceItIsAllowed() throws Exception {
        loggedIn();
        // Each of the three trip screens, opened without location permission, first sends the
        // driver to LocationOffActivity. Location is granted while the screen is stopped, then it
        // is restarted and run through to destroy. Denying the permissions again makes the next
        // screen start from the same state.
        for (Class<? extends Activity> screen : List.of(MapActivityParallaxForActivTrip.class, MapActivityParallax2nd.class,
                MapActivityParallaxNotification.class)) {
            ActivityController<? extends Activity> trip = Robolectric.buildActivity(screen).setup();
            assertEquals(LocationOffActivity.class.getName(), shadowOf(trip.get()).getNextStartedActivity().getComponent().getClassName());
            trip.pause().stop();
            locationOn();
            trip.restart().resume().pause().stop().destroy();
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /** The driver comes back to the trip screen twice (e.g. from its messages), then a dispatcher's alert arrives. */
    private static long alertsAfterComingBackTwice(ActivityController<?> screen, String message) {
        leaveAndComeBack(screen);
        leaveAndComeBack(screen);
        push(Map.of("notification_type", "10", "title", "Dispatch", "message", message));
        // The number of dialogs showing the message is read right after the type 10 push. The
        // screen is then destroyed before the count is returned, so it cannot affect the next
        // screen tested.
        long shown = alertsShowing(message);
        screen.pause().stop().destroy();
        return shown;
    }

    @Test
    public void theTripScreensShowAPushOnceAfterTheDriverCameBackToThem() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(true);
        // The same push check runs on three screens: the active trip, an offer opened from a push
        // intent, and the accepted reservation opened from AcceptReservationsActivity. Each must
        // show its message exactly once.
        ActivityController<MapActivityParallaxForActivTrip> active = Robolectric.buildActivity(MapActivityParallaxForActivTrip.class,
                new Intent().putExtra("activeTrip", "" + id)).setup();
        // The map layout must be showing before the screen is left and come back to.
        await(() -> shown(active.get(), R.id.tripMapLayout));
        assertEquals(1, alertsAfterComingBackTwice(active, "Road closed at the airport"));
        assertEquals(1, alertsAfterComingBackTwice(Robolectric.buildActivity(MapActivityParallaxNotification.class, offer(id, true)).setup(),
                "Heavy rain downtown"));

        AcceptReservationsActivity accepted = Robolectric.buildActivity(AcceptReservationsActivity.class).setup().get();
        ListView list = (ListView) accepted.findViewById(R.id.lvTrip_AcceptedReservation);
        // The accepted list must hold the one reservation. Tapping it yields the intent that opens
        // MapActivityParallax2nd.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals(1, alertsAfterComingBackTwice(Robolectric.buildActivity(MapActivityParallax2nd.class,
                shadowOf(accepted).getNextStartedActivity()).setup(), "Slow traffic on the bridge"));
    }
}
