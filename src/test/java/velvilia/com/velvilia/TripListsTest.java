/*
 * Drives the three trip tabs of the home screen (assigned, available and reservations) against
 * trips set up on the server. The tests cover row texts, opening a trip, pulls that reload from
 * the top or load the next page from the bottom, and the empty-list panel. They also cover the
 * timed refresh, a cancel push, duty switch changes that fail, and empty replies. rows waits for a
 * row count, pull sends a drag to a refresh layout, and comparing requestsSent with replies tells
 * when a tab's reload has come back.
 */
package velvilia.com.velvilia;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;

import velvilia.com.velvilia.activity.MapActivityParallax2nd;
import velvilia.com.velvilia.gcm.MyGcmListenerService;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TripListsTest extends TabsTest {

    @Test
    public void eachTabListsItsTripsWithPickupTimeAndTheWayToPickup() throws Exception {
        loggedIn();
        // A trip with a pickup time assigned to driver 1 joins the assigned row already present,
        // so the list is awaited at two rows. The second row shows its clock time in 12-hour form.
        int assignedEarlier = server.addTrip(false, LocalDateTime.of(2024, 5, 7, 14, 30), 1);
        home(true);

        ListView assigned = rows(R.id.lvTrips_assigned, 2);
        assertEquals("SM Lanang Premier", text(assigned, 0, R.id.trip_pickup_place));
        // The first row's minutes and miles to pickup are expected against the position home sets,
        // 7.07, 125.61.
        assertEquals("6 min", text(assigned, 0, R.id.trip_time_pickup));
        assertEquals("2.5 mi", text(assigned, 0, R.id.trip_distance_pickup));
        assertEquals("Active", text(assigned, 0, R.id.trip_status));
        assertEquals(assignedEarlier + " Rizal Street", text(assigned, 1, R.id.trip_pickup_place));
        assertEquals("2:30 PM", text(assigned, 1, R.id.trip_time));

        showTab(1);
        ListView available = rows(R.id.lvTrips_available, 1);
        assertEquals("12 Rizal Street", text(available, 0, R.id.trip_pickup_place));
        assertEquals("0.1 mi", text(available, 0, R.id.trip_distance_pickup));

        showTab(2);
        ListView reservations = rows(R.id.lvTrips_reservation, 1);
        assertEquals("Marco Polo Hotel", text(reservations, 0, R.id.trip_pickup_place));
        assertEquals("Reservation", text(reservations, 0, R.id.trip_status));
        // On the reservations tab, the date and time views are expected to hold the minutes and
        // miles to pickup.
        assertEquals("0 min", text(reservations, 0, R.id.trip_reservation_date));
        assertEquals("0.2 mi", text(reservations, 0, R.id.trip_reservation_time));
    }

    @Test
    public void beforeTheFirstFixTheTabsShowTheirRowsARowOpensItsTripAndDistancesFollowTheFix() throws Exception {
        loggedIn();
        // homeBeforeFix allows location but sets no position, so the rows must still show and a
        // tapped reservation must open MapActivityParallax2nd.
        homeBeforeFix(true);
        rows(R.id.lvTrips_assigned, 1);
        showTab(1);
        rows(R.id.lvTrips_available, 1);
        showTab(2);
        ListView reservations = rows(R.id.lvTrips_reservation, 1);
        tapRow(reservations, 0, MapActivityParallax2nd.class);
        backHome();

        // Once a position is set, a pull from the top must bring the distance to 0.2 mi. The await
        // looks the row up again on each try because the reload replaces the rows.
        locationAt(7.07, 125.61);
        pull(R.id.swipe_container_reservation, false);
        await(() -> "0.2 mi".equals(text(rows(R.id.lvTrips_reservation, 1), 0, R.id.trip_reservation_time)));
    }

    @Test
    public void pullingReloadsFromTheTopLoadsMoreAtTheBottomAndAnEmptyListShowsThePanel() throws Exception {
        loggedIn();
        home(true);
        showTab(1);
        rows(R.id.lvTrips_available, 1);
        // Twenty-one new trips plus the one already present make 22, so the reload shows a page of
        // 20 and the pull from the bottom loads the other 2.
        for (int i = 0; i < 21; i++) {
            server.addTrip(false, LocalDateTime.of(2024, 5, 7, 14, 30), null);
        }
        pull(R.id.swipe_container_available, false);
        ListView available = rows(R.id.lvTrips_available, 20);
        // Waiting until every request has its reply keeps the bottom pull from overlapping a
        // reload still in flight.
        await(() -> replies(Constants.AVAILABLE_URL) == requestsSent(Constants.AVAILABLE_URL)); // the tab's reload is in
        available.setSelection(19);
        pull(R.id.swipe_container_available, true);
        rows(R.id.lvTrips_available, 22);

        showTab(0);
        rows(R.id.lvTrips_assigned, 1);
        // Cancelling trip 102 empties the assigned tab, which must then hide its list and show the
        // no-trips panel with its message.
        server.cancelTripByDispatch(102);
        pull(R.id.swipe_container_assigned, false);
        await(() -> home.findViewById(R.id.rlNoTripsIndicator_assigned).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.lvTrips_assigned).getVisibility());
        assertEquals(home.getString(R.string.do_not_have_trip), ((TextView) home.findViewById(R.id.tvMainMessage_Assigned)).getText().toString());
    }

    @Test
    public void theTenSecondRefreshAddsToTheLoadedPagesAndItsFirstRowsOpen() throws Exception {
        loggedIn();
        // With trip 101 cancelled, the available tab starts empty. The 20 added trips plus the
        // assigned one already present make 21, one more than a page.
        server.cancelTripByDispatch(101);
        for (int i = 0; i < 20; i++) {
            server.addTrip(false, null, 1);
        }
        home(true);
        ListView assigned = rows(R.id.lvTrips_assigned, 20);
        assigned.setSelection(19);
        pull(R.id.swipe_container_assigned, true);
        rows(R.id.lvTrips_assigned, 21);
        // Trips added now show up only through the timed refresh. After 10 s, assigned must reach
        // 22 and the available tab must go from its panel to one row that takes a tap.
        server.addTrip(false, LocalDateTime.of(2020, 1, 1, 0, 0), 1);
        showTab(1);
        await(() -> shown(home, R.id.rlNoTripsIndicator_available));
        server.addTrip(false, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        rows(R.id.lvTrips_assigned, 22);
        tapRow(rows(R.id.lvTrips_available, 1), 0, MapActivityParallax2nd.class);
    }

    @Test
    public void theRefreshKeepsRefreshingTheLastPageAndACancelAfterPagingReloadsFromTheFirst() throws Exception {
        // Pushes reach only this test's screens, as in a new app process.
        Field pushes = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the mInstance field of LocalBroadcastManager drops the receivers that earlier
        // tests' screens registered.
        pushes.setAccessible(true);
        pushes.set(null, null);
        loggedIn();
        // 39 new trips plus the available one already present make 40, two full pages.
        for (int i = 0; i < 39; i++) {
            server.addTrip(false, null, null);
        }
        home(true);
        showTab(1);
        ListView available = rows(R.id.lvTrips_available, 20);
        await(() -> replies(Constants.AVAILABLE_URL) == requestsSent(Constants.AVAILABLE_URL)); // the tab's reload is in
        available.setSelection(19);
        pull(R.id.swipe_container_available, true);
        rows(R.id.lvTrips_available, 40);
        // A trip added after paging must appear as the 41st row once two refreshes are in, so the
        // refresh must cover the last loaded page.
        int late = server.addTrip(false, LocalDateTime.now().minusMinutes(1), null);
        long before = replies(Constants.AVAILABLE_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> replies(Constants.AVAILABLE_URL) >= before + 2); // both refreshes are in before the cancel
        rows(R.id.lvTrips_available, 41);

        server.cancelTripByDispatch(101);
        server.cancelTripByDispatch(late);
        // The push carries a from value and the extras tripPush gives for the cancelled trip.
        // Handling it after the cancels must drop the list back to one page of 20.
        Intent push = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234");
        server.tripPush(late, "7", "Trip cancelled", "The passenger cancelled the trip").forEach(push::putExtra);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        rows(R.id.lvTrips_available, 20);
    }

    @Test
    public void aDutyChangeTheServerRefusesOrNeverGetsIsUndoneWithoutSendingItAgain() throws Exception {
        loggedIn();
        home(true);
        SwitchCompat duty = (SwitchCompat) home.findViewById(R.id.switchForActionBar);
        // Seven rounds across the tabs: three with a reply refused with code 12, three with an
        // empty reply, and one with the server stopped.
        for (int step = 0; step < 7; step++) {
            showTab(step % 3);
            if (step < 3) {
                server.failNext(Constants.ON_OFF_DUTY_URL, 12);
            } else if (step < 6) {
                server.emptyNext(Constants.ON_OFF_DUTY_URL);
            } else {
                server.stop();
            }
            long sent = requestsSent(Constants.ON_OFF_DUTY_URL);
            // The switch starts on. Each click must end with it back on and exactly one more
            // ON_OFF_DUTY request, so the undo does not send the change again.
            duty.performClick();
            await(duty::isChecked);
            assertEquals(sent + 1, requestsSent(Constants.ON_OFF_DUTY_URL));
        }
    }

    @Test
    public void anEmptyReplyToAPullOrToItsReservationsIsToldOnEachTab() throws Exception {
        loggedIn();
        home(true);
        String[] urls = {Constants.ASSIGNED_URL, Constants.AVAILABLE_URL, Constants.RESERVATION_URL};
        int[] swipes = {R.id.swipe_container_assigned, R.id.swipe_container_available, R.id.swipe_container_reservation};
        for (int tab = 0; tab < 3; tab++) {
            showTab(tab);
            rows(new int[]{R.id.lvTrips_assigned, R.id.lvTrips_available, R.id.lvTrips_reservation}[tab], 1);
            for (int step = 0; step < 3; step++) {
                // Steps 0 and 1 empty the tab's own reply to a pull from the top and then from the
                // bottom; step 2 empties the accepted reservations reply instead.
                server.emptyNext(step < 2 ? urls[tab] : Constants.ACCEPTEDRESERVATION_URL);
                pull(swipes[tab], step == 1);
                await(() -> home.getString(R.string.common_msg).equals(alert()));
                // Dismissing each dialog keeps the next await from matching the one before.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
        for (String url : urls) {
            server.emptyNext(url);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the refresh of each tab gets an empty reply
        // The sleep and the last idle let the empty replies come back and their callbacks run on
        // the main thread before the test ends.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
