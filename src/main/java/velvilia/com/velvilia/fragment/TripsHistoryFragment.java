/*
 * Shows the driver's trip history as a list loaded page by page from the server, and drives the
 * on/off duty switch in the host activity's action bar. init wires the list, its adapter, the
 * load-more label and the switch, then asks for the first page. Every server reply comes back
 * through onPostResponseComplete or onPostResponseError and is routed by its request code: a login
 * reply stores the new token and asks again for the history page, a history reply appends a page,
 * and a duty reply updates the stored online state or puts the switch back. The paging fields
 * OFFSET, lastRecord, loadingMore and firstLoad are shared between the scroll listener, the
 * load-more tap and the reply handler. A tapped trip reaches the detail screen through the
 * TripHistoryDataHolder enum, not through the intent.
 */
package velvilia.com.velvilia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.activity.TripHistoryDetail;
import velvilia.com.velvilia.adapter.TripListAdapter;
import velvilia.com.velvilia.customview.MyTextViewLight;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.RestService;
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

public class TripsHistoryFragment extends Fragment implements LibPostListner {
    private View view;
    private AppFunction appFunction;
    /**
     * Request code for history pages; the reply handler tells these replies apart from login and
     * duty replies by comparing against this value and the two codes from RequestCode.
     */
    private int APIDATA = 0;
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    private ListView lvTrips;
    private TripListAdapter historyAdapter;
    private MyTextViewLight tvTripsHistoryLoadMore;
    /**
     * Paging window sent with every history request; each non-empty page moves OFFSET on by COUNT,
     * so requests ask for offsets 0, 20, 40 and so on.
     */
    private int OFFSET = 0, COUNT = 20;
    /**
     * Holds every page received so far, in arrival order, and is the list the adapter shows, so a
     * clicked row position indexes straight into it.
     */
    private final ArrayList<AccReservation> tripHistory = new ArrayList<>();
    private ArrayList<AccReservation> tripDataList = new ArrayList<>();
    /**
     * loadingMore is true from a load-more tap until the next history reply and keeps the label
     * hidden meanwhile; firstLoad turns true at the first history reply and gates the label;
     * lastRecord turns true after an empty page and stops further requests.
     */
    private boolean loadingMore = false;
    private boolean firstLoad = false;
    private boolean lastRecord = false;
    private RelativeLayout llAcceptedReservaion;
    private MyPreference myPreference;
    private RelativeLayout rlNoTrips;
    private TextView tvTitle, tvTitleMessage;
    private TextView tvOnOffDutyDisplay;
    private int ONOFFDUTY = RequestCode.ON_OFF_DUTY.getValue();
    private SwitchCompat switchCompat;
    /**
     * Kept in a field so the reply handlers can detach it, flip the switch without sending a new
     * duty request, and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener dutyListener;
    private TextView tvOnOffActionbar;
    private AlphaAnimation anim;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because init finds its child views through it, and init only runs later
        // from onViewCreated.
        view = inflater.inflate(R.layout.fragment_trip_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs before anim is built, which works because anim is only read inside the switch
        // listener, on a tap that comes after this method returns.
        init();


        anim = new AlphaAnimation(0.0f, 1.0f);

        anim.setDuration(800); //You can manage the time of the blink with this parameter

        // Fade-in from fully transparent to opaque, played on the action-bar duty label each time
        // a duty change is sent.
        anim.setStartOffset(20);

    }

    private void init() {
        myPreference = new MyPreference(getActivity());
        appFunction = new AppFunction(getActivity());
        rlNoTrips = (RelativeLayout) view.findViewById(R.id.llTripsHistoryMessage_drawer);
        tvTripsHistoryLoadMore = (MyTextViewLight) view.findViewById(R.id.tvTripsHistoryLoadMore);
        lvTrips = (ListView) view.findViewById(R.id.lvTripsHistory_drawer);

        // The list is shown and the empty-state panel hidden until the first reply decides which
        // of them fits.
        rlNoTrips.setVisibility(View.GONE);
        lvTrips.setVisibility(View.VISIBLE);

        tvTripsHistoryLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting this first keeps onScroll from showing the label again while the request
                // is in flight; the history reply clears it.
                loadingMore = true;
                performAPICall(true);
            }
        });

        lvTrips.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // One past the last visible row; with rows 14 to 19 visible out of 20, 14 + 6 = 20
                // equals the total, so the bottom has been reached.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // show the load-more button once the end of the list is reached
                if (firstLoad && lastInScreen == totalItemCount) {
                    if (!loadingMore) {
                        tvTripsHistoryLoadMore.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The adapter is given tripHistory itself, and each page reply passes the same list back
        // to it through updateTripsList.
        historyAdapter = new TripListAdapter(getActivity(), tripHistory, false);
        lvTrips.setAdapter(historyAdapter);

        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), TripHistoryDetail.class);
                intent.putExtra("position", position);
                intent.putExtra("isFrom", "TripHistory");
                // The trip object goes through the static holder before the activity starts, so
                // the detail screen can read it back; the intent carries only the position and the
                // source tag.
                TripHistoryDataHolder.setData(tripHistory.get(position));
                startActivity(intent);

            }
        });


        // Both views belong to the hosting activity's action bar, and the label is first set to
        // match the switch's current state.
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);
        if (switchCompat.isChecked()) {
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
        }

        switchCompat.setOnCheckedChangeListener(dutyListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // A duty change is only sent when both network checks pass; otherwise the else
                // branch puts the switch back and shows the internet alert.
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    if (!myPreference.getISDriverSuspended()) {
                        tvOnOffActionbar.startAnimation(anim);
                        String postUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;

                        Map<String, Object> pars = new HashMap<>();
                        // The flag goes to the server as the text "true" or "false", built by
                        // string concatenation.
                        pars.put("OnDuty", "" + isChecked);
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                        Map<String, String> header = new HashMap<>();
                        if (myPreference != null) {
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            // Stored time and expiry are both in seconds. With the token stored at
                            // 1000 and expiry 3600, a request goes out until 4599; from 4600 a
                            // login runs first and then sends this duty change.
                            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                                // Sent without a progress dialog; the reply comes back with the
                                // ONOFFDUTY code.
                                new PostLibResponse(TripsHistoryFragment.this, new DriverDetailModel(), getActivity(), pars, header, postUrl, ONOFFDUTY, false, true);
                            } else {
                                new AuthTokenHandler(getActivity(), myPreference, appFunction, TripsHistoryFragment.this, RestService.ON_OFF_DUTY, pars).handleAuthTokenExpiration();
                            }
                        }
                        // The label follows the tap right away, before the server answers; a
                        // failed reply puts the switch back in onPostResponseComplete or
                        // onPostResponseError.
                        if (isChecked) {
                            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                        } else {
                            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                        }
                    } else if (myPreference.getISDriverSuspended() && !isChecked) {
                        switchCompat.setChecked(false);
                        tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                    } else if (myPreference.getISDriverSuspended() && isChecked) {
                        showDriverSuspendUnsuspendDialog();
                    }
                } else {
                    // The switch is set back to the state it had before the tap, since no request
                    // can go out.
                    if (isChecked)
                        switchCompat.setChecked(false);
                    else
                        switchCompat.setChecked(true);
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });


        // First page load, with a progress dialog, each time the view is created.
        if (appFunction != null && appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            performAPICall(true);
        } else {
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    private void showDriverSuspendUnsuspendDialog() {
        try {
            appFunction.showAlertDialog_SS("You are suspended!", "You can\u2019t go On Duty until your admin removes your suspension.", "OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performAPICall(boolean showProgress) {
        // Once an empty page has arrived, every later call does nothing, so scrolling or tapping
        // load-more cannot ask past the end.
        if (!lastRecord) {
            String postUrl = Constants.BASE_URL + Constants.TRIP_HISTORY_URL;
            Map<String, Object> pars = new HashMap<>();
            pars.put("count", COUNT);
            pars.put("offset", OFFSET);
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
            // Same token-age test as for duty changes: stored time and expiry are both in seconds,
            // and an expired token leads to a login instead of this request.
            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                new PostLibResponse(TripsHistoryFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, showProgress, true);
            } else {
                // This fragment is passed as the listener, and no history request is sent on this
                // path.
                appFunction.callLoginAPI(getActivity(), TripsHistoryFragment.this);
            }
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // Every reply is routed by the request code it was sent with; a code matching none of the
        // three is ignored.
        if (requestCode == LOGIN_CODE) {
            LoginModel loginModel = (LoginModel) clsGson;
            if (loginModel != null) {
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");
                // Stored in seconds so it can be compared with currentTimeMillis() / 1000 in the
                // token-age checks.
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                myPreference.setAuthorizationToken(loginModel.access_token);
                myPreference.setTokenExpireTime(loginModel.expires_in);
                myPreference.setTokenAccessType(loginModel.token_type);
                if (appFunction != null && appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    // This request after a fresh login asks again for the page that was refused.
                    String postUrl = Constants.BASE_URL + Constants.TRIP_HISTORY_URL;
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("count", COUNT);
                    pars.put("offset", OFFSET);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    // The stored time was just set, so with expires_in at 3600 the age is about 0
                    // and the page request goes out; only an expiry of 0 or less would lead to
                    // another login.
                    if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(TripsHistoryFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), TripsHistoryFragment.this);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        } else if (requestCode == APIDATA) {
            // Any history reply, good or bad, ends a pending load-more and marks the first load as
            // done, which lets onScroll show the label from now on.
            loadingMore = false;
            if (!firstLoad) {
                firstLoad = true;
            }
            AcceptedReservationModel historyData = (AcceptedReservationModel) clsGson;
            if (historyData != null && historyData.success) {
                if (historyData.data.size() > 0) {
                    // OFFSET only moves when rows arrived, so a failed reply leaves it in place
                    // and the same page is asked for again next time.
                    OFFSET += COUNT;
                    tripHistory.addAll(historyData.data);
                    ((TripListAdapter) lvTrips.getAdapter()).updateTripsList(tripHistory);
                } else {
                    // An empty page marks the end; performAPICall sends nothing after this.
                    lastRecord = true;
                }
                // The empty-state panel only shows when no page so far has held any trip.
                if (tripHistory.size() == 0) {
                    lvTrips.setVisibility(View.GONE);
                    rlNoTrips.setVisibility(View.VISIBLE);
                } else {
                    lvTrips.setVisibility(View.VISIBLE);
                    rlNoTrips.setVisibility(View.GONE);
                }
            } else if (historyData != null && historyData.responseCode == 102) {
                showAlertDialog(getResources().getString(R.string.common_102), "ok");
            } else if (historyData != null && historyData.responseCode == 103) {
                showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
            // The label is hidden after every history reply and shows again only when onScroll
            // next finds the list scrolled to its end.
            tvTripsHistoryLoadMore.setVisibility(View.GONE);

        } else if (requestCode == ONOFFDUTY) {
            DriverDetailModel driverDetailModel = (DriverDetailModel) clsGson;
            // The switch already shows the state the driver tapped, so its current value tells
            // whether this success went off duty or on duty.
            if (driverDetailModel != null && driverDetailModel.success && !switchCompat.isChecked()) {
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");
                myPreference.setISDriverOnline(false);
                // Without the permission from checkPermission, LocationOffActivity opens; with it,
                // the host activity's Google API client is disconnected here and reconnected in
                // the on-duty branch below.
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
                }
            } else if (driverDetailModel != null && driverDetailModel.success && switchCompat.isChecked()) {
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
                myPreference.setISDriverOnline(true);
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
                }
            } else if (driverDetailModel == null || !driverDetailModel.success) {
                // On failure the switch is flipped back to its state before the tap, with the
                // online flag kept in step; the listener is off meanwhile, so nothing is sent.
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                // Code 11 leaves the switch off whatever its state and marks the driver suspended,
                // so later taps on the switch only show the suspension dialog.
                if (driverDetailModel != null && driverDetailModel.responseCode == 11) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverSuspended(true);
                } else if (driverDetailModel != null && driverDetailModel.responseCode == 12) {
                    appFunction.showAlertDialog("A driver can\u2019t change status of duty with an active trip", "ok");
                } else if (driverDetailModel != null && driverDetailModel.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (driverDetailModel != null && driverDetailModel.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
                // Attached again only after every programmatic change above, so none of them sends
                // another duty request.
                switchCompat.setOnCheckedChangeListener(dutyListener);
            }
        }
    }

    @Override
    public void onPostResponseError(String error, int requestCode) {
        try {
            JSONObject obj = new JSONObject(error);

            // Only this exact message text starts a new login with the stored credentials; any
            // other error undoes a duty tap, or ends a history load and says so.
            if (obj != null && obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                // Login is posted with the stored e-mail, password and device details, and its
                // reply comes back with LOGIN_CODE to onPostResponseComplete, which stores the new
                // token and asks again for the history page.
                String postUrl = Constants.BASE_URL + "Login";

                Map<String, Object> pars = new HashMap<>();
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    new PostLibResponse(this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            } else {
                // The empty text cannot be parsed as a JSON object, so the nested call lands in
                // its catch branch; an error text without a "message" key also ends up there,
                // because get then throws.
                onPostResponseError("", requestCode); // any other error is handled like one without a readable reply
            }
        } catch (Throwable throwable1) {
            // A failed duty request flips the switch back with the listener detached, so nothing
            // is resent; any other request code clears loadingMore and shows the common message.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                } else {
                    switchCompat.setChecked(true);
                }
                switchCompat.setOnCheckedChangeListener(dutyListener);
            } else {
                loadingMore = false;
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
        }
    }

    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        // Passes this fragment's activity on with the title, message and button label.
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    public void showAlertDialog(String message, String naturalButtonName) {
        // Same message dialog as appFunction.showAlertDialog, with this fragment's activity and
        // the "f" flag added.
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks AppFunction to clear its directory when the fragment is destroyed, then requests a
        // garbage-collection pass.
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }

    //store and get data from one activity to another activity
    public enum TripHistoryDataHolder {

        /**
         * Single instance that holds the one trip passed from this list to the detail screen; each
         * new setData replaces the previous trip.
         */
        INSTANCE;
        private AccReservation mTrip;

        /**
         * True once a trip has been set; nothing in this code clears the field again.
         */
        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }

        /**
         * Static, so the click handler can store a trip without any reference to the instance; the
         * object built just before it is overwritten by the trip that was passed in.
         */
        public static void setData(AccReservation trip) {
            if (INSTANCE.mTrip != null) {
                INSTANCE.mTrip = null;
            }
            INSTANCE.mTrip = (new AcceptedReservationModel()).new AccReservation();
            INSTANCE.mTrip = trip;
        }

        public static AccReservation getData() {
            // Returns the stored trip itself, or null if nothing has been set.
            return INSTANCE.mTrip;
        }
    }
}
