/*
 * Covers LoginActivity. A correct login reaches HomeActivity off duty with no active trip, and the
 * device id and notification token are registered with the server. A later launch skips the form.
 * Bad credentials or malformed emails keep the form open, and a RESULT_OK from SignupActivity also
 * ends on home. fillAndSend builds a fresh login screen, types both fields and taps login, and
 * leaves any waiting to the caller.
 */
package velvilia.com.velvilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.HomeTest;
import velvilia.com.velvilia.customview.SlidingTabLayout;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends HomeTest {

    private LoginActivity fillAndSend(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail_login)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword_login)).setText(password);
        login.findViewById(R.id.btnLogin_login).performClick();
        return login;
    }

    @Test
    public void theDemoDriverLogsInToHomeAndLaterStraightAway() throws Exception {
        // The package's launch intent must point at LoginActivity, so the app starts on the form.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = fillAndSend(EMAIL, PASSWORD);
        await(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A fresh login starts off duty: isOnDuty is false, activeTrip is "-1", and the stored
        // off-duty flag is "yes".
        assertFalse(home.getBooleanExtra("isOnDuty", true));
        assertEquals("-1", home.getStringExtra("activeTrip"));
        BackendServer.DriverView driver = server.driver(1);
        // Driver 1 on the server must hold the same device id and notification token the app
        // saved, and that token must not be empty.
        assertEquals(preference.getData(Constants.PREF_DEVICE_ID), driver.deviceId());
        assertEquals(preference.getDeviceToken(), driver.notificationToken());
        assertFalse(preference.getDeviceToken().isEmpty());
        assertEquals("yes", preference.getData(Constants.PREF_DRIVER_OFFDUTY));

        // A location is set before HomeActivity is built from the login's intent. The driver id,
        // the profile name in the drawer opened by the home menu item, and the three tab titles
        // are then checked.
        locationAt(7.07, 125.61);
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TextView driverId = (TextView) homeActivity.findViewById(R.id.driver_id);
        await(() -> driverId.getText().toString().equals("D-001"));
        homeActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Juan Cruz", ((TextView) homeActivity.findViewById(R.id.tvDriverName_profile)).getText().toString());
        LinearLayout tabs = (LinearLayout) ((SlidingTabLayout) homeActivity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, ((ViewPager) homeActivity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Assigned Available Reservations", ((TextView) tabs.getChildAt(0)).getText() + " "
                + ((TextView) tabs.getChildAt(1)).getText() + " " + ((TextView) tabs.getChildAt(2)).getText());

        // With the login stored above, a second LoginActivity finishes by itself and starts
        // HomeActivity without the form being filled.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(again::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLoginOrABadEmailStaysOnTheForm() throws Exception {
        LoginActivity login = fillAndSend(EMAIL, "wrong");
        // The refusal arrives as an alert carrying the server's text. No screen starts, and the
        // stored token stays empty.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().equals("The user name or password is incorrect."));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", preference.getAuthorizationToken());

        // Both an empty email and "driver@example" end in text_enter_valid_email. Because there is
        // no event to wait for, the loop idles the looper 20 times with 20 ms sleeps. Afterwards
        // the server still has no device id for driver 1.
        for (String email : new String[]{"", "driver@example"}) {
            login = fillAndSend(email, PASSWORD);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(login.getString(R.string.text_enter_valid_email),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(login.isFinishing());
        }
        assertNull(server.driver(1).deviceId());
    }

    @Test
    public void signUpOpensAndTheNewDriverIsLoggedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp_login).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignupActivity.class.getName(), signUp.intent.getComponent().getClassName());

        // Signup is simulated by storing the credentials in preferences and delivering RESULT_OK.
        // The login screen then finishes and starts HomeActivity.
        preference.setData(Constants.PREF_DRIVER_EMAIL, EMAIL);
        preference.setData(Constants.PREF_DRIVER_PASSWORD, PASSWORD);
        shadowOf(login).receiveResult(signUp.intent, Activity.RESULT_OK, null);
        await(login::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
