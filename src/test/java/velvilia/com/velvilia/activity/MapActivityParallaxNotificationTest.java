/*
 * Tests MapActivityParallaxNotification, the screen a tapped trip-offer push opens. Each test uses
 * the offer intent the base class builds for a trip added straight to the server. It accepts and
 * declines an offer, opens an offer whose intent lacks reservation_date, and reports an empty
 * accepted-reservation list after a reservation is accepted. It also checks that OK in the cancel
 * dialog does nothing when no reason is chosen.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDateTime;

import backend.BackendServer;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapActivityParallaxNotificationTest extends TripScreenTest {

    /** The screen as a tapped trip-offer push opens it (through HomeActivity). */
    private MapActivityParallaxNotification openOffer(Intent push) {
        return Robolectric.buildActivity(MapActivityParallaxNotification.class, push).setup().get();
    }

    @Test
    public void acceptsTheOfferedTrip() throws Exception {
        loggedIn();
        locationOn();
        // The driver goes on duty first. The added trip is not a reservation and has no
        // reservation time.
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        int id = server.addTrip(false, null, 1);
        MapActivityParallaxNotification offer = openOffer(offer(id, false));
        // The name and pickup shown follow the trip id, so trip 5 would show "Passenger 5".
        assertEquals("Passenger " + id, ((TextView) offer.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertEquals(id + " Rizal Street, Davao", ((TextView) offer.findViewById(R.id.tvPickUpPlaceTripDetail)).getText().toString());
        offer.findViewById(R.id.btnAccept_activity_map).performClick();
        // Accepting moves the trip to en route with driver 1, and the arrived panel replaces
        // accept/decline.
        await(() -> shown(offer, R.id.llArrivedToPickup) && !shown(offer, R.id.llAcceptDecline));
        assertEquals(BackendServer.ENROUTE, server.trip(id).state());
        assertEquals(1, (int) server.trip(id).driverId());
    }

    @Test
    public void declinesTheOfferedTrip() throws Exception {
        loggedIn();
        locationOn();
        int id = server.addTrip(false, null, 1);
        MapActivityParallaxNotification offer = openOffer(offer(id, false));
        offer.findViewById(R.id.btnDecline_activity_map).performClick();
        await(offer::isFinishing);
        // Declining leaves the trip with no assigned driver and still pending on the server.
        assertNull(server.trip(id).assignedDriverId());
        assertTrue(BackendServer.PENDING.equals(server.trip(id).state()));
    }

    @Test
    public void anOfferWithoutAReservationDateOpens() throws Exception {
        loggedIn();
        locationOn();
        int id = server.addTrip(false, null, 1);
        Intent push = offer(id, false);
        // With the reservation_date extra removed, the offer still opens with its accept/decline
        // panel.
        push.removeExtra("reservation_date");
        MapActivityParallaxNotification offer = openOffer(push);
        assertEquals("Passenger " + id, ((TextView) offer.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertTrue(shown(offer, R.id.llAcceptDecline));
    }

    @Test
    public void anAcceptedReservationWhoseListComesBackEmptyShowsTheGenericMessage() throws Exception {
        loggedIn();
        locationOn();
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        // The reservation is two hours ahead. The server stores accepted, but the
        // accepted-reservation list fetched next comes back empty. The screen reports this with
        // common_msg and keeps the en-route panel.
        int id = server.addTrip(true, LocalDateTime.now().plusHours(2), 1);
        MapActivityParallaxNotification offer = openOffer(offer(id, true));
        server.emptyNext(Constants.ACCEPTEDRESERVATION_URL);
        offer.findViewById(R.id.btnAccept_activity_map).performClick();
        await(() -> offer.getString(R.string.common_msg).equals(alert()));
        assertTrue(shown(offer, R.id.llEnrouteToPickup));
        assertEquals(BackendServer.ACCEPTED, server.trip(id).state());
    }

    @Test
    public void okInTheCancelDialogWithoutAReasonSendsNothing() throws Exception {
        loggedIn();
        locationOn();
        int id = acceptedTrip(false);
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        // The status_name "Accepted" extra opens this screen for a trip already taken by this
        // driver, which the server has moved to arrived.
        MapActivityParallaxNotification trip = openOffer(offer(id, false).putExtra("status_name", "Accepted"));
        trip.findViewById(R.id.tvCancel_EnrouteToPickup).performClick();
        // OK with no reason chosen sends nothing. After a short sleep and a looper idle the state
        // is still arrived, and the screen stays open.
        clickInDialog(R.id.btOK);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackendServer.ARRIVED, server.trip(id).state());
        assertFalse(trip.isFinishing());
    }
}
