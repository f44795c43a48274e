package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import backend.BackendServer;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MapActivityParallaxNotificationTest extends TripScreenTest {

    /** The screen as a tapped trip-offer push opens it (through HomeActivity). */
    private MapActivityParallaxNotification openOffer(int id) {
        Intent push = new Intent()
                .putExtra("notification_type", "3").putExtra("trip_id", "" + id).putExtra("trip_id_display", "T-" + id)
                .putExtra("status_name", "Pending").putExtra("is_reservation", false)
                .putExtra("passenger_name", "Passenger " + id).putExtra("passenger_phone", "+1555000" + id)
                .putExtra("reservation_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                .putExtra("pickup_location_address", id + " Rizal Street, Davao")
                .putExtra("pickup_location_lat", "7.07").putExtra("pickup_location_lng", "125.61")
                .putExtra("dropof_location_address", "Francisco Bangoy Airport, Davao")
                .putExtra("dropof_location_lat", "7.13").putExtra("dropof_location_lng", "125.65")
                .putExtra("notes", "").putExtra("requestorCompany", "City Dispatch").putExtra("initial_price", "20.0");
        return Robolectric.buildActivity(MapActivityParallaxNotification.class, push).setup().get();
    }

    @Test
    public void acceptsTheOfferedTrip() throws Exception {
        loggedIn();
        locationOn();
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        int id = server.addTrip(false, null, 1);
        MapActivityParallaxNotification offer = openOffer(id);
        assertEquals("Passenger " + id, ((TextView) offer.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertEquals(id + " Rizal Street, Davao", ((TextView) offer.findViewById(R.id.tvPickUpPlaceTripDetail)).getText().toString());
        offer.findViewById(R.id.btnAccept_activity_map).performClick();
        await(() -> shown(offer, R.id.llArrivedToPickup) && !shown(offer, R.id.llAcceptDecline));
        assertEquals(BackendServer.ENROUTE, server.trip(id).state());
        assertEquals(1, (int) server.trip(id).driverId());
    }

    @Test
    public void declinesTheOfferedTrip() throws Exception {
        loggedIn();
        locationOn();
        int id = server.addTrip(false, null, 1);
        MapActivityParallaxNotification offer = openOffer(id);
        offer.findViewById(R.id.btnDecline_activity_map).performClick();
        await(offer::isFinishing);
        assertNull(server.trip(id).assignedDriverId());
        assertTrue(BackendServer.PENDING.equals(server.trip(id).state()));
    }
}
