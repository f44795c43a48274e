/*
 * login() first fetches a push token off the main thread, then posts the form to the Login
 * endpoint. onPostResponseComplete saves the credentials, the token with its expiry data, and the
 * duty and suspension state in MyPreference. It then opens HomeActivity with the duty flag and the
 * active trip. On error the alert shows the server's error_description when the body has one.
 * login can start from the button, from a finished sign-up, or from the stored session in
 * onCreate.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;
import com.velvilia.driver.R;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.gcm.Config;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * The launcher: logs the driver in with e-mail and password, stores the session the other screens
 * read, and opens the home screen. While a session is stored (credentials and a token; logging out
 * clears the token) it logs in again at once, without waiting for the form. New drivers sign up from here.
 */
public class LoginActivity extends AppCompatActivity implements LibPostListner {

    /**
     * Request code that tags the login post.
     */
    private int LOGIN_CODE = 1;
    /**
     * Matched in onActivityResult to tell a returning sign-up apart.
     */
    private int SIGNUP_CODE = 2;
    private EditText etEmail, etPassword;
    /** The credentials being tried; stored for the silent re-logins once they are accepted. */
    private String email, password;
    private MyPreference myPreference;
    private AppFunction appFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(this);
        // Every request sends the device id; it is made once per install.
        if (myPreference.getData(Constants.PREF_DEVICE_ID).equals("")) {
            // A random UUID, saved so later launches and every request reuse it.
            myPreference.setData(Constants.PREF_DEVICE_ID, UUID.randomUUID().toString());
        }
        etEmail = (EditText) findViewById(R.id.etEmail_login);
        etPassword = (EditText) findViewById(R.id.etPassword_login);
        findViewById(R.id.btnLogin_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed and checked; the password goes as typed, spaces
                // included.
                String email = etEmail.getText().toString().trim();
                if (!appFunction.isValidEmail(email)) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_valid_email), "Ok");
                } else {
                    login(email, etPassword.getText().toString());
                }
            }
        });

        findViewById(R.id.tvSignUp_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, SignupActivity.class), SIGNUP_CODE);
            }
        });

        // All three stored values must be non-empty, so an empty token alone keeps the form on
        // screen.
        if (!myPreference.getAuthorizationToken().equals("")
                && !myPreference.getData(Constants.PREF_DRIVER_EMAIL).equals("")
                && !myPreference.getData(Constants.PREF_DRIVER_PASSWORD).equals("")) {
            login(myPreference.getData(Constants.PREF_DRIVER_EMAIL), myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
        }
    }

    /** A new driver signed up: sign-up stored the credentials, which log in at once. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-up left with Back returns RESULT_CANCELED and starts no login.
        if (requestCode == SIGNUP_CODE && resultCode == RESULT_OK) {
            login(myPreference.getData(Constants.PREF_DRIVER_EMAIL), myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
        }
    }

    /** Registers for pushes (the token goes with the login), then posts the login. */
    private void login(String email, String password) {
        // Kept before the network check so that the reply handler can save the very pair it
        // accepted; preferences are written only on success.
        this.email = email;
        this.password = password;
        if (!(appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this))) {
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // getToken does network I/O, so it runs in doInBackground and not on the main
                    // thread.
                    return InstanceID.getInstance(LoginActivity.this)
                            .getToken(Config.GOOGLE_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    // A failed fetch does not stop the login; it goes out with the last stored
                    // device token.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    // Only a freshly fetched token replaces the stored one.
                    myPreference.setDeviceToken(token);
                }
                Map<String, Object> pars = new HashMap<>();
                pars.put("username", email);
                pars.put("Password", password);
                // A password grant; the reply's access_token, expires_in and token_type are read
                // back in onPostResponseComplete.
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                // The token saved above, or the earlier stored one when the fetch failed.
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                new PostLibResponse(LoginActivity.this, new LoginModel(), LoginActivity.this, pars,
                        Constants.BASE_URL + "Login", LOGIN_CODE, true, true);
            }
        }.execute();
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // The cast needs no request code check: the login is the only post this screen makes.
        LoginModel data = (LoginModel) clsGson;
        myPreference.setData(Constants.PREF_DRIVER_EMAIL, email);
        myPreference.setData(Constants.PREF_DRIVER_PASSWORD, password);
        // Seconds since the epoch, stored next to expires_in so that the token's age can be worked
        // out later.
        myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
        myPreference.setAuthorizationToken(data.access_token);
        myPreference.setTokenExpireTime(data.expires_in);
        myPreference.setTokenAccessType(data.token_type);
        // The preference holds the inverse flag: onduty true is saved as off-duty "no".
        myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, data.onduty ? "no" : "yes");
        myPreference.setISDriverSuspended(data.suspended);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("isOnDuty", data.onduty);
        intent.putExtra("activeTrip", data.activeTrip);
        startActivity(intent);
        // Finishing takes the login out of the back stack, so Back from home does not return here.
        finish();
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        String message;
        try {
            // A body such as {"error_description": "..."} shows that text; a body that is not JSON
            // or lacks the key throws, and the generic message is shown instead.
            message = new JSONObject(errorMessage).getString("error_description");
        } catch (Exception e) {
            message = getResources().getString(R.string.common_msg);
        }
        appFunction.showAlertDialog(message, "Ok");
    }
}
