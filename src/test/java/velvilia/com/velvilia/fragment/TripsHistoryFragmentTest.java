/*
 * Robolectric tests of the trip history screen opened from the home drawer. They check the list's
 * content and order, the detail screen a row opens, and page-by-page loading through the load-more
 * footer, with an empty reply, a refused token and a final empty page. They also check the message
 * shown to a driver without past trips, and the action-bar duty switch on this screen. Trips are
 * set up with direct server calls, and `await` polls until the asynchronous history load has
 * filled the adapter.
 */
package velvilia.com.velvilia.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.TripHistoryDetail;
import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripsHistoryFragmentTest extends DrawerTest {

    private static ListView list(HomeActivity home) {
        return (ListView) home.findViewById(R.id.lvTripsHistory_drawer);
    }

    /**
     * Returns -1 while the list is not yet in the layout, so an `await` condition such as
     * `count(home) == 2` stays false instead of throwing.
     */
    private static int count(HomeActivity home) {
        ListView list = list(home);
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A trip of the demo driver that the driver accepted and then cancelled. */
    private int cancelledTrip() throws Exception {
        // Accepting and then cancelling the trip puts it among the driver's past trips.
        int id = server.addTrip(false, null, 1);
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", id);
        serverCall(Constants.TRIP_CANCEL, "IdTrip", id);
        return id;
    }

    @Test
    public void listsThePastTripsNewestFirstAndARowOpensItsDetail() throws Exception {
        HomeActivity home = home();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        int cancelled = cancelledTrip();

        open(home, R.id.llTripHistory_drawer);
        // Two rows: the trip cancelled just now and one completed trip the driver already had.
        await(() -> count(home) == 2);
        ListView list = list(home);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        // Newest first, so the trip cancelled just now is row 0.
        assertEquals("Cancelled by driver", text(first, R.id.trip_status));
        assertEquals(cancelled + " Rizal Street", text(first, R.id.trip_pickup_place));
        assertEquals("Completed", text(second, R.id.trip_status));
        // Twelve-hour clock without a date, for example "9:05 PM".
        assertTrue(text(second, R.id.trip_time).matches("\\d{1,2}:\\d\\d [AP]M"));
        assertEquals("City Dispatch", text(second, R.id.trip_company_name));

        // Robolectric records the started activity without launching it, so the detail screen is
        // built from the recorded intent.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TripHistoryDetail.class.getName(), detail.getComponent().getClassName());
        TripHistoryDetail screen = Robolectric.buildActivity(TripHistoryDetail.class, detail).setup().get();
        assertEquals("Dan Tan", ((TextView) screen.findViewById(R.id.tvPassengerNameTripHistoryDetail)).getText().toString());
        assertEquals("T-104", ((TextView) screen.findViewById(R.id.tvTripIdTripHistoryDetail)).getText().toString());
        assertEquals("Abreeza Mall, Davao", ((TextView) screen.findViewById(R.id.tvDropOffPlaceTripHistoryDetail)).getText().toString());
        // The completed trip is from the day before, shown as the ISO date (yyyy-MM-dd) followed
        // by the twelve-hour time.
        assertTrue(((TextView) screen.findViewById(R.id.tvTimeTripHistoryDetail)).getText().toString()
                .matches(LocalDate.now().minusDays(1) + " \\d{1,2}:\\d\\d [AP]M"));
    }

    /** Scrolls the list to its end and taps "load more", once it shows. */
    private static void loadMore(HomeActivity home) {
        // Selecting the last row scrolls the list to its end. Idling lets the screen respond
        // before the footer's visibility is checked.
        list(home).setSelection(count(home) - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View more = home.findViewById(R.id.tvTripsHistoryLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
    }

    @Test
    public void moreTripsLoadPageByPageUntilAnEmptyPage() throws Exception {
        HomeActivity home = home();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        // Twenty new trips plus the completed one make 21 past trips.
        for (int i = 0; i < 20; i++) {
            cancelledTrip();
        }
        open(home, R.id.llTripHistory_drawer);
        // The first page holds 20 of the 21, so page 2 should hold the one left.
        await(() -> count(home) == 20);
        // An empty page reply shows the generic message and does not end paging, so load-more is
        // still offered afterwards.
        server.emptyNext(Constants.TRIP_HISTORY_URL);
        loadMore(home);
        await(() -> home.getString(R.string.common_msg).equals(alert()));
        // With the token refused, the next load-more must log in again and still bring the missing
        // trip: 20 + 1 = 21 rows.
        server.expireTokens(1);
        loadMore(home);
        await(() -> count(home) == 21);
        // Row index 20 is the oldest trip, the completed one.
        assertEquals("T-104", ((AccReservation) list(home).getAdapter().getItem(20)).idDisplay);
        loadMore(home);
        // A third page with nothing in it hides the footer for good, and the row count stays at
        // 21.
        await(() -> home.findViewById(R.id.tvTripsHistoryLoadMore).getVisibility() == View.GONE);
        assertEquals(21, count(home));
    }

    @Test
    public void aDriverWithoutPastTripsIsToldSo() throws Exception {
        // A second account that has no trips; the login reply's token and expiry are stored by
        // hand.
        preference.setData(Constants.PREF_DRIVER_EMAIL, "maria@example.com");
        preference.setData(Constants.PREF_DRIVER_PASSWORD, "secret2");
        LoginModel reply = logIn();
        preference.setAuthorizationToken(reply.access_token);
        // The stored time is in seconds, so milliseconds are divided by 1000.
        preference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
        preference.setTokenExpireTime(reply.expires_in);
        HomeActivity home = startHome(true);
        open(home, R.id.llTripHistory_drawer);
        await(() -> home.findViewById(R.id.llTripsHistoryMessage_drawer).getVisibility() == View.VISIBLE);
        // With no trips, the list is hidden and only the message shows.
        assertEquals(View.GONE, list(home).getVisibility());
    }

    @Test
    public void theDutySwitchHereSendsOnceAlsoWithAnOldTokenAndAFailureIsUndoneOrTold() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llTripHistory_drawer);
        // The only row is the completed trip.
        await(() -> count(home) == 1);
        SwitchCompat duty = (SwitchCompat) home.findViewById(R.id.switchForActionBar);
        // A stored time of 0 makes the token look as old as possible, so the app has to renew it
        // before sending the duty change.
        preference.setTimeWhenTokenStored(0);
        duty.performClick();
        await(() -> server.driver(1).onDuty() && preference.getISDriverOnline());

        // Three failure cases in turn: an empty reply, a failed reply, then a stopped server.
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                server.emptyNext(Constants.ON_OFF_DUTY_URL);
            } else if (i == 1) {
                server.failNext(Constants.ON_OFF_DUTY_URL, 12);
            } else {
                server.stop();
            }
            long sent = requestsSent(Constants.ON_OFF_DUTY_URL);
            duty.performClick();
            // The driver is on duty, so each click turns the switch off, and the failure turns it
            // back on.
            await(duty::isChecked);
            // Each click sends exactly one duty request, with no repeat after the failure.
            assertEquals(sent + 1, requestsSent(Constants.ON_OFF_DUTY_URL));
        }
        // The server is still stopped, so loading more fails with the generic message.
        loadMore(home);
        await(() -> home.getString(R.string.common_msg).equals(alert()));
    }
}
