/*
 * Robolectric tests of the settings screens reached from the home drawer. Picking a navigation app
 * is saved to preferences at once and decides what the active trip's navigation button launches.
 * The duty switch on both settings screens flips at once, then flips back when the server refuses,
 * errors or answers empty, and is sent again after a silent re-login when the token is refused.
 * Each test takes the home activity from the inherited `home()`, changes server state through
 * `server` and `serverCall`, and uses `await` or an idle main looper so asynchronous replies are
 * applied before it checks.
 */
package velvilia.com.velvilia.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RadioButton;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.MapActivityParallaxForActivTrip;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsNavigationFragmentTest extends DrawerTest {

    /** Settings, then its navigation item. */
    private static void openNavigationSettings(HomeActivity home) {
        // The navigation settings row only exists once the Settings screen is open, so that screen
        // must be opened first.
        open(home, R.id.llSettings_drawer);
        home.findViewById(R.id.llGPS_settings).performClick();
        // Idling runs the pending fragment transaction, so the caller can find the radio buttons
        // right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app the active trip's navigation opens. */
    private Intent navigate(int trip) throws Exception {
        // Builds the active-trip screen directly, with the trip id passed as a string extra.
        MapActivityParallaxForActivTrip screen = Robolectric.buildActivity(MapActivityParallaxForActivTrip.class,
                new Intent().putExtra("activeTrip", "" + trip)).setup().get();
        // The navigation button is only clicked once the trip layout shows, that is, once the trip
        // has loaded.
        await(() -> screen.findViewById(R.id.tripMapLayout).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.ivNavigation_MapActivity).performClick();
        // The latest dialog is the start-navigation prompt, and its start button launches the
        // chosen app. Robolectric only records that launch, which `getNextStartedActivity`
        // returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.btStart).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theChosenNavigationAppIsStoredAndTheTripNavigatesWithIt() throws Exception {
        HomeActivity home = home();
        // Going on duty and accepting a trip through direct server calls gives `navigate` an
        // active trip to open.
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        int trip = server.addTrip(false, null, 1);
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", trip);

        openNavigationSettings(home);
        RadioButton waze = (RadioButton) home.findViewById(R.id.r_Waze);
        // Google Maps is the checked choice before anything is picked.
        assertTrue(((RadioButton) home.findViewById(R.id.r_googleMap)).isChecked());
        waze.performClick();
        // The click alone stores the choice under `PREF_SETTINGS_NAVIGATION`, with no separate
        // save step.
        assertEquals("Waze", preference.getNavigationSetting(Constants.PREF_SETTINGS_NAVIGATION));
        // With Waze chosen, the trip starts a view of a Waze link and not an explicit package.
        assertTrue(navigate(trip).getDataString().startsWith("https://waze.com/ul?"));

        // Back leaves the settings screen.
        home.onBackPressed();
        shadowOf(home).clickMenuItem(android.R.id.home); // back on the tabs, the home button opens the drawer again
        frames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.llDrawer)));
        openNavigationSettings(home);
        // A rebuilt settings screen restores the stored choice into its radio buttons.
        assertTrue(((RadioButton) home.findViewById(R.id.r_Waze)).isChecked());
        home.findViewById(R.id.r_googleMap).performClick();
        assertEquals("Google Maps", preference.getNavigationSetting(Constants.PREF_SETTINGS_NAVIGATION));
        // With Google Maps chosen, the intent targets the maps app package explicitly.
        assertEquals("com.google.android.apps.maps", navigate(trip).getComponent().getPackageName());
    }

    @Test
    public void aDutyChangeTheServerRefusesIsUndoneOnceOnBothSettingsScreens() throws Exception {
        HomeActivity home = home();
        refusedBothWays();
        open(home, R.id.llSettings_drawer);
        goingOnIsUndoneOnce(home);
        // Switches to navigation settings through the row still on screen, without reopening the
        // drawer, so each settings fragment's duty switch is checked once.
        home.findViewById(R.id.llGPS_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        goingOnIsUndoneOnce(home);
    }

    @Test
    public void aDutyChangeAnsweredWithAnotherErrorIsUndoneOnBothSettingsScreens() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llSettings_drawer);
        // Putting an unknown path segment in `BASE_URL` makes the duty call reach a route the
        // server lacks. The static stays changed for the rest of this test.
        Constants.BASE_URL = server.baseUrl() + "v0/"; // the server answers {"message":"No HTTP resource was found ..."}
        duty(home).performClick();
        // The switch flips before any reply comes.
        assertTrue(duty(home).isChecked());
        // The error reply then flips it back.
        await(() -> !duty(home).isChecked());
        home.findViewById(R.id.llGPS_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        duty(home).performClick();
        assertTrue(duty(home).isChecked());
        await(() -> !duty(home).isChecked());
    }

    @Test
    public void aDutyChangeWithARefusedTokenIsMadeAfterTheSilentLoginOnBothSettingsScreens() throws Exception {
        HomeActivity home = home();
        // Kept so the test can show that a new token was obtained.
        String token = preference.getAuthorizationToken();
        open(home, R.id.llSettings_drawer);
        // The server now refuses driver 1's current token, so the first duty request fails and the
        // app has to log in again.
        server.expireTokens(1);
        duty(home).performClick();
        // Both the server's duty state and the stored online flag must show the change made after
        // the re-login.
        await(() -> server.driver(1).onDuty() && preference.getISDriverOnline());
        assertNotEquals(token, preference.getAuthorizationToken());

        home.findViewById(R.id.llGPS_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The token is refused again so the navigation settings screen goes through the same
        // re-login, this time going off duty.
        server.expireTokens(1);
        duty(home).performClick();
        await(() -> !server.driver(1).onDuty() && !preference.getISDriverOnline());
    }

    @Test
    public void aDutyReplyAfterTheAppIsClosedIsHarmlessOnEachDrawerScreen() throws Exception {
        for (int row : new int[]{R.id.llSettings_drawer, R.id.llGPS_settings, R.id.llProfile_drawer, R.id.llMessageMenu_drawer}) {
            HomeActivity home = home();
            // Starting off duty makes every click below a change to on duty.
            serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "false");
            if (row == R.id.llGPS_settings) {
                openNavigationSettings(home);
            } else {
                open(home, row);
            }
            duty(home).performClick();
            // The activity's controller is read from a private field of its Robolectric shadow, so
            // the activity can be taken down while the request is still pending.
            ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(home), "controller");
            screen.pause().stop().destroy(); // Back, Back: the app closes before the reply
            // The server has already applied the change, so only the reply to the app is still on
            // its way.
            await(() -> server.driver(1).onDuty());
            // The pause lets the reply reach the app after the activity is destroyed. Idling then
            // runs its callbacks, and the test passes if nothing throws.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anEmptyDutyReplyIsUndoneAndToldOnEachDrawerScreen() throws Exception {
        for (int row : new int[]{R.id.llSettings_drawer, R.id.llGPS_settings, R.id.llProfile_drawer, R.id.llMessageMenu_drawer}) {
            HomeActivity home = home();
            if (row == R.id.llGPS_settings) {
                openNavigationSettings(home);
            } else {
                open(home, row);
            }
            // Only the next duty reply is empty, so earlier calls made while the screen opens are
            // not affected.
            server.emptyNext(Constants.ON_OFF_DUTY_URL);
            duty(home).performClick();
            assertTrue(duty(home).isChecked());
            // An empty reply both reverts the switch and shows the generic message.
            await(() -> !duty(home).isChecked() && home.getString(R.string.common_msg).equals(alert()));
            // The alert is dismissed so it does not stay shown into the next loop's checks.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
