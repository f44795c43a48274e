/*
 * Fetches the drivers' terms and conditions from the server and shows them as HTML in a single
 * text view. init builds the request with a bearer header taken from the stored token. It fetches
 * straight away when no token is stored or the stored one is still fresh; otherwise it logs in
 * first. The login reply, recognised by LOGIN_CODE, is saved to preferences and init runs again.
 * Both replies arrive in onPostResponseComplete.
 */
package velvilia.com.velvilia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

public class TermsConditionActivity extends ActionBarActivity implements LibPostListner {

    private AppFunction appFunction;
    private TextView tvTermsCondition;
    private MyPreference myPreference;

    /**
     * Request code that onPostResponseComplete matches against to recognise the login reply.
     */
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.terms_conditions));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();

    }

    private void init() {
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(this);

        tvTermsCondition = (TextView) findViewById(R.id.tvTermsConditionMessage);

        String postUrl = Constants.BASE_URL + "Api/Driver/DriversTermsAndConditions";
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        Map<String, String> header =new HashMap<>();

        if (myPreference != null) {
            // The header is built from whatever token is stored, even an empty one.
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

            if (appFunction.isConnectingToInternet(this)
                    && appFunction.isNetworkAvailable(this)) {

                // Token age is measured in seconds, the same unit used when the stored time is
                // saved after login. For example, with a token stored at 1000 and an expiry of
                // 3600, a request at 4000 fetches directly, while one at 5000 logs in first.
                long recentTime = System.currentTimeMillis() / 1000;

                // nobody logged in (the terms need no login) or the stored token is still valid, otherwise log in again first
                if (myPreference.getAuthorizationToken().isEmpty() || recentTime - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {

                    new PostLibResponse(this, new CommonModel(), this, pars, header, postUrl, 0, true, true);

                } else {
                    // The login result comes back through onPostResponseComplete, which stores the
                    // new token and calls init again.
                    appFunction.callLoginAPI(this, this);
                }

            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }
        }



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {

        // Request code 0 is the terms request sent from init.
        if (requestCode == 0) {
            CommonModel data = (CommonModel) clsGson;

            if (data != null && data.success) {

                // The reply body is HTML, which Html.fromHtml converts to styled text for the
                // view.
                tvTermsCondition.setText(Html.fromHtml(data.data));
            } else if (data != null && data.responseCode == 102) {
                showAlertDialog(getResources().getString(R.string.common_102), "ok");
            } else if (data != null && data.responseCode == 103) {
                showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.common_103), "ok");
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
        } else if (requestCode == LOGIN_CODE) {
            // The new token, its lifetime and its type are saved, followed by the time they were
            // stored in seconds, which gives init's age check its starting point. init then runs
            // again and sends the terms request.
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");

                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTokenAccessType(data.token_type);

                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                init();

            } else {
                // A null login reply only shows a short toast, and no retry is made.
                Toast.makeText(this, "Please try again..", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Errors for either request are ignored here, so the text view keeps whatever it showed
     * before.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {

    }

    /**
     * Wraps the helper's four-argument dialog, passing this activity along with the message and
     * button label.
     */
    public void showAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");
    }


    /**
     * method to show the app version alert dialog
     */
    public void showAppVersionAlertDialog(String strTitle, String strMessage, String btnName) {
        appFunction.showAppVersionAlertDialog_com(this, strTitle, strMessage, btnName);
    }

    /**
     * When the screen is destroyed, the helper's directory is cleared and a garbage collection is
     * requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }
}
