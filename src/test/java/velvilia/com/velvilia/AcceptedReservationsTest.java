package velvilia.com.velvilia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDateTime;

import velvilia.com.velvilia.activity.AcceptReservationsActivity;
import velvilia.com.velvilia.activity.MapActivityParallax2nd;
import velvilia.com.velvilia.reservations.ReservationTimerService;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accepted reservations: their bar and list, and the warning before one is due. */
public class AcceptedReservationsTest extends TabsTest {

    private int acceptedReservation(LocalDateTime at) throws Exception {
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        int id = server.addTrip(true, at, null);
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", id);
        return id;
    }

    private View bar() {
        return home.findViewById(R.id.llAcceptedReservation_assigned);
    }

    private boolean bannerShown() {
        return bar().findViewById(R.id.reservation_alert_icon).getVisibility() == View.VISIBLE;
    }

    /** The reservation timer the tab started last, or null. */
    private Intent timerStarted() {
        // Drains the whole queue of started services and keeps the last timer. The queue ends
        // empty, so a later call sees only services started after this one.
        Intent started, timer = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ReservationTimerService.class.getName().equals(started.getComponent().getClassName())) {
                timer = started;
            }
        }
        return timer;
    }

    @Test
    public void theBarShowsTheCountAndOpensTheAcceptedReservationsWhoseRowOpensTheTrip() throws Exception {
        loggedIn();
        acceptedReservation(LocalDateTime.now().plusHours(3));
        int second = acceptedReservation(LocalDateTime.now().plusHours(5));
        home(true);
        await(() -> ((TextView) bar().findViewById(R.id.tvCounter_Accepted)).getText().toString().equals("2"));

        bar().performClick();
        homeController.pause();
        AcceptReservationsActivity accepted = opened(home, AcceptReservationsActivity.class);
        ListView list = (ListView) accepted.findViewById(R.id.lvTrip_AcceptedReservation);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 holds the second reservation, due 5 hours out against 3 hours for the first.
        assertEquals(second + " Rizal Street", text(list, 1, R.id.trip_pickup_place));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        MapActivityParallax2nd trip = opened(accepted, MapActivityParallax2nd.class);
        assertEquals("Passenger " + second, ((TextView) trip.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertTrue(shown(trip, R.id.llEnrouteToPickup));
        assertFalse(shown(trip, R.id.llAcceptDecline));
    }

    @Test
    public void aReservationDueWithinHalfAnHourShowsTheBannerAndTheAlertWhoseOkOpensIt() throws Exception {
        loggedIn();
        int id = acceptedReservation(LocalDateTime.now().plusMinutes(20));
        home(true);
        await(() -> bannerShown() && home.getString(R.string.accepted_reservation_coming_text).equals(alert()));
        // Due in 20 minutes, which is 1200 s, so the banner shows at once and the hide delay is
        // the time left until the reservation. The check allows at most 1200 and more than 1100,
        // leaving room for seconds spent before it.
        long hideAfter = timerStarted().getLongExtra("CountDownTimeToHide", 0);
        assertTrue(hideAfter > 1100 && hideAfter <= 1200);

        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapActivityParallax2nd trip = opened(home, MapActivityParallax2nd.class);
        assertEquals("AcceptedReservation", trip.getIntent().getStringExtra("isFrom"));
        assertEquals("Passenger " + id, ((TextView) trip.findViewById(R.id.tvPassengerNameTripDetail)).getText().toString());
        assertTrue(shown(trip, R.id.llEnrouteToPickup));
    }

    @Test
    public void theWarningIsTimedFromTheDateOfTheNextReservationToCome() throws Exception {
        loggedIn();
        // One date is 10 minutes past and two are 2 and 4 hours ahead. The past one is skipped,
        // and the timer aims at the 2-hour one.
        acceptedReservation(LocalDateTime.now().minusMinutes(10));
        acceptedReservation(LocalDateTime.now().plusHours(2));
        acceptedReservation(LocalDateTime.now().plusHours(4));
        home(true);
        await(() -> ((TextView) bar().findViewById(R.id.tvCounter_Accepted)).getText().toString().equals("3"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = timerStarted();
        long showAfter = show.getLongExtra("CountDownTimeToShow", 0);
        // 2 hours is 7200 s and the warning shows 1800 s before it, so the show delay is 7200 -
        // 1800 = 5400, a little less once test time has passed.
        assertTrue(showAfter > 5300 && showAfter <= 5400);
        assertFalse(bannerShown());

        homeController.pause();
        // Robolectric only records the start, so the test runs the service itself with the
        // captured intent.
        Robolectric.buildService(ReservationTimerService.class, show).create().startCommand(0, 1);
        // One second short of the delay the banner is still hidden. Two more seconds pass the
        // delay, and it appears together with the alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(showAfter - 1));
        assertFalse(bannerShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bannerShown());
        assertEquals(home.getString(R.string.accepted_reservation_coming_text), alert());

        Intent hide = timerStarted();
        // Once shown, the banner hides again after exactly 1800 s, which is when the reservation
        // is due.
        assertEquals(1800, hide.getLongExtra("CountDownTimeToHide", 0));
        Robolectric.buildService(ReservationTimerService.class, hide).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1801));
        assertFalse(bannerShown());
    }

    @Test
    public void anEmptyReplyShowsTheGenericMessage() throws Exception {
        loggedIn();
        server.emptyNext(Constants.ACCEPTEDRESERVATION_URL);
        AcceptReservationsActivity accepted = Robolectric.buildActivity(AcceptReservationsActivity.class).setup().get();
        await(() -> accepted.getString(R.string.common_msg).equals(alert()));
    }
}
