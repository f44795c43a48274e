/*
 * Shows the driver's assigned trips, fetched page by page from the assigned-trips endpoint and
 * merged into assignTripList, and drives the on/off duty switch that sits in the host activity's
 * action bar. Each request goes through PostLibResponse with a request code, and every reply comes
 * back to onPostResponseComplete or onPostResponseError, which branch on that code to merge trips,
 * update the accepted-reservation counter, store a new login token, or apply a duty change. Before
 * each authorized request the stored token's age is compared with its lifetime, and an expired
 * token leads to a login call instead. A Handler repeats a background refresh between onResume and
 * onPause, while receivers registered in onCreate react to trip notifications and to banner
 * show/hide broadcasts. init must run after the view is inflated, because it looks up views in
 * both the fragment layout and the activity.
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
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;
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
import velvilia.com.velvilia.util.RunTimePermission;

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
 * The listener interfaces route network replies, duty-switch toggles, swipe refreshes, driver
 * location changes, new-trip notification show/dismiss events and ReservationManager banner events
 * into this single fragment. They all share the trip list and the paging state.
 */
public class AssignedFragment extends Fragment implements LibPostListner,
        CompoundButton.OnCheckedChangeListener,
        SwipyRefreshLayout.OnRefreshListener, DriverLocationChanged,
        ShowNotificationListener, ReservationManager.ReservationManagerListener {

    private static final String TAG = "AssignedFragment";
    private ListView lvTrips;
    private TextView tvTitle, tvTitleMessage, tvAcceptedReservationTitle, tvAcceptedReservationCounter;
    private ImageView reservationAlertIcon;
    private RelativeLayout rlNoTrips, llAcceptedReservation;
    private SwitchCompat switchCompat;
    private TextView tvOnOffActionbar, tvOnOffDutyDisplay;
    private AppFunction appFunction;
    /**
     * isFragmentResume, isFragmentVisible and isFragmentOnCreated are set by setMenuVisibility and
     * setUserVisibleHint. isFragmentOnCreated gates onRefresh and the switch-dependent part of
     * myUIUpdate. isFragmentVisible gates both reservation-banner methods.
     */
    private boolean isFragmentResume = false;
    private boolean isFragmentVisible = false;
    private boolean isFragmentOnCreated = false;
    /**
     * Master list of trips merged from every page reply, with duplicates removed by id. On-duty
     * adapters are built directly on this list, and the off-duty view filters it.
     */
    private ArrayList<AccReservation> assignTripList = new ArrayList<AccReservation>();
    private MyPreference myPreference;
    /**
     * isFragmentPaused is true between onPause and onResume; while it is set, setUserVisibleHint
     * skips the forced reload requested through PREF_ASSIGNED_REFRESH.
     */
    private boolean isFromTripDetail = false, isFragmentPaused = false;
    /**
     * onPostResponseComplete picks its branch by comparing the request code with these values in a
     * fixed order: ACCRESDATA, LOGIN_CODE, APIDATA, APIDATAMORE, REFRESHTRIPSAPI, then ONOFFDUTY.
     * Two of them come from RequestCode and the rest are literals, so if two values were equal,
     * the reply would go to whichever branch comes first.
     */
    private int APIDATA = 0, ONOFFDUTY = RequestCode.ON_OFF_DUTY.getValue(), ACCRESDATA = 2, APIDATAMORE = 5, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    /**
     * PAGE_SIZE is sent as "Count" and OFFSET as "Offset". The offset only moves forward by a
     * whole page when the list holds more than one page and an exact multiple of it. For example,
     * 40 trips move OFFSET from 0 to 20, while 20 or 25 trips take each caller's fallback branch.
     */
    private int PAGE_SIZE = 20, OFFSET = 0,REFRESHTRIPSAPI=12;
    private AlphaAnimation anim;
    /**
     * Last first-page reply of the assigned-trips request. The APIDATAMORE and REFRESHTRIPSAPI
     * branches use local variables instead, so this field keeps only APIDATA replies.
     */
    private AcceptedReservationModel assignedData;
    /**
     * Last accepted-reservations reply. showReservationWarningAlert and goToReservationDetails
     * read its data list to decide whether there is anything to show and which entry to open.
     */
    private AcceptedReservationModel reservedData;
    /**
     * Activity captured in onAttach. It is used when getActivity() may already be null, as in
     * newTripNotificationDismissed, and by the banner methods that start and stop the timer
     * service.
     */
    private Activity activity;
    private LocationManager locationManager;
    private SwipyRefreshLayout swipeLayout;
    /**
     * When true, an APIDATAMORE reply scrolls the list to its last row. Swipe-from-top and the
     * periodic refresh clear it; load-more, newDataLoad and the notification dismissal set it.
     */
    private boolean isLoadedNew = false;
    private RunTimePermission runTimePermission;
    /**
     * Reservation-only subset of assignTripList, built by onOffDutyDataLoad. It stays null until
     * that method first runs, which is why setUserVisibleHint checks it for null.
     */
    private ArrayList<AccReservation> assignTripListOffDuty;
    /**
     * refreshRunnable reposts itself on this handler, so removing its callbacks is the only way to
     * stop the periodic loop.
     */
    private Handler mHandler = new Handler();
    /**
     * Built lazily on the first showReservationWarningAlert call and reused afterwards, so its
     * OnShowListener and button handler are attached only once.
     */
    private AlertDialog mReservationWarningAlertDialog;
    private View footerView, view;
    TripListAdapter assignedAdapter;
    /**
     * Reset in onCreateView because a freshly inflated ListView has no adapter yet. It becomes
     * true once an APIDATA or first REFRESHTRIPSAPI reply installs one; onDriverLocationChanged
     * checks it before touching lvTrips.
     */
    private boolean tripListInitialized;
    /**
     * Set while a new-trip notification is on screen, through the show and dismiss callbacks.
     * While it is true, the reservation warning dialog is not shown, so the two never overlap.
     */
    private boolean mIsShowingNewTripNotification;
    /**
     * The host activity, cast in onAttach. It receives the merged trip list after every successful
     * page or refresh reply.
     */
    private getDataFromFragment mGetDataFromFragment;

    /**
     * Registered on the activity in onCreate for the countdown hide-banner action. Besides
     * restoring the plain banner style, hideReservationWarning clears ReservationManager's current
     * reservation id.
     */
    private BroadcastReceiver hideBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideReservationWarning();
        }
    };

    /**
     * Fired by the countdown show-banner broadcast. It passes ReservationManager.WARNING_SECONDS
     * as the interval after which the timer service should hide the banner again.
     */
    private BroadcastReceiver showBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showReservationWarningBannerAndCloseAfterTime(ReservationManager.WARNING_SECONDS);
        }
    };

    /**
     * Factory that stores the text in the arguments bundle under "msg". Fragment arguments are
     * restored when the system recreates the fragment, unlike constructor parameters.
     */
    public static AssignedFragment newInstance(String text) {

        AssignedFragment f = new AssignedFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * Single-instance holder for the trip handed to MapActivityParallax2nd. The intent carries
     * only "position" and "isFrom", so each item click stores the trip here just before
     * startActivity.
     */
    public enum AssignedDataHolder {

        INSTANCE ;
        private AccReservation mTrip;

        /**
         * Replaces any stored trip; after the call the holder contains exactly the argument, which
         * may be null.
         */
        public static void setData(AccReservation trip) {

            if (INSTANCE.mTrip != null) {
                INSTANCE.mTrip = null;
            }

            INSTANCE.mTrip = new AcceptedReservationModel().new AccReservation();

            INSTANCE.mTrip = trip;

        }

        /**
         * True when a trip has been stored and not replaced by null.
         */
        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }

        public static AccReservation getData() {
            return INSTANCE.mTrip;
        }
    }



    // here we set the new message to list and refresh data
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // notification_type must be a numeric string, since both branches that depend on the
            // manager parse it with Integer.valueOf. Types the TripNotificationManager accepts are
            // mapped from the intent extras to NotificationData and passed to it with this
            // fragment as the ShowNotificationListener. Type "4" also reloads the list. Types "5",
            // "6" and "7", when not accepted by the manager, fall to the second branch.
            String notification_type = intent.getStringExtra("notification_type");
            TripNotificationManager tripNotificationManager = NotificationLocator.getInstance().getTripNotificationManager();
            if (tripNotificationManager.canHandleNotification(Integer.valueOf(notification_type))) {
                String tripId = intent.getStringExtra("trip_id");
                NotificationData notificationData = NotificationDataMapper.getInstance().mapBundleToNotificationData(intent.getExtras());
                tripNotificationManager.notificationReceived(Integer.valueOf(notification_type), tripId, notificationData, getActivity(), myPreference, AssignedFragment.this);
                if (notification_type.equalsIgnoreCase("4")) {
                    newDataLoad();
                }
            } else if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6") || notification_type.equalsIgnoreCase("7")) {
                String tripId = intent.getStringExtra("trip_id");
                // Cancels ReservationManager's tracked reservation only when its id equals this
                // trip id, ignoring case. Other trip ids leave the reservation timer alone.
                if (tripId.equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                    ReservationManager.getInstance().reservationCancelled();
                }
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {

                    // If the list holds more than a page and an exact multiple of pages (for
                    // example 40), the next page is requested at OFFSET + 20. Otherwise, for
                    // example with 20 or 25 trips, OFFSET is reset to 0 and the list is cleared,
                    // so the APIDATAMORE reply rebuilds it from the first page.
                    if (assignTripList.size() > PAGE_SIZE && assignTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = 0;
                        assignTripList.clear();
                    }
                    String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    Map<String, String> header = new HashMap<>();
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer "
                                + myPreference
                                .getAuthorizationToken());
                        // Token age in seconds is compared with its lifetime in seconds. For
                        // example, with a token stored at 1000 and a lifetime of 3600, the request
                        // goes out at 4500 (age 3500) but at 4700 (age 3700) login is called
                        // instead. The same check appears before every authorized request in this
                        // class.
                        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(AssignedFragment.this,
                                    new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                        } else {
                            // The expired token is handed to AppFunction's login call with this
                            // fragment as listener. The list request is not sent, so it depends on
                            // the login reply to reload data.
                            appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Milliseconds between runs of refreshRunnable.
     */
    int delay = 10000; // delay for 10 sec.

    /**
     * Any exception from the refresh is caught so the repost still happens. The loop ends only
     * when onPause or onDestroy removes the callbacks.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                refreshTripsPeriodically();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, delay);
        }
    };

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Nothing is requested unless preferences exist and the flags say the fragment has been
        // shown. A swipe from the top reloads the first page; a swipe from the bottom loads more.
        if (myPreference != null && isFragmentOnCreated) {
            String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
            Map<String, Object> pars = new HashMap<>();
            Map<String, String> header = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            if (direction == SwipyRefreshLayoutDirection.TOP) {
                if (appFunction
                        .isConnectingToInternet(getActivity())
                        && appFunction
                        .isNetworkAvailable(getActivity())) {
                    // isLoadedNew is false so the APIDATA reply keeps the scroll position, and the
                    // list is cleared before the request so stale trips are not merged with the
                    // fresh first page.
                    isLoadedNew = false;
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", 0);
                    assignTripList.clear();
                    header.put("Authorization", "Bearer "
                            + myPreference
                            .getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AssignedFragment.this,
                                new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                    }

                } else {
                    appFunction.showAlertDialog(getResources().getString(
                            R.string.internet_alert), "Ok");
                }
            } else {
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    // isLoadedNew is true so the APIDATAMORE reply scrolls to the last row.
                    isLoadedNew = true;
                    // Unlike the other callers, the fallback here continues from the current size
                    // instead of restarting. For example, 40 trips with OFFSET 0 request offset
                    // 20, while 33 trips request offset 33.
                    if (assignTripList.size() > PAGE_SIZE && assignTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = assignTripList.size();
                    }
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                        header.put("Authorization", "Bearer "
                                + myPreference
                                .getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AssignedFragment.this,
                                new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(),AssignedFragment.this);
                    }

                } else {
                    appFunction.showAlertDialog(getResources().getString(
                            R.string.internet_alert), "Ok");
                }
            }
        }
    }

    //this method will refresgh data even if driver is offduty
    private void refreshTripsPeriodically() {
        // Unlike the other loaders, this one never clears the list, and it keeps the current
        // OFFSET unless another full page already lies beyond it. For example, 60 trips with
        // OFFSET 20 move it to 40, but with OFFSET 40 the check 60 < 60 fails and it stays at 40.
        // Replies use REFRESHTRIPSAPI, which updates matching trips in place.
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            isLoadedNew = false;
            if (assignTripList.size() > PAGE_SIZE && assignTripList.size() % PAGE_SIZE == 0 && OFFSET + PAGE_SIZE < assignTripList.size()) {
                OFFSET = OFFSET + PAGE_SIZE;
            }
            String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            pars.put("Count", PAGE_SIZE);
            pars.put("Offset", OFFSET);
            Map<String, String> header = new HashMap<>();
            if (myPreference != null) {
                header.put("Authorization", "Bearer "
                        + myPreference
                        .getAuthorizationToken());
                if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(AssignedFragment.this,
                            new AcceptedReservationModel(), getActivity(), pars, header, postUrl, REFRESHTRIPSAPI, false, true);

                } else {
                    appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //This will bind the trip list with new broadcast
        IntentFilter iff = new IntentFilter(getString(R.string.text_assigned_notification));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);
        getActivity().registerReceiver(hideBannerReceiver, new IntentFilter("com.velvilia.countdown_hide_banner"));
        getActivity().registerReceiver(showBannerReceiver, new IntentFilter("com.velvilia.countdown_show_banner"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout and creates helpers here. View lookups wait for init, called
        // from onViewCreated, because init also needs views owned by the activity.
        view = inflater.inflate(R.layout.fragment_assigned, container, false);
        runTimePermission = new RunTimePermission(getActivity());
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        myPreference = new MyPreference(getActivity());
        tripListInitialized = false;
        return view;
    }

    @Override
    public void onDriverLocationChanged() {
        // Driver location has changed, we must set all trips to recalculate dinstance and time in the adapter
        for (AccReservation trip : assignTripList) {
            trip.distanceTimeLoaded = false;
        }
        if (tripListInitialized && lvTrips.getAdapter() instanceof TripListAdapter) {
            ((TripListAdapter) lvTrips.getAdapter()).updateTripsList(assignTripList);
        }
    }

    @Override
    public void newTripNotificationShowed() {
        mIsShowingNewTripNotification = true;
    }

    @Override
    public void newTripNotificationDismissed(int notificationType, boolean accepted, int tripId, boolean isReservation, boolean responseSuccess) {
        mIsShowingNewTripNotification = false;
        if (notificationType == NotificationConstants.RESERVATION_WARNING_NOTIFICATION_ID) {
            showReservationWarning();
        }
        if (isAdded()) {
            if (accepted && !isReservation && responseSuccess) {
                Activity activity;
                if (getActivity() == null) {
                    activity = this.activity;
                } else {
                    activity = getActivity();
                }
                Intent activeTripIntent = new Intent(activity, MapActivityParallaxForActivTrip.class);
                activeTripIntent.putExtra("activeTrip", tripId + "");
                startActivity(activeTripIntent);
            } else if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                isLoadedNew = true;
                if (assignTripList.size() > PAGE_SIZE && assignTripList.size() % PAGE_SIZE == 0) {
                    OFFSET = OFFSET + PAGE_SIZE;
                }
                String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
                Map<String, Object> pars = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                pars.put("Count", PAGE_SIZE);
                pars.put("Offset", OFFSET);
                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    header.put("Authorization", "Bearer "
                            + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AssignedFragment.this,
                                new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, true, true);

                    } else {
                        appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                    }
                }
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }
        }
    }

    //reloading Data
    private void newDataLoad() {
        // Same reload as the notification receiver, except that isLoadedNew is true so the
        // APIDATAMORE reply scrolls to the bottom. With 40 trips it fetches offset 20; with any
        // other count it clears the list and fetches from 0.
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            isLoadedNew = true;
            if (assignTripList.size() > PAGE_SIZE && assignTripList.size() % PAGE_SIZE == 0) {
                OFFSET = OFFSET + PAGE_SIZE;
            } else {
                OFFSET = 0;
                assignTripList.clear();
            }
            String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            pars.put("Count", PAGE_SIZE);
            pars.put("Offset", OFFSET);
            Map<String, String> header = new HashMap<>();
            if (myPreference != null) {
                header.put("Authorization", "Bearer "
                        + myPreference.getAuthorizationToken());
                if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(AssignedFragment.this,
                            new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, true, true);
                } else {
                    appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                }
            }
        }
    }

    /**
     * Show reservation warning UI
     */
    private void showReservationWarning() {
        // Does nothing once the fragment has lost its activity. The fields it touches are bound in
        // init, so it must not be reached before init has run.
        Activity activity = getActivity();
        if (activity != null) {
            llAcceptedReservation.setBackgroundColor(ContextCompat.getColor(activity, R.color.reservation_alert_color));
            String fontPath = "Roboto-Medium.ttf";
            Typeface tf = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontPath);
            tvAcceptedReservationTitle.setTypeface(tf);
            tvAcceptedReservationTitle.setTextColor(Color.WHITE);
            tvAcceptedReservationCounter.setTypeface(tf);
            tvAcceptedReservationCounter.setTextColor(Color.WHITE);
            reservationAlertIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide reservation warning UI
     */
    private void hideReservationWarning() {
        // Besides restyling the banner, this clears ReservationManager's reservation id, so any
        // hide (broadcast, external call, or an empty accepted list) also ends tracking of that
        // reservation.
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

    public void performAcceptedReservationCallAPI() {
        // Fetches the accepted reservations. Its ACCRESDATA reply refreshes the counter and
        // schedules the warning banners. It is sent after every successful APIDATA or APIDATAMORE
        // reply, without its own connectivity check.
        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer "
                + myPreference.getAuthorizationToken());
        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
            new PostLibResponse(AssignedFragment.this,
                    new AcceptedReservationModel(), getActivity(), pars, header, postUrl, ACCRESDATA, false, true);
        } else {
            appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // Mirrors menu visibility into both flags, so a hidden page stops onRefresh and the
        // switch-dependent part of myUIUpdate.
        super.setMenuVisibility(visible);
        if (visible) {
            isFragmentResume = true;
            isFragmentOnCreated = true;

        } else {

            isFragmentResume = false;
            isFragmentOnCreated = false;

        }
    }

    /**
     * Handling only the task from here which are necessary when UI is ready
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visible and resumed means the UI is ready, so myUIUpdate runs now. Visible but not
        // resumed only marks the flags. Becoming hidden clears visibility only after the fragment
        // has been shown once.
        if (isVisibleToUser && isResumed()) {
            isFragmentResume = true;
            isFragmentVisible = true;
            isFragmentOnCreated = true;
            myUIUpdate();

        } else if (isVisibleToUser) {
            isFragmentResume = false;
            isFragmentVisible = true;
            isFragmentOnCreated = true;

        } else if (!isVisibleToUser && isFragmentOnCreated) {
            isFragmentVisible = false;
            isFragmentResume = false;
        }

        if (isVisibleToUser && getActivity() != null) {
            //we call service here and perform the UI task
            if (myPreference == null)
                myPreference = new MyPreference(getActivity());

            String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            Map<String, String> header = new HashMap<>();
            if (appFunction == null)
                appFunction = new AppFunction(getActivity());
            if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                if (myPreference != null) {
                    // The forced reload runs once per request because the preference is reset to
                    // "no" before the call. It restarts paging from 0 with an empty list, and its
                    // APIDATA reply rebuilds everything.
                    if (myPreference.getData(Constants.PREF_ASSIGNED_REFRESH).equalsIgnoreCase("yes") && !isFragmentPaused) {
                        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "no");
                        OFFSET = 0;
                        assignTripList.clear();
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(AssignedFragment.this,
                                    new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                        } else {
                            appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                        }
                    }
                }
            } else {
                appFunction.showAlertDialog(getResources().getString(
                        R.string.internet_alert), "Ok");
            }
            if (tvAcceptedReservationCounter != null && myPreference != null) {
                tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
            }
        } else {
            isFragmentVisible = false;

        }

        // When off duty and the reservation subset has been built and is empty, the list is
        // hidden. A subset that has not been built yet (null) leaves visibility unchanged.
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(this);

            if (switchCompat.isChecked() == false) {
                if (assignTripListOffDuty != null && assignTripListOffDuty.size() == 0) {
                    lvTrips.setVisibility(View.GONE);
                }
            }
        }
    }

    public void myUIUpdate() {

        Activity activity = getActivity();
        if (activity != null) {
            if (switchCompat != null) {
                switchCompat.setOnCheckedChangeListener(this);
            }

            if (isFragmentOnCreated)
                if (switchCompat.isChecked()) {
                    lvTrips.setVisibility(View.VISIBLE);
                    rlNoTrips.setVisibility(View.GONE);
                    tvOnOffDutyDisplay.setVisibility(View.GONE);
                    tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    if (assignTripList.size() == 0) {
                        lvTrips.setVisibility(View.GONE);
                        rlNoTrips.setVisibility(View.VISIBLE);
                        tvTitle.setText(getResources().getString(
                                R.string.do_not_have_trip));
                        tvTitleMessage.setText(getResources().getString(
                                R.string.check_other_trip));
                    }
                } else {
                    onOffDutyDataLoad();
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGetDataFromFragment = ((getDataFromFragment) context);
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onViewCreated(View view1, Bundle savedInstanceState) {
        // init needs the inflated view, so it runs here and not in onCreateView. The fade
        // animation is created afterwards and is first used when the switch is toggled.
        super.onViewCreated(view1, savedInstanceState);
        init();
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800);
        anim.setStartOffset(20);
        // The pager makes the first tab visible before attaching it, so its first load runs here.
        setUserVisibleHint(getUserVisibleHint());
    }

    public void callServices() {
        //we call service here and perform the UI task
        init();
        // fadein animation
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800);
        anim.setStartOffset(20);
    }

    private void init() {
        // The switch, duty labels and swipe container are looked up through getActivity(), not the
        // fragment view. This ties init to the host layout, and the HomeActivity casts require
        // that host type.
        appFunction = new AppFunction(getActivity());
        rlNoTrips = (RelativeLayout) view.findViewById(R.id.rlNoTripsIndicator_assigned);
        llAcceptedReservation = (RelativeLayout) view.findViewById(R.id.llAcceptedReservation_assigned);
        tvAcceptedReservationTitle = (TextView) view.findViewById(R.id.tvTtitle_Accepted);
        reservationAlertIcon = (ImageView) view.findViewById(R.id.reservation_alert_icon);
        lvTrips = (ListView) view.findViewById(R.id.lvTrips_assigned);
        tvTitle = (TextView) view.findViewById(R.id.tvMainMessage_Assigned);
        tvTitleMessage = (TextView) view.findViewById(R.id.tvSubMessage_Assigned);
        tvAcceptedReservationCounter = (TextView) view.findViewById(R.id.tvCounter_Accepted);
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);
        tvOnOffDutyDisplay = (TextView) getActivity().findViewById(R.id.tvOffDuty);
        // The footer is a "Please wait.." row with an indeterminate progress bar. It starts
        // hidden, and page replies remove it from the list.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footerview_layout,
                null);
        ((TextView) footerView.findViewById(R.id.tvMessage_footerView))
                .setText("Please wait..");
        ((ProgressBar) footerView.findViewById(R.id.progress_footerView))
                .setIndeterminate(true);
        footerView.setVisibility(View.GONE);
        lvTrips.addFooterView(footerView);
        tvAcceptedReservationCounter.setText("" + ((HomeActivity) getActivity()).getAcceptedCounter());
        //for swipe refresher
        swipeLayout = (SwipyRefreshLayout) getActivity().findViewById(
                R.id.swipe_container_assigned);
        swipeLayout.setOnRefreshListener(this);
        llAcceptedReservation.setVisibility(View.VISIBLE);
//hide and show tools bar
        if (switchCompat.isChecked()) {
            lvTrips.setVisibility(View.VISIBLE);
            rlNoTrips.setVisibility(View.GONE);
            tvOnOffDutyDisplay.setVisibility(View.GONE);
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));

        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
            if (((HomeActivity) getActivity()).getAcceptedCounter() == 0) {
                tvOnOffDutyDisplay.setVisibility(View.GONE);
                lvTrips.setVisibility(View.GONE);
                tvTitle.setText(getResources().getString(
                        R.string.you_are_off_duty));
                tvTitleMessage.setText(getResources().getString(
                        R.string.change_duty_to_get_trip));
                rlNoTrips.setVisibility(View.VISIBLE);
            } else {
                tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
            }
        }
        myUIUpdate();
        // Attaching the listener after the initial UI has been set means later user toggles reach
        // onCheckedChanged and send the duty request.
        if (isFragmentOnCreated) {
            switchCompat.setOnCheckedChangeListener(this);
        }
        llAcceptedReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AcceptReservationsActivity.class));
            }
        });
        // Registers for ReservationManager callbacks, which drive the banner and timer methods at
        // the end of the class.
        ReservationManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        // Stopping the refresh loop here means no REFRESHTRIPSAPI requests are sent while the
        // fragment is off screen; onResume restarts it.
        super.onPause();
        isFragmentPaused = true;
        mHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        // Undoes the three registrations from onCreate and stops the refresh loop. Runtime.gc() is
        // only a request to the VM, not a guaranteed collection.
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        getActivity().unregisterReceiver(hideBannerReceiver);
        getActivity().unregisterReceiver(showBannerReceiver);
        appFunction.clearDirectory();
        mHandler.removeCallbacks(refreshRunnable);
        Runtime.getRuntime().gc();
    }

    @Override
    public void onResume() {
        // Posting without delay runs the first refresh at once; the runnable then repeats every
        // delay milliseconds until the next onPause.
        super.onResume();
        isFragmentPaused = false;
        mHandler.post(refreshRunnable);
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // Replies that arrive after the fragment is detached are dropped. The swipe spinner is
        // stopped first, so any request code ends the refresh indicator.
        if (isAdded()) {
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            // An empty accepted list removes the warning before new warnings are scheduled. The
            // count is stored both in HomeActivity and in preferences, and the counter text is
            // read back from preferences. Because exceptions in the try block are caught, the text
            // still shows the last stored count if scheduling fails.
            if (requestCode == ACCRESDATA) {
                reservedData = (AcceptedReservationModel) clsGson;
                if (reservedData != null && reservedData.success && reservedData.data != null) {
                    try {
                        // Remove notifications set for other reservations
                        if (reservedData.data.size() == 0) {
                            hideReservationWarning();
                        }
                        // Schedule new notifications for the new reservations
                        ReservationManager.getInstance().scheduleReservationWarnings(reservedData);
                        ((HomeActivity) getActivity()).setAcceptedCounter(reservedData.data.size());
                        myPreference.setAcceptedCounter(reservedData.data.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (tvAcceptedReservationCounter != null) {
                        tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
                    }
                } else {
                    // Failed replies are mapped to dialogs by response code; 102 and 103 get their
                    // own messages, and anything else, including a null reply, shows the generic
                    // message.
                    if (reservedData != null && reservedData.responseCode == 102) {
                        showAlertDialog(
                                getResources().getString(R.string.common_102),
                                "ok");

                    } else if (reservedData != null && reservedData.responseCode == 103) {
                        showAppVersionAlertDialog(
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103),
                                "ok");

                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == LOGIN_CODE) {
                LoginModel data = (LoginModel) clsGson;
                // Old token fields are cleared, then the new token, its lifetime and the current
                // time in seconds are stored together, so the validity check below measures age
                // from now. For example, expires_in of 3600 gives age 0 < 3600 and the first page
                // is requested; a lifetime of 0 fails the check and login is called again.
                if (data != null) {
                    Log.d("Tag", "Inner Response " + data.toString());
                    myPreference.setAuthorizationToken("");
                    myPreference.setTokenExpireTime(0);
                    myPreference.setTokenAccessType("");
                    myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                    myPreference.setAuthorizationToken(data.access_token);
                    myPreference.setTokenExpireTime(data.expires_in);
                    myPreference.setTokenAccessType(data.token_type);
                    try {
                        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                            String postUrl = Constants.BASE_URL + Constants.ASSIGNED_URL;
                            Map<String, Object> pars = new HashMap<>();
                            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                            Map<String, String> header = new HashMap<>();
                            if (myPreference != null) {
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                                    new PostLibResponse(AssignedFragment.this,
                                            new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                                } else {
                                    appFunction.callLoginAPI(getActivity(), AssignedFragment.this);
                                }
                            }
                        } else {
                            appFunction.showAlertDialog(getResources().getString(
                                    R.string.internet_alert), "Ok");
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }

                }

            } else if (requestCode == APIDATA) {
                // The first page replaces the whole list: OFFSET returns to 0 and the list is
                // cleared before merging. The duplicate check therefore only compares against
                // trips added earlier from this same reply. For example, ids [7, 9, 7] produce [7,
                // 9]. Each kept trip gets its ETA from setETA.
                lvTrips.removeFooterView(footerView);
                assignedData = (AcceptedReservationModel) clsGson;
                if (assignedData != null && assignedData.success
                        && assignedData.data != null) {
                    if (assignedData.data.size() > 0) {
                        lvTrips.setVisibility(View.VISIBLE);
                        rlNoTrips.setVisibility(View.GONE);
                        OFFSET = 0;
                        assignTripList.clear();
                        for (int i = 0; i < assignedData.data.size(); i++) {
                            boolean isDetected = false;
                            if (assignTripList.size() > 0) {
                                for (int j = 0; j < assignTripList.size(); j++) {
                                    if (assignTripList.get(j).id == assignedData.data.get(i).id) {
                                        isDetected = true;
                                    }
                                }

                                if (isDetected == false) {
                                    assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                    assignTripList.add(assignedData.data.get(i));
                                }
                            } else {
                                assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                assignTripList.add(assignedData.data.get(i));
                            }
                        }
                        // The host receives the merged list before the new adapter is installed,
                        // and a fresh adapter replaces any earlier one.
                        mGetDataFromFragment.fromAssignedFragment(assignTripList);
                        assignedAdapter = new TripListAdapter(getActivity(), assignTripList, true);
                        lvTrips.setAdapter(assignedAdapter);
                        tripListInitialized = true;
                        assignedAdapter.notifyDataSetChanged();
                        lvTrips.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // Clicks pass the trip through AssignedDataHolder and the position
                                // as an extra; exceptions from the lookup or the launch are caught
                                // and printed.
                                if (assignTripList.size() > 0) {
                                    isFromTripDetail = true;
                                    Intent tripDetailIntent = new Intent(
                                            getActivity(),
                                            MapActivityParallax2nd.class);
                                    tripDetailIntent.putExtra("position",
                                            position);
                                    tripDetailIntent.putExtra("isFrom",
                                            "Assigned");

                                    try {
                                        AssignedDataHolder.setData(assignTripList
                                                .get(position));

                                        startActivity(tripDetailIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        });
                        // When off duty, onOffDutyDataLoad replaces the adapter just set with one
                        // on the reservation-only subset.
                        if (switchCompat.isChecked()) {
                            rlNoTrips.setVisibility(View.GONE);
                        } else {
                            onOffDutyDataLoad();
                        }

                    } else {
                        // An empty first page shows the no-trips placeholder with its message.
                        lvTrips.setVisibility(View.GONE);
                        rlNoTrips.setVisibility(View.VISIBLE);
                        tvTitle.setText(getResources().getString(
                                R.string.do_not_have_trip));
                        tvTitleMessage.setText(getResources().getString(
                                R.string.check_other_trip));
                    }
                    // Accepted reservations are refreshed after every successful page, so the
                    // counter and warning schedule follow the trip list.
                    performAcceptedReservationCallAPI();
                } else {
                    if (assignedData != null && assignedData.responseCode == 100) {
                        showAlertDialog(
                                getResources().getString(R.string.common_100),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 101) {
                        showAlertDialog(
                                getResources().getString(R.string.common_101),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 102) {
                        showAlertDialog(
                                getResources().getString(R.string.common_102),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 103) {
                        showAppVersionAlertDialog(
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103),
                                "ok");

                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == APIDATAMORE) {

                // Load-more appends new ids to the existing list without clearing it. For example,
                // a list [1, 2] and a reply [2, 3] give [1, 2, 3]. A new adapter is built on the
                // whole list each time.
                lvTrips.removeFooterView(footerView);
                AcceptedReservationModel assignedData = (AcceptedReservationModel) clsGson;
                if (assignedData != null && assignedData.success && assignedData.data != null) {
                    if (assignedData.data.size() > 0) {
                        lvTrips.setVisibility(View.VISIBLE);
                        rlNoTrips.setVisibility(View.GONE);
                        for (int i = 0; i < assignedData.data.size(); i++) {

                            boolean isDetected = false;
                            if (assignTripList.size() > 0) {
                                for (int j = 0; j < assignTripList.size(); j++) {
                                    if (assignTripList.get(j).id == assignedData.data.get(i).id) {
                                        isDetected = true;
                                    }
                                }
                                if (isDetected == false) {
                                    assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                    assignTripList.add(assignedData.data.get(i));
                                }
                            } else {
                                assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                assignTripList.add(assignedData.data.get(i));
                            }
                        }
                        mGetDataFromFragment.fromAssignedFragment(assignTripList);

                        assignedAdapter = new TripListAdapter(getActivity(),
                                assignTripList, true);
                        lvTrips.setAdapter(assignedAdapter);
                        // check if data is loaded or refresh then scroll
                        // position
                        if (isLoadedNew)
                            lvTrips.setSelection(assignTripList.size() - 1);
                        lvTrips.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                isFromTripDetail = true;
                                Intent tripDetailIntent = new Intent(
                                        getActivity(),
                                        MapActivityParallax2nd.class);
                                tripDetailIntent.putExtra("position",
                                        position);
                                tripDetailIntent.putExtra("isFrom",
                                        "Assigned");
                                try {


                                    AssignedDataHolder.setData(assignTripList
                                            .get(position));

                                    startActivity(tripDetailIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        if (switchCompat.isChecked()) {
                            rlNoTrips.setVisibility(View.GONE);
                            lvTrips.setVisibility(View.VISIBLE);
                            rlNoTrips.setVisibility(View.GONE);
                        } else {
                            onOffDutyDataLoad();
                        }

                    } else {
                        // An empty extra page keeps what is already shown; the placeholder appears
                        // only if nothing has been loaded at all.
                        if (assignTripList.size() <= 0) {
                            lvTrips.setVisibility(View.GONE);
                            rlNoTrips.setVisibility(View.VISIBLE);
                            tvTitle.setText(getResources().getString(
                                    R.string.do_not_have_trip));
                            tvTitleMessage.setText(getResources().getString(
                                    R.string.check_other_trip));
                        }
                    }
                    performAcceptedReservationCallAPI();
                } else {
                    if (assignedData != null && assignedData.responseCode == 100) {
                        showAlertDialog(
                                getResources().getString(R.string.common_100),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 101) {
                        showAlertDialog(
                                getResources().getString(R.string.common_101),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 102) {
                        showAlertDialog(
                                getResources().getString(R.string.common_102),
                                "ok");

                    } else if (assignedData != null && assignedData.responseCode == 103) {
                        showAppVersionAlertDialog(
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103),
                                "ok");

                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }

            }
            else if (requestCode == REFRESHTRIPSAPI) {
                // Background refresh updates trips in place. An entry with a known id is replaced
                // by the new object but keeps its earlier estimatedistance and estimatetime, so
                // setETA runs only for new ids. Failed or empty replies are ignored without any
                // dialog or footer change.
                AcceptedReservationModel assignedData = (AcceptedReservationModel) clsGson;
                if (assignedData != null && assignedData.success) {
                    if (assignedData != null && assignedData.data != null) {
                        if (assignedData.data.size() > 0) {
                            lvTrips.setVisibility(View.VISIBLE);
                            rlNoTrips.setVisibility(View.GONE);
                            for (int i = 0; i < assignedData.data.size(); i++) {

                                boolean isDetected = false;
                                if (assignTripList.size() > 0) {
                                    for (int j = 0; j < assignTripList.size(); j++) {
                                        if (assignTripList.get(j).id == assignedData.data.get(i).id) {
                                            isDetected = true;
                                            //updating estimations
                                            assignedData.data.get(i).estimatedistance=assignTripList.get(j).estimatedistance;
                                            assignedData.data.get(i).estimatetime=assignTripList.get(j).estimatetime;
                                            assignTripList.set(j,assignedData.data.get(i)) ;
                                        }
                                    }
                                    if (isDetected == false) {
                                        assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                        assignTripList.add(assignedData.data.get(i));
                                    }
                                } else {
                                    assignedData.data.set(i, setETA(assignedData.data.get(i)));
                                    assignTripList.add(assignedData.data.get(i));
                                }
                                }
                            mGetDataFromFragment.fromAssignedFragment(assignTripList);
                            // The adapter is created only the first time. On duty, the existing
                            // adapter gets the list through updateTripsList. Off duty,
                            // notifyDataSetChanged is called on whatever adapter is installed,
                            // which may be the reservation-only one.
                            if(assignedAdapter==null){
                                assignedAdapter = new TripListAdapter(getActivity(),
                                        assignTripList, true);
                                lvTrips.setAdapter(assignedAdapter);
                                tripListInitialized = true;
                                lvTrips.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        isFromTripDetail = true;
                                        Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
                                        tripDetailIntent.putExtra("position", position);
                                        tripDetailIntent.putExtra("isFrom", "Assigned");
                                        AssignedDataHolder.setData(assignTripList.get(position));
                                        startActivity(tripDetailIntent);
                                    }
                                });
                            }else if (switchCompat.isChecked()) {
                                assignedAdapter.updateTripsList(assignTripList);
                            }else{
                                assignedAdapter.notifyDataSetChanged();
                                }
                            if (isLoadedNew)
                            {


                            }

                        }
                    }
                }
            }
            else if (requestCode == ONOFFDUTY) {

                DriverDetailModel data = (DriverDetailModel) clsGson;
                // A successful reply is applied according to the switch's current position. Off
                // duty stores the offline flags and disconnects the Google API client; on duty
                // stores the online flags and reconnects it. In both cases a failed permission
                // check opens LocationOffActivity instead.
                if (data != null && data.success && !switchCompat.isChecked()) {
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");
                    myPreference.setISDriverOnline(false);
                    if (!appFunction.checkPermission(getActivity())) {
                        Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                        startActivity(intent);
                    } else {
                        ((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
                    }

                } else if (data != null && data.success && switchCompat.isChecked()) {
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
                    myPreference.setISDriverOnline(true);
                    if (!appFunction.checkPermission(getActivity())) {
                        Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                        startActivity(intent);
                    } else {
                        ((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
                    }
                } else if (data == null || !data.success) {
                    // The listener is detached so that reverting the switch does not trigger
                    // another duty request. It is re-attached at the end of this branch.
                    switchCompat.setOnCheckedChangeListener(null);
                    // A failed change is reverted by flipping the switch back. Only the case of
                    // falling back to on duty shows the active-trip message here.
                    if (switchCompat.isChecked()) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverOnline(false);
                    } else {
                        switchCompat.setChecked(true);
                        myPreference.setISDriverOnline(true);
                        appFunction.showAlertDialog("A driver can\u2019t change status to \u201cOff duty\u201d with an active trip", "Ok");
                    }


                    // Response code 11 forces the switch off and marks the driver suspended, which
                    // makes later toggles show the suspension dialog. Code 12 shows the
                    // active-trip message; 102 and 103 show their own dialogs.
                    if (data != null && data.responseCode == 11) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverOnline(false);
                        myPreference.setISDriverSuspended(true);
                    } else if (data != null && data.responseCode == 12) {
                        appFunction
                                .showAlertDialog(
                                        "A driver can\u2019t change status of duty with an active trip",
                                        "ok");

                    } else if (data != null && data.responseCode == 102) {
                        showAlertDialog(
                                getResources().getString(R.string.common_102),
                                "ok");

                    } else if (data != null && data.responseCode == 103) {
                        showAppVersionAlertDialog(
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.common_103),
                                "ok");

                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                    switchCompat.setOnCheckedChangeListener(this);
                }
            }

        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        // The spinner is stopped for every error, whatever the request was.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }

        try {
            // The error body must be JSON with a "message" field. JSONObject.get throws when the
            // key is missing, so such bodies fall into the catch block just like non-JSON text.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null) {

                // Only the exact authorization-denied message triggers a login with the stored
                // email and password. Its reply arrives as LOGIN_CODE and reloads the first page.
                if (obj.get("message").equals("Authorization has been denied for this request.")) {
                    String postUrl = Constants.BASE_URL + "Login";
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("platform", Constants.PREF_PLATFORM);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    new PostLibResponse(AssignedFragment.this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
                }
            }
        } catch (Throwable e) {
            // For a duty request whose error body could not be parsed, the switch is flipped back
            // with the listener detached, so no new request is sent. A parsed error body leaves
            // the switch as it is.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                } else {
                    switchCompat.setChecked(true);
                }
                switchCompat.setOnCheckedChangeListener(this);

            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Offline toggles are reverted and an alert is shown. Online toggles by a suspended driver
        // are redirected to the suspension handling below, and anything else sends the duty
        // request.
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            if (myPreference.getISDriverSuspended() == false) {
                tvOnOffActionbar.startAnimation(anim);
                String onOffDutyUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;
                Map<String, Object> requestParameters = new HashMap<>();
                // The new state is sent as the text "true" or "false".
                requestParameters.put("OnDuty", isChecked + "");
                requestParameters.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(AssignedFragment.this,
                                new DriverDetailModel(), getActivity(), requestParameters, header, onOffDutyUrl, ONOFFDUTY, false, true);

                    } else {
                        // Unlike the other requests here, an expired token on a duty change goes
                        // through AuthTokenHandler, which receives the service and these
                        // parameters.
                        handleAuthorizationTokenExpiration(RestService.ON_OFF_DUTY, requestParameters);
                    }
                }
                // The UI changes right away, before the reply. A failed reply later flips the
                // switch back through the ONOFFDUTY branch or the error handler.
                if (isChecked) {
                    if (assignTripList.size() > 0) {
                        lvTrips.setVisibility(View.VISIBLE);
                        rlNoTrips.setVisibility(View.GONE);
                        // Clearing the adapter first replaces any reservation-only adapter set
                        // while off duty with one on the full list.
                        lvTrips.setAdapter(null);
                        assignedAdapter = new TripListAdapter(getActivity(), assignTripList, true);
                        lvTrips.setAdapter(assignedAdapter);
                        lvTrips.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                isFromTripDetail = true;
                                Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
                                tripDetailIntent.putExtra("position", position);
                                tripDetailIntent.putExtra("isFrom", "Assigned");

                                AssignedDataHolder.setData(assignTripList.get(position));
                                startActivity(tripDetailIntent);
                            }
                        });
                        tvOnOffDutyDisplay.setVisibility(View.GONE);
                        tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    } else {
                        lvTrips.setVisibility(View.GONE);
                        tvOnOffDutyDisplay.setVisibility(View.GONE);
                        tvTitle.setText(getResources().getString(R.string.do_not_have_trip));
                        tvTitleMessage.setText(getResources().getString(R.string.check_other_trip));
                        tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                        rlNoTrips.setVisibility(View.VISIBLE);
                    }
                } else {
                    onOffDutyDataLoad();
                }
            } else {
                // A suspended driver switching off only shows the off-duty view. Switching on
                // shows the suspension dialog and forces the switch back off.
                if (myPreference.getISDriverSuspended() && !isChecked) {
                    switchCompat.setChecked(false);
                    onOffDutyDataLoad();
                } else if (myPreference.getISDriverSuspended() && isChecked) {
                    showDriverSuspendUnsuspendDialog();
                    switchCompat.setChecked(false);
                }
            }

        } else {
            if (isChecked) {
                switchCompat.setChecked(false);
            } else {
                switchCompat.setChecked(true);
            }
            appFunction.showAlertDialog(getResources().getString(
                    R.string.internet_alert), "Ok");
        }
    }

    public void onOffDutyDataLoad() {
        // Off duty, only trips whose isReservation flag is set stay listed. For example, a list of
        // three trips with one reservation shows just that one; with none, the off-duty
        // placeholder appears. The duty label is shown in both cases.
        tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
        assignTripListOffDuty = new ArrayList<>();
        for (int i = 0; i < assignTripList.size(); i++) {
            if (assignTripList.get(i).isReservation) {
                assignTripListOffDuty.add(assignTripList.get(i));
            }
        }
        if (assignTripListOffDuty.size() > 0) {
            lvTrips.setAdapter(null);
            assignedAdapter = new TripListAdapter(getActivity(),
                    assignTripListOffDuty, true);
            lvTrips.setAdapter(assignedAdapter);
            lvTrips.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    isFromTripDetail = true;
                    Intent tripDetailIntent = new Intent(getActivity(),
                            MapActivityParallax2nd.class);
                    tripDetailIntent.putExtra("position", position);
                    tripDetailIntent.putExtra("isFrom", "Assigned");
                    // Positions here index the reservation-only subset, not assignTripList, so the
                    // holder receives the trip the driver actually tapped.
                    AssignedDataHolder.setData(assignTripListOffDuty
                            .get(position));
                    startActivity(tripDetailIntent);
                }
            });
            tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
        } else {
            tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
            lvTrips.setVisibility(View.GONE);
            tvTitle.setText(getResources().getString(
                    R.string.you_are_off_duty));
            tvTitleMessage.setText(getResources().getString(
                    R.string.change_duty_to_get_trip));
            rlNoTrips.setVisibility(View.VISIBLE);
        }
        tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
        assignTripListOffDuty = new ArrayList<>();
        for (int i = 0; i < assignTripList.size(); i++) {
            if (assignTripList.get(i).isReservation) {
                assignTripListOffDuty.add(assignTripList.get(i));
            }
        }
    }

    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        // Passes the title and message to AppFunction with the current activity.
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    public void showAlertDialog(String message, String naturalButtonName) {
        // Uses AppFunction's four-argument dialog with the current activity and the "f" flag,
        // unlike appFunction.showAlertDialog with two arguments, which is used elsewhere.
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }

    private void showDriverSuspendUnsuspendDialog() {
        // Exceptions from showing the dialog are caught and printed, so a failed dialog does not
        // interrupt the switch handling that called it.
        String title = "You are suspended!";
        String message = "You can\u2019t accept trip until your admin removes your suspension.";
        String negativeButtonName = "OK";
        try {
            appFunction.showAlertDialog_SS(title, message, negativeButtonName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Count down timer manage
     *
     * @param timeInterval , time interval after which the banner will be hide
     */
    @Override
    public void showReservationWarningBannerAndCloseAfterTime(long timeInterval) {

        // Acts only while the page is visible. The timer service is started with the hide
        // countdown only if it is not already running, so a countdown in progress is not
        // restarted. The red banner and the dialog are shown in either case.
        if (activity != null && isFragmentVisible) {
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

    }

    /**
     * Starts count down to show banner
     *
     * @param timeInterval , time interval after which the banner will be shown
     */
    @Override
    public void showReservationWarningBannerAfterTime(long timeInterval) {

        // Any running timer is stopped first, so the new show countdown replaces the old one
        // rather than running next to it.
        if (activity != null && isFragmentVisible) {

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

    }

    /**
     * Hide reservation :external call
     */
    @Override
    public void hideReservationWarningBanner() {
        // Entry point for ReservationManager; it also clears the tracked reservation id.
        hideReservationWarning();
    }

    /**
     * Show reservation warning alert
     */
    private void showReservationWarningAlert() {
        // The dialog needs a live activity and at least one accepted reservation. When it is
        // shown, the current reservation id is stored, and the dialog is shown only when that
        // stored id differs from the current one. This way each reservation triggers it at most
        // once, and not while a new-trip notification is on screen.
        boolean activityIsReady = activity != null && !activity.isFinishing();
        boolean hasReservationData = reservedData != null && reservedData.data != null && reservedData.data.size() > 0;

        if (activityIsReady && hasReservationData) {
            if (mReservationWarningAlertDialog == null) {
                mReservationWarningAlertDialog = DialogHandler.getInstance().showAlertDialog(activity,
                        getResources().getString(R.string.accepted_reservation_coming_title),
                        getResources().getString(R.string.accepted_reservation_coming_text),
                        getResources().getString(R.string.btn_ok),

                        new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                myPreference.setReservationIdShowedDialog(Integer.valueOf(ReservationManager.getInstance().getReservationId()));
                                // The positive button's click handler is replaced when the dialog
                                // shows, so pressing it opens the reservation details through
                                // goToReservationDetails.
                                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        goToReservationDetails();
                                    }
                                });
                            }
                        });
            }

            boolean showDialog = myPreference.getReservationIdShowedDialog() != Integer.valueOf(ReservationManager.getInstance().getReservationId());
            if (showDialog && !mReservationWarningAlertDialog.isShowing() && !mIsShowingNewTripNotification) {
                mReservationWarningAlertDialog.show();
            }
        }
    }

    public void goToReservationDetails() {

        // The position is the index of the reservation whose id matches ReservationManager's
        // current id. For example, ids [11, 12, 13] with current id "12" give 1. With no match the
        // position equals the list size, and the get call throws inside the try block, where it is
        // caught after the dialog has been dismissed.
        boolean hasReservationData = reservedData != null && reservedData.data != null && reservedData.data.size() > 0;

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

    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams) {
        // Hands the failed request's service and parameters to AuthTokenHandler, which is built
        // with this fragment as its listener.
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(getActivity(), myPreference, appFunction, AssignedFragment.this,
                service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }

    private AccReservation setETA(AccReservation data) {
        // Computes time and distance from the driver's stored coordinates to the pickup point and
        // writes both text fields into the same object, which is returned. If the stored
        // coordinates fail to parse, or the calculation throws, the fields keep their earlier
        // values.
        try {
            TripData tripData = TripDataManager.getInstance().calculateTimeAndDistance(
                    Double.valueOf(myPreference.getLatitude()), Double.valueOf(myPreference.getLongitude()),
                    data.pickupLocation.geoLatitude, data.pickupLocation.geoLongitude);
            int minutes = tripData.getTime();
            double miles = tripData.getDistance();

            String minutesText = getResources().getString(R.string.text_eta_minutes, minutes);
            // The distance text is formatted from text_eta_milles with both the minutes and the
            // miles as format arguments.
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
}
