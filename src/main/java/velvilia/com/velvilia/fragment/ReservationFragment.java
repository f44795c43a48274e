/*
 * Shows the driver's pending reservations and keeps them in step with the server through paged
 * POST requests, started by pull-to-refresh, a ten-second repeating handler, local broadcasts and
 * trip notification callbacks. Each request carries an integer request code, and
 * onPostResponseComplete dispatches on it to merge trips into reserveTripList, refresh the
 * accepted-reservation counter, retry after a login or settle the duty switch. Before most
 * requests, the stored token's age in seconds is checked against its lifetime, and an expired
 * token leads to a login. ReservationManager callbacks and a timer service started with countdown
 * extras switch the accepted-reservation banner between its normal and warning styles. Receivers
 * registered in onCreate are released in onDestroy, and the refresh runnable is posted in onResume
 * and removed in onPause.
 */
package velvilia.com.velvilia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import velvilia.com.velvilia.adapter.ReservationListAdapter;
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

public class ReservationFragment extends Fragment implements
        LibPostListner,
        CompoundButton.OnCheckedChangeListener,
        SwipyRefreshLayout.OnRefreshListener, ShowNotificationListener, ReservationManager.ReservationManagerListener {

    private static final String TAG = "ReservationFragment";
    private ListView lvTrips;
    private MyPreference myPreference;
    private AppFunction appFunction;
    /**
     * Built again from reserveTripList after each non-empty first-page or appended-page response;
     * the periodic refresh reuses it and only calls notifyDataSetChanged.
     */
    ReservationListAdapter reservationAdapter;
    /**
     * Holds the last parsed list response, whether first page, appended page or periodic refresh.
     */
    private AcceptedReservationModel reservationData;
    private View view, footerView;
    private RelativeLayout rlNoTrips;
    /**
     * The host activity, cast in onAttach; it receives the whole merged list after every
     * successful non-empty list response.
     */
    private getDataFromFragment mGetDataFromFragment;
    private TextView tvTitle;
    private TextView tvTitleMessage;
    private TextView tvOnOffActionbar;
    private TextView tvOnOffDutyDisplay;
    /*
        check if front Fragment Reservation
      */
    private boolean isFragmentResume = false;
    /**
     * Set by setUserVisibleHint; the two ReservationManager banner callbacks do nothing while it
     * is false.
     */
    private boolean isFragmentVisible = false;
    /**
     * Becomes true once the fragment has been shown. It decides whether init attaches the duty
     * switch listener and whether an empty first page shows the no-trips view.
     */
    private boolean isFragmentOnCreated = false;
    /**
     * Request codes are matched in onPostResponseComplete in a fixed order: ACCRESDATA,
     * LOGIN_CODE, APIDATA, APIDATAMORE, REFRESHTRIPSAPI, ONOFFDUTY. They must stay distinct from
     * the RequestCode values, or an earlier branch takes the response. APIDATA replaces the list,
     * and APIDATAMORE and REFRESHTRIPSAPI merge into it.
     */
    private int APIDATA = 0;
    private int ONOFFDUTY = RequestCode.ON_OFF_DUTY.getValue();
    private int ACCRESDATA = 2;
    private int APIDATAMORE = 3;
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    /**
     * Sent as Count on every list request, and used to decide when OFFSET moves forward by a full
     * page.
     */
    private int PAGE_SIZE = 20;
    /**
     * Sent as Offset on paged requests. It moves forward by PAGE_SIZE only while the list holds
     * more than one page and an exact multiple of it; otherwise most callers set it to the list
     * size.
     */
    private int OFFSET = 0;
    private int REFRESHTRIPSAPI = 12;
    private SwipyRefreshLayout swipeLayout;
    private AlphaAnimation anim;
    /**
     * The merged list shown by the adapter and handed to the host. Each merge skips trips whose id
     * is already present, and a top refresh or an APIDATA reply clears it.
     */
    private ArrayList<AcceptedReservationModel.AccReservation> reserveTripList = new ArrayList<>();
    private SwitchCompat switchCompat;

    private boolean isFromTripDetail = false;
    /**
     * True between onPause and onResume; while set, becoming visible does not trigger the
     * first-page reload.
     */
    private boolean isFragmentPaused = false;
    /**
     * Set true by loads that append from the bottom or after notifications. When an APIDATAMORE
     * reply arrives with it set, the list scrolls to its last row.
     */
    private boolean isLoadedNew = false;
    private RelativeLayout llAcceptedReservation;
    private TextView tvAcceptedReservationTitle;
    private TextView tvAcceptedReservationCounter;
    /**
     * The last accepted-reservations response; showReservationWarningAlert and
     * goToReservationDetails read it.
     */
    private AcceptedReservationModel reservedData;
    private ImageView reservationAlertIcon;
    /**
     * Kept in step by the trip notification callbacks, so the reservation warning dialog never
     * opens over a trip notification.
     */
    private boolean mIsShowingNewTripNotification;
    /**
     * Captured in onAttach and used by the banner callbacks to start and stop the timer service.
     */
    private Activity activity;
    /**
     * Created lazily once and then reused, so its on-show listener is attached only one time.
     */
    private AlertDialog mReservationWarningAlertDialog;
    /**
     * Bound to the thread that builds the fragment; refreshRunnable is posted on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Listens on the local broadcast action named by a string resource. Types 3 and 4 go to the
     * trip notification manager, and types 5, 6 and 7 reload the reservations list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The type extra must be present, because it is dereferenced directly.
            String notification_type = intent.getStringExtra("notification_type");
            if (notification_type.equalsIgnoreCase("3")
                    || notification_type.equalsIgnoreCase("4")) {
                // This fragment is passed as the listener, so newTripNotificationShowed and
                // newTripNotificationDismissed are called back on it.
                TripNotificationManager tripNotificationManager = NotificationLocator.getInstance().getTripNotificationManager();
                String tripId = intent.getStringExtra("trip_id");
                NotificationData notificationData = NotificationDataMapper.getInstance().mapBundleToNotificationData(intent.getExtras());
                tripNotificationManager.notificationReceived(Integer.valueOf(notification_type),
                        tripId, notificationData, getActivity(), myPreference, ReservationFragment.this);
                // Type 4 also appends the next page through newDataLoad, in addition to the
                // notification handling.
                if (notification_type.equalsIgnoreCase("4")) {
                    newDataLoad();
                }
            } else if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6")
                    || notification_type.equalsIgnoreCase("7")) {
                String tripId = intent.getStringExtra("trip_id");
                // The reservation that ReservationManager is tracking is marked cancelled only
                // when the broadcast trip id equals it. The trip id extra must be present.
                if (tripId.equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                    ReservationManager.getInstance().reservationCancelled();
                }
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    // Unlike the other paging paths, this one otherwise restarts from offset 0
                    // with an empty list, so the APIDATAMORE reply rebuilds it. For example, 25
                    // trips reset to offset 0, while 40 trips with OFFSET 20 ask for offset 40 and
                    // keep the list.
                    if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = 0;
                        reserveTripList.clear();
                    }
                    String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    Map<String, String> header = new HashMap<>();
                    // The header is built only when preferences exist; with none, no request is
                    // sent, even though the list may already have been cleared.
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        // The stored time and lifetime are both in seconds. For example, a token
                        // stored at 1000 with a lifetime of 3600 is sent at 4500 (age 3500), but
                        // at 4700 the login path is taken.
                        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(ReservationFragment.this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                        } else {
                            // The request here is not resent after the login. Instead, the
                            // LOGIN_CODE branch of onPostResponseComplete stores the new token and
                            // asks for the first page.
                            appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        }
    };
    /**
     * Receives the countdown hide-banner broadcast through the activity context; the restyle also
     * clears ReservationManager's reservation id.
     */
    private BroadcastReceiver hideBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideReservationWarning();
        }
    };

    /**
     * Receives the countdown show-banner broadcast and runs the same path as the
     * ReservationManager callback, with WARNING_SECONDS as the countdown.
     */
    private BroadcastReceiver showBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showReservationWarningBannerAndCloseAfterTime(ReservationManager.WARNING_SECONDS);
        }
    };

    /**
     * The text is stored in the arguments under the key msg.
     */
    public static ReservationFragment newInstance(String text) {
        ReservationFragment f = new ReservationFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    /**
     * The host must be an Activity that implements getDataFromFragment. A failed cast is rethrown
     * as a new ClassCastException that carries the context's description.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGetDataFromFragment = (getDataFromFragment) context;
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Swipe handler. Pulling from the top reloads the first page with APIDATA, so the reply
     * replaces the list. Pulling from the bottom appends the next page with APIDATAMORE. Nothing
     * is sent before onCreateView has created the preferences.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (myPreference != null) {
            String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
            Map<String, Object> pars = new HashMap<>();
            Map<String, String> header = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    isLoadedNew = false;
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", 0);
                    // Clearing happens before the reply arrives, so the adapter points at an empty
                    // list until the APIDATA reply refills it.
                    reserveTripList.clear();
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            } else {
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    isLoadedNew = true;
                    // For example, 40 trips with OFFSET 20 ask for offset 40, and 25 trips ask for
                    // offset 25.
                    if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = reserveTripList.size();
                    }
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        }

    }

    /**
     * Run by refreshRunnable. It asks again for the page at the current OFFSET with
     * REFRESHTRIPSAPI, so new trips merge into the existing adapter without moving the scroll
     * position. Nothing happens, and no alert is shown, when the device is offline.
     */
    private void refreshTripsPeriodically() {

        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            if (myPreference != null) {
                isLoadedNew = false;
                // OFFSET moves forward only when the moved page still starts inside the list. With
                // 60 trips, OFFSET 20 becomes 40 because 40 < 60, but OFFSET 40 stays 40 because
                // 60 is not below 60.
                if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0 && OFFSET + PAGE_SIZE < reserveTripList.size()) {
                    OFFSET = OFFSET + PAGE_SIZE;
                }
                String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                Map<String, Object> pars = new HashMap<>();
                Map<String, String> header = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                pars.put("Count", PAGE_SIZE);
                pars.put("Offset", OFFSET);
                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, REFRESHTRIPSAPI, false, true);
                } else {
                    appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                }
            }
        }

    }

    /**
     * The list receiver uses LocalBroadcastManager, while the two countdown receivers are
     * registered on the activity; onDestroy releases each of them the same way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter iff = new IntentFilter(getString(R.string.text_reservation_notification));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);
        getActivity().registerReceiver(hideBannerReceiver, new IntentFilter("com.velvilia.countdown_hide_banner"));
        getActivity().registerReceiver(showBannerReceiver, new IntentFilter("com.velvilia.countdown_show_banner"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reservations, container, false);
        // Preferences are created here, after onCreate. Several methods check them for null
        // because setUserVisibleHint can run before this point.
        myPreference = new MyPreference(getActivity());
        return view;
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
        // The callback may arrive after the fragment has been detached, and then the navigation
        // and reload below are skipped.
        if (isAdded()) {
            // Only a successful acceptance of a non-reservation trip opens the active-trip screen,
            // with the id sent as a string extra. A decline, a reservation or a failed response
            // appends the next page instead.
            if (accepted && !isReservation && responseSuccess) {
                Intent activeTripIntent = new Intent(getActivity(), MapActivityParallaxForActivTrip.class);
                activeTripIntent.putExtra("activeTrip", "" + tripId);
                startActivity(activeTripIntent);
            } else if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                isLoadedNew = true;
                if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0) {
                    OFFSET = OFFSET + PAGE_SIZE;
                } else {
                    OFFSET = reserveTripList.size();
                }
                String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                Map<String, Object> pars = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                pars.put("Count", PAGE_SIZE);
                pars.put("Offset", OFFSET);
                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                    } else {
                        appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                    }
                }
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }
        }

    }

    /**
     * Appends the next page with APIDATAMORE and isLoadedNew set, so the list scrolls to its end.
     * For example, 20 trips ask for offset 20, and 60 trips with OFFSET 40 ask for offset 60.
     * Nothing happens while offline.
     */
    private void newDataLoad() {
        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            isLoadedNew = true;
            if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0) {
                OFFSET = OFFSET + PAGE_SIZE;
            } else {
                OFFSET = reserveTripList.size();
            }
            String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            pars.put("Count", PAGE_SIZE);
            pars.put("Offset", OFFSET);
            Map<String, String> header = new HashMap<>();
            if (myPreference != null) {
                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                } else {
                    appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                }
            }
        }
    }

    /**
     * Switches the accepted-reservation banner to its alert colour, a medium-weight font, white
     * text and a visible alert icon. The null check skips this after detach, and the view fields
     * must already be bound by init.
     */
    private void showReservationWarning() {
        Activity activity = getActivity();
        if (activity != null) {
            llAcceptedReservation.setBackgroundColor(ContextCompat.getColor(activity, R.color.reservation_alert_color));
            Typeface tf;
            String fontPath = "Roboto-Medium.ttf";
            // The font is loaded from the app assets on every call.
            tf = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontPath);
            tvAcceptedReservationTitle.setTypeface(tf);
            tvAcceptedReservationTitle.setTextColor(Color.WHITE);
            tvAcceptedReservationCounter.setTypeface(tf);
            tvAcceptedReservationCounter.setTextColor(Color.WHITE);
            reservationAlertIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the banner's normal white background, light font, text colour and hidden icon, and
     * clears the reservation id held by ReservationManager.
     */
    private void hideReservationWarning() {
        Activity activity = getActivity();
        if (activity != null) {
            ReservationManager.getInstance().clearReservationId();
            llAcceptedReservation.setBackgroundColor(Color.WHITE);
            Typeface tf;
            String fontPath = "Roboto-Light.ttf";
            tf = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontPath);
            tvAcceptedReservationTitle.setTypeface(tf);
            tvAcceptedReservationTitle.setTextColor(ContextCompat.getColor(activity, R.color.accepted_reservations_text_color));
            tvAcceptedReservationCounter.setTypeface(tf);
            tvAcceptedReservationCounter.setTextColor(ContextCompat.getColor(activity, R.color.accepted_reservations_text_color));
            reservationAlertIcon.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The duty label is updated only when the page is both visible and resumed, because
        // myUIUpdate needs views from init.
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
            if (appFunction == null) {
                appFunction = new AppFunction(getActivity());
            }
            if (myPreference == null) {
                myPreference = new MyPreference(getActivity());
            }

            if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                Map<String, Object> pars = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    // The flag is set back to no before the request, so one yes causes one reload.
                    // A paused fragment leaves the flag set for a later call.
                    if (myPreference.getData(Constants.PREF_RESERVATION_REFRESH).equalsIgnoreCase("yes") && !isFragmentPaused) {
                        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "no");
                        OFFSET = 0;
                        reserveTripList.clear();
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                            new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                        } else {
                            appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                        }
                    }
                }
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
            }

            if (tvAcceptedReservationCounter != null && myPreference != null) {
                tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
            }
        } else {
            // Also reached when the page is visible but has no activity yet.
            isFragmentVisible = false;
        }

        // The switch lives in the activity and a CompoundButton holds one listener, so whichever
        // fragment set it last receives the duty toggles.
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(this);
        }
        if (tvAcceptedReservationCounter != null) {
            tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
        }
    }

    public void myUIUpdate() {
        // Matches the action bar duty label and the off-duty notice to the switch state. The
        // switch must already be bound by init.
        Activity activity = getActivity();
        if (activity != null) {
            if (switchCompat != null) {
                switchCompat.setOnCheckedChangeListener(this);
            }

            if (switchCompat.isChecked()) {
                tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                tvOnOffDutyDisplay.setVisibility(View.GONE);
            } else {
                tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        // Fade-in played on the duty label each time the switch is toggled: 800 ms long, starting
        // after 20 ms.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800);
        anim.setStartOffset(20);
    }

    /**
     * Binds the fragment's views and several activity views (duty switch, duty labels, swipe
     * container), adds the hidden loading footer and registers with ReservationManager. It needs
     * the preferences from onCreateView and an activity layout that contains those ids.
     */
    private void init() {
        appFunction = new AppFunction(getActivity());
        rlNoTrips = (RelativeLayout) view.findViewById(R.id.rlNoTripsIndicator_reservation);
        llAcceptedReservation = (RelativeLayout) view.findViewById(R.id.llAcceptedReservation_reservation);
        tvAcceptedReservationTitle = (TextView) view.findViewById(R.id.tvTtitle_Accepted);
        reservationAlertIcon = (ImageView) view.findViewById(R.id.reservation_alert_icon);
        lvTrips = (ListView) view.findViewById(R.id.lvTrips_reservation);
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);
        tvOnOffDutyDisplay = (TextView) getActivity().findViewById(R.id.tvOffDuty);
        tvAcceptedReservationCounter = (TextView) view.findViewById(R.id.tvCounter_Accepted);
        tvTitle = (TextView) view.findViewById(R.id.tvMainMessage_reservation);
        tvTitleMessage = (TextView) view.findViewById(R.id.tvSubMessage_reservation);
        tvTitle.setText(getResources().getString(R.string.text_no_reservation_request));
        tvTitleMessage.setText(getResources().getString(R.string.text_please_check_again));
        tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
        footerView = getActivity().getLayoutInflater().inflate(
                R.layout.footerview_layout, null);
        ((TextView) footerView.findViewById(R.id.tvMessage_footerView)).setText("Please wait..");
        ((ProgressBar) footerView.findViewById(R.id.progress_footerView)).setIndeterminate(true);
        footerView.setVisibility(View.GONE);
        // The footer is added before any adapter is set, which older ListView versions require.
        lvTrips.addFooterView(footerView);
        swipeLayout = (SwipyRefreshLayout) getActivity().findViewById(R.id.swipe_container_reservation);
        swipeLayout.setOnRefreshListener(this);

        llAcceptedReservation.setVisibility(View.VISIBLE);

        if (switchCompat.isChecked()) {
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
            tvOnOffDutyDisplay.setVisibility(View.GONE);
        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
            tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
        }

        // The switch listener is attached here only if the page was already shown; otherwise
        // setUserVisibleHint attaches it later.
        if (isFragmentOnCreated) {
            switchCompat.setOnCheckedChangeListener(this);
        }

        llAcceptedReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AcceptReservationsActivity.class));
            }
        });
        // Registers for the banner callbacks that are driven by scheduleReservationWarnings.
        ReservationManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh and blocks the visibility-triggered reload until onResume.
        isFragmentPaused = true;
        mHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each call matches the registration in onCreate, and the activity must still be reachable
        // here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        getActivity().unregisterReceiver(hideBannerReceiver);
        getActivity().unregisterReceiver(showBannerReceiver);
        appFunction.clearDirectory();
        mHandler.removeCallbacks(refreshRunnable);
        Runtime.getRuntime().gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentPaused = false;
        // Posting now runs the first refresh straight away; the runnable then posts itself again
        // every delay milliseconds.
        mHandler.post(refreshRunnable);
    }


    /**
     * Fetches the accepted reservations with ACCRESDATA. It runs after every successful first-page
     * or appended-page reply, so the counter and warning schedule follow each list load. It does
     * not check connectivity.
     */
    public void performAcceptedReservationCallAPI() {
        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
        if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
            new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, ACCRESDATA, false, true);
        } else {
            appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
        }
    }


    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (isAdded()) {

            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            if (requestCode == ACCRESDATA) {
                reservedData = (AcceptedReservationModel) clsGson;
                // A successful reply schedules the warnings in ReservationManager, which later
                // calls the banner methods below. It also pushes the count to the host activity,
                // the preferences and the label. An empty result first restores the normal banner.
                if (reservedData != null && reservedData.success) {
                    if (reservedData.data.size() == 0) {
                        hideReservationWarning();
                    }
                    ReservationManager.getInstance().scheduleReservationWarnings(reservedData);
                    ((HomeActivity) getActivity()).setAcceptedCounter(reservedData.data.size());

                    myPreference.setAcceptedCounter(reservedData.data.size());
                    if (tvAcceptedReservationCounter != null) {
                        tvAcceptedReservationCounter.setText("" + myPreference.getAcceptedCounter());
                    }
                } else if (reservedData != null && reservedData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (reservedData != null && reservedData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            } else if (requestCode == LOGIN_CODE) {
                LoginModel data = (LoginModel) clsGson;
                // The old token fields are cleared, and then the new token, lifetime, type and the
                // current time in seconds are stored, so the age check right below passes. A
                // lifetime of zero fails the check and asks for another login.
                if (data != null) {
                    myPreference.setAuthorizationToken("");
                    myPreference.setTokenExpireTime(0);
                    myPreference.setTokenAccessType("");
                    myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                    myPreference.setAuthorizationToken(data.access_token);
                    myPreference.setTokenExpireTime(data.expires_in);
                    myPreference.setTokenAccessType(data.token_type);
                    if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                        String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                        Map<String, Object> pars = new HashMap<>();
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                        Map<String, String> header = new HashMap<>();
                        if (myPreference != null) {
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                                // After the login the first page is reloaded, and its reply
                                // replaces the list, whatever request first found the token
                                // expired.
                                new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATA, true, true);
                            } else {
                                appFunction.callLoginAPI(getActivity(), ReservationFragment.this);
                            }
                        }
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            } else if (requestCode == APIDATA) {
                // A first-page reply replaces the list: OFFSET goes back to 0, the list is
                // cleared, and each trip is added with its ETA, skipping ids already added. For
                // example, a page with ids 5, 7, 5 gives a list of 5 and 7.
                reservationData = (AcceptedReservationModel) clsGson;
                if (reservationData != null && reservationData.success) {
                    if (reservationData.data.size() > 0) {
                        rlNoTrips.setVisibility(View.GONE);
                        lvTrips.setVisibility(View.VISIBLE);
                        OFFSET = 0;
                        reserveTripList.clear();

                        for (int i = 0; i < reservationData.data.size(); i++) {
                            boolean isDetected = false;
                            if (reserveTripList.size() > 0) {
                                for (int j = 0; j < reserveTripList.size(); j++) {
                                    if (reserveTripList.get(j).id == reservationData.data.get(i).id) {
                                        isDetected = true;
                                    }
                                }
                                if (!isDetected) {
                                    reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                    reserveTripList.add(reservationData.data.get(i));
                                }
                            } else {
                                reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                reserveTripList.add(reservationData.data.get(i));
                            }

                        }
                        // The host receives the same list instance that backs the new adapter.
                        mGetDataFromFragment.fromReservationFragment(reserveTripList);
                        reservationAdapter = new ReservationListAdapter(getActivity(), reserveTripList, 1);
                        lvTrips.setAdapter(reservationAdapter);
                        reservationAdapter.notifyDataSetChanged();
                        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // The selected trip is handed over through ReservationDataHolder,
                                // and the detail screen receives the row position and the source
                                // Reservation.
                                isFromTripDetail = true;
                                Intent tripDetailIntent = new Intent(getActivity(),
                                        MapActivityParallax2nd.class);
                                tripDetailIntent.putExtra("position", position);
                                tripDetailIntent.putExtra("isFrom", "Reservation");
                                try {
                                    ReservationDataHolder.setData(reserveTripList.get(position));
                                    startActivity(tripDetailIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (isFragmentOnCreated && reserveTripList.size() == 0) {
                        lvTrips.setVisibility(View.GONE);
                        rlNoTrips.setVisibility(View.VISIBLE);
                    }
                    // Runs for both empty and non-empty successful pages.
                    performAcceptedReservationCallAPI();
                } else {
                    // Codes 100 to 103 map to matching string resources, and 103 uses the
                    // app-version dialog.
                    if (reservationData != null && reservationData.responseCode == 100) {
                        showAlertDialog(getResources().getString(R.string.common_100), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 101) {
                        showAlertDialog(getResources().getString(R.string.common_101), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == APIDATAMORE) {
                // The loading footer is removed before parsing, so it is gone whether the reply
                // succeeded or not.
                lvTrips.removeFooterView(footerView);
                reservationData = (AcceptedReservationModel) clsGson;
                if (reservationData != null && reservationData.success) {
                    if (reservationData.data.size() > 0) {
                        lvTrips.setVisibility(View.VISIBLE);
                        rlNoTrips.setVisibility(View.GONE);

                        // Appends without clearing; trips whose id is already listed are skipped,
                        // so pages that overlap add nothing twice.
                        for (int i = 0; i < reservationData.data.size(); i++) {
                            boolean isDetected = false;
                            if (reserveTripList.size() > 0) {
                                for (int j = 0; j < reserveTripList.size(); j++) {
                                    if (reserveTripList.get(j).id == reservationData.data.get(i).id) {
                                        isDetected = true;
                                    }
                                }
                                if (!isDetected) {
                                    reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                    reserveTripList.add(reservationData.data.get(i));
                                }
                            } else {
                                reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                reserveTripList.add(reservationData.data.get(i));
                            }

                        }
                        mGetDataFromFragment.fromReservationFragment(reserveTripList);
                        reservationAdapter = new ReservationListAdapter(getActivity(), reserveTripList, 1);
                        lvTrips.setAdapter(reservationAdapter);
                        reservationAdapter.notifyDataSetChanged();
                        // Only loads that set isLoadedNew jump to the last row; other appends keep
                        // the list at its top after the adapter is replaced.
                        if (isLoadedNew) {
                            lvTrips.setSelection(reserveTripList.size() - 1);
                        }
                        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                isFromTripDetail = true;
                                Intent tripDetailIntent = new Intent(getActivity(),
                                        MapActivityParallax2nd.class);
                                tripDetailIntent.putExtra("position", position);
                                tripDetailIntent.putExtra("isFrom", "Reservation");
                                try {
                                    ReservationDataHolder.setData(reserveTripList.get(position));
                                    startActivity(tripDetailIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (reserveTripList.size() == 0) {
                        lvTrips.setVisibility(View.GONE);
                        rlNoTrips.setVisibility(View.VISIBLE);
                    }
                    performAcceptedReservationCallAPI();
                } else {
                    if (reservationData != null && reservationData.responseCode == 100) {
                        showAlertDialog(getResources().getString(R.string.common_100), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 101) {
                        showAlertDialog(getResources().getString(R.string.common_101), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "ok");
                    } else if (reservationData != null && reservationData.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            } else if (requestCode == REFRESHTRIPSAPI) {
                // The periodic refresh merges new trips quietly. Failed or empty replies change
                // nothing and show no alert.
                lvTrips.removeFooterView(footerView);
                reservationData = (AcceptedReservationModel) clsGson;
                if (reservationData != null && reservationData.success) {
                    if (reservationData.data.size() > 0) {
                        lvTrips.setVisibility(View.VISIBLE);
                        rlNoTrips.setVisibility(View.GONE);

                        for (int i = 0; i < reservationData.data.size(); i++) {
                            boolean isDetected = false;
                            if (reserveTripList.size() > 0) {
                                for (int j = 0; j < reserveTripList.size(); j++) {
                                    if (reserveTripList.get(j).id == reservationData.data.get(i).id) {
                                        isDetected = true;
                                    }
                                }
                                if (!isDetected) {
                                    reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                    reserveTripList.add(reservationData.data.get(i));
                                }
                            } else {
                                reservationData.data.set(i, setETA(reservationData.data.get(i)));
                                reserveTripList.add(reservationData.data.get(i));
                            }

                        }
                        mGetDataFromFragment.fromReservationFragment(reserveTripList);
                        // The adapter is created only on the first non-empty reply; after that,
                        // notifyDataSetChanged keeps the scroll position.
                        if (reservationAdapter == null) {
                            reservationAdapter = new ReservationListAdapter(getActivity(), reserveTripList, 1);
                            lvTrips.setAdapter(reservationAdapter);
                            lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    isFromTripDetail = true;
                                    Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
                                    tripDetailIntent.putExtra("position", position);
                                    tripDetailIntent.putExtra("isFrom", "Reservation");
                                    ReservationDataHolder.setData(reserveTripList.get(position));
                                    startActivity(tripDetailIntent);
                                }
                            });
                        } else {
                            reservationAdapter.notifyDataSetChanged();
                        }

                        if (isLoadedNew) {

                        }
                    }
                }
            } else if (requestCode == ONOFFDUTY) {
                // The duty reply is checked against the switch's current state. Success stores the
                // matching duty and online flags, then either opens the location-off screen when
                // the permission check fails or disconnects or reconnects the host's API client.
                DriverDetailModel data = (DriverDetailModel) clsGson;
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
                    // The listener is removed before the switch is set in code, so reverting the
                    // toggle does not send another duty request.
                    switchCompat.setOnCheckedChangeListener(null);
                    if (switchCompat.isChecked()) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverOnline(false);
                    } else {
                        switchCompat.setChecked(true);
                        myPreference.setISDriverOnline(true);
                    }
                    // Code 11 forces the switch off and marks the driver suspended, whatever state
                    // the revert produced; code 12 explains that duty cannot change during an
                    // active trip.
                    if (data != null && data.responseCode == 11) {
                        switchCompat.setChecked(false);
                        myPreference.setISDriverSuspended(true);
                    } else if (data != null && data.responseCode == 12) {
                        appFunction.showAlertDialog("A driver can’t change status of duty with an active trip", "ok");
                    } else if (data != null && data.responseCode == 102) {
                        showAlertDialog(getActivity().getResources().getString(R.string.common_102), "ok");
                    } else if (data != null && data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                    switchCompat.setOnCheckedChangeListener(this);
                }
                // After any duty reply, the next page is appended with APIDATAMORE. This request
                // skips the token age check that the other list requests make.
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    String postUrl = Constants.BASE_URL + Constants.RESERVATION_URL;
                    Map<String, Object> pars = new HashMap<>();
                    Map<String, String> header = new HashMap<>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    if (reserveTripList.size() > PAGE_SIZE && reserveTripList.size() % PAGE_SIZE == 0) {
                        OFFSET = OFFSET + PAGE_SIZE;
                    } else {
                        OFFSET = reserveTripList.size();
                    }
                    pars.put("Count", PAGE_SIZE);
                    pars.put("Offset", OFFSET);
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    new PostLibResponse(this, new AcceptedReservationModel(), getActivity(), pars, header, postUrl, APIDATAMORE, false, true);
                }
            }
        }
    }

    @Override
    public void onPostResponseError(final String errorMessage, int requestCode) {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        try {
            JSONObject obj = new JSONObject(errorMessage);
            // JSONObject.get throws when the message key is missing, so that case also goes to the
            // catch block.
            if (obj != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                String postUrl = Constants.BASE_URL + "Login";
                Map<String, Object> pars = new HashMap<>();
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                // This request has no Authorization header and goes straight to the Login
                // endpoint.
                new PostLibResponse(this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
            }
        } catch (Throwable e) {
            // Only a body that fails to parse, or has no message, reverts a failed duty toggle.
            // The listener is detached first so the revert sends nothing.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                switchCompat.setOnCheckedChangeListener(this);
            }
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
            if (!myPreference.getISDriverSuspended()) {
                tvOnOffActionbar.startAnimation(anim);
                String onOffDutyUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;
                Map<String, Object> requestParameters = new HashMap<>();
                // The flag is sent as the string true or false.
                requestParameters.put("OnDuty", "" + isChecked);
                requestParameters.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<>();
                if (isChecked) {
                    tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    tvOnOffDutyDisplay.setVisibility(View.GONE);
                } else {
                    tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                    tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
                }
                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    if (System.currentTimeMillis() / 1000 - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(this, new DriverDetailModel(), getActivity(), requestParameters, header, onOffDutyUrl, ONOFFDUTY, false, true);
                    } else {
                        // With an expired token, the duty request and its parameters go to
                        // AuthTokenHandler instead of a plain login.
                        handleAuthorizationTokenExpiration(RestService.ON_OFF_DUTY, requestParameters);
                    }
                }
            } else if (myPreference.getISDriverSuspended() && !isChecked) {
                switchCompat.setChecked(false);
                tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                tvOnOffDutyDisplay.setVisibility(View.VISIBLE);
            } else if (myPreference.getISDriverSuspended() && isChecked) {
                // Turning on while suspended shows the suspension dialog and then forces the
                // switch back off.
                showDriverSuspendUnsuspendDialog();
                switchCompat.setChecked(false);
            }
        } else {
            // Offline, the switch is set back to its previous state and the internet alert is
            // shown.
            if (isChecked) {
                switchCompat.setChecked(false);
            } else {
                switchCompat.setChecked(true);
            }
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        // Passes the current activity so the version dialog attaches to it.
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    public void showAlertDialog(String message, String naturalButtonName) {
        // Passes the activity and the literal f through to AppFunction.
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }

    private void showDriverSuspendUnsuspendDialog() {
        // Any exception from the dialog is printed and not rethrown.
        try {
            appFunction.showAlertDialog_SS("You are suspended!", "You can’t go On Duty until your admin removes your suspension.", "OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interval in milliseconds between periodic refreshes: 10000 ms, so one every 10 seconds.
     */
    int delay = 10000;
    /**
     * Posts itself again after every run. Exceptions are caught so one failed refresh does not
     * stop the loop, and only removeCallbacks in onPause or onDestroy ends it.
     */
    Runnable refreshRunnable = new Runnable() {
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
    public void showReservationWarningBannerAndCloseAfterTime(long timeInterval) {

        if (activity != null && isFragmentVisible) {
            boolean isTimerAlreadyRunning = appFunction.isMyServiceRunning(ReservationTimerService.class);
            if (!isTimerAlreadyRunning) {
                final Intent reservationTimerService = new Intent(activity, ReservationTimerService.class);
                reservationTimerService.putExtra("CountDownTimeToHide", timeInterval);
                activity.startService(reservationTimerService);
                Log.i(TAG, "Started service");
            }
            showReservationWarning();
            showReservationWarningAlert();
        }
    }

    @Override
    public void showReservationWarningBannerAfterTime(long timeInterval) {
        if (activity != null && isFragmentVisible) {
            boolean isTimerAlreadyRunning = appFunction.isMyServiceRunning(ReservationTimerService.class);
            if (isTimerAlreadyRunning) {
                activity.stopService(new Intent(activity, ReservationTimerService.class));
                Log.i(TAG, "Stopped service");
            }
            final Intent reservationTimerService = new Intent(activity, ReservationTimerService.class);
            reservationTimerService.putExtra("CountDownTimeToShow", timeInterval);
            activity.startService(reservationTimerService);
            Log.i(TAG, "Started service");
        }
    }

    @Override
    public void hideReservationWarningBanner() {
        hideReservationWarning();
    }

    /**
     * Shows the warning dialog once per reservation id, and only while the activity is live and
     * accepted reservations exist. The reservation id from ReservationManager must be a numeric
     * string for Integer.valueOf.
     */
    private void showReservationWarningAlert() {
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
                                // Showing the dialog records this reservation id as already shown.
                                // Replacing the positive button's handler makes a tap open the
                                // reservation details instead of the default dismiss.
                                myPreference.setReservationIdShowedDialog(Integer.valueOf(ReservationManager.getInstance().getReservationId()));
                                Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                b.setOnClickListener(new ReservationDetailsClickListener(ReservationFragment.this));
                            }
                        });
            }
            // For example, a stored id of 42 and a current id of 42 keep the dialog hidden; a new
            // reservation id lets it show once more.
            boolean dontShowDialog = myPreference.getReservationIdShowedDialog() == Integer.valueOf(ReservationManager.getInstance().getReservationId()).intValue();
            if (!dontShowDialog && !mReservationWarningAlertDialog.isShowing() && !mIsShowingNewTripNotification) {
                mReservationWarningAlertDialog.show();
            }
        }
    }

    /**
     * Finds the index of the accepted reservation whose id matches ReservationManager's
     * reservation id, then opens the detail screen as AcceptedReservation.
     */
    public void goToReservationDetails() {
        boolean hasReservationData = reservedData != null && reservedData.data != null && reservedData.data.size() > 0;
        if (hasReservationData) {
            int position = 0;
            for(AcceptedReservationModel.AccReservation reservation: reservedData.data) {
                if (ReservationManager.getInstance().getReservationId().equalsIgnoreCase(String.valueOf(reservation.id))) {
                    break;
                }
                position++;
            }
            Intent tripDetailIntent = new Intent(getActivity(), MapActivityParallax2nd.class);
            tripDetailIntent.putExtra("position", position);
            tripDetailIntent.putExtra("isFrom", "AcceptedReservation");
            try {
                // The dialog is dismissed before the lookup. If no id matched, position equals the
                // list size, get throws, and the catch leaves the dialog closed with no screen
                // opened.
                mReservationWarningAlertDialog.dismiss();
                AcceptReservationsActivity.AcceptedReservationDataHolder.setData(reservedData.data.get(position));
                startActivity(tripDetailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Used only for duty toggles; AuthTokenHandler receives the service and its parameters.
     */
    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams) {
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(getActivity(), myPreference, appFunction, this, service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }

    /**
     * Fills the trip's ETA text from the driver's stored coordinates to the pickup point, and
     * returns the same object changed in place. The distance string is formatted with both minutes
     * and miles. Any exception, such as a stored coordinate that fails to parse, returns the trip
     * without ETA text.
     */
    private AcceptedReservationModel.AccReservation setETA(AcceptedReservationModel.AccReservation data) {
        try {
            TripData tripData = TripDataManager.getInstance().calculateTimeAndDistance(Double
                            .valueOf(myPreference.getLatitude()),
                    Double.valueOf(myPreference.getLongitude()), data.pickupLocation.geoLatitude,
                    data.pickupLocation.geoLongitude);
            int minutes = tripData.getTime();
            double miles = tripData.getDistance();
            String minutesText = getResources().getString(
                    R.string.text_eta_minutes, minutes);
            String milesText = getResources().getString(
                    R.string.text_eta_milles, minutes, miles);
            data.estimatedistance = milesText;
            data.estimatetime = minutesText;

            return data;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Single-instance holder that passes one selected trip to the detail screen. setData replaces
     * the held trip, and getData returns the last one set, or null before any call.
     */
    public enum ReservationDataHolder {
        INSTANCE;
        private AcceptedReservationModel.AccReservation mTrip;

        public boolean hasData() {
            return INSTANCE.mTrip != null;
        }

        public static void setData(AcceptedReservationModel.AccReservation trip) {
            if (INSTANCE.mTrip != null) {
                INSTANCE.mTrip = null;
            }
            INSTANCE.mTrip = new AcceptedReservationModel().
                    new AccReservation();
            INSTANCE.mTrip = trip;
        }

        public static AcceptedReservationModel.AccReservation getData() {
            return INSTANCE.mTrip;
        }
    }

}
