/*
 * Exercises the trip-offer screen (MapActivityParallax2nd) that opens when the driver taps the
 * first row of a home-tab list; every test starts from a logged-in driver on the home screen. It
 * covers four cases: accepting an immediate trip, accepting a reservation, declining an assigned
 * trip, and accepting a trip another driver already took. After each tap the test checks both the
 * panels on screen and the trip state the backend stored.
 */
package velvilia.com.velvilia;

import android.content.DialogInterface;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import velvilia.com.velvilia.activity.MapActivityParallax2nd;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A row opens the trip offer; accept or decline it there. */
public class TripOfferTest extends TabsTest {

    @Test
    public void acceptingAnImmediateTripFromItsRowMakesItTheDriversActiveTrip() throws Exception {
        loggedIn();
        home(true);
        showTab(1);
        // Tab 1 shows the available list, and its first row is trip 101, which the later asserts
        // read from the server.
        MapActivityParallax2nd trip = tapRow(rows(R.id.lvTrips_available, 1), 0, MapActivityParallax2nd.class);
        assertEquals("Ann Lee", ((TextView) trip.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertEquals("12 Rizal Street", ((TextView) trip.findViewById(R.id.tvPickUpPlaceTripDetail)).getText().toString());

        // Accepting an immediate trip moves it straight to en route. The arrived-to-pickup panel
        // replaces the accept/decline panel, and the server records driver 1.
        trip.findViewById(R.id.btnAccept_activity_map).performClick();
        await(() -> shown(trip, R.id.llArrivedToPickup) && !shown(trip, R.id.llAcceptDecline));
        assertEquals(BackendServer.ENROUTE, server.trip(101).state());
        assertEquals(1, (int) server.trip(101).driverId());
        // Once the trip is active, Back is refused with can_not_close_trip, and the activity stays
        // open.
        trip.onBackPressed();
        assertEquals(trip.getString(R.string.can_not_close_trip), alert());
        assertFalse(trip.isFinishing());
    }

    @Test
    public void acceptingAReservationAddsItToTheAcceptedReservations() throws Exception {
        loggedIn();
        home(true);
        // Tab 2 holds the reservation list, and its first row is trip 103.
        showTab(2);
        MapActivityParallax2nd reservation = tapRow(rows(R.id.lvTrips_reservation, 1), 0, MapActivityParallax2nd.class);
        reservation.findViewById(R.id.btnAccept_activity_map).performClick();
        // A reservation is accepted but not started. The screen shows the en-route panel, and the
        // accepted counter kept in preferences reaches 1.
        await(() -> shown(reservation, R.id.llEnrouteToPickup) && preference.getAcceptedCounter() == 1);
        assertEquals(BackendServer.ACCEPTED, server.trip(103).state());

        // Unlike an active trip, an accepted reservation lets Back close the screen.
        reservation.onBackPressed();
        assertTrue(reservation.isFinishing());
        backHome();
        TextView counter = (TextView) home.findViewById(R.id.llAcceptedReservation_reservation).findViewById(R.id.tvCounter_Accepted);
        // Back on home, the reservation list shows its empty indicator and the
        // accepted-reservation badge reads 1.
        await(() -> shown(home, R.id.rlNoTripsIndicator_reservation) && counter.getText().toString().equals("1"));
    }

    @Test
    public void decliningTakesTheTripOffTheList() throws Exception {
        loggedIn();
        home(true);
        // With no showTab call the default tab is used; its assigned list's first row is trip 102.
        MapActivityParallax2nd trip = tapRow(rows(R.id.lvTrips_assigned, 1), 0, MapActivityParallax2nd.class);
        trip.findViewById(R.id.btnDecline_activity_map).performClick();
        await(trip::isFinishing);
        // Declining clears the assigned driver on the server, and the assigned list on home ends
        // up empty.
        assertNull(server.trip(102).assignedDriverId());
        backHome();
        await(() -> shown(home, R.id.rlNoTripsIndicator_assigned));
    }

    @Test
    public void aTripTakenMeanwhileShowsTheServersMessageAndCloses() throws Exception {
        loggedIn();
        home(true);
        showTab(1);
        MapActivityParallax2nd trip = tapRow(rows(R.id.lvTrips_available, 1), 0, MapActivityParallax2nd.class);
        // Another driver accepts trip 101 first, so this accept must fail. The screen shows
        // accept_12, finishes after its positive button, and the server keeps driver 2.
        asOtherDriver(Constants.TRIP_ACCEPT, "IdTrip=101");
        trip.findViewById(R.id.btnAccept_activity_map).performClick();
        await(() -> trip.getString(R.string.accept_12).equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(trip::isFinishing);
        assertEquals(2, (int) server.trip(101).driverId());
    }
}
