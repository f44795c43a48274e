/*
 * Opens the terms screen in four situations: logged in, without network, with an expired token,
 * and from the sign-up link with nobody logged in. In each case it checks for either the server's
 * terms text or the offline alert. assertTermsShown is the shared check, polling the message view
 * until a known sentence appears.
 */
package velvilia.com.velvilia.activity;

import android.net.ConnectivityManager;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import velvilia.com.velvilia.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TermsConditionActivityTest extends AppTest {

    @Test
    public void showsTheTermsTheServerServes() throws Exception {
        loggedIn();
        assertTermsShown(Robolectric.buildActivity(TermsConditionActivity.class).setup().get());
    }

    @Test
    public void withoutNetworkTellsTheDriver() throws Exception {
        loggedIn();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline, so the screen shows the internet
        // alert instead of loading the terms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TermsConditionActivity activity = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.internet_alert), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void anExpiredTokenLogsInAgainAndTheTermsShow() throws Exception {
        loggedIn();
        String oldToken = preference.getAuthorizationToken();
        // A stored time of 0 makes the token look expired, so the screen logs in again before
        // fetching. That login replaces the token with a new, non-empty one.
        preference.setTimeWhenTokenStored(0);
        TermsConditionActivity activity = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        assertTermsShown(activity);
        assertNotEquals(oldToken, preference.getAuthorizationToken());
        assertFalse(preference.getAuthorizationToken().isEmpty());
    }

    @Test
    public void fromTheSignUpLinkWithNobodyLoggedInTheTermsShow() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.tvTermsCondition_Signup).performClick();
        // The intent the sign-up link started is reused, so the terms screen gets the same extras
        // it would get from sign-up.
        assertTermsShown(Robolectric.buildActivity(TermsConditionActivity.class, shadowOf(signup).getNextStartedActivity()).setup().get());
    }

    private void assertTermsShown(TermsConditionActivity activity) throws Exception {
        TextView terms = (TextView) activity.findViewById(R.id.tvTermsConditionMessage);
        // The text is filled only after a server reply, so it is polled rather than read once.
        await(() -> terms.getText().toString().contains("Drivers must hold a valid licence"));
    }
}
