package velvilia.com.velvilia;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;

import java.time.LocalDateTime;

import velvilia.com.velvilia.activity.MapActivityParallax2nd;

import static org.junit.Assert.assertEquals;

public class TripListsTest extends TabsTest {

    @Test
    public void eachTabListsItsTripsWithPickupTimeAndTheWayToPickup() throws Exception {
        loggedIn();
        int assignedEarlier = server.addTrip(false, LocalDateTime.of(2024, 5, 7, 14, 30), 1);
        home(true);

        ListView assigned = rows(R.id.lvTrips_assigned, 2);
        assertEquals("SM Lanang Premier", text(assigned, 0, R.id.trip_pickup_place));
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
        assertEquals("0 min", text(reservations, 0, R.id.trip_reservation_date));
        assertEquals("0.2 mi", text(reservations, 0, R.id.trip_reservation_time));
    }

    @Test
    public void beforeTheFirstFixTheTabsShowTheirRowsARowOpensItsTripAndDistancesFollowTheFix() throws Exception {
        loggedIn();
        homeBeforeFix(true);
        rows(R.id.lvTrips_assigned, 1);
        showTab(1);
        rows(R.id.lvTrips_available, 1);
        showTab(2);
        ListView reservations = rows(R.id.lvTrips_reservation, 1);
        tapRow(reservations, 0, MapActivityParallax2nd.class);
        backHome();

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
        for (int i = 0; i < 21; i++) {
            server.addTrip(false, LocalDateTime.of(2024, 5, 7, 14, 30), null);
        }
        pull(R.id.swipe_container_available, false);
        ListView available = rows(R.id.lvTrips_available, 20);
        available.setSelection(19);
        pull(R.id.swipe_container_available, true);
        rows(R.id.lvTrips_available, 22);

        showTab(0);
        rows(R.id.lvTrips_assigned, 1);
        server.cancelTripByDispatch(102);
        pull(R.id.swipe_container_assigned, false);
        await(() -> home.findViewById(R.id.rlNoTripsIndicator_assigned).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.lvTrips_assigned).getVisibility());
        assertEquals(home.getString(R.string.do_not_have_trip), ((TextView) home.findViewById(R.id.tvMainMessage_Assigned)).getText().toString());
    }
}
