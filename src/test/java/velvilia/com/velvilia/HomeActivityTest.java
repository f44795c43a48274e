package velvilia.com.velvilia;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.activity.MapActivityParallaxForActivTrip;
import velvilia.com.velvilia.service.LocationTrackService;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends HomeTest {

    private TextView driverId(HomeActivity home) {
        return (TextView) home.findViewById(R.id.driver_id);
    }

    /** How many shown alerts carry this message. */
    private static long alerts(String message) {
        // Counts over every dialog shown since the test began, dismissed ones included, so the
        // count only grows. The waits compare for equality, so one alert too many makes them time
        // out.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))).count();
    }

    @Test
    public void emptyRepliesShowTheGenericMessage() throws Exception {
        loggedIn();
        // Empty replies for four startup calls. With the online flag set home makes all four, so
        // four generic alerts appear while the profile reply still fills in D-001.
        for (String path : new String[]{Constants.ISDRIVERONDUTY, Constants.ACCEPTEDRESERVATION_URL, Constants.CheckForActiveTrip, Constants.UPDATE_LOCATION}) {
            server.emptyNext(path);
        }
        preference.setISDriverOnline(true);
        HomeActivity home = startHome(true);
        String generic = home.getString(R.string.common_msg);
        await(() -> alerts(generic) == 4 && driverId(home).getText().toString().equals("D-001"));

        // Each later empty reply adds one alert. The profile call on a second start makes 5, and
        // the duty call that logout makes first makes 6. On the next logout the duty call succeeds
        // but the logout reply is empty, making 7.
        server.emptyNext(Constants.PROFILE_URL);
        HomeActivity second = startHome(false);
        await(() -> alerts(generic) == 5);
        server.emptyNext(Constants.ON_OFF_DUTY_URL);
        second.findViewById(R.id.llProfile_drawer).performClick();
        shadowOf(second).clickMenuItem(R.id.mLogout);
        await(() -> alerts(generic) == 6);
        server.emptyNext(Constants.DRIVER_LOGOUT);
        shadowOf(second).clickMenuItem(R.id.mLogout);
        await(() -> alerts(generic) == 7);
        // Logout never succeeded, so the activity stays open.
        assertFalse(second.isFinishing());
    }

    @Test
    public void withOnlyFineLocationAllowedTheDutyReplyIsApplied() throws Exception {
        loggedIn();
        // Only fine location is granted and coarse stays denied. That is enough for the duty reply
        // to be applied, turning the stored "no" into "yes".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("isOnDuty", false).putExtra("activeTrip", "-1")).setup().get();
        await(() -> driverId(home).getText().toString().equals("D-001"));
        assertEquals("yes", preference.getData(Constants.PREF_DRIVER_OFFDUTY));
    }

    @Test
    public void startUpSyncReadsDutyProfileReservationsAndTheActiveTrip() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", 103);
        // Two trips are accepted while on duty. After startup the accepted counter shows 1, and
        // trip 101 is opened as the active trip.
        serverCall(Constants.TRIP_ACCEPT, "IdTrip", 101);

        HomeActivity home = startHome(true);
        SwitchCompat duty = (SwitchCompat) home.findViewById(R.id.switchForActionBar);
        TextView accepted = (TextView) home.findViewById(R.id.llAcceptedReservation_assigned).findViewById(R.id.tvCounter_Accepted);
        // All four effects are awaited together, since the replies can arrive in any order.
        await(() -> preference.getISDriverOnline() && driverId(home).getText().toString().equals("D-001")
                && accepted.getText().toString().equals("1") && shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(duty.isChecked());
        assertEquals("Juan", preference.getData(Constants.PREF_DRIVER_FNAME));
        // getNextStartedActivity removes the intent that peekNextStartedActivity only looked at.
        Intent trip = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivityParallaxForActivTrip.class.getName(), trip.getComponent().getClassName());
        assertEquals("101", trip.getStringExtra("activeTrip"));
    }

    @Test
    public void theDutySwitchChangesServerAndScreenAlsoWithAnExpiredToken() throws Exception {
        loggedIn();
        HomeActivity home = startHome(false);
        await(() -> driverId(home).getText().toString().equals("D-001"));
        SwitchCompat duty = (SwitchCompat) home.findViewById(R.id.switchForActionBar);
        TextView label = (TextView) home.findViewById(R.id.tvOnOffDuty);
        View offDutyBanner = home.findViewById(R.id.tvOffDuty);
        assertEquals(home.getString(R.string.off_duty), label.getText().toString());

        duty.performClick();
        await(() -> server.driver(1).onDuty() && preference.getData(Constants.PREF_DRIVER_OFFDUTY).equals("no"));
        assertEquals(home.getString(R.string.on_duty), label.getText().toString());
        assertEquals(View.GONE, offDutyBanner.getVisibility());

        String oldToken = preference.getAuthorizationToken();
        // A stored time of 0 makes the token look issued at the epoch, long expired. This click
        // must then log in again before the duty call, so the token changes.
        preference.setTimeWhenTokenStored(0);
        duty.performClick();
        await(() -> !server.driver(1).onDuty() && preference.getData(Constants.PREF_DRIVER_OFFDUTY).equals("yes"));
        assertNotEquals(oldToken, preference.getAuthorizationToken());
        assertEquals(home.getString(R.string.off_duty), label.getText().toString());
        assertEquals(View.VISIBLE, offDutyBanner.getVisibility());
    }

    @Test
    public void onDutyAFixReachesTheServerAndWithoutLocationTheLocationScreenOpens() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        HomeActivity home = startHome(true);
        await(() -> preference.getISDriverOnline() && driverId(home).getText().toString().equals("D-001"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(7.1);
        fix.setLongitude(125.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> server.driver(1).latitude() == 7.1 && server.driver(1).longitude() == 125.65);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((SwitchCompat) home.findViewById(R.id.switchForActionBar)).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LocationOffActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.driver(1).onDuty());
    }

    @Test
    public void logoutFromTheProfileMenuGoesOffDutyLogsOutAndOpensLogin() throws Exception {
        loggedIn();
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "true");
        HomeActivity home = startHome(true);
        await(() -> driverId(home).getText().toString().equals("D-001"));
        String token = preference.getAuthorizationToken();

        home.findViewById(R.id.llProfile_drawer).performClick();
        shadowOf(home).clickMenuItem(R.id.mLogout);
        await(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout also stops LocationTrackService and clears the stored token.
        assertEquals(LocationTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(server.driver(1).onDuty());
        assertEquals("", preference.getAuthorizationToken());
        preference.setAuthorizationToken(token);
        assertFalse(serverCall(Constants.PROFILE_URL, "deviceId", ""));
    }
}
