/*
 * Robolectric tests of push handling. Each push is handed as an intent to the app's GCM listener
 * service, and the result depends on the push type and on whether the home screen is in front, in
 * the background or behind an active trip. Depending on that, a push shows a trip or reservation
 * offer, posts a status-bar notification, changes the stored suspension state, raises the unread
 * message count or clears a reservation warning. `@Before` resets state held in static fields so
 * each test starts as a new process would. Trips and their states come from `server`, and `await`
 * or looper idling waits for the asynchronous handling.
 */
package velvilia.com.velvilia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.HomeTest;
import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.activity.MapActivityParallaxForActivTrip;
import velvilia.com.velvilia.activity.MapActivityParallaxNotification;
import velvilia.com.velvilia.fragment.AssignedFragment;
import velvilia.com.velvilia.fragment.MessageFragment;
import velvilia.com.velvilia.reservations.ReservationManager;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvilia.com.velvilia.notifications.NotificationConstants.NEW_RESERVATION_DIALOG_FRAGMENT;
import static velvilia.com.velvilia.notifications.NotificationConstants.NEW_TRIP_DIALOG_FRAGMENT;

public class PushTest extends HomeTest {

    /**
     * Each test starts as a new app process would: without the local receivers and offers of earlier tests'
     * screens; and the device has a notification sound, which the app plays for some pushes.
     */
    @Before
    public void freshProcess() throws Exception {
        // Clearing the static `LocalBroadcastManager` instance drops receivers that earlier tests'
        // activities registered, so they cannot react to this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static `shownDialogs` map outlives a single test, so it is emptied here to keep
        // offer state from carrying over.
        Field offers = velvilia.com.velvilia.notifications.types.Notification.class.getDeclaredField("shownDialogs");
        offers.setAccessible(true);
        ((Map<?, ?>) offers.get(null)).clear();
        // Robolectric's media player rejects a data source with no registered media info. This
        // registers the default notification sound as 500 ms long and prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Hands the push to the app's listener service as GCM does. */
    private void push(Map<String, String> data) {
        // Every data entry becomes a string extra, as GCM delivers them, beside the sender in
        // `from`.
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234");
        data.forEach(intent::putExtra);
        // Creates the service and starts it once with this intent, with flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** A push that is not about a trip, with more keys and values if given. */
    private void push(String type, String title, String message, String... more) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_type", type);
        data.put("title", title);
        data.put("message", message);
        // `more` holds key, value pairs. An odd count would make `more[i + 1]` run past the end.
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        push(data);
    }

    /** The view of the offer dialog with this tag, or null when none is shown. */
    private static View offer(HomeActivity home, String tag) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        // Also null while the dialog fragment exists but has not yet created its view.
        return dialog == null ? null : dialog.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether an alert with this message is on screen. */
    private static boolean alertShown(String message) {
        // Checks every dialog Robolectric has seen, not only the latest. `String.valueOf` turns a
        // null message into text, so the comparison never throws.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog && d.isShowing()
                && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())));
    }

    private Notification statusBarNotification() {
        // Reads the notification posted under id 0, or null when there is none.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** The home screen as the login screen starts it (off duty). */
    private ActivityController<HomeActivity> openHome() {
        // The device location is set before the activity starts.
        locationAt(7.07, 125.61);
        Intent intent = new Intent(app, HomeActivity.class).putExtra("isOnDuty", false).putExtra("activeTrip", "-1");
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** A new trip that the demo driver (on duty) has accepted on the stand-in. */
    private int acceptedTrip() throws Exception {
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        int id = server.addTrip(false, null, 1);
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", id);
        return id;
    }

    /** The active-trip screen as the home screen opens it, once it shows the trip. */
    private MapActivityParallaxForActivTrip openTrip(int id) throws Exception {
        locationAt(7.07, 125.61);
        MapActivityParallaxForActivTrip trip = Robolectric.buildActivity(MapActivityParallaxForActivTrip.class,
                new Intent().putExtra("activeTrip", "" + id)).setup().get();
        await(() -> trip.findViewById(R.id.tripMapLayout).getVisibility() == View.VISIBLE);
        return trip;
    }

    @Test
    public void newTripPushWhileHomeIsOpenShowsTheOfferAndAcceptingOpensTheActiveTrip() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        HomeActivity home = startHome(true);
        locationAt(7.17, 125.61);
        // Waits until the app has stored the new location, since the offer's distance and time
        // depend on it.
        await(() -> preference.getLatitude().equals("7.17"));
        int id = server.addTrip(false, null, null);
        push(server.tripPush(id, "3", "New trip", "A new trip for you"));
        await(() -> offer(home, NEW_TRIP_DIALOG_FRAGMENT) != null);
        View dialog = offer(home, NEW_TRIP_DIALOG_FRAGMENT);
        // The offer fills its date and time fields late, so the test waits for them before reading
        // any text.
        await(() -> dialog.findViewById(R.id.trip_reservation_date).getVisibility() == View.VISIBLE);
        assertEquals(id + " Rizal Street", text(dialog, R.id.trip_pickup_place));
        assertEquals("City Dispatch", text(dialog, R.id.trip_company_name));
        assertEquals("SEDAN", text(dialog, R.id.trip_vehicle_type));
        // These values depend on the location set above.
        assertEquals("17 min", text(dialog, R.id.trip_reservation_date));
        assertEquals("6.9 mi", text(dialog, R.id.trip_reservation_time));

        dialog.findViewById(R.id.btnAccept_activity_map).performClick();
        // Accepting first calls the server and then starts the active-trip screen, which
        // Robolectric only records.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent trip = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivityParallaxForActivTrip.class.getName(), trip.getComponent().getClassName());
        assertEquals("" + id, trip.getStringExtra("activeTrip"));
        assertEquals(BackendServer.ENROUTE, server.trip(id).state());
        // After accepting, the offer dialog is gone.
        assertNull(offer(home, NEW_TRIP_DIALOG_FRAGMENT));
    }

    @Test
    public void reservationPushShowsItsPickupTimeAndDecliningGivesItBack() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        int id = server.addTrip(true, LocalDateTime.of(2031, 3, 7, 15, 30), 1);
        push(server.tripPush(id, "3", "New reservation", "A reservation for you"));
        await(() -> offer(home, NEW_RESERVATION_DIALOG_FRAGMENT) != null);
        View dialog = offer(home, NEW_RESERVATION_DIALOG_FRAGMENT);
        assertEquals(id + " Rizal Street, Davao", text(dialog, R.id.trip_pickup_place));
        // The pickup time is split into an ISO date and a twelve-hour time.
        assertEquals("2031-03-07", text(dialog, R.id.trip_reservation_date));
        assertEquals("3:30 PM", text(dialog, R.id.trip_reservation_time));

        dialog.findViewById(R.id.btnDecline_activity_map).performClick();
        // Declining frees the trip on the server, which puts it back to `PENDING`, and closes the
        // offer.
        await(() -> server.trip(id).assignedDriverId() == null && offer(home, NEW_RESERVATION_DIALOG_FRAGMENT) == null);
        assertEquals(BackendServer.PENDING, server.trip(id).state());
    }

    @Test
    public void newTripPushWhileTheAppIsInTheBackgroundPostsANotificationThatOpensTheOffer() throws Exception {
        loggedIn();
        // Stopping the home screen puts the app in the background, so the push is shown as a
        // notification instead of a dialog.
        ActivityController<HomeActivity> home = openHome().pause().stop();
        int id = server.addTrip(false, null, 1);
        push(server.tripPush(id, "3", "New trip", "A new trip for you"));
        Notification notification = statusBarNotification();
        assertEquals("New trip", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new trip for you", shadowOf(notification).getContentText().toString());

        // The intent saved in the notification's `PendingIntent` is what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap reaches the existing home screen as a new intent, and it forwards the trip to
        // the offer screen.
        home.newIntent(tap).start().resume();
        Intent offer = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MapActivityParallaxNotification.class.getName(), offer.getComponent().getClassName());
        MapActivityParallaxNotification screen = Robolectric.buildActivity(MapActivityParallaxNotification.class, offer)
                .setup().get();
        assertEquals("Passenger " + id, ((TextView) screen.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
    }

    @Test
    public void tripTakenByAnotherDriverClosesItsOffer() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        int id = server.addTrip(false, null, null);
        push(server.tripPush(id, "3", "New trip", "A new trip for you"));
        await(() -> offer(home, NEW_TRIP_DIALOG_FRAGMENT) != null);
        // A second push for the same trip id, of another type, closes the open offer.
        push(server.tripPush(id, "4", "Trip taken", "Another driver took the trip"));
        await(() -> offer(home, NEW_TRIP_DIALOG_FRAGMENT) == null);
    }

    @Test
    public void cancelledReservationPushClearsItsWarning() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        // A reservation due in 20 minutes and accepted before the home screen opens, so the
        // Assigned tab shows its warning icon.
        int id = server.addTrip(true, LocalDateTime.now().plusMinutes(20), 1);
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", id);
        HomeActivity home = startHome(true);
        Fragment assigned = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AssignedFragment).findFirst().get();
        View warning = assigned.getView().findViewById(R.id.reservation_alert_icon);
        await(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("" + id, ReservationManager.getInstance().getReservationId());

        server.cancelTripByDispatch(id);
        push(server.tripPush(id, "5", "Reservation cancelled", "The passenger cancelled"));
        await(() -> warning.getVisibility() == View.GONE);
        // After the cancel, the reservation id is the empty string, not null.
        assertEquals("", ReservationManager.getInstance().getReservationId());
    }

    @Test
    public void cancelPushOnTheTripScreenTellsTheDriverAndClosesIt() throws Exception {
        loggedIn();
        int id = acceptedTrip();
        MapActivityParallaxForActivTrip trip = openTrip(id);

        server.cancelTripByDispatch(id);
        push(server.tripPush(id, "7", "Trip cancelled", "The passenger cancelled the trip"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Goes from the OK button up to the dialog's root view to reach its title and message.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btOkTripCancled).getRootView();
        assertEquals("Trip cancelled", text(dialog, R.id.tvTitle_dialogTripCancled));
        assertEquals("The passenger cancelled the trip", text(dialog, R.id.tvMessage_dialogTripCancled));
        dialog.findViewById(R.id.btOkTripCancled).performClick();
        assertTrue(trip.isFinishing());
    }

    @Test
    public void suspensionAndUnsuspensionPushesChangeTheStoredStateAndShowTheirDialog() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        HomeActivity home = startHome(true);
        SwitchCompat duty = (SwitchCompat) home.findViewById(R.id.switchForActionBar);
        assertTrue(duty.isChecked());

        push("8", "Suspended", "Your account is suspended");
        // Idling applies the push's effects on the main thread before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preference.getISDriverSuspended());
        // A suspension also turns the duty switch off.
        assertFalse(duty.isChecked());
        assertEquals("Your account is suspended", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.tvMessage_dialogTripCancled));

        push("9", "Unsuspended", "Your suspension is lifted");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preference.getISDriverSuspended());
        assertEquals("Unsuspended", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.tvTitle_dialogTripCancled));
    }

    @Test
    public void adminAlertPushShowsItsMessageAndOkKeepsTheDriverLoggedIn() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        push("10", "Notice", "Please call the office");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alertShown("Please call the office"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        // The token stays after OK, so the driver is still logged in.
        assertFalse(preference.getAuthorizationToken().isEmpty());
    }

    @Test
    public void messagePushRaisesTheUnreadCount() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        // The extra pair adds a `type` key to the push data.
        push("2", "Dispatch", "Come to the office", "type", "DIRECT");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, preference.getNewMessageCounter());
        assertEquals("1", ((TextView) home.findViewById(R.id.message_badge_counter)).getText().toString());
        assertTrue(alertShown("Come to the office"));
    }

    @Test
    public void pushForALoggedOutDriverIsDropped() throws Exception {
        loggedIn();
        openHome().pause().stop();
        // An empty token means the driver is logged out.
        preference.setAuthorizationToken("");
        push(server.tripPush(server.addTrip(false, null, 1), "3", "New trip", "A new trip for you"));
        push("8", "Suspended", "Your account is suspended");
        // Both pushes are ignored: no notification is posted and the suspension flag is unchanged.
        assertNull(statusBarNotification());
        assertFalse(preference.getISDriverSuspended());
    }

    @Test
    public void aSecondOfferWaitsForTheFirstAndAnUnansweredOfferCloses() throws Exception {
        loggedIn();
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        // Two trips pushed one right after the other, and only the first is shown at once.
        int first = server.addTrip(false, null, 1), second = server.addTrip(false, null, 1);
        push(server.tripPush(first, "3", "New trip", "A new trip for you"));
        push(server.tripPush(second, "3", "New trip", "A new trip for you"));
        await(() -> offer(home, NEW_TRIP_DIALOG_FRAGMENT) != null);
        assertEquals(first + " Rizal Street", text(offer(home, NEW_TRIP_DIALOG_FRAGMENT), R.id.trip_pickup_place));
        offer(home, NEW_TRIP_DIALOG_FRAGMENT).findViewById(R.id.btnDecline_activity_map).performClick();
        // Declining the first frees it on the server and closes its dialog.
        await(() -> server.trip(first).assignedDriverId() == null && offer(home, NEW_TRIP_DIALOG_FRAGMENT) == null);

        // Three seconds later the queued second offer is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(second + " Rizal Street", text(offer(home, NEW_TRIP_DIALOG_FRAGMENT), R.id.trip_pickup_place));
        Bundle state = new Bundle();
        // The saved state is written to a parcel, which throws if the state holds a value that
        // cannot be parcelled.
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        controller.start().resume();
        // After ten more seconds with no answer, the offer closes. The trip keeps assigned driver
        // id 1 rather than being freed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(offer(home, NEW_TRIP_DIALOG_FRAGMENT));
        assertEquals(1, (int) server.trip(second).assignedDriverId());
    }

    @Test
    public void anOfferQueuedBehindTheAcceptedTripIsNotShownOverItAndStaysInTheLists() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        // The first trip is accepted from its offer, and the second is left waiting behind it.
        int first = server.addTrip(false, null, null), second = server.addTrip(false, null, 1);
        push(server.tripPush(first, "3", "New trip", "A new trip for you"));
        push(server.tripPush(second, "3", "New trip", "A new trip for you"));
        await(() -> offer(home, NEW_TRIP_DIALOG_FRAGMENT) != null);
        offer(home, NEW_TRIP_DIALOG_FRAGMENT).findViewById(R.id.btnAccept_activity_map).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        controller.pause().stop();

        // While the active-trip screen is in front, the queued offer is not shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(offer(home, NEW_TRIP_DIALOG_FRAGMENT));
        controller.start().resume();
        ListView assigned = (ListView) home.findViewById(R.id.lvTrips_assigned);
        // Footer rows are not counted, so 2 means both trips are listed.
        await(() -> assigned.getAdapter() != null && assigned.getAdapter().getCount() - assigned.getFooterViewsCount() == 2);
    }

    @Test
    public void theNotificationTapOpensThePushItShows() throws Exception {
        loggedIn();
        ActivityController<HomeActivity> home = openHome().pause().stop();
        push(server.tripPush(server.addTrip(false, null, 1), "3", "New trip", "A new trip for you"));
        push("2", "Dispatch", "Come to the office", "type", "DIRECT");
        // Both pushes post under id 0, so the message push's notification is the one read. Its tap
        // opens the messages screen and no trip offer.
        home.restart().newIntent(shadowOf(statusBarNotification().contentIntent).getSavedIntent()).resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertTrue(home.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageFragment));
    }

    @Test
    public void inTheBackgroundPushesPostANotificationThatOpensTheirScreen() throws Exception {
        loggedIn();
        ActivityController<HomeActivity> home = openHome().pause().stop();
        push("8", "Suspended", "Your account is suspended");
        assertTrue(preference.getISDriverSuspended());
        assertEquals("Suspended", shadowOf(statusBarNotification()).getContentTitle().toString());
        // An empty title makes the notification use the app name instead.
        push("9", "", "Your suspension is lifted");
        assertFalse(preference.getISDriverSuspended());
        assertEquals(app.getString(R.string.app_name), shadowOf(statusBarNotification()).getContentTitle().toString());
        push("1", "Account", "Please log in");
        // A push of type "1" gets a notification whose tap opens the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(statusBarNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        push("8", "Suspended", "Your account is suspended");
        // Tapping the suspension notification shows the suspension dialog on the home screen.
        home.newIntent(shadowOf(statusBarNotification().contentIntent).getSavedIntent()).start().resume();
        assertEquals("Your account is suspended", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.tvMessage_dialogTripCancled));
        assertTrue(preference.getISDriverSuspended());
    }

    @Test
    public void onATripOffersAndSuspensionsAreNotShownAndAMessageCountsOnce() throws Exception {
        loggedIn();
        MapActivityParallaxForActivTrip trip = openTrip(acceptedTrip());

        push(server.tripPush(server.addTrip(false, null, null), "3", "New trip", "A new trip for you"));
        push("8", "Suspended", "Your account is suspended");
        shadowOf(Looper.getMainLooper()).idle();
        // On the trip screen, the offer and the suspension both leave no trace: no flag and no
        // notification.
        assertFalse(preference.getISDriverSuspended());
        assertNull(statusBarNotification());
        push("2", "Dispatch", "Come to the office", "type", "DIRECT");
        shadowOf(Looper.getMainLooper()).idle();
        // The message still counts, exactly once, and shows on the trip screen's own counter.
        assertEquals(1, preference.getNewMessageCounter());
        assertEquals("1", ((TextView) trip.findViewById(R.id.tvNewMessageCount_TripDetail)).getText().toString());
        assertTrue(alertShown("Come to the office"));
    }

    @Test
    public void theLegacyReceiverHandsThePushToItsServiceUnderAWakeLock() {
        // A legacy C2DM receive broadcast sent to this package.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", "Hello"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver passes the push on to the intent service with the same extras.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), handed.getComponent().getClassName());
        assertEquals("Hello", handed.getStringExtra("message"));
        // The wake lock is held from the broadcast until the service has handled the intent, and
        // is then released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Robolectric.buildIntentService(GCMNotificationIntentService.class, handed).create().handleIntent();
        assertFalse(lock.isHeld());
    }
}
