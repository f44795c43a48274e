package velvilia.com.velvilia;

import android.app.Application;
import android.content.Intent;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.util.Constants;

/**
 * What the home screen needs from the device: location allowed and a known position; and a way to prepare the
 * server's state through the app's own request class.
 */
public abstract class HomeTest extends AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    /** Starts the home screen as the login screen does, with location allowed and known. */
    protected HomeActivity startHome(boolean isOnDuty) {
        locationAt(7.07, 125.61);
        preference.setData(Constants.PREF_DRIVER_OFFDUTY, isOnDuty ? "no" : "yes");
        Intent intent = new Intent(app, HomeActivity.class).putExtra("isOnDuty", isOnDuty).putExtra("activeTrip", "-1");
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Posts to the server with the stored token, as the screens do; tells whether the reply was a success. */
    protected boolean serverCall(String path, String name, Object value) throws Exception {
        Map<String, Object> pars = new HashMap<>();
        pars.put(name, value);
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + preference.getAuthorizationToken());
        final Boolean[] success = new Boolean[1];
        new PostLibResponse(new LibPostListner() {
            @Override
            public void onPostResponseComplete(Object clsGson, int requestCode) {
                success[0] = Boolean.TRUE.equals(((Map<?, ?>) clsGson).get("success"));
            }

            @Override
            public void onPostResponseError(String errorMessage, int requestCode) {
                success[0] = false;
            }
        }, new HashMap<String, Object>(), app, pars, header, Constants.BASE_URL + path, 0);
        await(() -> success[0] != null);
        return success[0];
    }

    /** How many requests to the path the app has sent so far: the network layer logs each request as it goes out. */
    protected static long requestsSent(String path) {
        return ShadowLog.getLogsForTag("Tag").stream()
                .filter(log -> log.msg.endsWith(" " + Constants.BASE_URL + path)).count();
    }

    /** How many replies to the path the network layer has handed on so far (it logs each). */
    protected static long replies(String path) {
        return ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.equals("url=>" + Constants.BASE_URL + path)).count();
    }
}
