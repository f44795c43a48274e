/*
 * Checks which list each trip lands in and when an accept is refused, reading the server's JSON
 * through the app's own Gson models. listed posts to a list path and collects the ids under
 * AcceptedReservationModel's data, and accept posts TRIP_ACCEPT and reads the reply as a
 * CommonModel. Each test sets up trips on the server, acts on some of them, then compares the
 * lists.
 */
package velvilia.com.velvilia;

import com.google.gson.Gson;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stand-in's lists and accept, as the app's models read them. */
public class TripListRulesTest extends TabsTest {

    private List<Integer> listed(String path) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Every list path is parsed with AcceptedReservationModel, so each list reply must have
        // that shape, with its trips under data.
        for (AcceptedReservationModel.AccReservation trip : new Gson().fromJson(post(path, ""), AcceptedReservationModel.class).data) {
            ids.add(trip.id);
        }
        return ids;
    }

    private CommonModel accept(int id) throws Exception {
        return new Gson().fromJson(post(Constants.TRIP_ACCEPT, "IdTrip=" + id), CommonModel.class);
    }

    @Test
    public void aTripIsListedByItsStateAndDriver() throws Exception {
        loggedIn();
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        // Trips are added with or without a pickup time and an owning driver. Trips given driver 1
        // are expected in assigned, so 1 is the logged-in driver and 2 is another.
        int open = server.addTrip(false, null, null);
        int mine = server.addTrip(false, null, 1);
        int others = server.addTrip(false, null, 2);
        int request = server.addTrip(true, LocalDateTime.now().plusHours(3), null);
        int assignedReservation = server.addTrip(true, LocalDateTime.now().plusHours(4), 1);
        int accepted = server.addTrip(true, LocalDateTime.now().plusHours(5), null);
        int declined = server.addTrip(false, null, null);
        int cancelled = server.addTrip(false, null, 1);
        // Accept, decline and cancel all happen before any list is read, so each list is checked
        // against the trips' final states.
        accept(accepted);
        post(Constants.TRIP_DECLINE, "IdTrip=" + declined);
        server.cancelTripByDispatch(cancelled);

        List<Integer> available = listed(Constants.AVAILABLE_URL), assigned = listed(Constants.ASSIGNED_URL),
                reservations = listed(Constants.RESERVATION_URL), acceptedOnes = listed(Constants.ACCEPTEDRESERVATION_URL);
        assertTrue(available.contains(open) && !available.contains(mine) && !available.contains(request));
        assertTrue(assigned.contains(mine) && assigned.contains(assignedReservation) && !assigned.contains(open));
        assertTrue(reservations.contains(request) && !reservations.contains(accepted) && !reservations.contains(open));
        assertEquals(List.of(accepted), acceptedOnes);
        // Trips of the other driver and declined or cancelled trips must appear in none of the
        // four lists.
        for (List<Integer> list : List.of(available, assigned, reservations, acceptedOnes)) {
            assertFalse(list.contains(others) || list.contains(declined) || list.contains(cancelled));
        }
        // Accepting an open trip that has no pickup time removes it from available but must leave
        // the accepted list holding only the accepted reservation.
        accept(open);
        assertFalse(listed(Constants.AVAILABLE_URL).contains(open));
        assertEquals(List.of(accepted), listed(Constants.ACCEPTEDRESERVATION_URL));
    }

    @Test
    public void aTripTakenByAnotherDriverCantBeAccepted() throws Exception {
        loggedIn();
        post(Constants.ON_OFF_DUTY_URL, "OnDuty=true");
        int assignedToHer = server.addTrip(false, null, 2);
        // The other driver takes trips 101 and 103 first; the later checks expect 101 in available
        // and 103 in reservations if they were still free.
        asOtherDriver(Constants.TRIP_ACCEPT, "IdTrip=101");
        asOtherDriver(Constants.TRIP_ACCEPT, "IdTrip=103");

        // Each refusal must come back with success false and responseCode 12, whether the other
        // driver accepted the trip or it was assigned to her.
        for (int id : new int[]{101, 103, assignedToHer}) {
            CommonModel reply = accept(id);
            assertFalse(reply.success);
            assertEquals(12, reply.responseCode);
        }
        assertFalse(listed(Constants.AVAILABLE_URL).contains(101));
        assertFalse(listed(Constants.RESERVATION_URL).contains(103));
        // The refused accept must leave trip 101 with driver 2.
        assertEquals(2, (int) server.trip(101).driverId());
    }
}
