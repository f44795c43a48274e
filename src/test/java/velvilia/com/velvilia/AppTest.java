package velvilia.com.velvilia;

import android.content.Context;
import android.os.Looper;

import com.nornelio.volly.LibPostListner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendServer;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.LoginService;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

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
        preference.setData(Constants.PREF_DRIVER_EMAIL, EMAIL);
        preference.setData(Constants.PREF_DRIVER_PASSWORD, PASSWORD);
        LoginModel reply = logIn();
        preference.setAuthorizationToken(reply.access_token);
        preference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
        preference.setTokenExpireTime(reply.expires_in);
    }
}
