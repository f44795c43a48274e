package velvilia.com.velvilia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.nornelio.volly.LibPostListner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendServer;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.LoginService;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against its own backend stand-in, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String EMAIL = "driver@example.com";
    protected static final String PASSWORD = "secret1";

    protected BackendServer server;
    protected MyPreference preference;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(Paths.get("stubs/backend/data.json"), 0);
        Constants.BASE_URL = server.baseUrl();
        preference = new MyPreference(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds, as replies arrive from the server. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of running the main looper and sleeping 20 ms, so a condition gets at
        // least 10 s before the test fails. The sleep lets network threads make progress between
        // rounds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Logs in with the stored credentials through the app's own login call; the server's reply. */
    protected LoginModel logIn() throws Exception {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final holder.
        final LoginModel[] reply = new LoginModel[1];
        Context context = RuntimeEnvironment.getApplication();
        new LoginService(context, preference, new AppFunction(context), new LibPostListner() {
            @Override
            public void onPostResponseComplete(Object clsGson, int requestCode) {
                reply[0] = (LoginModel) clsGson;
            }

            @Override
            public void onPostResponseError(String errorMessage, int requestCode) {
                fail(errorMessage);
            }
        }).login();
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** The demo driver logged in: stores what a login stores. */
    protected void loggedIn() throws Exception {
        // The credentials go in first, because logIn reads them from the preferences.
        preference.setData(Constants.PREF_DRIVER_EMAIL, EMAIL);
        preference.setData(Constants.PREF_DRIVER_PASSWORD, PASSWORD);
        LoginModel reply = logIn();
        preference.setAuthorizationToken(reply.access_token);
        // Stored in seconds, not milliseconds, the unit getTimeWhenTokenStored documents. Together
        // with expires_in it describes the token's lifetime.
        preference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
        preference.setTokenExpireTime(reply.expires_in);
    }

    /** Allows the location and gives a fix there. */
    protected void locationAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Posts form parameters to the stand-in as this driver, from elsewhere (another device); the reply's body. */
    protected String post(String path, String params) throws Exception {
        return post(path, params, preference.getAuthorizationToken());
    }

    /**
     * A null token sends no Authorization header. The params go as the raw body, e.g.
     * "OnDuty=true". An error status makes getInputStream throw IOException, so only bodies of
     * successful replies are returned.
     */
    protected static String post(String path, String params, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(params.getBytes(UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message of the alert shown last, or null. */
    protected static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Also null when the latest alert has been dismissed, since only a dialog still showing
        // counts.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
