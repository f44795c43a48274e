/*
 * Checks that BillActivity refuses to move on with no amount, with a lone dot, or with no rating.
 * None of these refusals changes the trip on the server, which stays on trip.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.widget.EditText;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BillActivityTest extends TripScreenTest {

    @Test
    public void anEmptyBillOrNoRatingSendsNothing() throws Exception {
        loggedIn();
        int id = acceptedTrip(false);
        post(Constants.TRIP_ARRIVED, "IdTrip=" + id);
        post(Constants.TRIP_ONTRIP, "IdTrip=" + id);
        // The trip is moved to on trip directly, and the bill is opened with the trip id and an
        // initial price of 20.0, both passed as string extras.
        BillActivity bill = Robolectric.buildActivity(BillActivity.class,
                new Intent().putExtra("tripId", "" + id).putExtra("tripInitialPrice", "20.0")).setup().get();
        EditText amount = (EditText) bill.findViewById(R.id.etAmount_bill);
        amount.performClick();
        bill.findViewById(R.id.btnOK_bill).performClick();
        assertEquals("You need to enter the trip amount to proceed.", alert());
        assertFalse(shown(bill, R.id.llBillRating));

        // A lone dot counts as no amount, so the same alert appears and the rating panel stays
        // hidden.
        amount.setText(".");
        bill.findViewById(R.id.btnOK_bill).performClick();
        assertEquals("You need to enter the trip amount to proceed.", alert());
        assertFalse(shown(bill, R.id.llBillRating));

        amount.setText("25");
        bill.findViewById(R.id.btnOK_bill).performClick();
        assertTrue(shown(bill, R.id.llBillRating));
        bill.findViewById(R.id.btnDone_billRating).performClick();
        assertEquals("Please rate driver to proceed.", alert());
        // Back does not close an unrated bill. The state read after a short sleep is still on
        // trip, so no completion was sent.
        bill.onBackPressed();
        assertFalse(bill.isFinishing());
        Thread.sleep(200);
        assertEquals(BackendServer.ON_TRIP, server.trip(id).state());
    }
}
