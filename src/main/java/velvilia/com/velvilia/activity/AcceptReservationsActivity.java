/*
 * Shows the driver's accepted reservations in a list, loaded by a POST to the accepted-reservation
 * endpoint that sends the device id and a bearer token. onCreate, and onResume after a pause,
 * check connectivity and token age, and either fetch at once or first log in again through
 * AppFunction. Replies come back to onPostResponseComplete and are routed by request code: a login
 * reply stores the new token and repeats the fetch, and a data reply fills the list or shows the
 * empty indicator. Tapping a row hands that reservation to the map screen through the
 * AcceptedReservationDataHolder enum singleton.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import velvilia.com.velvilia.adapter.TripListAdapter;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AcceptReservationsActivity extends ActionBarActivity implements LibPostListner {

    private ListView lvAcceptedTrips;
    private AppFunction appFunction;
    private MyPreference myPreference;
    /**
     * Request codes that PostLibResponse hands back to onPostResponseComplete; routing between the
     * fetch and the login reply depends on the two values differing.
     */
    private int APIDATA = 0, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    /**
     * Backing list for the adapter; response handling only appends to it, so it must be cleared
     * before a repeat fetch or rows would show twice.
     */
    private ArrayList<AcceptedReservationModel.AccReservation> tripDataList = new ArrayList<>();
    private RelativeLayout rlNoAcceptedTrips;
    /**
     * Set in onPause so that onResume only refetches after a real pause, not on the first resume
     * that follows onCreate, which has already fetched.
     */
    private boolean isPaused = false;

    /**
     * Latest parsed reply; the row click listener reads the tapped reservation from its data by
     * position.
     */
    private AcceptedReservationModel reservedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_list);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.accept_reservation));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the request is built, since it creates the myPreference and appFunction
        // used just below.
        init();

        String postUrl = Constants.BASE_URL+Constants.ACCEPTEDRESERVATION_URL;
        Map<String,  Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String,String>header=new HashMap<>();
        header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
        if(appFunction.isConnectingToInternet(AcceptReservationsActivity.this) && appFunction.isNetworkAvailable(AcceptReservationsActivity.this)){
            // Token is fresh while seconds since it was stored stay below its lifetime; e.g.
            // stored at 1000 with lifetime 3600, now 4500 gives 3500 < 3600 and fetches, while now
            // 4700 gives 3700 and logs in first.
            if (((System.currentTimeMillis()/1000)-myPreference.getTimeWhenTokenStored())<(myPreference.getTokenExpireTime())) {
                new PostLibResponse(AcceptReservationsActivity.this, new AcceptedReservationModel(), this,pars,header,postUrl, APIDATA, true,true);
            } else {
                // Passes this activity as listener so its LOGIN_CODE branch can save the new token
                // and repeat the fetch.
                appFunction.callLoginAPI(AcceptReservationsActivity.this, this);
            }
        }else{
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    private void init() {
        myPreference = new MyPreference(AcceptReservationsActivity.this);
        appFunction = new AppFunction(AcceptReservationsActivity.this);
        lvAcceptedTrips = (ListView) findViewById(R.id.lvTrip_AcceptedReservation);
        rlNoAcceptedTrips = (RelativeLayout) findViewById(R.id.rlNoTripsIndicator_AcceptedReservation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
            if(appFunction.isConnectingToInternet(AcceptReservationsActivity.this) && appFunction.isNetworkAvailable(AcceptReservationsActivity.this)){
                // Emptied before the new reply's rows are appended below.
                tripDataList.clear();
                String postUrl = Constants.BASE_URL+Constants.ACCEPTEDRESERVATION_URL;
                Map<String,  Object> pars = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String,String>header=new HashMap<>();
                header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
                if (((System.currentTimeMillis()/1000)-myPreference.getTimeWhenTokenStored())<(myPreference.getTokenExpireTime())) {
                    new PostLibResponse(AcceptReservationsActivity.this, new AcceptedReservationModel(), this,pars,header,postUrl, APIDATA, true,true);
                } else {
                    appFunction.callLoginAPI(AcceptReservationsActivity.this, this);
                }
            }else{
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                // Old values are cleared, then replaced from the login reply; the stored time is
                // in seconds to match the freshness check used before each fetch.
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis()/1000);
                myPreference.setTokenAccessType(data.token_type);

                if(appFunction.isConnectingToInternet(AcceptReservationsActivity.this) && appFunction.isNetworkAvailable(AcceptReservationsActivity.this)){
                    String postUrl = Constants.BASE_URL+Constants.ACCEPTEDRESERVATION_URL;
                    Map<String,  Object> pars = new HashMap<>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    Map<String,String>header=new HashMap<>();
                    // Only with preferences present is the token header added and the fetch sent
                    // again under APIDATA.
                    if(myPreference!=null){
                        header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
                        new PostLibResponse(AcceptReservationsActivity.this, new AcceptedReservationModel(), this,pars,header,postUrl, APIDATA, true,true);
                    }
                }else{
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        } else if (requestCode == APIDATA) {
            reservedData = (AcceptedReservationModel) clsGson;
            // A null response (an empty or unreadable reply) falls to the generic message below.
            if (reservedData!=null&&reservedData.success) {
                // An empty list shows the no-trips indicator instead of the list.
                if (reservedData.data.size() > 0) {
                    lvAcceptedTrips.setVisibility(View.VISIBLE);
                    rlNoAcceptedTrips.setVisibility(View.GONE);
                    tripDataList.addAll(reservedData.data);
                    // Saves how many accepted reservations this reply held.
                    myPreference.setAcceptedCounter(reservedData.data.size());
                    // A new adapter is built over tripDataList on each reply.
                    lvAcceptedTrips.setAdapter(new TripListAdapter(AcceptReservationsActivity.this, tripDataList));
                    lvAcceptedTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent tripDetailIntent = new Intent(AcceptReservationsActivity.this, MapActivityParallax2nd.class);
                            tripDetailIntent.putExtra("position", position);
                            tripDetailIntent.putExtra("isFrom", "AcceptedReservation");
                            // Stores the tapped reservation, taken by position from the latest
                            // reply, in the shared holder before the detail screen starts.
                            AcceptedReservationDataHolder.setData(reservedData.data.get(position));
                            startActivity(tripDetailIntent);
                        }
                    });
                } else {
                    lvAcceptedTrips.setVisibility(View.GONE);
                    rlNoAcceptedTrips.setVisibility(View.VISIBLE);
                }
            } else {
                // Response code 102 shows its own message, and 103 opens the app-version dialog;
                // any other failure shows the common message.
                if (reservedData != null && reservedData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_102), "Ok");
                } else if (reservedData != null && reservedData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        }
    }

    /**
     * Only an error body that parses as JSON with a message equal to the denied text triggers a
     * fresh password login with the stored credentials, answered under LOGIN_CODE, which saves the
     * token and refetches. A non-JSON body or a missing "message" key throws and is swallowed by
     * the catch without any message.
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
                    // Sent without a header map, under LOGIN_CODE.
                    new PostLibResponse(AcceptReservationsActivity.this, new LoginModel(), AcceptReservationsActivity.this,pars,postUrl, LOGIN_CODE, false,true);
                }
            }
        } catch (Throwable tx) {

        }
    }

    /**
     * Forwards the message and button label to AppFunction's dialog with this activity as context.
     */
    public void showAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAlertDialog(message,naturalButtonName,AcceptReservationsActivity.this,"a");
    }

    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(AcceptReservationsActivity.this, title, message, naturalButtonName);
    }

    /**
     * Enum singleton holding one selected reservation so another activity can read it; each
     * setData replaces the previous one, and hasData is true once a non-null reservation is
     * stored.
     */
    public enum AcceptedReservationDataHolder{
        INSTANCE;
        private AcceptedReservationModel.AccReservation mTrip;
        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }
        public static void setData(AcceptedReservationModel.AccReservation trip) {
            if (INSTANCE.mTrip != null) {
                INSTANCE.mTrip = null;
            }
            INSTANCE.mTrip =(new AcceptedReservationModel()).new AccReservation();
            INSTANCE.mTrip = trip;
        }
        public static AcceptedReservationModel.AccReservation getData(){
            return INSTANCE.mTrip;
        }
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
    }}
