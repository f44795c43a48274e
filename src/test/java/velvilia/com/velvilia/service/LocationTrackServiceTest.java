/*
 * Checks that the location tracking service, started for a logged-in driver marked online, gets a
 * new token after the backend refuses the old one and then delivers simulated GPS fixes to the
 * backend.
 */
package velvilia.com.velvilia.service;

import android.location.Location;
import android.location.LocationManager;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import velvilia.com.velvilia.HomeTest;

import static org.robolectric.Shadows.shadowOf;

public class LocationTrackServiceTest extends HomeTest {

    private void fix(double latitude, double longitude) {
        // Advances Robolectric's clock 15 seconds first, so each fix carries later time stamps
        // than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void postsFixesWhileOnlineAndRenewsARefusedToken() throws Exception {
        loggedIn();
        locationAt(7.07, 125.61);
        preference.setISDriverOnline(true);
        String oldToken = preference.getAuthorizationToken();
        // Every token of driver 1 now answers 401, so the service's next call with the stored
        // token is refused.
        server.expireTokens(1);
        Robolectric.setupService(LocationTrackService.class);

        fix(7.2, 125.7);
        await(() -> !preference.getAuthorizationToken().equals(oldToken));
        fix(7.3, 125.8);
        await(() -> server.driver(1).latitude() == 7.3 && server.driver(1).longitude() == 125.8);
    }
}
