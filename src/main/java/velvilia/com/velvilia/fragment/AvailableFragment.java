/*
 * Shows the driver's list of available trips, loaded 20 at a time from the available-trips
 * endpoint and kept current by a poll every 10 seconds, by pulls on the swipe layout and by
 * trip-notification broadcasts; it also drives the on/off duty switch and the accepted-reservation
 * banner. Every request goes out through PostLibResponse with a request code, and every answer
 * comes back to onPostResponseComplete or onPostResponseError, which branch on that code. The load
 * paths share availTripList, OFFSET and isLoadedNew, and merge responses into the list by trip id.
 * Before each request the stored token's age is checked; a stale token triggers a login instead,
 * and the login response stores the new token and reloads the first page. init, run from
 * onViewCreated, binds the widgets that the response handlers and banner methods later use.
 */
package velvilia.com.velvilia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.AcceptReservationsActivity;
import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.activity.MapActivityParallax2nd;
import velvilia.com.velvilia.activity.MapActivityParallaxForActivTrip;
import velvilia.com.velvilia.activity.getDataFromFragment;
import velvilia.com.velvilia.adapter.TripListAdapter;
import velvilia.com.velvilia.dialogs.DialogHandler;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.notifications.NotificationConstants;
import velvilia.com.velvilia.notifications.NotificationDataMapper;
import velvilia.com.velvilia.notifications.NotificationLocator;
import velvilia.com.velvilia.notifications.ShowNotificationListener;
import velvilia.com.velvilia.notifications.TripNotificationManager;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.reservations.ReservationManager;
import velvilia.com.velvilia.reservations.ReservationTimerService;
import velvilia.com.velvilia.restservices.RestService;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.trip.TripData;
import velvilia.com.velvilia.trip.TripDataManager;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One object serves as network listener, duty-switch listener, swipe-refresh listener, location
 * listener, trip-notification listener and reservation listener, so every callback reads and
 * writes the same fields on the same instance.
 */
public class AvailableFragment extends Fragment implements LibPostListner, CompoundButton.OnCheckedChangeListener, SwipyRefreshLayout.OnRefreshListener, DriverLocationChanged, ShowNotificationListener, ReservationManager.ReservationManagerListener {

    /**
     * Log tag used when the reservation countdown service is started or stopped.
     */
    private static final String TAG = "AvailableFragment";
    private View view;
    /**
     * The host activity, cast in onAttach; after each load or merge it receives the whole
     * availTripList through fromAvailableFragment.
     */
    private getDataFromFragment mGetDataFromFragment;
    /**
     * Last response of the APIDATA, APIDATAMORE or DIRECT_DATA requests; onItemClickMethodByTripID
     * searches this object's data, not availTripList.
     */
    private AcceptedReservationModel tripData;
    /**
     * Last accepted-reservations response; the warning alert and goToReservationDetails read its
     * data to find the reservation that is due.
     */
    private AcceptedReservationModel reservedData;
    /**
     * Footer row with a progress bar; init adds it to the list hidden, and the APIDATAMORE and
     * REFRESHTRIPSAPI responses remove it.
     */
    private View footerView;
    private SwipyRefreshLayout swipeLayout;
    private TextView tvTitle;
    private TextView tvTitleMessage;
    private TextView tvAcceptedReservationTitle;
    private TextView tvAcceptedReservationCounter;
    private ImageView reservationAlertIcon;
    private RelativeLayout rlNoTrips;
    private RelativeLayout llAcceptedReservation;
    private ListView lvTrips;
    private TripListAdapter availableAdapter;
    private AppFunction appFunction;
    private MyPreference myPreference;
    /**
     * Visibility flags written by setMenuVisibility and setUserVisibleHint; myUIUpdate acts only
     * when isFragmentResume and isFragmentOnCreated are both true, and the banner methods return
     * early unless isFragmentVisible is true.
     */
    private boolean isFragmentResume = false;
    private boolean isFragmentVisible = false;
    private boolean isFragmentOnCreated = false;
    /**
     * Request codes sent with each call and tested one after another in onPostResponseComplete;
     * two equal codes would route a response to whichever branch is tested first, so these must
     * stay distinct from each other and from ONOFFDUTY and LOGIN_CODE.
     */
    private int APIDATA = 0;
    private int ONOFFDUTY = RequestCode.ON_OFF_DUTY.getValue();
    /**
     * A successful response with this code opens the trip whose id is in tripID.
     */
    private int DIRECT_DATA = 2;
    private int ACCRESDATA = 3;
    private int APIDATAMORE = 4;
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    /**
     * Page length sent as "Count"; the paging arithmetic treats a list size that is a multiple of
     * it as a sign that another full page may exist.
     */
    private int PAGE_SIZE = 20;
    /**
     * Start index sent as "Offset"; each refresh path moves it by its own rule, so its value
     * depends on which path ran last.
     */
    private int OFFSET = 0;
    /**
     * Code for the 10-second poll, whose response merges into the list instead of rebuilding it.
     */
    private int REFRESHTRIPSAPI = 12;
    private TextView tvOnOffActionbar;
    private TextView tvOnOffDutyDisplay;
    private SwitchCompat switchCompat;
    private AlphaAnimation anim;
    /**
     * Rows shown in the list; each adapter is built over this same instance, and the host activity
     * gets the same reference, so changes to it are seen by both.
     */
    private ArrayList<AcceptedReservationModel.AccReservation> availTripList = new ArrayList<>();
    /**
     * Trip id opened by the DIRECT_DATA response.
     */
    private int tripID;
    private boolean isFromTripDetail = false;
    /**
     * Set in onPause and cleared in onResume; setUserVisibleHint skips its forced reload while it
     * is set.
     */
    private boolean isFragmentPaused = false;
    /**
     * True for load-more requests; the APIDATAMORE response then scrolls to the last row so the
     * new rows are in view.
     */
    private boolean isLoadedNew = false;
    /**
     * Reset for every new view in onCreateView and set once an adapter is attached;
     * onDriverLocationChanged only touches the adapter when it is set.
     */
    private boolean tripListInitialized;
    private Activity activity;
    /**
     * Created with no arguments, so it runs refreshRunnable on the looper of the thread that
     * builds the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * 10000 ms, so one poll every 10 seconds while the fragment is resumed.
     */
    int delay = 10000; //milliseconds

    /**
     * Self-repeating poll: onResume posts it, each run posts the next run, and onPause and
     * onDestroy remove the pending one to end the chain.
     */
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // A failure inside one refresh is only printed, so the re-post below still runs and
            // polling continues.
            try {
                //refresh the available trips list
                refreshTripsPeriodically();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-posting from inside run keeps a single pending callback per chain;
            // removeCallbacks on this runnable therefore stops the whole loop.
            mHandler.postDelayed(this, delay);

        }
    };

    /**
     * Receives trip-notification broadcasts through LocalBroadcastManager, registered in onCreate
     * for the action named by text_available_notification.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Must be a decimal integer string; Integer.valueOf below throws NumberFormatException
            // when it is missing or not numeric, and the broadcast is then not handled.
            String notification_type = intent.getStringExtra("notification_type");

            TripNotificationManager tripNotificationManager = NotificationLocator.getInstance().getTripNotificationManager();

            // Types the trip notification manager accepts are passed to it with this fragment as
            // the ShowNotificationListener, so its show and dismiss callbacks come back here; type
            // "4" additionally loads the next page through newDataLoad.
            if (tripNotificationManager.canHandleNotification(Integer.valueOf(notification_type))) {

                String tripId = intent.getStringExtra("trip_id");
                NotificationData notificationData = NotificationDataMapper.getInstance().mapBundleToNotificationData(intent.getExtras());

                tripNotificationManager.notificationReceived(Integer.valueOf(notification_type), tripId, notificationData, getActivity(), myPreference, AvailableFragment.this);

                //Load the data again

                if (notification_type.equalsIgnoreCase("4")) {
                    newDataLoad();
                }
            } else if (notification_type.equalsIgnoreCase("5")
                    || notification_type.equalsIgnoreCase("6")
                    || notification_type.equalsIgnoreCase("7")) {

                // Types "5", "6" and "7" must carry a trip_id extra; it is compared with the
                // current reservation id before the list is reloaded.
                String tripId = intent.getStringExtra("trip_id");

                if (tripId.equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                    // A broadcast for the reservation being counted down tells the reservation
                    // manager it is cancelled.
                    ReservationManager.getInstance().reservationCancelled();
                }

                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

                    // Writing "no" here keeps setUserVisibleHint from firing its own first-page
                    // reload on the next visibility change.
                    myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "no");

                    // Offset advances a full page only when the list holds a multiple of 20 above
                    // 20 (40, 60, ...); otherwise the list is cleared and reloaded from the first
                    // page.
                    if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = 0;
                        // With 20 rows the size is not above PAGE_SIZE, so the list is cleared and
                        // OFFSET 0 requests the first page again; the APIDATAMORE merge then
                        // rebuilds the list from that page.
                        availTripList.clear();
                    }

                    String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    Map<String, String> header = new HashMap<String, String>();
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        // Token check shared by every request here: seconds now minus seconds at
                        // storage must be below the lifetime; stored at 1000 with a 3600 lifetime,
                        // the call goes out at 4500 (age 3500) but at 4600 (age 3600) the login
                        // call runs instead.
                        if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                        } else {
                            // The trip request is not retried here; the login response, handled
                            // under LOGIN_CODE, stores the new token and reloads the first page.
                            appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered on the activity in onCreate for the countdown hide action; hiding the banner also
     * clears the reservation id in ReservationManager.
     */
    private BroadcastReceiver hideBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideReservationWarning();
        }
    };
    /**
     * Activity-level receiver for the countdown show action, registered in onCreate next to
     * hideBannerReceiver.
     */
    private BroadcastReceiver showBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In seconds, as ReservationTimerService counts: the banner closes when the
            // reservation is due.
            showReservationWarningBannerAndCloseAfterTime(ReservationManager.WARNING_SECONDS);
        }
    };

    /**
     * Built once on the first warning and then shown again for later reservations, so its
     * positive-button handler is set up only once.
     */
    private AlertDialog mReservationWarningAlertDialog;
    /**
     * True while a new-trip notification is on screen; showReservationWarningAlert does not open
     * the reservation alert while it is set.
     */
    private boolean mIsShowingNewTripNotification;

    /**
     * Stores the given text in the arguments bundle under "msg".
     */
    public static AvailableFragment newInstance(String text) {
        AvailableFragment f = new AvailableFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    /**
     * A pull from the top reloads the first page and replaces the list; a pull from the bottom
     * asks for the next page and appends it; without a connection either direction only shows the
     * internet alert.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        if (myPreference != null) {

            String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
            Map<String, Object> pars = new HashMap<String, Object>();
            Map<String, String> header = new HashMap<String, String>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            if (direction == SwipyRefreshLayoutDirection.TOP) {

                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

                    // No scroll to the end after a full reload.
                    isLoadedNew = false;
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", 0);
                    // The APIDATA response clears the list again before filling it, so the rows
                    // are gone until the response arrives.
                    availTripList.clear();
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            } else {

                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    // The APIDATAMORE response will scroll to the last row.
                    isLoadedNew = true;
                    //Handle less then equal to 20 messages
                    if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0) {
                        // With 40 rows and OFFSET 20 the next request starts at 40; with 33 rows
                        // the else branch sets OFFSET to 33, and with exactly 20 rows it sets 20.
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = availTripList.size();
                    }

                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        }
    }

    /**
     * Re-requests the page at OFFSET every poll and merges the answer, updating trips already
     * shown and adding new ones; OFFSET moves forward only while a later full page is already in
     * the list.
     */
    private void refreshTripsPeriodically() {

        // Offline polls are skipped without an alert, so the 10-second loop shows no dialog.
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            // Polling never scrolls the list.
            isLoadedNew = false;
            //Handle less then equal to 20 messages; the offset moves only up to the list's last page
            if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0 && OFFSET + PAGE_SIZE < availTripList.size()) {
                OFFSET = OFFSET + PAGE_SIZE;
            }
            String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
            Map<String, Object> pars = new HashMap<String, Object>();
            Map<String, String> header = new HashMap<String, String>();

            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            pars.put("Count", PAGE_SIZE);
            pars.put("Offset", OFFSET);

            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
            if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, REFRESHTRIPSAPI, false, true);
            } else {
                appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
            }
        }
    }

    /**
     * Registers the notification receiver with LocalBroadcastManager and the two banner receivers
     * on the activity; onDestroy unregisters all three from the same places.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register the notification and banner receivers
        IntentFilter iff = new IntentFilter(getString(R.string.text_available_notification));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);

        getActivity().registerReceiver(hideBannerReceiver, new IntentFilter("com.velvilia.countdown_hide_banner"));
        getActivity().registerReceiver(showBannerReceiver, new IntentFilter("com.velvilia.countdown_show_banner"));
    }

    /**
     * Creates the preference wrapper that init and the request code read; tripListInitialized is
     * reset because the new view has no adapter yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_available, container, false);
        myPreference = new MyPreference(getActivity());
        tripListInitialized = false;

        return view;
    }

    /**
     * The host must implement getDataFromFragment, otherwise the ClassCastException is rethrown
     * with the context's name; the stored activity is later used by the banner and countdown
     * methods.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGetDataFromFragment = (getDataFromFragment) context;
            activity = (Activity) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Marks every trip's distance and time as not loaded, then hands the list back to the adapter
     * so it redraws with the cleared flags.
     */
    @Override
    public void onDriverLocationChanged() {
        for (AcceptedReservationModel.AccReservation trip : availTripList) {
            trip.distanceTimeLoaded = false;
        }
        // The adapter update runs only after an adapter was attached and only when the list
        // reports a TripListAdapter.
        if (tripListInitialized && lvTrips.getAdapter() instanceof TripListAdapter) {
            ((TripListAdapter) lvTrips.getAdapter()).updateTripsList(availTripList);
        }
    }

    /**
     * Called when a new-trip notification appears, so the reservation alert waits until it is
     * dismissed.
     */
    @Override
    public void newTripNotificationShowed() {
        mIsShowingNewTripNotification = true;
    }

    /**
     * After a notification closes, an accepted, non-reservation trip with a successful response
     * opens the active-trip screen; every other outcome reloads trips so the list reflects the
     * change.
     */
    @Override
    public void newTripNotificationDismissed(int notificationType, boolean accepted, int tripId, boolean isReservation, boolean responseSuccess) {
        mIsShowingNewTripNotification = false;
        // A dismissed reservation warning notification leaves the banner in its alert style.
        if (notificationType == NotificationConstants.RESERVATION_WARNING_NOTIFICATION_ID) {
            showReservationWarning();
        }
        // Starting an activity or reading resources needs the fragment attached, so nothing below
        // runs once it is detached.
        if (isAdded()) {
            if (accepted && !isReservation && responseSuccess) {

                Intent activeTripIntent = new Intent(getActivity(), MapActivityParallaxForActivTrip.class);
                // The trip id goes in the extra as a string.
                activeTripIntent.putExtra("activeTrip", "" + tripId);
                startActivity(activeTripIntent);
            } else {

                // On notification reload data
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

                    isLoadedNew = true;
                    //Handle less then equal to 20 messages
                    if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0) {
                        // OFFSET moves only for a full multiple of 20 above 20; otherwise it keeps
                        // its last value, unlike newDataLoad, which sets it to the list size.
                        OFFSET = OFFSET + PAGE_SIZE;
                    }

                    String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    Map<String, String> header = new HashMap<String, String>();
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                        } else {
                            appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        }
    }

    /**
     * Same page rule as a bottom pull: 40 rows move OFFSET by 20, any other size sets OFFSET to
     * the size; offline it does nothing and shows no alert.
     */
    private void newDataLoad() {
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            isLoadedNew = true;
            //Handle less then equal to 20 messages
            if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0) {
                OFFSET = OFFSET + PAGE_SIZE;
            } else {
                OFFSET = availTripList.size();
            }

            String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
            Map<String, Object> pars = new HashMap<String, Object>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            pars.put("Count", PAGE_SIZE);
            pars.put("Offset", OFFSET);
            Map<String, String> header = new HashMap<String, String>();
            if (myPreference != null) {
                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                } else {
                    appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                }
            }
        }
    }

    /**
     * Switches the banner to its alert colours, medium font and alert icon; the null check covers
     * broadcasts and callbacks that arrive after the fragment is detached, and the widgets come
     * from init.
     */
    private void showReservationWarning() {
        Activity activity = getActivity();
        if (activity != null) {
            llAcceptedReservation.setBackgroundColor(ContextCompat.getColor(activity, R.color.reservation_alert_color));
            String fontPath = "Roboto-Medium.ttf";
            // The font is loaded from the app's assets on each call.
            Typeface tf = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontPath);
            tvAcceptedReservationTitle.setTypeface(tf);
            tvAcceptedReservationTitle.setTextColor(Color.WHITE);
            tvAcceptedReservationCounter.setTypeface(tf);
            tvAcceptedReservationCounter.setTextColor(Color.WHITE);
            reservationAlertIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the banner's plain style and clears the reservation id, so a later cancel broadcast
     * for that reservation no longer matches in mMessageReceiver.
     */
    private void hideReservationWarning() {
        Activity activity = getActivity();
        if (activity != null) {
            ReservationManager.getInstance().clearReservationId();
            llAcceptedReservation.setBackgroundColor(Color.WHITE);
            String fontPath = "Roboto-Light.ttf";
            Typeface tf = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontPath);
            tvAcceptedReservationTitle.setTypeface(tf);
            tvAcceptedReservationTitle.setTextColor(ContextCompat.getColor(activity, R.color.accepted_reservations_text_color));
            tvAcceptedReservationCounter.setTypeface(tf);
            tvAcceptedReservationCounter.setTextColor(ContextCompat.getColor(activity, R.color.accepted_reservations_text_color));
            reservationAlertIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Both flags follow menu visibility together, which lets myUIUpdate and the empty-list display
     * in the APIDATA response act only while the page is shown.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            isFragmentResume = true;
            isFragmentOnCreated = true;
        } else {
            isFragmentResume = false;
            isFragmentOnCreated = false;
        }
    }

    /**
     * Sets the visibility flags from three cases (resumed, visible but not resumed, hidden after
     * creation), then, when visible and attached, may force a first-page reload and refreshes the
     * accepted counter.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Once resumed, all three flags turn on and the duty label is synced with the switch at
        // once.
        if (isResumed()) {
            if (isResumed()) {
                isFragmentResume = true;
                isFragmentVisible = true;
                isFragmentOnCreated = true;
                myUIUpdate();
            }
        } else if (isVisibleToUser) {
            // Visible before resume: the flags mark it visible and created, but not resumed, so
            // myUIUpdate does nothing yet.
            isFragmentResume = false;
            isFragmentVisible = true;
            isFragmentOnCreated = true;
        } else if (!isVisibleToUser && isFragmentOnCreated) {
            isFragmentVisible = false;
            isFragmentResume = false;
        }
        // This can run before onCreateView and before init, so the preference wrapper and helper
        // are created here when still missing.
        if (isVisibleToUser && getActivity() != null) {
            if (myPreference == null && getActivity() != null) {
                myPreference = new MyPreference(getActivity());
            }
            if (appFunction == null) {
                appFunction = new AppFunction(getActivity());
            }

            if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

                String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<String, String>();
                // The reload runs only when the refresh preference holds "yes" and the fragment is
                // not paused; it is reset to "no" first so the next visibility change does not
                // reload again.
                if (myPreference != null && myPreference.getData(Constants.PREF_AVAILABLE_REFRESH).equalsIgnoreCase("yes") && !isFragmentPaused) {
                    myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "no");
                    // This request sends only deviceId, with no Count or Offset, and its APIDATA
                    // response replaces the whole list.
                    OFFSET = 0;
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                    }
                }
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }

            // Shows the stored accepted-reservation count without waiting for a response.
            if (tvAcceptedReservationCounter != null && myPreference != null) {
                tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
            }
        } else {
            isFragmentVisible = false;
        }
        // The switch listener is attached on every visibility change, because init attaches it
        // only when the page was already visible.
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(this);
        }
        // A non-null counter view means init ran, and init follows onCreateView, where
        // myPreference is set.
        if (tvAcceptedReservationCounter != null) {
            tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
        }
    }

    /**
     * Re-attaches the switch listener, then syncs the action-bar label and the off-duty notice
     * with the switch, but only while the page is both resumed and created.
     */
    public void myUIUpdate() {
        Activity activity = getActivity();
        if (activity != null) {
            if (switchCompat != null) {
                switchCompat.setOnCheckedChangeListener(this);
            }
            if (isFragmentResume && isFragmentOnCreated) {
                if (switchCompat.isChecked()) {
                    tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    tvOnOffDutyDisplay.setVisibility(View.GONE);
                } else {
                    tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                    tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * init runs here because it searches the view stored in onCreateView, which is set by now.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

        // Fade-in played on the duty label when the switch is toggled: 800 ms after a 20 ms delay.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
    }

    /**
     * Stops the poll so no requests are sent while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        isFragmentPaused = true;
        mHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Unregisters the receivers from the same managers they were registered with in onCreate; the
     * activity is still attached at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        getActivity().unregisterReceiver(hideBannerReceiver);
        getActivity().unregisterReceiver(showBannerReceiver);
        appFunction.clearDirectory();
        mHandler.removeCallbacks(refreshRunnable);

        // Asks the runtime for a garbage collection after the receivers and the poll are released.
        Runtime.getRuntime().gc();
    }

    /**
     * Posting without delay runs the first refresh at once, then every 10 seconds until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        isFragmentPaused = false;
        mHandler.post(refreshRunnable);
    }

    /**
     * Binds widgets from the fragment view and from the activity layout (swipe container, duty
     * switch and labels belong to the host), sets the empty-state texts, adds the footer, syncs
     * the duty label and registers with ReservationManager.
     */
    private void init() {
        appFunction = new AppFunction(getActivity());
        rlNoTrips = (RelativeLayout) view.findViewById(R.id.rlNoTripsIndicator_available);
        llAcceptedReservation = (RelativeLayout) view.findViewById(R.id.llAcceptedReservation_available);
        tvAcceptedReservationTitle = (TextView) view.findViewById(R.id.tvTtitle_Accepted);
        reservationAlertIcon = (ImageView) view.findViewById(R.id.reservation_alert_icon);
        lvTrips = (ListView) view.findViewById(R.id.lvTrips_available);
        swipeLayout = (SwipyRefreshLayout) getActivity().findViewById(R.id.swipe_container_available);
        // The swipe container lives in the activity layout, so its refresh callbacks reach this
        // fragment only through this listener.
        swipeLayout.setOnRefreshListener(this);
        llAcceptedReservation.setVisibility(View.VISIBLE);
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);
        tvOnOffDutyDisplay = (TextView) getActivity().findViewById(R.id.tvOffDuty);
        tvAcceptedReservationCounter = (TextView) view.findViewById(R.id.tvCounter_Accepted);

        tvTitle = (TextView) view.findViewById(R.id.tvMainMessage_available);
        tvTitleMessage = (TextView) view.findViewById(R.id.tvSubMessage_available);

        tvTitle.setText(getResources().getString(R.string.text_no_trips_available));
        tvTitleMessage.setText(getResources().getString(R.string.text_check_other_tabs));

        // Shows the stored count before the accepted-reservations request has answered.
        tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());

        //Load footer
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footerview_layout, null);
        TextView tvMessage = (TextView) footerView.findViewById(R.id.tvMessage_footerView);
        // Text of the footer row, next to an indeterminate progress bar.
        tvMessage.setText("Please wait..");
        ProgressBar prog = (ProgressBar) footerView.findViewById(R.id.progress_footerView);
        prog.setIndeterminate(true);

        // The footer starts hidden and is added before any adapter is set; on platform versions
        // before API 19 footers can only be added before setAdapter.
        footerView.setVisibility(View.GONE);

        //add footerview
        lvTrips.addFooterView(footerView);

        // Label and notice are set before any listener exists, so no duty request is sent here.
        if (switchCompat.isChecked()) {
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
            tvOnOffDutyDisplay.setVisibility(View.GONE);
        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
            tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
        }

        // Attached now only if the page is already visible; otherwise setUserVisibleHint or
        // myUIUpdate attach it later.
        if (isFragmentOnCreated) {
            switchCompat.setOnCheckedChangeListener(this);
        }

        // Tapping the banner opens the accepted-reservations screen.
        llAcceptedReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AcceptReservationsActivity.class));
            }
        });

        // From here ReservationManager calls the show, hide and countdown banner methods of this
        // fragment.
        ReservationManager.getInstance().addListener(this);
    }

    /**
     * Fetches the driver's accepted reservations; each successful APIDATA or APIDATAMORE response
     * calls it, and its ACCRESDATA response schedules warnings and updates the counter; no
     * connectivity check is made first.
     */
    public void performAcceptedReservationCallAPI() {
        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;
        Map<String, Object> pars = new HashMap<String, Object>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
        if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
            new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, ACCRESDATA, false, true);
        } else {
            appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
        }
    }

    /**
     * Responses can arrive after detach, so every branch runs only while the fragment is added;
     * the swipe spinner is stopped first whatever the request was.
     */
    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {

        if (isAdded()) {
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            // Accepted reservations: a non-empty list schedules warnings and writes the count to
            // the host activity, the preference and the counter view; an empty list hides the
            // banner.
            if (requestCode == ACCRESDATA) {

                reservedData = (AcceptedReservationModel) clsGson;
                if (reservedData != null && reservedData.success) {
                    if (reservedData.data.size() > 0) {
                        ReservationManager.getInstance().scheduleReservationWarnings(reservedData);
                        ((HomeActivity) getActivity()).setAcceptedCounter(reservedData.data.size());
                        myPreference.setAcceptedCounter(reservedData.data.size());
                        if (tvAcceptedReservationCounter != null) {
                            tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
                        }
                    } else {
                        hideReservationWarning();
                    }
                } else {

                    // Codes 102 and 103 show their own strings, 103 through the app-version
                    // dialog; every other failure shows the generic message.
                    if (reservedData != null && reservedData.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (reservedData != null && reservedData.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == LOGIN_CODE) {
                // A new token: the old values are cleared, the storage time is set to now in
                // seconds so the token's age starts at zero, and the new token, lifetime and type
                // are saved.
                LoginModel data = (LoginModel) clsGson;
                if (data != null) {
                    myPreference.setAuthorizationToken("");
                    myPreference.setTokenExpireTime(0);
                    myPreference.setTokenAccessType("");
                    myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);

                    myPreference.setAuthorizationToken(data.access_token);
                    myPreference.setTokenExpireTime(data.expires_in);
                    myPreference.setTokenAccessType(data.token_type);

                    //calling Available Trips API here
                    try {
                        // With the new token the trips are reloaded through APIDATA, sending only
                        // deviceId, which replaces the list.
                        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                            String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
                            Map<String, Object> pars = new HashMap<String, Object>();
                            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                            Map<String, String> header = new HashMap<String, String>();
                            if (myPreference != null) {
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                                    new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                                } else {
                                    appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                                }
                            }
                        } else {
                            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == APIDATA) {  // Get data for the first time.

                // First load: the list is cleared and refilled from the response, each kept trip
                // gets its ETA, a new adapter is attached, and the accepted-reservations call
                // follows.
                tripData = (AcceptedReservationModel) clsGson;

                if (tvAcceptedReservationCounter != null) {
                    tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
                }
                if (tripData != null && tripData.success) {
                    if (tripData != null) {
                        // Success is taken to mean data is non-null; no null check is made here.
                        if (tripData.data.size() > 0) {

                            myUIUpdate();

                            rlNoTrips.setVisibility(View.GONE);
                            lvTrips.setVisibility(View.VISIBLE);
                            // A first load replaces the whole list and restarts paging; the id check
                            // below still drops duplicate ids within one response.
                            OFFSET = 0;
                            availTripList.clear();
                            for (int i = 0; i < tripData.data.size(); i++) {

                                // A row is added only when no row with its id is already in the
                                // list; response ids 7, 9, 7 give rows 7 and 9.
                                boolean isDetected = false;
                                if (availTripList.size() > 0) {

                                    for (int j = 0; j < availTripList.size(); j++) {
                                        if (availTripList.get(j).id == tripData.data.get(i).id) {
                                            isDetected = true;
                                        }
                                    }
                                    if (!isDetected) {

                                        // The ETA is set on the object in the response array and
                                        // the same object is added to the list.
                                        tripData.data.set(i, setETA(tripData.data.get(i)));
                                        availTripList.add(tripData.data.get(i));
                                    }
                                } else {

                                    tripData.data.set(i, setETA(tripData.data.get(i)));
                                    availTripList.add(tripData.data.get(i));
                                }
                            }
                            // The host receives the same list instance, not a copy.
                            mGetDataFromFragment.fromAvailableFragment(availTripList);

                            // A fresh adapter resets the list to its top.
                            availableAdapter = new TripListAdapter(getActivity(), availTripList, true);
                            lvTrips.setAdapter(availableAdapter);
                            tripListInitialized = true;
                            availableAdapter.notifyDataSetChanged();//reflect the changes in ListView
                            lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    onItemClickMethodByIndex(position);
                                }
                            });
                        } else {
                            // The empty state appears only while the page is marked created and
                            // the list is still empty.
                            if (isFragmentOnCreated) {
                                if (availTripList.size() == 0) {
                                    lvTrips.setVisibility(View.GONE);
                                    rlNoTrips.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        //call Accepted Reservations API
                        performAcceptedReservationCallAPI();
                    }
                } else {
                    // Codes 100 to 103 each map to their own string, 103 through the app-version
                    // dialog; anything else shows the generic message.
                    if (tripData != null && tripData.responseCode == 100) {
                        showAlertDialog(getResources().getString(R.string.common_100), "ok");
                    } else if (tripData != null && tripData.responseCode == 101) {
                        showAlertDialog(getResources().getString(R.string.common_101), "ok");
                    } else if (tripData != null && tripData.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (tripData != null && tripData.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == APIDATAMORE) {   // Load more data.
                // Load more: the footer is removed, new ids are appended after the existing rows,
                // and trips already listed keep their old data.
                lvTrips.removeFooterView(footerView);

                tripData = (AcceptedReservationModel) clsGson;

                if (tvAcceptedReservationCounter != null) {
                    tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
                }

                if (tripData != null && tripData.success) {
                    if (tripData != null) {
                        if (tripData.data.size() > 0) {

                            myUIUpdate();

                            rlNoTrips.setVisibility(View.GONE);
                            lvTrips.setVisibility(View.VISIBLE);

                            for (int i = 0; i < tripData.data.size(); i++) {

                                boolean isDetected = false;
                                if (availTripList.size() > 0) {

                                    for (int j = 0; j < availTripList.size(); j++) {
                                        if (availTripList.get(j).id == tripData.data.get(i).id) {
                                            isDetected = true;
                                        }
                                    }
                                    if (!isDetected) {

                                        tripData.data.set(i, setETA(tripData.data.get(i)));
                                        availTripList.add(tripData.data.get(i));
                                    }
                                } else {

                                    tripData.data.set(i, setETA(tripData.data.get(i)));
                                    availTripList.add(tripData.data.get(i));
                                }
                            }

                            // The host again receives the same list reference after the merge.
                            mGetDataFromFragment.fromAvailableFragment(availTripList);

                            availableAdapter = new TripListAdapter(getActivity(), availTripList, true);
                            lvTrips.setAdapter(availableAdapter);
                            availableAdapter.notifyDataSetChanged();//reflect the changes in ListView
                            lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    onItemClickMethodByIndex(position);
                                }
                            });
                            if (isLoadedNew) {
                                // The row index is the size minus one, so with 25 rows the list
                                // selects row 24, the last one.
                                lvTrips.setSelection(availTripList.size() - 1);
                            }

                        } else {
                            // An empty page leaves the rows already shown; the empty state appears
                            // only when the list has no rows at all.
                            if (availTripList.size() == 0) {
                                lvTrips.setVisibility(View.GONE);
                                rlNoTrips.setVisibility(View.VISIBLE);
                            }
                        }
                        //call Accepted Reservations API
                        performAcceptedReservationCallAPI();

                    }
                } else {

                    if (tripData != null && tripData.responseCode == 100) {
                        showAlertDialog(getResources().getString(R.string.common_100), "ok");
                    } else if (tripData != null && tripData.responseCode == 101) {
                        showAlertDialog(getResources().getString(R.string.common_101), "ok");
                    } else if (tripData != null && tripData.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (tripData != null && tripData.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == REFRESHTRIPSAPI) {

                // Poll answer: matching ids replace the stored rows, new ids are appended with an
                // ETA, and trips absent from the response stay in the list; failures are ignored
                // without an alert.
                lvTrips.removeFooterView(footerView);
                AcceptedReservationModel availableData = (AcceptedReservationModel) clsGson;
                if (availableData != null && availableData.success) {
                    if (availableData != null) {
                        // Unlike the other branches, data is null-checked before use.
                        if (availableData.data != null && availableData.data.size() > 0) {

                            lvTrips.setVisibility(View.VISIBLE);
                            rlNoTrips.setVisibility(View.GONE);

                            for (int i = 0; i < availableData.data.size(); i++) {
                                boolean isDetected = false;
                                if (availTripList.size() > 0) {

                                    for (int j = 0; j < availTripList.size(); j++) {
                                        // The inner loop does not stop at the first match, so
                                        // every row with that id is replaced.
                                        if (availTripList.get(j).id == availableData.data.get(i).id) {
                                            isDetected = true;
                                            // The replacement keeps the old distance and time
                                            // strings, so no ETA is recomputed for trips already
                                            // listed.
                                            availableData.data.get(i).estimatedistance = availTripList.get(j).estimatedistance;
                                            availableData.data.get(i).estimatetime = availTripList.get(j).estimatetime;
                                            availTripList.set(j, availableData.data.get(i));
                                        }
                                    }
                                    if (!isDetected) {
                                        availableData.data.set(i, setETA(availableData.data.get(i)));
                                        availTripList.add(availableData.data.get(i));
                                    }
                                } else {
                                    availableData.data.set(i, setETA(availableData.data.get(i)));
                                    availTripList.add(availableData.data.get(i));
                                }
                            }
                            mGetDataFromFragment.fromAvailableFragment(availTripList);
                            // The adapter is only created here when none exists yet; otherwise the
                            // existing adapter takes the refreshed list, so a periodic refresh keeps
                            // the list's scroll position instead of resetting it.
                            if (availableAdapter == null) {
                                availableAdapter = new TripListAdapter(getActivity(), availTripList, true);
                                lvTrips.setAdapter(availableAdapter);
                                tripListInitialized = true;
                                lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        onItemClickMethodByIndex(position);
                                    }
                                });
                            } else {
                                availableAdapter.updateTripsList(availTripList);//reflect the changes in ListView
                            }
                            if (isLoadedNew) {
                            }
                        }
                    }
                }
            } else if (requestCode == DIRECT_DATA) {

                // On success the trip stored in tripID is opened from this response's data; any
                // failure shows the common_102 message.
                tripData = (AcceptedReservationModel) clsGson;

                if (tripData != null && tripData.success) {
                    if (tripData != null) {
                        onItemClickMethodByTripID(tripID);
                    }
                } else {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                }
            } else if (requestCode == ONOFFDUTY) {

                // Duty change answer: the branch is chosen by the switch's current position, which
                // is the value sent, because the switch moved before the request was made.
                DriverDetailModel data = (DriverDetailModel) clsGson;

                if (data != null && data.success && !switchCompat.isChecked()) {

                    // Going off duty: the off-duty preference is stored; without location
                    // permission LocationOffActivity opens, otherwise the host's location client
                    // is disconnected.
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");

                    try {
                        if (!appFunction.checkPermission(getActivity())) {
                            Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                            startActivity(intent);
                        } else {
                            // Disconnect google api
                            ((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    myPreference.setISDriverOnline(false);
                } else if (data != null && data.success && switchCompat.isChecked()) {
                    // Going on duty: the reverse of the branch above, reconnecting the host's
                    // location client when permission is granted.
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");

                    try {

                        if (!appFunction.checkPermission(getActivity())) {
                            Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                            startActivity(intent);
                        } else {
                            // Reconnect google api
                            ((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    myPreference.setISDriverOnline(true);
                } else if (data == null || !data.success) {

                    // On failure the switch is flipped back to its previous state, with the
                    // listener off so that nothing is sent; responseCode 11 then forces off duty
                    // and marks the driver suspended.
                    switchCompat.setOnCheckedChangeListener(null);
                    if (switchCompat.isChecked()) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverOnline(false);
                    } else {
                        switchCompat.setChecked(true);
                        myPreference.setISDriverOnline(true);
                    }
                    if (data != null && data.responseCode == 11) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverOnline(false);
                        myPreference.setISDriverSuspended(true);
                    } else if (data != null && data.responseCode == 12) {
                        // Response code 12 shows this text instead of a string resource.
                        appFunction.showAlertDialog("A driver can’t change status of duty with an active trip", "ok");
                    } else if (data != null && data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (data != null && data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                    // The listener is attached again only after every setChecked call above, so
                    // none of them sent a request.
                    switchCompat.setOnCheckedChangeListener(this);

                    // After a failed duty change the next page is loaded, with OFFSET set by the
                    // same rule as newDataLoad.
                    if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                        String postUrl = Constants.BASE_URL + Constants.AVAILABLE_URL;
                        Map<String, Object> pars = new HashMap<String, Object>();
                        Map<String, String> header = new HashMap<String, String>();
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                        if (availTripList.size() > PAGE_SIZE && availTripList.size() % PAGE_SIZE == 0) {
                            OFFSET = OFFSET + PAGE_SIZE;
                        } else {
                            OFFSET = availTripList.size();
                        }

                        pars.put("Count", PAGE_SIZE);
                        pars.put("Offset", OFFSET);

                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(AvailableFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                        } else {
                            appFunction.callLoginAPI(getActivity(), AvailableFragment.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * The position indexes availTripList directly; the trip goes to the detail screen through
     * AvailableDataHolder, and a position past the list end throws inside the try, is printed and
     * opens nothing.
     */
    private void onItemClickMethodByIndex(int position) {
        isFromTripDetail = true;
        Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
        tripDetailIntent.putExtra("position", position);
        tripDetailIntent.putExtra("isFrom", "Available");
        try {
            AvailableDataHolder.setData(availTripList.get(position));
            startActivity(tripDetailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the app-version dialog through the helper.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    /**
     * Searches the last trip response linearly; the last row with the id wins, and when none
     * matches (index stays -1) nothing opens.
     */
    public void onItemClickMethodByTripID(int tripId) {
        int index = -1;

        for (int i = 0; i < tripData.data.size(); i++) {
            if (tripData.data.get(i).id == tripId) {
                index = i;
            }
        }

        if (index != -1) {
            isFromTripDetail = true;
            Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
            tripDetailIntent.putExtra("position", index);
            tripDetailIntent.putExtra("isFrom", "Available");
            AvailableDataHolder.setData(tripData.data.get(index));
            startActivity(tripDetailIntent);
        }
    }

    /**
     * An error body that is JSON with the exact "Authorization has been denied" message triggers a
     * full login with the stored email and password; a JSON body with any other message does
     * nothing, not even a switch revert.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        try {
            // Throws for a body that is not JSON, and obj.get throws when "message" is missing;
            // both end in the catch below.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null) {

                if (obj.get("message").equals("Authorization has been denied for this request.")) {
                    // The login request carries no Authorization header, and its answer returns
                    // under LOGIN_CODE.
                    String postUrl = Constants.BASE_URL + "Login";
                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("platform", Constants.PREF_PLATFORM);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                        new PostLibResponse(AvailableFragment.this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            }
        } catch (Throwable e) {
            // An error body that is not JSON undoes the switch move for a duty request, keeping
            // the switch in line with the server state; the listener is off meanwhile, so nothing
            // is sent.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                } else {
                    switchCompat.setChecked(true);
                }
                switchCompat.setOnCheckedChangeListener(this);
            }
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    /**
     * Online and not suspended: the label blinks and updates, and the new state is sent as the
     * string "true" or "false"; a stale token hands the same parameters to AuthTokenHandler; a
     * suspended driver's switch is held at off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

            if (!myPreference.getISDriverSuspended()) {

                tvOnOffActionbar.startAnimation(anim);
                String onOffDutyUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;
                Map<String, Object> requestParameters = new HashMap<String, Object>();
                requestParameters.put("OnDuty", "" + isChecked);
                requestParameters.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                Map<String, String> header = new HashMap<String, String>();

                if (isChecked) {
                    tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    tvOnOffDutyDisplay.setVisibility(View.GONE);
                } else {
                    tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                    tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
                }

                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if ((System.currentTimeMillis() / 1000) - (myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AvailableFragment.this, new DriverDetailModel(), getActivity(), requestParameters, header, onOffDutyUrl, ONOFFDUTY, false, true);
                    } else {
                        handleAuthorizationTokenExpiration(RestService.ON_OFF_DUTY, requestParameters);
                    }
                }
            } else if (myPreference.getISDriverSuspended() && !isChecked) {
                // The switch is already off, so this call changes nothing; only the label and the
                // notice are set.
                switchCompat.setChecked(false);
                tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                tvOnOffDutyDisplay.setVisibility(View.VISIBLE);

            } else if (myPreference.getISDriverSuspended() && isChecked) {
                // Turning on while suspended shows the suspension dialog and moves the switch back
                // off; the switch does not call this listener again during its own report, so no
                // request goes out.
                showDriverSuspendUnsuspendDialog();
                switchCompat.setChecked(false);
            }
        } else {
            // Without a connection the switch change is reverted; the switch does not call this
            // listener again while it is still reporting the change, so the alert shows once.
            if (isChecked) {
                switchCompat.setChecked(false);
            } else {
                switchCompat.setChecked(true);
            }
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    /**
     * Shows a message through the helper, passing "f" as its last argument.
     */
    public void showAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }

    /**
     * Failures while showing the suspension dialog are printed and ignored.
     */
    private void showDriverSuspendUnsuspendDialog() {
        try {
            appFunction.showAlertDialog_SS("You are suspended!", "You can’t accept trip until your admin removes your suspension.", "OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the hide countdown only if the countdown service is not running yet, so an active
     * countdown is not restarted, then styles the banner and tries the alert; nothing happens
     * while the page is hidden.
     */
    @Override
    public void showReservationWarningBannerAndCloseAfterTime(long timeInterval) {
        if (activity == null || !isFragmentVisible) {
            return;
        }
        boolean isTimerAlreadyRunning = appFunction.isMyServiceRunning(ReservationTimerService.class);
        if (!isTimerAlreadyRunning) {
            Intent reservationTimerService = new Intent(activity, ReservationTimerService.class);
            reservationTimerService.putExtra("CountDownTimeToHide", timeInterval);
            activity.startService(reservationTimerService);
            Log.i(TAG, "Started service");
        }
        showReservationWarning();
        showReservationWarningAlert();
    }

    /**
     * Any running countdown service is stopped first, so only the new show countdown, with this
     * interval, is running afterwards.
     */
    @Override
    public void showReservationWarningBannerAfterTime(long timeInterval) {
        if (activity == null || !isFragmentVisible) {
            return;
        }

        boolean isTimerAlreadyRunning = appFunction.isMyServiceRunning(ReservationTimerService.class);
        if (isTimerAlreadyRunning) {
            activity.stopService(new Intent(activity, ReservationTimerService.class));
            Log.i(TAG, "Stopped service");
        }

        Intent reservationTimerService = new Intent(activity, ReservationTimerService.class);
        reservationTimerService.putExtra("CountDownTimeToShow", timeInterval);
        activity.startService(reservationTimerService);
        Log.i(TAG, "Started service");
    }

    /**
     * Called by ReservationManager; hiding also clears the stored reservation id.
     */
    @Override
    public void hideReservationWarningBanner() {
        hideReservationWarning();
    }

    /**
     * The alert opens only with a live activity and loaded reservations, at most once per
     * reservation id, and never over an open alert or a new-trip notification.
     */
    private void showReservationWarningAlert() {

        boolean activityIsReady = activity != null && !activity.isFinishing();
        
        boolean hasReservationData = reservedData != null  && reservedData.data != null && reservedData.data.size() > 0;

        if (activityIsReady && hasReservationData) {
            if (mReservationWarningAlertDialog == null) {
                mReservationWarningAlertDialog = DialogHandler.getInstance().showAlertDialog(activity,
                        getResources().getString(R.string.accepted_reservation_coming_title),
                        getResources().getString(R.string.accepted_reservation_coming_text),
                        getResources().getString(R.string.btn_ok), new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // Records the reservation id when the dialog appears, so the same
                                // reservation does not alert again; the id must be a numeric
                                // string or Integer.valueOf throws.
                                myPreference.setReservationIdShowedDialog(Integer.valueOf(ReservationManager.getInstance().getReservationId()));

                                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                // Replacing the positive button's click listener in onShow sends
                                // the tap to goToReservationDetails, which dismisses the dialog
                                // itself.
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        goToReservationDetails();
                                    }
                                });
                            }
                        });
            }

            // Compares the stored id with the current reservation id as ints; equal ids mean this
            // reservation's alert was already shown.
            boolean reservationAlertAlreadyShown = myPreference.getReservationIdShowedDialog() == Integer.valueOf(ReservationManager.getInstance().getReservationId()).intValue();
            if (!reservationAlertAlreadyShown && !mReservationWarningAlertDialog.isShowing() && !mIsShowingNewTripNotification) {
                //Not allow to show two reservation alerts at the same time
                mReservationWarningAlertDialog.show();
            }
        }

    }

    /**
     * Finds the current reservation's index in reservedData: with ids 3 and 8 and current id "8",
     * position is 1; with no match, position ends at the size, get throws inside the try and only
     * the dialog dismissal has happened.
     */
    public void goToReservationDetails() {

        boolean hasReservationData = reservedData != null  && reservedData.data != null && reservedData.data.size() > 0;

        if (hasReservationData) {
            int position = 0;
            for (AcceptedReservationModel.AccReservation reservation : reservedData.data) {
                if (ReservationManager.getInstance().getReservationId().equalsIgnoreCase(String.valueOf(reservation.id))) {
                    break;
                }
                position++;
            }

            Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
            tripDetailIntent.putExtra("position", position);
            tripDetailIntent.putExtra("isFrom", "AcceptedReservation");
            try {
                mReservationWarningAlertDialog.dismiss();
                AcceptReservationsActivity.AcceptedReservationDataHolder.setData(reservedData.data.get(position));
                startActivity(tripDetailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Passes the service and its parameters to AuthTokenHandler, which gets this fragment as its
     * listener.
     */
    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams) {
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(getActivity(), myPreference, appFunction, this, service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }

    /**
     * Computes time and distance from the driver's stored coordinates to the pickup and writes
     * both strings onto the same object it returns; a non-numeric coordinate or any other failure
     * is printed and leaves the strings unchanged.
     */
    private AcceptedReservationModel.AccReservation setETA(AcceptedReservationModel.AccReservation data) {
        try{                                           
            TripData tripData = TripDataManager.getInstance().calculateTimeAndDistance(Double.valueOf(myPreference.getLatitude()), Double.valueOf(myPreference.getLongitude()),
                    data.pickupLocation.geoLatitude, data.pickupLocation.geoLongitude);

            int minutes = tripData.getTime();
            double miles = tripData.getDistance();

            // The minutes value is formatted into the ETA minutes string resource.
            String minutesText = getResources().getString(R.string.text_eta_minutes, minutes);
            // The distance format takes minutes and miles but shows only the miles.
            String milesText = getResources().getString(R.string.text_eta_milles, minutes, miles);
            data.estimatedistance = milesText;
            data.estimatetime = minutesText;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * Single-value holder that hands one trip to the detail screen within the process; each
     * setData replaces the previous trip, so the detail screen sees the row tapped most recently.
     */
    public enum AvailableDataHolder {
        INSTANCE;

        private AcceptedReservationModel.AccReservation mTrip;

        /**
         * True once setData has stored a non-null trip.
         */
        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }

        public static void setData(AcceptedReservationModel.AccReservation trip) {
            if (INSTANCE.mTrip != null) {
                INSTANCE.mTrip = null;
            }
            // The object created here is replaced on the next line, so after setData the holder
            // always holds the argument itself.
            INSTANCE.mTrip = new AcceptedReservationModel().new AccReservation();
            INSTANCE.mTrip = trip;
        }

        public static AcceptedReservationModel.AccReservation getData() {
            return INSTANCE.mTrip;
        }
    }
}
