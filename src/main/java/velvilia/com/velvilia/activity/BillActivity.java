/*
 * Final step of a trip: the driver confirms the bill amount, prefilled from the intent's initial
 * price, then gives a star rating. OK checks the amount and swaps the amount panel for the rating
 * panel. Done posts trip id, bill, whole-number rating and device id to the trip-completed
 * endpoint with a bearer token. Back is blocked until the server reports success, which sets
 * isTripCompleted and then leaves the screen. An expired token, or an error saying authorization
 * was denied, starts a login whose reply saves the new token and submits the completion again.
 */
package velvilia.com.velvilia.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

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

import org.json.JSONObject;

public class BillActivity extends ActionBarActivity implements LibPostListner {

    private EditText etBillAmount;
    private InputMethodManager inputMethodManager;
    private AppFunction appFunction;
    private CardView btnBillOk, btnDoneBill;
    private LinearLayout llBillAmount;
    private RelativeLayout llRating;
    private RatingBar ratingBar;
    private MyPreference myPreference;
    /**
     * Both come from intent extras in onCreate and must be read before init, which uses
     * tripInitialPrice to prefill the amount.
     */
    private String tripId, tripInitialPrice;

    /**
     * Request codes echoed back by PostLibResponse to tell the completion reply from the login
     * reply.
     */
    private int BILLDATA = 0, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    /**
     * isInitiallyAvailable makes the first text change replace the prefilled price;
     * isTripCompleted is the gate that lets back navigation close the screen.
     */
    private boolean isInitiallyAvailable = true, isTripCompleted = false;;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.bill));
        setSupportActionBar(toolbar);
        // No home button is shown, matching the rule that the screen cannot be left before
        // completion.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        tripId = getIntent().getStringExtra("tripId");
        tripInitialPrice = getIntent().getStringExtra("tripInitialPrice");
        init();
    }

    private void init() {
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(BillActivity.this);
        llBillAmount = (LinearLayout) findViewById(R.id.llBillAmount);
        llRating = (RelativeLayout) findViewById(R.id.llBillRating);
        etBillAmount = (EditText) findViewById(R.id.etAmount_bill);
        // A null or empty initial price prefills "0"; the text listener is added only at the end
        // of init, so this prefill does not use up the first-change replacement.
        if(tripInitialPrice!=null&&!tripInitialPrice.equalsIgnoreCase("")) {
            etBillAmount.setText(tripInitialPrice);
        }else{
            etBillAmount.setText("0");
        }
        etBillAmount.setFocusable(true);
        // Puts the cursor after the prefilled text.
        etBillAmount.setSelection(etBillAmount.getText().length());
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        btnBillOk = (CardView) findViewById(R.id.btnOK_bill);
        btnDoneBill = (CardView) findViewById(R.id.btnDone_billRating);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar_bill);
        // Layer 2 of a RatingBar's progress drawable is the filled-star layer, so only the
        // selected stars are tinted yellow.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_yellow), PorterDuff.Mode.SRC_ATOP);

        btnBillOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount must be non-blank and parse to more than zero. Text that is not a
                // number, such as a lone ".", counts as no amount.
                float amount = 0;
                try {
                    amount = Float.parseFloat(etBillAmount.getText().toString().trim());
                } catch (NumberFormatException e) {
                }
                // E.g. "12.5" passes, while "0", "-3" or "." (which fails to parse and stays 0)
                // show the alert and keep the amount panel.
                if (!etBillAmount.getText().toString().trim().isEmpty() && amount > 0) {
                    appFunction.hideSoftKeyboard();
                    llBillAmount.setVisibility(View.GONE);
                    llRating.setVisibility(View.VISIBLE);
                    toolbar.setTitle(getResources().getString(R.string.trip_completed));
                } else {
                    appFunction.showAlertDialog("You need to enter the trip amount to proceed.", "ok");
                }
            }
        });

        etBillAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also fires onTextChanged, so a tap before any typing uses up
                // the first-change replacement with an empty edit.
                etBillAmount.setText("");
            }
        });

        btnDoneBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero stars means no rating was given, and the request is not sent.
                if (ratingBar.getRating() > 0) {
                    String completedUrl = Constants.BASE_URL + Constants.TRIP_COMPLETED;
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("IdTrip", "" + tripId);
                    pars.put("Bill", "" + etBillAmount.getText().toString().trim());
                    // The float rating goes through a string and a double and is cast to int, so
                    // 4.5 stars is sent as "4".
                    pars.put("Rate", "" + ((int) Double.parseDouble("" + ratingBar.getRating())));
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    Map<String, String> header = new HashMap<>();

                    if (appFunction.isConnectingToInternet(BillActivity.this) && appFunction.isNetworkAvailable(BillActivity.this)) {
                        if (myPreference != null) {
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            // Same freshness check as elsewhere: seconds since the token was
                            // stored must stay below its lifetime in seconds.
                            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < (myPreference.getTokenExpireTime())) {
                                new PostLibResponse(BillActivity.this, new CommonModel(), BillActivity.this, pars, header, completedUrl, BILLDATA, true, true);
                            } else {
                                // The login reply arrives in the LOGIN_CODE branch, which
                                // resubmits the completion.
                                appFunction.callLoginAPI(BillActivity.this, BillActivity.this);
                            }
                        }
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }else{
                    appFunction.showAlertDialog("Please rate driver to proceed.","ok");
                }
            }
        });

        etBillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first text change replaces the prefilled price with what was typed, so the
                // first keystroke wipes the price but stays. Because setText itself fires this
                // callback, the flag is cleared before it to stop a loop.
                if (BillActivity.this.isInitiallyAvailable) {
                    isInitiallyAvailable = false;
                    // E.g. with "25" prefilled and the driver typing 7 at the end, s is "257",
                    // start 2 and count 1, so the field becomes "7".
                    etBillAmount.setText(s.subSequence(start, start + count).toString());
                    etBillAmount.setSelection(etBillAmount.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        Log.d("BillActivity", "KEYBOARD HIDE");
        super.onResume();
    }

    /**
     * Hides the soft keyboard for the focused view; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back, including the toolbar home item routed here, is swallowed until a completion reply has
     * set isTripCompleted.
     */
    @Override
    public void onBackPressed() {
        if (isTripCompleted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // The login reply stores the token in seconds, then rebuilds the completion parameters
        // from the current amount and rating.
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                myPreference.setTokenAccessType(data.token_type);

                String completedUrl = Constants.BASE_URL + Constants.TRIP_COMPLETED;
                Map<String, Object> pars = new HashMap<>();
                pars.put("idTrip", "" + tripId);
                pars.put("Bill", "" + etBillAmount.getText().toString().trim());
                pars.put("Rate", "" + ((int) Double.parseDouble("" + ratingBar.getRating())));
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<>();

                // This goes through the same gate, so it only leaves the screen if isTripCompleted
                // is already true.
                onBackPressed();
                if (appFunction.isConnectingToInternet(BillActivity.this) && appFunction.isNetworkAvailable(BillActivity.this)) {
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        // With the store time just set, the difference is about zero, so this
                        // passes whenever the returned lifetime is positive.
                        if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < (myPreference.getTokenExpireTime())) {
                            new PostLibResponse(BillActivity.this, new CommonModel(), BillActivity.this, pars, header, completedUrl, BILLDATA, true, true);
                        } else {
                            appFunction.callLoginAPI(BillActivity.this, BillActivity.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        } else if (requestCode == BILLDATA) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    // The flag must be set before onBackPressed, or the gate would swallow the
                    // call and the screen would stay open.
                    isTripCompleted = true;
                    onBackPressed();
                } else {
                    // Each known failure code gets its own alert, and any other code gets the
                    // common message; a null reply shows nothing.
                    if (data.responseCode == 10){
                        // Uses this activity's two-argument helper, which passes the activity as
                        // context to AppFunction.
                        showAlertDialog("Trip not found","ok");
                    }else if (data.responseCode == 11) {
                        appFunction.showAlertDialog("Trip not in 'on trip' status", "ok");
                    }else if (data.responseCode == 12) {
                        appFunction.showAlertDialog(" Invalid rate (0=undefined, 1-5)", "ok");
                    }else if (data.responseCode == 14) {
                            appFunction.showAlertDialog("Driver can't complete Trip because driver is not ontrip","ok");
                    }else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "Ok");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        }
    }

    /**
     * Same re-login rule as the other screens: only a JSON error body whose message is the denied
     * text starts a password login under LOGIN_CODE.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                {
                    String postUrl = Constants.BASE_URL+"Login";
                    Map<String, Object>pars=new HashMap<>();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("platform", Constants.PREF_PLATFORM);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    new PostLibResponse(BillActivity.this, new LoginModel(), BillActivity.this,pars,postUrl, LOGIN_CODE, false,true);
                }
            }
        } catch (Throwable tx) {
            // JSONObject.get throws when "message" is absent, so a JSON body without that key is
            // also logged here as malformed.
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    /**
     * Forwards the title, message and button label to AppFunction's app-version dialog.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(BillActivity.this, title, message, naturalButtonName);
    }

    public void showAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName,BillActivity.this,"a");
    }

    /**
     * Clears a directory through AppFunction when the screen is destroyed, then asks the runtime
     * for a garbage collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }
}
