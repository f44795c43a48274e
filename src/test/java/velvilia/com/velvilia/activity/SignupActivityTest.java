/*
 * Drives the sign-up screen under Robolectric as a driver would. openSignup waits for both
 * spinners to fill. chooseLanguages goes to the languages screen and back, passing its result to
 * sign-up. fillForm sets every field and idles the main looper, and clickSignUp returns the alert
 * that a click raises. One test follows a full sign-up through to the app's own login. The other
 * checks each validation message in turn, then the server's refusal and the terms link.
 */
package velvilia.com.velvilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import velvilia.com.velvilia.AppTest;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignupActivityTest extends AppTest {

    @Test
    public void aNewDriverSignsUpWithTheLanguagesChosenAndCanLogIn() throws Exception {
        SignupActivity signup = openSignup();
        Spinner vehicleTypes = (Spinner) signup.findViewById(R.id.spVehicleType_signup);
        // Position 2 is the third of the four entries openSignup waits for. fillForm selects that
        // same position, which is why "SUV" is the vehicle type read back after login.
        assertEquals("SUV", vehicleTypes.getItemAtPosition(2));
        assertEquals("Davao", ((Spinner) signup.findViewById(R.id.spWorkingCity_signup)).getItemAtPosition(2));

        // Rows 0 and 2 of the languages list are ticked, and the field shows their names joined
        // with ", ".
        chooseLanguages(signup, 0, 2);
        assertEquals("English, Filipino", ((TextView) signup.findViewById(R.id.etLanguage_signUp)).getText().toString());

        fillForm(signup, "ana@example.com", "secret9", "secret9");
        signup.findViewById(R.id.signing_btnLogin).performClick();
        // A successful sign-up finishes the activity, so finishing signals that the server reply
        // has been handled.
        await(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The record is looked up by the email just submitted, showing the password reached the
        // server as typed.
        assertEquals("secret9", server.driverByEmail("ana@example.com").password());

        // the app's own login, with the credentials sign-up stored
        assertFalse(logIn().access_token.isEmpty());
        assertEquals("SUV", preference.getData(Constants.PREF_DRIVER_VEHICLETYPE));
    }

    @Test
    public void checksTheFormInOrderAndShowsTheServersRefusal() throws Exception {
        SignupActivity signup = openSignup();
        chooseLanguages(signup, 0);
        fillForm(signup, "ana@example.com", "secret9", "secret9");
        EditText firstName = (EditText) signup.findViewById(R.id.etFirstName_signUp);

        // A lone space is rejected just as an empty name would be.
        firstName.setText(" ");
        assertEquals(signup.getString(R.string.text_enter_firstname), clickSignUp(signup));
        firstName.setText("Ana");
        fillForm(signup, "ana@example", "secret9", "secret9");
        assertEquals(signup.getString(R.string.text_enter_valid_email), clickSignUp(signup));
        // Five characters fail the six-character minimum, while "secret9" has seven and passes.
        fillForm(signup, "ana@example.com", "12345", "12345");
        assertEquals("Password requires minimum 6 characters", clickSignUp(signup));
        fillForm(signup, "ana@example.com", "secret9", "secret8");
        assertEquals(signup.getString(R.string.password_do_not_match), clickSignUp(signup));
        // None of the four rejected clicks reached the server.
        assertNull(server.driverByEmail("ana@example.com"));

        // The server refuses this sign-up. Its refusal appears as the sign_up_17 alert, and the
        // screen stays open.
        fillForm(signup, EMAIL, "secret9", "secret9");
        signup.findViewById(R.id.signing_btnLogin).performClick();
        await(() -> signup.getString(R.string.sign_up_17).equals(alertMessage()));
        assertFalse(signup.isFinishing());

        // The terms link starts TermsConditionActivity without finishing sign-up.
        signup.findViewById(R.id.tvTermsCondition_Signup).performClick();
        assertEquals(TermsConditionActivity.class.getName(),
                shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The spinners are filled after setup rather than during it, so the form is usable only once
     * both hold four entries.
     */
    private SignupActivity openSignup() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        Spinner vehicleTypes = (Spinner) signup.findViewById(R.id.spVehicleType_signup);
        Spinner cities = (Spinner) signup.findViewById(R.id.spWorkingCity_signup);
        await(() -> vehicleTypes.getCount() == 4 && cities.getCount() == 4);
        return signup;
    }

    /** Opens the languages screen from the form, ticks the given rows, confirms, and hands the result back. */
    private void chooseLanguages(SignupActivity signup, int... rows) throws Exception {
        // Tapping the language field starts LanguagesActivity. The started intent is then passed
        // through a Parcel so its extras arrive as they would on a device.
        signup.findViewById(R.id.etLanguage_signUp).performClick();
        Intent started = shadowOf(signup).getNextStartedActivity();
        assertEquals(LanguagesActivity.class.getName(), started.getComponent().getClassName());
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, parcelled(started)).setup().get();
        ListView list = (ListView) languages.findViewById(R.id.lvLanguages);
        await(() -> list.getAdapter() != null);
        // The ListView has no child rows until Robolectric populates its items, so getChildAt
        // below would return null without this.
        shadowOf(list).populateItems();
        for (int row : rows) {
            // Each value in rows is a child position and must be one of the populated rows.
            list.getChildAt(row).findViewById(R.id.cbLanguage).performClick();
        }
        languages.findViewById(R.id.btnDone_languages).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // The result intent is also parcelled before sign-up receives it, so both directions of
        // the round trip match a device.
        shadowOf(signup).receiveResult(started, Activity.RESULT_OK, parcelled(shadowOf(languages).getResultIntent()));
    }

    private void fillForm(SignupActivity signup, String email, String password, String confirm) {
        ((EditText) signup.findViewById(R.id.etFirstName_signUp)).setText("Ana");
        ((EditText) signup.findViewById(R.id.etLastName_signUp)).setText("Lopez");
        ((EditText) signup.findViewById(R.id.etPhoneNumber_signUp)).setText("+15550009999");
        ((EditText) signup.findViewById(R.id.etEmail_signUp)).setText(email);
        ((EditText) signup.findViewById(R.id.etCompany_signUp)).setText("VELV01");
        ((Spinner) signup.findViewById(R.id.spVehicleType_signup)).setSelection(2);
        ((EditText) signup.findViewById(R.id.etCarPlate_signUp)).setText("NEW-0001");
        ((EditText) signup.findViewById(R.id.etLicense_signUp)).setText("LIC-9999");
        ((Spinner) signup.findViewById(R.id.spWorkingCity_signup)).setSelection(2);
        ((EditText) signup.findViewById(R.id.etPassword_signUp)).setText(password);
        ((EditText) signup.findViewById(R.id.etConfirmPassword_signUp)).setText(confirm);
        // Idling lets the posted spinner selections and text callbacks run before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clickSignUp(SignupActivity signup) {
        signup.findViewById(R.id.signing_btnLogin).performClick();
        // Validation alerts appear during the click itself, so the latest alert already holds the
        // message.
        return alertMessage();
    }

    private static String alertMessage() {
        // Fails if no alert has been shown yet, because getLatestAlertDialog then has nothing to
        // return.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The intent as Android hands it from one screen to another: through a Parcel. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must go back to 0, or createFromParcel would start reading after the
        // data just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is fully built by this point, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }
}
