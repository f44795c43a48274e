/*
 * Checks how the app reacts to the server's session answers. A refused token is replaced by
 * logging in again with no dialog shown. A failed or empty re-login reaches the waiting listener
 * through its error callback, carrying the request code of the request that needed it. Code 102
 * sends the driver to the login screen and clears the stored token, and code 103 opens the store
 * page. Each test logs in, sets up the next server answer, starts a screen and waits on what it
 * shows; pressOkOn confirms the newest dialog that messages collects.
 */
package velvilia.com.velvilia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nornelio.volly.LibPostListner;
import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import velvilia.com.velvilia.activity.AcceptReservationsActivity;
import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.restservices.RestService;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The server's session answers, on the home screen and on a screen that uses the shared dialog. */
public class SessionRulesTest extends HomeTest {

    /** The shown message dialogs (not the progress ones). */
    private List<AlertDialog> messages() {
        // ProgressDialog is itself a subclass of AlertDialog, so the first check alone would also
        // collect spinners; the second check keeps only dialogs that carry a message and buttons.
        List<AlertDialog> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                messages.add((AlertDialog) dialog);
            }
        }
        return messages;
    }

    private void pressOkOn(String message) throws Exception {
        // The wait needs the last collected dialog to show exactly this text, so an older dialog
        // still in the shown list cannot satisfy it.
        await(() -> !messages().isEmpty() && message.equals(shadowOf(messages().get(messages().size() - 1)).getMessage().toString()));
        messages().get(messages().size() - 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper after the click lets work the click posted, such as finishing the
        // screen or starting the next one, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedTokenLogsInAgainSilently() throws Exception {
        loggedIn();
        String oldToken = preference.getAuthorizationToken();
        // The new driver id showing up, a changed token and no message dialog together show that
        // the refused request was repeated after a silent login.
        server.expireTokens(1);
        HomeActivity home = startHome(false);
        await(() -> ((TextView) home.findViewById(R.id.driver_id)).getText().toString().equals("D-001"));
        assertNotEquals(oldToken, preference.getAuthorizationToken());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void aFailedOrEmptyReLoginReachesTheCallerAsAnErrorOfItsRequest() throws Exception {
        loggedIn();
        // A wrong stored password makes the handler's re-login fail; the server's error text must
        // reach the caller within its message, tagged with the ON_OFF_DUTY request code.
        preference.setData(Constants.PREF_DRIVER_PASSWORD, "wrong");
        final String[] error = new String[1];
        final int[] code = new int[1];
        // This caller fails the test on any reply, so only the error path can let it pass.
        LibPostListner caller = new LibPostListner() {
            @Override
            public void onPostResponseComplete(Object clsGson, int requestCode) {
                fail("no reply expected");
            }

            @Override
            public void onPostResponseError(String errorMessage, int requestCode) {
                error[0] = errorMessage;
                code[0] = requestCode;
            }
        };
        new AuthTokenHandler(app, preference, new AppFunction(app), caller, RestService.ON_OFF_DUTY, new HashMap<String, Object>())
                .handleAuthTokenExpiration();
        await(() -> error[0] != null);
        assertTrue(error[0].contains("The user name or password is incorrect."));
        assertEquals(RequestCode.ON_OFF_DUTY.getValue(), code[0]);

        // Clearing the error first keeps the next await from passing on the first run's value.
        error[0] = null;
        preference.setData(Constants.PREF_DRIVER_PASSWORD, PASSWORD);
        // With the right password back, an empty login reply is the second failure. TRIP_ONTRIP
        // must report START_TRIP's code, which shows the code follows the service handed in and is
        // not fixed.
        server.emptyNext("Login");
        new AuthTokenHandler(app, preference, new AppFunction(app), caller, RestService.TRIP_ONTRIP, new HashMap<String, Object>())
                .handleAuthTokenExpiration();
        await(() -> error[0] != null);
        assertEquals(RequestCode.START_TRIP.getValue(), code[0]);
    }

    @Test
    public void code102LogsTheDriverOutToTheLoginScreen() throws Exception {
        loggedIn();
        // Code 102 is checked on the reservations screen, which uses the shared dialog, and then
        // on the home screen. Each must finish, start LoginActivity and leave the stored token
        // empty.
        server.failNext(Constants.ACCEPTEDRESERVATION_URL, 102);
        AcceptReservationsActivity reservations = Robolectric.buildActivity(AcceptReservationsActivity.class).setup().get();
        pressOkOn(reservations.getString(R.string.common_102));
        assertTrue(reservations.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(reservations).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", preference.getAuthorizationToken());

        // Logging in again restores the token that the first half cleared.
        loggedIn();
        server.failNext(Constants.ISDRIVERONDUTY, 102);
        HomeActivity home = startHome(false);
        pressOkOn(home.getString(R.string.common_102));
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", preference.getAuthorizationToken());
    }

    @Test
    public void code103AsksForAnUpdate() throws Exception {
        loggedIn();
        server.failNext(Constants.ISDRIVERONDUTY, 103);
        HomeActivity home = startHome(false);
        pressOkOn(home.getString(R.string.common_103));
        // Confirming the 103 message must open a VIEW intent on the market details URI of this
        // app's own package.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }
}
