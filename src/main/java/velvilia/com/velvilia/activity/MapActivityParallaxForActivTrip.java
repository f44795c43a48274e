/*
 * Runs the driver's screen for one trip, from accepting it through arriving at pickup and starting
 * the ride to ending it and opening the bill. onCreate reads the trip id from the "activeTrip"
 * extra and posts a detail request. Each server reply comes back through onPostResponseComplete,
 * which dispatches on the request code; setTripDetailData then fills the views and picks which
 * action panel is visible from the trip's status. The action buttons post status changes, and each
 * successful reply swaps the visible panel and updates the shared fields isShouldClose,
 * isTripStarted and endTimeCounter, which decide whether the driver may leave the screen. A local
 * broadcast receiver handles cancellation, message and alert notifications, and a GoogleApiClient
 * supplies the driver's location for the markers, navigation and the ETA request.
 */
package velvilia.com.velvilia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import velvilia.com.velvilia.dialogs.DialogHandler;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.ActiveTripDetailModel;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.reservations.ReservationManager;
import velvilia.com.velvilia.restservices.GetTimeDistanceTask;
import velvilia.com.velvilia.restservices.RestService;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.trip.TripData;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.DateUtils;
import velvilia.com.velvilia.util.MyPreference;
import velvilia.com.velvilia.util.RunTimePermission;

import com.velvilia.driver.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the listener for every asynchronous source it starts: Google API client connection
 * callbacks, fused location updates, PostLibResponse replies (onPostResponseComplete and
 * onPostResponseError) and the ETA task (onGetTimeDistanceTaskResponse), so all results land back
 * on this one object.
 */
public class MapActivityParallaxForActivTrip extends Activity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, LibPostListner, GetTimeDistanceTask.GetTimeDistanceTaskListener
{
    public Snackbar snackbar;
    /**
     * map sits inside the trip detail layout, and map2 is the full-screen copy that a tap on map
     * opens. Both get the same pickup marker and camera in setTripDetailData and a
     * current-position marker in displayLocation.
     */
    private GoogleMap map, map2;
    private RelativeLayout rlTripmap,rlTripmap2, rlTrpMapToolBar, rlTrpMapToolBar2;
    private LinearLayout llAcceptDecline, llArrivedToPickup, llEnrouteTrip, llStartTrip, llEndTrip;
    private ImageView ivBackClose, ivNavigation;
    private ImageView ivBackClose2, ivNavigation2;
    private CardView btnAccept, btnDecline;
    private static final String TAG = MapActivityParallaxForActivTrip.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient;
    /**
     * These are static, so they are shared by every instance of this activity and outlive it.
     * pickupLatLng is set in setTripDetailData before the markers and cameras use it.
     * currentLatLng is overwritten on each location fix.
     */
    private static LatLng pickupLatLng, currentLatLng;
    private static final int REQUEST_FINE_LOCATION = 0;
    private CardView btnArrivedToPickup, btnEnrouteTrip, btnStartTrip,btnEndTrip;
    /**
     * cur_pin is reassigned on every displayLocation call and ends up holding the marker added to
     * map2.
     */
    private Marker pin, cur_pin;
    private TextView tvPassengerName, tvTriptime, tvTripPickUpLocation, tvTripDropOffLocation, tvTripPassengerMsg, tvTripId, tvTripCompanyName;
    private TextView tvCancelTripArrivedToPickup, tvCallPassengerArrivedToPickup, tvCancelEnrouteTrip, tvCallPassengerEnrouteTrip, tvCancelStartTrip, tvCallPassengerStartTrip,tvNewMessageCounter,tvNewMessageCounter2;
    private LinearLayout llPassengerName, llPassengerPickUpLocation, llPassengerDropOffLocation, llPassengerTriptime, llPassengerMessage, llTripDetail, llTripDetailWithMap;
    private ImageView ivNewMessage,ivNewMessage2;
    /**
     * Request code passed to the Play Services error dialog, so that a result for it can be told
     * apart from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * One dialog instance is reused by every show*Dialog method, each of which replaces its
     * content view. Settings applied by one method, such as setCancelable(false), stay on the
     * instance for the ones that follow.
     */
    private Dialog promptDialog;
    /**
     * Holds -1 until a trip is started or resumed, then the seconds left in the trip's first
     * minute, counting down from the CountDownTimer, and 0 once that minute is over. The back,
     * close and end-trip handlers refuse to end the trip while it is between 1 and 60.
     */
    private int endTimeCounter = -1;
    private AppFunction appFunction;
    // Location updates intervals in milliseconds
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * Fused location may deliver updates up to this often when other apps request faster ones, but
     * never faster than every 5000 ms.
     */
    private static int FATEST_INTERVAL = 5000; // 5 sec
    /**
     * Smallest movement in metres before a new update is delivered, so a parked driver gets no
     * updates at all.
     */
    private static int DISPLACEMENT = 10; // 10 meters
    // bunch of location related apis
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private RunTimePermission runTimePermission;
    private MyPreference myPreference;
    /**
     * Pickup address cached from the detail reply, so that the pickup text can be redrawn after a
     * successful accept.
     */
    String address;
    private View view;
    private View viewETA;
    /**
     * Stage flags set by the status replies. isTripCancelled is the one that decides whether
     * onResume re-shows the cancellation dialog and whether back may close the screen during the
     * one-minute countdown.
     */
    private boolean isAccepted = false,
            isArrivedAtPickup = false,
            isStartedTrip = false,
            isEnrouted = false,
            isTripCancelled = false;

    // boolean flag to toggle periodic location updates
    private boolean mRequestingLocationUpdates = false;
    /**
     * Parsed from the intent, sent as "TripId" or "IdTrip" in every request, and compared as a
     * string with the "trip_id" extra of incoming notifications and with the reservation manager's
     * id.
     */
    private int tripId;
    private RelativeLayout tripMapLayout;
    /*WEBSERVICES INTEGERs*/
    private int LOCATIONUPDATE = 1, ACCCEPTRIP = 2, DECLINETRIP = 3, CANCELTRIP = 4, STARTTRIP = RequestCode.START_TRIP.getValue(), ENROUTETRIP = 6, ARRIVEDATTRIP = 7, PASSANGERNOTSHOW = 8, ACCRESDATA = 9, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue(), GET_TRIP_DATA = 102;
    /**
     * Stays null until the detail reply arrives. The navigation buttons, the accept reply, the
     * end-trip dialog, the call dialogs and the ETA request all read activeData.data, so those
     * paths depend on that reply having been received.
     */
    private ActiveTripDetailModel activeData;
    /**
     * Counter read by acceptedReservaionRunnable. It is reset to 0 when a reservation is accepted,
     * and the runnable calls the accepted-reservations API when the counter reaches exactly 3.
     */
    private int acceptedCounter = 0;
    private String isFrom = "";

    /**
     * The cancellation title and message are kept in fields so that onResume can show the
     * cancellation dialog again if promptDialog was busy when the notification arrived.
     */
    private String tripCancelledTitle;
    private String tripCancelledMessage;
    /**
     * Hour and minute of the reservation time, both two-digit strings formatted in
     * setTripDetailData. They stay null if the reservation date could not be parsed.
     */
    private String hourFrom, minuteFrom;
    /**
     * Selects the navigation destination. While it is false the pickup point is used, and once the
     * start-trip reply succeeds the drop-off point is used instead.
     */
    private boolean isTripStarted = false;
    /**
     * Uses the strings "yes" and "no" rather than a boolean. "no" is set while the driver is
     * committed to the trip (accepted, en route or arrived) and makes the close button and back
     * show a refusal instead of leaving.
     */
    private String isShouldClose = "yes";

    /*ETA*/
    private TextView mEstimatedTimeArrival;
    private ProgressBar mEtaProgressBar;
    /**
     * Navigation app preference read once in init. Only an exact "Waze" value picks the Waze link,
     * and any other value opens the Google Maps activity.
     */
    private String mapNavigation;
    /**
     * The last message count this screen has seen. The receiver plays the sound only when the
     * stored count differs from it, so repeated broadcasts with an unchanged count stay silent.
     */
    private int messagecounter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parallax_view_map);
        appFunction = new AppFunction(MapActivityParallaxForActivTrip.this);
        runTimePermission = new RunTimePermission(this);
        myPreference = new MyPreference(MapActivityParallaxForActivTrip.this);
        // Without location permission the screen launches LocationOffActivity and skips the whole
        // setup, including init. Fields such as promptDialog and the views stay null until the
        // activity is created again.
        if (!appFunction.checkPermission(this))
        {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else
        {
            tripMapLayout = (RelativeLayout) findViewById(R.id.tripMapLayout);
            // The trip layout stays hidden until the detail reply arrives, so the driver never
            // sees empty fields; onPostResponseComplete shows it for GET_TRIP_DATA whether or not
            // the reply succeeded.
            tripMapLayout.setVisibility(View.INVISIBLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //to keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            MapsInitializer.initialize(getApplicationContext());
            messagecounter = myPreference.getNewMessageCounter();
            // The date formats must exist before the detail reply reaches setTripDetailData, which
            // parses reservationDate with sdf. For that reason they are built here, ahead of the
            // request.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Intent intent = getIntent();
            // With a non-null intent that lacks the "activeTrip" extra, no request is sent and the
            // trip layout stays invisible. Only a null intent makes the layout visible straight
            // away.
            if (intent != null)
            {
                if (intent.hasExtra("activeTrip"))
                {
                    /*CALL TRIP DETAIL API*/
                    tripId = Integer.parseInt((getIntent().getStringExtra("activeTrip")));
                    String activeTripDetailUrl = Constants.BASE_URL + Constants.ActiveTripDetail;
                    Map<String, Object> pars = new HashMap();
                    pars.put("TripId", "" + tripId);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    // Both connectivity checks must pass before anything is sent. Otherwise only
                    // the internet alert is shown and no detail is ever loaded on this visit.
                    if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                    {
                        if (myPreference != null)
                        {
                            // The token is treated as valid while the seconds since it was stored
                            // are below its lifetime. For example, stored at 1000 s with a 3600 s
                            // lifetime, the token is used at 4000 s (3000 < 3600) and replaced at
                            // 4700 s (3700 is not below 3600).
                            if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                            {
                                Map<String, String> header = new HashMap<String, String>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                // The reply is parsed into ActiveTripDetailModel and delivered to
                                // onPostResponseComplete with GET_TRIP_DATA.
                                new PostLibResponse(this, new ActiveTripDetailModel(), this, pars, header, activeTripDetailUrl, GET_TRIP_DATA, true, true);
                            } else
                            {
                                // callLoginAPI refreshes the token, and its reply goes to the
                                // LOGIN_CODE branch, which only stores the new token. The detail
                                // request is not sent again from there.
                                appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                            }
                        }
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            } else
            {
                tripMapLayout.setVisibility(View.VISIBLE);
            }
            //For Marsmallow
            runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener()
            {
                @Override
                public void permissionGranted()
                {
                    // check availability of play services
                    if (checkPlayServices())
                    {
                        // Building the GoogleApi client
                        buildGoogleApiClient();
                        createLocationRequest();
                    }
                }

                @Override
                public void permissionDenied()
                {
                }
            });

            // init runs whatever the permission answer is, because the views, listeners and
            // promptDialog it sets up are needed either way.
            init();
        }
    }

    private void showStartNavigationDialog()
    {
        try
        {
            // Every dialog reuses promptDialog and replaces its content, so only one of these
            // dialogs can be open at a time.
            promptDialog.setContentView(R.layout.dialog_start_navigation);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            TextView tvMessage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogLoginStatus);
            // The layout's default message is about the pickup point and is only replaced once the
            // trip has started. Because promptDialog's content view is reset first, the text never
            // carries over from an earlier call.
            if (isTripStarted)
            {
                tvMessage.setText(getResources().getString(R.string.msg_start_navigation_to_dropof));
            }
            promptDialog.findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                    String uri = "";
                    // Both branches choose the same way: pickup before the trip starts, drop-off
                    // afterwards. A drop-off latitude or longitude of -1 is treated the same as a
                    // missing drop-off.
                    if (mapNavigation.equals("Waze"))
                    {
                        if (!isTripStarted)
                        {
                            // Opens a Waze link with the pickup coordinates and navigate=yes, so
                            // the app starts route guidance instead of only showing the place.
                            uri = "https://waze.com/ul?q=66%20Acacia%20Avenue&ll=" + activeData.data.pickupLocation.geoLatitude + "," + activeData.data.pickupLocation.geoLongitude + "&navigate=yes";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } else if (isTripStarted &&
                                activeData.data.dropoffLocation != null
                                && activeData.data.dropoffLocation.geoLatitude != -1
                                && activeData.data.dropoffLocation.geoLongitude != -1)
                        {
                            uri = "https://waze.com/ul?q=66%20Acacia%20Avenue&ll=" + activeData.data.dropoffLocation.geoLatitude + "," + activeData.data.dropoffLocation.geoLongitude + "&navigate=yes";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } else
                        {
                            appFunction.showAlertDialog("No Drop off location available", "Ok");
                        }
                    } else
                    {
                        if (!isTripStarted)
                        {
                            // The start point is the last position that displayLocation stored in
                            // preferences, and the end point is the pickup. setClassName then
                            // sends the intent straight to the Maps activity instead of offering a
                            // chooser.
                            uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+&daddr=" + activeData.data.pickupLocation.geoLatitude + "," + activeData.data.pickupLocation.geoLongitude;
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        } else if (isTripStarted &&
                                activeData.data.dropoffLocation != null
                                && activeData.data.dropoffLocation.geoLatitude != -1
                                && activeData.data.dropoffLocation.geoLongitude != -1)
                        {
                            uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+&daddr=" + activeData.data.dropoffLocation.geoLatitude + "," + activeData.data.dropoffLocation.geoLongitude;
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        } else
                        {
                            appFunction.showAlertDialog("No Drop off location available", "Ok");
                        }
                    }
                }
            });
            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });
            promptDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void init()
    {
        // Marks the driver as on a trip for the rest of the app. onBackPressed and onDestroy clear
        // the mark again.
        myPreference.setISDriverOnTrip(true);
        // Read only here, so a change to the navigation setting takes effect the next time this
        // screen is created.
        mapNavigation = myPreference.getNavigationSetting(Constants.PREF_SETTINGS_NAVIGATION);
        view = findViewById(R.id.snackbarPosition);
        viewETA = findViewById(R.id.trip_detail_eta);
        // Created before any show*Dialog method can run, because all of them use this instance.
        // FEATURE_NO_TITLE must be requested before a content view is set.
        promptDialog = new Dialog(this);
        promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rlTripmap2 = (RelativeLayout) findViewById(R.id.rlTrpMap2);
        rlTrpMapToolBar2 = (RelativeLayout) findViewById(R.id.rlTrpMapToolBar2);
        llAcceptDecline = (LinearLayout) findViewById(R.id.llAcceptDecline);
        llArrivedToPickup = (LinearLayout) findViewById(R.id.llArrivedToPickup);
        llEnrouteTrip = (LinearLayout) findViewById(R.id.llEnrouteToPickup);
        llStartTrip = (LinearLayout) findViewById(R.id.llStartTrip);
        llEndTrip = (LinearLayout) findViewById(R.id.llEndTrip);
        llTripDetailWithMap = (LinearLayout) findViewById(R.id.llTripDetailWithMap);
        ivBackClose = (ImageView) findViewById(R.id.ivBackClose_MapActivity);
        ivNavigation = (ImageView) findViewById(R.id.ivNavigation_MapActivity);
        ivBackClose2 = (ImageView) findViewById(R.id.ivBackClose_MapActivity2);
        ivNavigation2 = (ImageView) findViewById(R.id.ivNavigation_MapActivity2);

        btnAccept = (CardView) findViewById(R.id.btnAccept_activity_map);
        btnDecline = (CardView) findViewById(R.id.btnDecline_activity_map);
        btnArrivedToPickup = (CardView) findViewById(R.id.btnArrivedToPickup);
        btnEnrouteTrip = (CardView) findViewById(R.id.btnEnrouteToPickup);
        btnStartTrip = (CardView) findViewById(R.id.btnStartTrip);
        btnEndTrip = (CardView) findViewById(R.id.btnEndTrip);

        tvCancelTripArrivedToPickup = (TextView) findViewById(R.id.tvCancel_arrivedToPickup);
        tvCallPassengerArrivedToPickup = (TextView) findViewById(R.id.tvCall_arrivedToPickup);
        tvCancelEnrouteTrip = (TextView) findViewById(R.id.tvCancel_EnrouteToPickup);
        tvCallPassengerEnrouteTrip = (TextView) findViewById(R.id.tvCall_EnrouteToPickup);
        tvCancelStartTrip = (TextView) findViewById(R.id.tvCancel_llStartTrip);
        tvCallPassengerStartTrip = (TextView) findViewById(R.id.tvCall_llStartTrip);

        tvNewMessageCounter = (TextView) findViewById(R.id.tvNewMessageCount_TripDetail);
        tvNewMessageCounter2 = (TextView) findViewById(R.id.tvNewMessageCount_TripDetail2);
        ivNewMessage = (ImageView) findViewById(R.id.ivMessageIcon_MapActivity);
        ivNewMessage2 = (ImageView) findViewById(R.id.ivMessageIcon_MapActivity2);
        // Copies the stored unread count into the app-wide counter. Only one of the two badges is
        // filled, depending on whether the full-screen map was visible when init ran.
        Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
        if (Constants.MESSAGE_COUNTER > 0)
        {
            if (rlTripmap2.getVisibility() == View.VISIBLE)
            {

                ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                tvNewMessageCounter2.setVisibility(View.VISIBLE);
            } else
            {
                tvNewMessageCounter.setVisibility(View.VISIBLE);
                tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
            }
        }

        llPassengerDropOffLocation = (LinearLayout) findViewById(R.id.llDropOfTripDetail);
        llPassengerMessage = (LinearLayout) findViewById(R.id.llMessageTripDetail);
        tvPassengerName = (TextView) findViewById(R.id.tvPassengerNameTripDetail);
        tvTriptime = (TextView) findViewById(R.id.tvTimeTripDetail);
        tvTripPickUpLocation = (TextView) findViewById(R.id.tvPickUpPlaceTripDetail);
        tvTripDropOffLocation = (TextView) findViewById(R.id.tvDropOffPlaceTripDetail);
        tvTripPassengerMsg = (TextView) findViewById(R.id.tvPassengerMessageTripDetail);
        tvTripId = (TextView) findViewById(R.id.tvTripIdTripDetail);
        tvTripCompanyName = (TextView) findViewById(R.id.tvTripIdTripCompanyName);
        // Both maps are fetched synchronously here, and setTripDetailData, displayLocation and
        // animateMarker use them directly afterwards.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();
        map2 = ((MapFragment) getFragmentManager().findFragmentById(R.id.map2))
                .getMap();

        ivBackClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // At -1 (trip not started) or 0 (first minute over) the close button defers to
                // isShouldClose and then to onBackPressed, which at 0 shows the end-trip dialog
                // instead of leaving. From 1 to 60 the driver only gets the one-minute alert.
                if (endTimeCounter <= 0)
                {
                    if (isShouldClose.equals("yes"))
                    {
                        onBackPressed();
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip), "Ok");
                    }
                } else if (endTimeCounter <= 60)
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");
                }
            }
        });
        // Closes the full-screen map and brings the detail view with the small map back. This
        // reverses what the tap listener on map sets up in setTripDetailData.
        ivBackClose2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rlTripmap2.setVisibility(View.GONE);
                llTripDetailWithMap.setVisibility(View.VISIBLE);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A suspended driver only gets the suspension dialog, so none of the later checks
                // or the request are reached.
                if (!myPreference.getISDriverSuspended())
                {
                    // Any stored off-duty value other than "no" or an empty string blocks the
                    // accept. For example "yes" shows the offline alert, while "" or "No" lets the
                    // request go out.
                    if (!myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("no") && !myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase(""))
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.text_trip_accept_offline), "Ok");
                    } else
                    {
                        String acceptUrl = Constants.BASE_URL + Constants.TRIP_ACCEPT;
                        Map<String, Object> pars = new HashMap();
                        pars.put("IdTrip", "" + tripId);
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                        if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                        {
                            if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                            {
                                Map<String, String> header = new HashMap<String, String>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                // The reply is parsed into CommonModel and handled in the
                                // ACCCEPTRIP branch, which chooses the next panel.
                                new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, acceptUrl, ACCCEPTRIP, true, true);
                            } else
                            {
                                appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                            }
                        } else
                        {
                            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                        }
                    }
                } else
                {
                    showDriverSuspendUnsuspendDialog();
                }
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /*DECLINE TRIP*/
                String declineUrl = Constants.BASE_URL + Constants.TRIP_DECLINE;
                Map<String, Object> pars = new HashMap();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                {
                    if (myPreference != null)
                    {
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                        {
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, declineUrl, DECLINETRIP, true, true);
                        } else
                        {
                            appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                        }
                    }
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });

        btnArrivedToPickup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /*ARRIVED AT TRIP*/
                String arrivedUrl = Constants.BASE_URL + Constants.TRIP_ARRIVED;
                Map<String, Object> pars = new HashMap();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                {
                    if (myPreference != null)
                    {
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                        {
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, arrivedUrl, ARRIVEDATTRIP, true, true);
                        } else
                        {
                            appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                        }
                    }
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }

            }
        });

        btnEnrouteTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /*ENROUTE TRIP*/
                String enrouteUrl = Constants.BASE_URL + Constants.TRIP_ENROUTE;
                Map<String, Object> pars = new HashMap();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                {
                    if (myPreference != null)
                    {
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                        {
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, enrouteUrl, ENROUTETRIP, true, true);
                        } else
                        {
                            appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                        }
                    }
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });

        btnStartTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /*START TRIP*/
                String onTripUrl = Constants.BASE_URL + Constants.TRIP_ONTRIP;
                Map<String, Object> pars = new HashMap();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                {
                    if (myPreference != null)
                    {
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                        {
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, onTripUrl, STARTTRIP, true, true);
                        } else
                        {
                            handleAuthorizationTokenExpiration(RestService.TRIP_ONTRIP, pars);
                        }
                    }
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });

        btnEndTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ending is allowed only when endTimeCounter is -1 or 0. For example, 42 seconds
                // into the countdown the driver gets the one-minute alert and no dialog.
                if (endTimeCounter <= 0)
                {
                    showEndTripDialog();
                } else if (endTimeCounter <= 60)
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");
                }
            }
        });

        // At the arrived-to-pickup stage, cancelling uses the plain yes/no dialog, which always
        // sends the cancel request. The en-route and started-trip panels use the dialog that also
        // offers "passenger not show".
        tvCancelTripArrivedToPickup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelTripBasicDialog();
            }
        });
        tvCancelEnrouteTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelTripDialog();
            }
        });
        tvCancelStartTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelTripDialog();
            }
        });

        tvCallPassengerArrivedToPickup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The screen diagonal in inches decides between the two call dialogs. For example,
                // 1080×1920 px at 420 dpi gives about 2.57 by 4.57 inches, a 5.2-inch diagonal
                // below 6.5, so the phone dialog with the call button is used.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

                // On screens of 6.5 inches or more the tablet dialog only shows the passenger's
                // number and places no call.
                if (diagonalInches >= 6.5)
                {
                    showCallPassengerDialogTablet();
                } else
                {
                    showCallPassengerDialog();
                }
            }
        });

        // Same diagonal check as the arrived-to-pickup call link, for the en-route panel.
        tvCallPassengerEnrouteTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

                if (diagonalInches >= 6.5)
                {
                    showCallPassengerDialogTablet();
                } else
                {
                    showCallPassengerDialog();
                }
            }
        });

        // Same diagonal check again, for the start-trip panel.
        tvCallPassengerStartTrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

                if (diagonalInches >= 6.5)
                {
                    showCallPassengerDialogTablet();
                } else
                {
                    showCallPassengerDialog();
                }
            }
        });

        ivNavigation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Needs activeData to be loaded. Before the trip starts, only the pickup must
                // exist; after it starts, the drop-off must exist with neither coordinate equal to
                // -1. Every tap also flips periodic location updates, so a second tap turns them
                // off again.
                if (!isTripStarted && activeData.data.pickupLocation != null)
                {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    // Displaying the new location on UI
                    displayLocation();
                } else if (isTripStarted && activeData.data.dropoffLocation != null && activeData.data.dropoffLocation.geoLatitude != -1 && activeData.data.dropoffLocation.geoLongitude != -1)
                {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    // Displaying the new location on UI
                    displayLocation();
                } else
                {
                    appFunction.showAlertDialog("No Drop off location available", "Ok");
                }
            }
        });

        // Same rules as the navigation button on the small map, for the full-screen map's toolbar.
        ivNavigation2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isTripStarted && activeData.data.pickupLocation != null)
                {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    // Displaying the new location on UI
                    displayLocation();
                } else if (isTripStarted && activeData.data.dropoffLocation != null && activeData.data.dropoffLocation.geoLatitude != -1 && activeData.data.dropoffLocation.geoLongitude != -1)
                {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    // Displaying the new location on UI
                    displayLocation();
                } else
                {
                    appFunction.showAlertDialog("No Drop off location available", "Ok");
                }
            }
        });

        // Both message icons open the same message screen, whichever map view is showing.
        ivNewMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(
                        MapActivityParallaxForActivTrip.this, MessageFromTripDetailActivity.class));
            }
        });

        ivNewMessage2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(
                        MapActivityParallaxForActivTrip.this, MessageFromTripDetailActivity.class));
            }
        });

        // Looks up a child view by the id parsed from "2" inside each map fragment's view. The
        // margins below are applied only when both lookups return a view.
        final View myLocationButton = findViewById(R.id.map).findViewById(Integer.parseInt("2"));
        final View myLocationButton2 = findViewById(R.id.map2).findViewById(Integer.parseInt("2"));
        if (myLocationButton != null && myLocationButton2 != null)
        {
            int actionBarHeight = 0;
            final TypedValue tv = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            } else
            {
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            }
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int x = size.x;
            int y = size.y;
            // Copies the existing layout params, then sets a top margin of screen height divided
            // by 1.3 and a 20 px right margin with right alignment. On a 1920 px tall screen the
            // top margin is 1476 px, placing the button near the bottom right. One params object
            // is shared by both buttons.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(myLocationButton.getLayoutParams());
            marginParams.setMargins(0, ((int) (y / (1.3))), 20, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            myLocationButton.setLayoutParams(layoutParams);
            myLocationButton2.setLayoutParams(layoutParams);
        }

        //default visibility
        llAcceptDecline.setVisibility(View.GONE);
        llEnrouteTrip.setVisibility(View.GONE);
        llArrivedToPickup.setVisibility(View.GONE);
        // The start-trip panel is the default. A status that setTripDetailData does not match
        // leaves this panel on screen.
        llStartTrip.setVisibility(View.VISIBLE);

        /*ETA*/
        mEstimatedTimeArrival = (TextView) findViewById(R.id.estimated_time_arrival);
        mEtaProgressBar = (ProgressBar) findViewById(R.id.progress_bar_eta);
        // Tints the ETA spinner grey by multiplying its indeterminate drawable with the colour.
        int colorProgressBar = ContextCompat.getColor(MapActivityParallaxForActivTrip.this, R.color.grey);
        mEtaProgressBar.getIndeterminateDrawable().setColorFilter(colorProgressBar, PorterDuff.Mode.MULTIPLY);
    }

    /*ESTIMATED TIME ARRIVAL*/
    public void getEstimatedTimeArrival()
    {
        // The origin comes from the latitude and longitude strings that displayLocation stored,
        // and Double.valueOf throws if they are missing or not numeric. The destination is always
        // the pickup point, even after the trip has started. The progress bar shows until
        // onGetTimeDistanceTaskResponse swaps it back for the text.
        double originLat = Double.valueOf(myPreference.getLatitude());
        double originLng = Double.valueOf(myPreference.getLongitude());
        double destinationLat = activeData.data.pickupLocation.geoLatitude;
        double destinationLng = activeData.data.pickupLocation.geoLongitude;
        mEstimatedTimeArrival.setVisibility(View.INVISIBLE);
        mEtaProgressBar.setVisibility(View.VISIBLE);
        GetTimeDistanceTask getTimeDistanceTask = new GetTimeDistanceTask(originLat, originLng, destinationLat, destinationLng, MapActivityParallaxForActivTrip.this);
        getTimeDistanceTask.execute();
    }

    /* CANCEL DIALOG*/
    private void showCancelTripBasicDialog()
    {
        try
        {
            // Yes/no cancel confirmation. Yes dismisses the dialog and sends the plain cancel
            // request, with the same connectivity and token checks as the other actions.
            promptDialog.setContentView(R.layout.dialog_cancel_trip_basic_yesno);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            Button btOK = (Button) promptDialog.findViewById(R.id.btOK);
            Button btCancel = (Button) promptDialog.findViewById(R.id.btCancel);

            btCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });

            btOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                    String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;
                    Map<String, Object> pars = new HashMap();
                    pars.put("IdTrip", "" + tripId);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                    {
                            if (myPreference != null)
                            {
                                if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                                {
                                    Map<String, String> header = new HashMap<String, String>();
                                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                    // A successful reply in the CANCELTRIP branch hides the
                                    // reservation banner when it is this trip, sets isShouldClose
                                    // to "yes" and leaves the screen.
                                    new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, cancelUrl, CANCELTRIP, true, true);
                                } else
                                {
                                    appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                                }
                            }
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            });
            promptDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showCancelTripDialog()
    {
        try
        {
            promptDialog.setContentView(R.layout.dialog_cancel_trip);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            final RadioGroup radioGroup = (RadioGroup) promptDialog.findViewById(R.id.radioGroup);
            // Clears any earlier choice, so the driver has to pick a reason each time the dialog
            // opens.
            radioGroup.clearCheck();

            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });
            promptDialog.findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                    // When no radio button is checked this is -1, neither branch below matches,
                    // and the dialog simply closes without a request.
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    RadioButton button = (RadioButton) findViewById(selectedId);
                    String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;
                    Map<String, Object> pars = new HashMap();
                    pars.put("IdTrip", "" + tripId);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    if (appFunction.isConnectingToInternet(MapActivityParallaxForActivTrip.this) && appFunction.isNetworkAvailable(MapActivityParallaxForActivTrip.this))
                    {
                        // "Just cancel" sends the cancel request, "passenger not show" its own; with
                        // none selected nothing is sent.
                        if (selectedId == R.id.rbJustCancel)
                        {
                            /*CANCEL THE TRIP*/
                            if (myPreference != null)
                            {
                                if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                                {
                                    Map<String, String> header = new HashMap<String, String>();
                                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                    new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, cancelUrl, CANCELTRIP, true, true);
                                } else
                                {
                                    appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                                }
                            }
                        } else if (selectedId == R.id.rbPassengerNoShow)
                        {
                            /*PASSENGER NOT SHOWED THE TRIP*/
                            String passengerNotShowUrl = Constants.BASE_URL + Constants.TRIP_PASSENGERNOTSHOW;
                            if (myPreference != null)
                            {
                                if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
                                {
                                    Map<String, String> header = new HashMap<String, String>();
                                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                    new PostLibResponse(MapActivityParallaxForActivTrip.this, new CommonModel(), MapActivityParallaxForActivTrip.this, pars, header, passengerNotShowUrl, PASSANGERNOTSHOW, true, true);
                                } else
                                {
                                    appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);
                                }
                            }
                        }
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }

                }
            });

            // add a listener for radio buttons
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                }
            });

            promptDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* CALLING TABLET DIALOG CALL*/
    public void showCallPassengerDialogTablet()
    {
        try
        {
            // Shows the passenger's number as plain text with a single OK button.
            // setCancelable(false) stays on the shared promptDialog, and none of the methods here
            // set it back, so later dialogs on it also ignore back and outside taps.
            promptDialog.setContentView(R.layout.dialog_call_passenger_tablet);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            TextView massage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogCallPassenger_tablet);
            massage.setText(activeData.data.passenger.phone);
            promptDialog.findViewById(R.id.btTabletOK).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });
            promptDialog.show();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* CALLING DIALOG CALL*/
    private void showCallPassengerDialog()
    {
        try
        {
            // Call confirmation for phones. Choosing call asks for CALL_PHONE at run time and
            // dials only if it is granted; a denial does nothing.
            promptDialog.setContentView(R.layout.dialog_call_passenger);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });
            promptDialog.findViewById(R.id.btCall).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                    runTimePermission.requestPermission(new String[]{Manifest.permission.CALL_PHONE}, new RunTimePermission.RunTimePermissionListener()
                    {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void permissionGranted()
                        {
                            // ACTION_CALL places the call straight away instead of opening the
                            // dialer with the number filled in, which is why CALL_PHONE is
                            // requested first.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // ADDING NEW FLAG
                            callIntent.setData(Uri.parse("tel:" + activeData.data.passenger.phone));
                            startActivity(callIntent);
                        }

                        @Override
                        public void permissionDenied()
                        {

                        }
                    });
                }
            });
            promptDialog.show();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showTripCancledDialog(String title, String msg)
    {
        try
        {
            // promptDialog is shared by every dialog here. If another one is showing, the
            // cancellation dialog is skipped, and onResume retries it while isTripCancelled is
            // set.
            if (!promptDialog.isShowing())
            {
                // The dialog cannot be dismissed with back. Its OK button closes it and calls
                // onBackPressed, which can leave even during the countdown because the receiver
                // has already set isTripCancelled and isShouldClose.
                promptDialog.setContentView(R.layout.dialog_trip_cancled);
                promptDialog.setCancelable(false);
                promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

                TextView tvTitle = (TextView) promptDialog.findViewById(R.id.tvTitle_dialogTripCancled);
                tvTitle.setText(title);

                TextView tvMessage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogTripCancled);
                tvMessage.setText(msg);

                promptDialog.findViewById(R.id.btOkTripCancled).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        promptDialog.dismiss();
                        onBackPressed();
                    }
                });
                promptDialog.show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*END TRIP ALERT DIALOG*/
    private void showEndTripDialog()
    {
        try
        {
            // Yes finishes this screen and opens BillActivity with the trip id and initial price
            // as strings. No keeps the trip running.
            promptDialog.setContentView(R.layout.dialog_end_trip);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            promptDialog.findViewById(R.id.btNo).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                }
            });
            promptDialog.findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    promptDialog.dismiss();
                    // finish is called before startActivity; the bill screen still opens, because
                    // finishing only takes effect after this click handler returns.
                    MapActivityParallaxForActivTrip.this.finish();
                    Intent intetBill = new Intent(MapActivityParallaxForActivTrip.this, BillActivity.class);
                    intetBill.putExtra("tripId", "" + tripId);
                    // Reads activeData.data.initialPrice, so the detail reply must have arrived
                    // before the driver can confirm ending the trip.
                    intetBill.putExtra("tripInitialPrice", "" + activeData.data.initialPrice);
                    startActivity(intetBill);
                }
            });
            promptDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The permission check is repeated on each start, so turning location permission off while
        // away sends the driver to LocationOffActivity again.
        if (!appFunction.checkPermission(this))
        {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else
        {
            // The client exists only after permission was granted and Play Services were found. It
            // is connected on each start and disconnected in onStop.
            if (mGoogleApiClient != null)
            {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Called when the activity is visible to the user and actively running.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!appFunction.checkPermission(this))
        {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else
        {
            // Retries the cancellation dialog that was skipped because promptDialog was busy, for
            // example when the notification arrived while another dialog was open.
            if (isTripCancelled && !promptDialog.isShowing())
            {
                showTripCancledDialog(tripCancelledTitle, tripCancelledMessage);
            }
            // The result is not used here; when Play Services are missing it still shows the error
            // dialog, or a toast and finish.
            checkPlayServices();

            // Resuming the periodic location updates
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates)
            {
                // Restarts updates only if the navigation toggle had turned them on; onPause stops
                // them every time.
                startLocationUpdates();
            }


            // Registered once however often the screen resumes, and kept while the screen is covered
            // (e.g. by its messages) so a cancellation still reaches it; onDestroy unregisters it.
            IntentFilter iff = new IntentFilter(getString(R.string.text_map_notification));
            // Unregistering first means repeated resumes never leave two registrations of the same
            // receiver.
            LocalBroadcastManager.getInstance(MapActivityParallaxForActivTrip.this).unregisterReceiver(mMessageReceiverMapNotification);
            LocalBroadcastManager.getInstance(MapActivityParallaxForActivTrip.this).registerReceiver(mMessageReceiverMapNotification, iff);

            // Clears all notifications posted by this app whenever the screen comes to the front,
            // since the badge below shows the unread count instead.
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
            if (myPreference != null)
            {
                // The null checks are needed because this code can run while init has not run, for
                // example after the permission redirect in onCreate. A count of 0 resets both
                // badges and icons.
                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
                if (Constants.MESSAGE_COUNTER > 0)
                {

                    if (ivNewMessage2 != null)
                        ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));

                    if (tvNewMessageCounter2 != null)
                    {
                        tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                        tvNewMessageCounter2.setVisibility(View.VISIBLE);
                    }
                    if (tvNewMessageCounter != null)
                    {
                        tvNewMessageCounter.setVisibility(View.VISIBLE);
                        tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                    }
                    if (ivNewMessage != null)
                        ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                } else
                {
                    if (tvNewMessageCounter != null)
                    {
                        tvNewMessageCounter.setText("");
                        tvNewMessageCounter.setVisibility(View.GONE);
                    }
                    if (tvNewMessageCounter2 != null)
                    {
                        tvNewMessageCounter2.setText("");
                        tvNewMessageCounter2.setVisibility(View.GONE);
                    }
                    if (ivNewMessage != null)
                        ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));

                    if (ivNewMessage2 != null)
                        ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                }
            }
        }
    }

    /**
     * Called once the activity is no longer visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (!appFunction.checkPermission(this))
        {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else
        {
            // Disconnects only a connected client. Location updates have already been removed in
            // onPause.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause, so updates started by the navigation toggle stop whenever the
        // screen is covered. stopLocationUpdates catches the exception when the client is null or
        // not connected.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the on-trip mark and the receiver that onResume keeps registered while the screen
        // is covered, then asks AppFunction to clear its directory and requests a garbage
        // collection.
        myPreference.setISDriverOnTrip(false);
        LocalBroadcastManager.getInstance(MapActivityParallaxForActivTrip.this).unregisterReceiver(mMessageReceiverMapNotification);
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();

    }

    /**
     * Method to display the location on UI
     */
    private void displayLocation()
    {
        // Reads the fused provider's last known location instead of the location passed to
        // onLocationChanged. With no fix yet it returns null and nothing changes.
        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null)
        {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            // Stored as strings in preferences, where the Google Maps navigation link and
            // getEstimatedTimeArrival read them back as the start point.
            myPreference.setLatitude(latitude + "");
            myPreference.setLongitude(longitude + "");

            currentLatLng = new LatLng(latitude, longitude);
            // Each call adds a new marker at the current position to each map and hands it to
            // animateMarker.
            cur_pin = map.addMarker(new MarkerOptions().position(currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);

            cur_pin = map2.addMarker(new MarkerOptions().position(currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);

        }
    }

    /**
     * Method to toggle periodic location updates
     */
    private void togglePeriodicLocationUpdates()
    {
        // Each call flips the flag and applies it. The navigation buttons call this on every tap,
        // so updates alternate between on and off.
        if (!mRequestingLocationUpdates)
        {
            mRequestingLocationUpdates = true;

            // Starting the location updates
            startLocationUpdates();
        } else
        {
            mRequestingLocationUpdates = false;

            // Stopping the location updates
            stopLocationUpdates();
        }
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient()
    {
        // synchronized keeps two threads from building the client at once. Connection and failure
        // callbacks come back to this activity through onConnected, onConnectionSuspended and
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest()
    {
        // High-accuracy updates are requested roughly every 10 s, accepted at most every 5 s and
        // sent only after 10 m of movement.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices()
    {
        // Returns true only when the check reports SUCCESS. A recoverable problem shows the Play
        // Services dialog, while a device without support gets a toast and the activity finishes;
        // both of these return false.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else
            {
                Toast.makeText(getApplicationContext(), "This device is not supported gor .", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates()
    {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates()
    {
        try
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Only logs the error code; no recovery is tried, so the screen works on without location.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle arg0)
    {

        // Places the current-position markers as soon as the client connects, then restarts
        // periodic updates only if navigation had turned them on.
        displayLocation();

        if (mRequestingLocationUpdates)
        {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0)
    {
        // Reconnects straight away when the connection is suspended; onConnected then repeats the
        // marker and update setup.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location)
    {

        // Assign the new location
        mLastLocation = location;

        // Displaying the new location on UI
        displayLocation();
    }

    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker)
    {
        // The Handler is bound to the calling thread's looper, here the main thread, so every step
        // runs where map objects may be touched.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Projection proj2 = map2.getProjection();
        // The marker's position is projected to a screen point and back on each map, giving the
        // start coordinates of the interpolation.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        Point startPoint2 = proj2.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final LatLng startLatLng2 = proj2.fromScreenLocation(startPoint2);

        // The marker is removed and hidden first, and visibility is only set again after the 500
        // ms run has ended.
        marker.remove();
        marker.setVisible(false);

        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear interpolator
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;

                // Frames repeat about every 16 ms, roughly 60 a second, until 500 ms have passed.
                // The final frame sets visibility according to hideMarker.
                if (t < 1.0)
                {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else
                {
                    if (hideMarker)
                    {
                        marker.setVisible(false);
                    } else
                    {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode)
    {
        // Dispatches on the request code given when each request was sent. The branches are tested
        // in order, and a code matching none of them is ignored.
        if (requestCode == GET_TRIP_DATA)
        {
            activeData = (ActiveTripDetailModel) clsGson;
            // The layout is shown even when the reply failed, so the error dialog below appears
            // over it. activeData is kept either way.
            tripMapLayout.setVisibility(View.VISIBLE);
            if (activeData != null && activeData.success)
            {
                if (activeData.data != null)
                {
                    this.setTripDetailData(activeData);
                }
            } else
            {
                // Failure codes 10, 11, 102 and 103 each map to their own dialog, and any other
                // code gets the generic message. Code 11 uses the cancel-trip dialog, whose OK
                // button finishes the screen.
                if (activeData != null && activeData.responseCode == 10)
                {
                    showAlertDialog(getResources().getString(R.string.common_11), "OK");
                } else if (activeData != null && activeData.responseCode == 11)
                {
                    showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                } else if (activeData != null && activeData.responseCode == 102)
                {
                    showAlertDialog(getResources().getString(R.string.common_102), "OK");
                } else if (activeData != null && activeData.responseCode == 103)
                {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        } else if (requestCode == LOGIN_CODE)
        {
            // The token fields are blanked and then rewritten with the new token, its lifetime and
            // its type. The stored time is in seconds, matching the expiry check. With expires_in
            // 3600, the token counts as valid for the next 3600 seconds.
            LoginModel data = (LoginModel) clsGson;
            if (data != null)
            {
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored((System.currentTimeMillis() / 1000));
                myPreference.setTokenAccessType(data.token_type);
            } else
            {
                Toast.makeText(MapActivityParallaxForActivTrip.this, "Please try again..", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOCATIONUPDATE)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data == null || !data.success)
            {
                if (data.responseCode == 11)
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_11), "OK");
                } else if (data.responseCode == 103)
                {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        } else if (requestCode == ACCCEPTRIP)
        {
            CommonModel data = (CommonModel) clsGson;
            // The list refresh flags are set before the outcome is checked, so the trip lists
            // reload when the driver returns, whether or not the accept succeeded.
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
            if (data != null)
            {
                if (data.success)
                {
                    // A successful accept hides the accept and decline buttons and redraws the
                    // pickup address. A reservation moves to the en-route panel and fetches the
                    // accepted-reservation count. An immediate trip goes straight to the arrived
                    // panel and blocks closing the screen.
                    isAccepted = true;
                    llAcceptDecline.setVisibility(View.GONE);
                    tvTripPickUpLocation.setText(appFunction.displayFullAddress(address));
                    if (activeData.data.isReservation)
                    {
                        performAcceptedReservationCallAPI();
                        acceptedCounter = 0;
                        llEnrouteTrip.setVisibility(View.VISIBLE);
                    } else
                    {
                        isShouldClose = "no";
                        llArrivedToPickup.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Each failure code from 10 to 18, plus 102 and 103, maps to its own message
                    // and dialog style; any other code gets the generic message. Codes 12, 14 and
                    // 15 use the dialog that finishes this screen.
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11)
                    {
                        showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_11), "OK");
                    } else if (data.responseCode == 12)
                    {
                        showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                    } else if (data.responseCode == 13)
                    {
                        showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_13), "OK");
                    } else if (data.responseCode == 14)
                    {
                        showTripNotForDrierDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.accept_14), "OK");
                    } else if (data.responseCode == 15)
                    {
                        showTripNotForDrierDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.accept_15), "OK");
                    } else if (data.responseCode == 16)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_can_not_close_trip), "ok");
                    } else if (data.responseCode == 17)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_has_a_reservation_trip_in_half_an_hour), "ok");
                    } else if (data.responseCode == 18)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_has_a_reservation_trip_in_this_time_frame), "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == DECLINETRIP)
        {
            // Decline also marks the lists for refresh, whatever the outcome. On success the
            // screen closes through onBackPressed, which still applies isShouldClose and the
            // countdown rules.
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {
                    onBackPressed();
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_11), "OK");
                    } else if (data.responseCode == 13)
                    {
                        DialogHandler.getInstance().showDriverNotAllowedAlertDialog(MapActivityParallaxForActivTrip.this, getResources().getString(R.string.common_13), "OK");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == STARTTRIP)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {

                    // When this trip is the reservation the reservation manager tracks, a global
                    // broadcast asks the countdown banner to hide.
                    if (String.valueOf(tripId).equalsIgnoreCase(ReservationManager.getInstance().getReservationId()))
                    {
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }

                    // A successful start hides the ETA and the start panel, shows the end panel,
                    // allows closing again, and switches navigation to the drop-off through
                    // isTripStarted. The drop-off row appears only when an address exists.
                    viewETA.setVisibility(View.GONE);
                    isShouldClose = "yes";
                    isAccepted = false;
                    isArrivedAtPickup = false;
                    isStartedTrip = true;
                    isEnrouted = false;
                    llStartTrip.setVisibility(View.GONE);
                    llEndTrip.setVisibility(View.VISIBLE);
                    isTripStarted = true;
                    if (activeData.data.dropoffLocation != null && activeData.data.dropoffLocation.address != null)
                    {
                        llPassengerDropOffLocation.setVisibility(View.VISIBLE);
                    }
                    // A 60 s timer ticking each second. (int) binds to millisUntilFinished before
                    // the division, so 59400 ms left gives 59 s. onFinish sets 0, which allows
                    // ending the trip.
                    new CountDownTimer(60000, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            endTimeCounter = (int) millisUntilFinished / 1000;
                        }

                        public void onFinish()
                        {
                            endTimeCounter = 0;
                        }
                    }.start();
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.start_11), "OK");
                    } else if (data.responseCode == 12)
                    {
                        appFunction.showAlertDialog("Driver can't start Trip because driver isn't arrived", "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == ARRIVEDATTRIP)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {
                    // Arrival moves the driver to the start-trip panel and keeps closing blocked
                    // until the trip starts.
                    isShouldClose = "no";
                    isAccepted = false;
                    isArrivedAtPickup = true;
                    isEnrouted = false;
                    llArrivedToPickup.setVisibility(View.GONE);
                    llStartTrip.setVisibility(View.VISIBLE);
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.arrived_11), "OK");
                    } else if (data.responseCode == 12)
                    {
                        appFunction.showAlertDialog("Driver can't change to arrived because trip is not in enroute", "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == ENROUTETRIP)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {
                    // Being en route moves the driver to the arrived panel and keeps closing
                    // blocked.
                    isShouldClose = "no";
                    isAccepted = false;
                    isEnrouted = true;
                    llEnrouteTrip.setVisibility(View.GONE);
                    llArrivedToPickup.setVisibility(View.VISIBLE);
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_11), "OK");
                    } else if (data.responseCode == 12)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_12), "OK");
                    } else if (data.responseCode == 13)
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_13), "OK");
                    } else if (data.responseCode == 14)
                    {
                        appFunction.showAlertDialog("Driver can't start Trip because driver is not available", "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == CANCELTRIP)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {
                    // A successful cancel hides the reservation banner when this is the tracked
                    // reservation, then allows closing and leaves. With endTimeCounter at -1,
                    // onBackPressed finishes straight away.
                    if (String.valueOf(tripId).equalsIgnoreCase(ReservationManager.getInstance().getReservationId()))
                    {
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }

                    isShouldClose = "yes";
                    onBackPressed();
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog("Trip not found", "OK");
                    } else if (data.responseCode == 11)
                    {
                        showCancelTripAlertDialog("Cannot cancel completed trips", "OK");
                    } else if (data.responseCode == 12)
                    {
                        appFunction.showAlertDialog("Driver can't cancel Trip because of off duty", "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == PASSANGERNOTSHOW)
        {
            CommonModel data = (CommonModel) clsGson;
            if (data != null)
            {
                if (data.success)
                {
                    // A successful "passenger not show" reply allows closing and leaves through
                    // onBackPressed. Unlike cancel, it sends no banner broadcast.
                    isShouldClose = "yes";
                    onBackPressed();
                } else
                {
                    if (data.responseCode == 10)
                    {
                        showCancelTripAlertDialog("Trip not found", "OK");
                    } else if (data.responseCode == 11)
                    {
                        appFunction.showAlertDialog("Trip not in 'arrived' status", "ok");
                    } else if (data.responseCode == 12)
                    {
                        appFunction.showAlertDialog("Driver can't change the Trip to Passenger not show because trip is not in arrived", "ok");
                    } else if (data.responseCode == 102)
                    {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103)
                    {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == ACCRESDATA)
        {

            AcceptedReservationModel reservedData = (AcceptedReservationModel) clsGson;
            // A null response falls to the generic message.
            if (reservedData != null && reservedData.success)
            {
                // Stores how many accepted reservations the server returned.
                myPreference.setAcceptedCounter(reservedData.data.size());
            } else
            {
                if (reservedData != null && reservedData.responseCode == 102)
                {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (reservedData != null && reservedData.responseCode == 103)
                {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        }
    }


    @Override
    public void onPostResponseError(String errorMessage, int requestCode)
    {
        try
        {
            // A reply that is not JSON, or JSON with no "message" key, throws. The catch below
            // only logs it, so such errors reach no other branch.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null)
            {
                // Only this exact denial text triggers a new login with the stored driver details.
                // The request that failed is not sent again, and the new token is saved in the
                // LOGIN_CODE branch.
                if (obj.get("message") != null && (obj.get("message").equals("Authorization has been denied for this request.")))
                {
                    /*Generate a new Auth Token*/
                    String postUrl = Constants.BASE_URL + "Login";
                    Map<String, Object> pars = new HashMap();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("platform", Constants.PREF_PLATFORM);
                    // The login request carries no Authorization header, because it is the call
                    // that produces the new token.
                    new PostLibResponse(MapActivityParallaxForActivTrip.this, new LoginModel(), this, pars, postUrl, LOGIN_CODE, false, true);
                } else if (requestCode == ACCCEPTRIP)
                {
                    if (obj.getInt("ResponseCode") == 2)
                    {

                    }
                }
            }
        } catch (Throwable tx)
        {
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    private BroadcastReceiver mMessageReceiverMapNotification = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String notification_type = intent.getStringExtra("notification_type");

            // Looks up the default notification sound on every broadcast, but plays it only for
            // message, type "4" and type "10" notifications.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

            try
            {
                AudioManager am = (AudioManager) MapActivityParallaxForActivTrip.this.getSystemService(Context.AUDIO_SERVICE);
                // Turns the ring stream to full volume each time a notification arrives. A
                // SecurityException from the audio service is caught, so the rest of the handling
                // still runs.
                am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

            } catch (java.lang.SecurityException se)
            {
                se.printStackTrace();
            } catch (Exception pe)
            {
                pe.printStackTrace();
            }

            Log.d(TAG, "map2nd notification type ====" + notification_type);

            // Types "5", "6" and "7" share one handling. The title and message are always stored,
            // but the dialog and the closing flags apply only when the notification's trip_id
            // matches this trip.
            if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6") || notification_type.equalsIgnoreCase("7"))
            {
                tripCancelledTitle = intent.getStringExtra("title");
                tripCancelledMessage = intent.getStringExtra("message");

                if (intent.getStringExtra("trip_id").equalsIgnoreCase("" + tripId))
                {
                    isShouldClose = "yes";
                    // Setting isTripCancelled makes onResume retry the dialog if promptDialog is
                    // busy now, and lets onBackPressed close the screen even during the one-minute
                    // countdown.
                    isTripCancelled = true;
                    showTripCancledDialog(tripCancelledTitle, tripCancelledMessage);
                }
            } else if (notification_type.equalsIgnoreCase("2"))
            {
                Log.d(TAG, "message received ====" + notification_type);
                // The sound plays only when the stored count differs from the last one seen. For
                // example, going from 2 to 3 plays it and records 3, and a later broadcast still
                // at 3 stays silent.
                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
                if (messagecounter != Constants.MESSAGE_COUNTER)
                {
                    Log.d(TAG, "message received ====  Play");
                    r.play();
                    messagecounter = Constants.MESSAGE_COUNTER;
                }

                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
                // Both badges and both icons are updated whichever map view is on screen, so
                // switching views shows the same count.
                if (Constants.MESSAGE_COUNTER > 0)
                {

                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                    tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                    tvNewMessageCounter2.setVisibility(View.VISIBLE);
                    tvNewMessageCounter.setVisibility(View.VISIBLE);
                    tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                } else
                {
                    tvNewMessageCounter.setText("");
                    tvNewMessageCounter2.setText("");
                    tvNewMessageCounter.setVisibility(View.GONE);
                    tvNewMessageCounter2.setVisibility(View.GONE);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                }
                try
                {
                    // Shows the message's title and text in a dialog, with any failure caught so
                    // the receiver finishes normally.
                    appFunction.showMessageNotificationDialog(MapActivityParallaxForActivTrip.this, intent.getStringExtra("title"), intent.getStringExtra("message"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            } else if (notification_type.equalsIgnoreCase("4"))
            {
                // The sound plays for every type "4" notification. The "Too late!" dialog, which
                // finishes this screen, appears only when trip_id matches this trip.
                r.play();
                if (intent.getStringExtra("trip_id").equalsIgnoreCase("" + tripId))
                {
                    showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                }
            } else if (notification_type.equalsIgnoreCase("10"))
            {
                // Type "10" always plays the sound and shows the notification's message, whatever
                // trip it refers to.
                r.play();
                showAlertDialog(intent.getStringExtra("message"), "Ok");
            }
        }
    };

    public void performAcceptedReservationCallAPI()
    {
        // Cancels any pending run of acceptedReservaionRunnable before sending, so the runnable
        // cannot trigger another request while this one is in flight.
        mHandler.removeCallbacks(acceptedReservaionRunnable);
        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;
        Map<String, Object> pars = new HashMap();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
        // Uses the same seconds-based expiry check as the other requests. An expired token starts
        // a login, and the reservation request is not sent on this call.
        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime())
        {
            new PostLibResponse(this, new AcceptedReservationModel(), this, pars, header, postUrl, ACCRESDATA, false, true);

        } else
        {
            appFunction.callLoginAPI(MapActivityParallaxForActivTrip.this, MapActivityParallaxForActivTrip.this);

        }
    }

    /**
     * Created during field initialisation, which happens on the main thread, so posted runnables
     * run there too.
     */
    private Handler mHandler = new Handler();

    private AcceptedReservationModel.AccReservation trip = (new AcceptedReservationModel()).new AccReservation();

    /**
     * Each run increments acceptedCounter and posts itself again 500 ms later. Starting from 0,
     * the request goes out on the third run, about one second after the first, and only again if
     * the counter is reset to 0.
     */
    Runnable acceptedReservaionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                acceptedCounter++;
                if (acceptedCounter == 3)
                    performAcceptedReservationCallAPI();
            } catch (Exception e)
            {
                e.printStackTrace();
            }


            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onBackPressed()
    {
        // The refresh flags and the on-trip mark are reset before any check, so they change even
        // when leaving is then refused.
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
        myPreference.setISDriverOnTrip(false);
        if (endTimeCounter <= 0)
        {
            if (isShouldClose.equals("yes"))
            {
                // At -1, or for a cancelled trip, the activity may simply close. At 0 the trip is
                // running and past its first minute, so leaving goes through the end-trip dialog,
                // which then opens the bill.
                if (endTimeCounter == 0 && !isTripCancelled)
                {
                    showEndTripDialog();
                } else
                {
                    super.onBackPressed();
                }
            } else
            {
                appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip), "Ok");
            }

        } else if (endTimeCounter <= 60)
        {
            if (!isTripCancelled)
                appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");
            else
                super.onBackPressed();
        }
    }

    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName)
    {
        // Delegates to AppFunction with this activity as the context for the app-version dialog.
        appFunction.showAppVersionAlertDialog_com(this, title, message, naturalButtonName);
    }

    /**
     * Created in onCreate. sdf reads the server's reservation time in setTripDetailData.
     */
    SimpleDateFormat sdf, outFormat;

    public void showTripNotForDrierDialog(String title, String message, String naturalButtonName)
    {
        // Passes only the message and button label on; this variant of the alert is the one used
        // where the screen is expected to finish.
        appFunction.showAlertDialog_finish(message, naturalButtonName, this, "a");
    }

    public void showDriverNotAllowedAlertDialog(String message, String naturalButtonName)
    {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");
    }

    public void showAlertDialog(String message, String naturalButtonName)
    {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");
    }

    public void showCancelTripAlertDialog(String message, String naturalButtonName)
    {

        // Uses its own Dialog rather than promptDialog, so it can appear while another prompt is
        // open. It cannot be cancelled with back.
        Dialog dialog = new Dialog(MapActivityParallaxForActivTrip.this);
        dialog.setContentView(R.layout.custom_dailog);
        dialog.setCancelable(false);

        TextView texttitle = (TextView) dialog.findViewById(R.id.new_trip_title);
        texttitle.setText(getResources().getString(R.string.app_name));
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(message);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.tv_ok);
        dialogButton.setText(naturalButtonName);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // OK sets the counter to 0 and finishes directly, bypassing onBackPressed's checks
                // and its refresh-flag updates.
                endTimeCounter = 0;
                finish();
            }
        });

        dialog.show();
    }

    private void showDriverSuspendUnsuspendDialog()
    {
        try
        {
            // Shown from the accept button when the stored suspension flag is set; the accept
            // request is never sent in that case.
            appFunction.showAlertDialog_SS("You are suspended!", "You can’t accept trip until your admin removes your suspension.", "OK");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setTripDetailData(ActiveTripDetailModel data)
    {
        // The pickup address is cached only when present, because the accept reply redraws the
        // pickup text from it.
        if (data.data.pickupLocation != null && data.data.pickupLocation.address != null)
            this.address = data.data.pickupLocation.address;
        tvTripPickUpLocation.setText(appFunction.displayFullAddress(data.data.pickupLocation.address));
        // The drop-off row is hidden here even when an address exists; only a successful
        // start-trip reply shows it.
        llPassengerDropOffLocation.setVisibility(View.GONE);
        if (data.data.dropoffLocation != null && data.data.dropoffLocation.address != null)
        {
            tvTripDropOffLocation.setText(data.data.dropoffLocation.address);
        }
        // An empty or missing note hides the whole message row instead of showing a blank one.
        if (data.data.notes != null && !data.data.notes.equals(""))
        {
            tvTripPassengerMsg.setText(data.data.notes);
        } else
        {
            llPassengerMessage.setVisibility(View.GONE);
        }
        tvTripId.setText("" + data.data.idDisplay);
        tvTripCompanyName.setText("" + data.data.requestorCompany);
        System.out.print("Trip Name " + data.data.statusName);
        // The server status picks the panel. "enroute" shows the en-route panel for a reservation
        // and the arrived panel otherwise, "arrived" shows start-trip, and "on trip" shows
        // end-trip. The first three also block closing the screen.
        if (activeData.data.statusName.equalsIgnoreCase("enroute") && activeData.data.isReservation)
        {
            isShouldClose = "no";
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.VISIBLE);
            llStartTrip.setVisibility(View.GONE);
        } else if (activeData.data.statusName.equalsIgnoreCase("enroute"))
        {
            isShouldClose = "no";
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.GONE);
            llStartTrip.setVisibility(View.GONE);
            llArrivedToPickup.setVisibility(View.VISIBLE);
        } else if (activeData.data.statusName.equalsIgnoreCase("arrived"))
        {
            isShouldClose = "no";
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.GONE);
            llStartTrip.setVisibility(View.VISIBLE);
            llArrivedToPickup.setVisibility(View.GONE);
        } else if (activeData.data.statusName.equalsIgnoreCase("on trip"))
        {
            llAcceptDecline.setVisibility(View.GONE);
            llStartTrip.setVisibility(View.GONE);
            llEndTrip.setVisibility(View.VISIBLE);
            viewETA.setVisibility(View.GONE);
            // Reopening a trip that is already running restarts the full 60 s countdown, so ending
            // is blocked for the first minute after this screen opens, however long the trip has
            // been going.
            new CountDownTimer(60000, 1000)
            {
                public void onTick(long millisUntilFinished)
                {
                    endTimeCounter = (int) millisUntilFinished / 1000;
                }

                public void onFinish()
                {
                    endTimeCounter = 0;
                }
            }.start();
        }

        try
        {
            // Kept inside try so that a missing pickup or stored location that is not numeric only
            // skips the ETA. The fields below are still filled.
            pickupLatLng = new LatLng(data.data.pickupLocation.geoLatitude, data.data.pickupLocation.geoLongitude);
            getEstimatedTimeArrival();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        tvPassengerName.setText(data.data.passenger.name);
        Date reservationDate = null;
        try
        {
            // Expects a value like 2020-01-02T14:30:00 with no zone. A missing or unreadable date
            // leaves reservationDate null.
            reservationDate = sdf.parse(data.data.reservationDate);
        } catch (ParseException | NullPointerException e)
        {
            e.printStackTrace();
        }
        // The reservation's date part is compared with today and tomorrow on the device clock. A
        // reservation on the device's current day shows "Today", the next day shows "Tomorrow",
        // and any other day shows the date itself.
        String newDateString = "";
        try
        {
            newDateString = new SimpleDateFormat("yyyy-MM-dd").format(reservationDate);
            hourFrom = new SimpleDateFormat("HH").format(reservationDate);
            minuteFrom = new SimpleDateFormat("mm").format(reservationDate);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = df.format(c.getTime());
        c.add(Calendar.DATE, 1);  // number of days to add
        String tomorrowDate = df.format(c.getTime());
        String displayDate = "";
        // newDateString stays "" if formatting failed above, and the label shows no date.
        if (todayDate.equalsIgnoreCase(newDateString))
        {
            displayDate = "Today";
        } else if (tomorrowDate.equalsIgnoreCase(newDateString))
        {
            displayDate = "Tomorrow";
        } else
        {
            displayDate = newDateString;
        }
        // The time part is formatted by DateUtils from the raw server string, independently of the
        // sdf parse above.
        tvTriptime.setText(displayDate + " " + DateUtils.parseTime(data.data.reservationDate));

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        // The same icon object marks the pickup point on both maps.
        map.addMarker(new MarkerOptions().position(pickupLatLng).icon(icon));

        map2.addMarker(new MarkerOptions().position(pickupLatLng).icon(icon));

        // Jumps to the pickup at zoom 17, then animates to that zoom over 2000 ms.
        // setMyLocationEnabled needs location permission, which onCreate checked before init.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17));
        map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMyLocationEnabled(true);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // A tap on the small map opens the full-screen map. Its toolbar is padded by the
                // status bar height, because onCreate made the status bar translucent and content
                // would otherwise sit under it.
                rlTripmap2.setVisibility(View.VISIBLE);
                llTripDetailWithMap.setVisibility(View.GONE);
                rlTrpMapToolBar2.setPadding(0, appFunction.getStatusBarHeight(), 0, 0);
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // Returning false keeps the map's default behaviour for a marker tap, which
                // centres the camera on it and opens its info window.
                return false;
            }
        });

        map2.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                return false;
            }
        });

        // map2 gets the same pickup camera, zoom and settings as map, so the full-screen view
        // opens already centred on the pickup.
        map2.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17));
        map2.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        map2.getUiSettings().setMapToolbarEnabled(false);
        map2.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // redirects to utils
        if (runTimePermission != null)
            runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onGetTimeDistanceTaskResponse(TripData tripData)
    {
        // The spinner gives way to the text whatever the result. A null result keeps the old text
        // and shows the ETA error alert instead.
        mEstimatedTimeArrival.setVisibility(View.VISIBLE);
        mEtaProgressBar.setVisibility(View.INVISIBLE);

        if (tripData != null)
        {
            int minutes = tripData.getTime();
            double miles = tripData.getDistance();
            // Minutes and miles are placed into the format string's arguments. For example, 12
            // minutes and 3.4 miles appear in that order in the ETA text.
            String estimatedTimeArrival = getResources().getString(R.string.text_eta_format, minutes, miles);
            mEstimatedTimeArrival.setText(estimatedTimeArrival);
            mEstimatedTimeArrival.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.eta_text_color));

            String fontPath = "Roboto-Regular.ttf";
            // The font is loaded from assets on each reply, and clearing the click listener makes
            // the ETA text inert once it is filled.
            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), fontPath);
            mEstimatedTimeArrival.setTypeface(tf);
            mEstimatedTimeArrival.setOnClickListener(null);
        } else
            appFunction.showAlertDialog(getResources().getString(R.string.eta_error_message), "Ok");
    }

    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams)
    {
        // Hands the service and its parameters to AuthTokenHandler so it can deal with the expired
        // token for that request. Only the start-trip button uses this path.
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(this, myPreference, appFunction,
            MapActivityParallaxForActivTrip.this, service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }

}
