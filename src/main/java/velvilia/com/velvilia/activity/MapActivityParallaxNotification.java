/*
 * Runs the driver's screen for a single trip. It builds the screen from the launching intent's
 * string extras and shows them beside two maps, one inline and one full-screen. Each button
 * (accept, decline, en route, arrived, start, cancel, passenger no-show) checks the network and
 * the stored token age, then sends a PostLibResponse tagged with an int request code. Every reply
 * returns to onPostResponseComplete, which picks the branch by that code, switches the visible
 * action panel and updates the shared state flags. Location comes from a Play services client;
 * fixes are saved to preferences for a hand-off to Google Maps navigation. Local broadcasts report
 * cancellations, messages and late notices, while isShouldClose and endTimeCounter decide whether
 * back and close may leave the screen.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import velvilia.com.velvilia.dialogs.DialogHandler;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.reservations.ReservationManager;
import velvilia.com.velvilia.restservices.RestService;
import velvilia.com.velvilia.restservices.RequestCode;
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
 * Implements the Play services connection and location callbacks and LibPostListner, so this one
 * activity instance receives location fixes, client connection events and every server reply.
 * Replies are told apart only by the int request code given to each PostLibResponse.
 */
public class MapActivityParallaxNotification extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener ,LibPostListner{

    // LogCat tag
    private static final String TAG = MapActivityParallaxNotification.class.getSimpleName();

    /**
     * Request code passed to the error dialog that checkPlayServices shows when the user can
     * repair the Play services problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private static final int REQUEST_FINE_LOCATION = 0;

    /**
     * Latest fix. Each displayLocation call overwrites it with the fused provider's last known
     * location, including the value onLocationChanged has just stored.
     */
    private Location mLastLocation;
    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;

    // boolean flag to toggle periodic location updates
    private boolean mRequestingLocationUpdates = false;

    /**
     * Built once by createLocationRequest inside the location-permission grant callback, so it is
     * null until that grant arrives; startLocationUpdates passes it on as it is.
     */
    private LocationRequest mLocationRequest;

    // Location update intervals
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FATEST_INTERVAL = 5000; // 5 sec
    /**
     * Smallest displacement in metres: a move of less than 10 m since the last delivered fix
     * produces no onLocationChanged call, whatever the intervals above allow.
     */
    private static int DISPLACEMENT = 10; // 10 meters

    /**
     * map sits in the trip-detail layout; map2 is in the full-screen panel rlTripmap2, which a tap
     * on map opens. Both get the same pickup marker, camera setup and current-position marker.
     */
    private GoogleMap map, map2;
    private Marker pin, cur_pin;
    private LatLng pickupLatLng;
    /**
     * Static, so the last position written by displayLocation is shared by every instance of this
     * activity and outlives any one of them.
     */
    private static LatLng currentLatLng;

    private ImageView ivBackClose, ivNavigation, ivBackClose2, ivNavigation2,ivNewMessage, ivNewMessage2 ;
    private TextView tvNewMessageCounter, tvNewMessageCounter2;
    private LinearLayout  llAcceptDecline, llArrivedToPickup, llEnrouteTrip, llStartTrip, llEndTrip, llTripDetailWithMap;
    private CardView btnAccept, btnDecline, btnArrivedToPickup, btnEnrouteTrip, btnStartTrip, btnEndTrip;
    private TextView tvCallPassengerArrivedToPickup, tvCancelTripArrivedToPickup, tvCallPassengerEnrouteTrip, tvCancelEnrouteTrip;
    private TextView tvCallPassengerStartTrip, tvCancelStartTrip;
    private RelativeLayout rlTrpMapToolBar,rlTripmap;
    private RelativeLayout rlTrpMapToolBar2,rlTripmap2;

    private Dialog promptDialog;
    private View view;
    public Snackbar snackbar;

    /**
     * Parsed from the trip_id extra in onCreate and sent as the IdTrip string in every trip
     * request; it is also compared as text with broadcast trip ids and the pending reservation id.
     * It stays 0 when the extra is absent.
     */
    private int tripId;

    private LinearLayout llPassengerName, llPassengerTriptime, llPassengerPickUpLocation, llPassengerDropOffLocation, llPassengerMessage, llTripId;
    private TextView tvPassengerName, tvTriptime, tvTripPickUpLocation, tvTripDropOffLocation, tvTripPassengerMsg, tvTripId, tvTripCompanyName;
    /**
     * Reads the server's reservation_date in init with the pattern yyyy-MM-dd'T'HH:mm:ss. No time
     * zone is set, so the value is read in the device's default zone.
     */
    SimpleDateFormat sdf;
    SimpleDateFormat outFormat;

    /**
     * Three ranges drive the closing rules. It is -1 until a trip is started here, 1 to 60 while
     * the one-minute countdown started by a successful start-trip reply runs, and 0 once that
     * countdown finishes or a cancel alert is confirmed. It never exceeds 60, so every check
     * treats any positive value as the locked first minute.
     */
    private int endTimeCounter = -1;

    private RunTimePermission runTimePermission;

    private Bundle bundle;
    /**
     * Trip-stage flags changed by the server replies. The start-trip reply sets isStartedTrip and
     * clears the other three; the block at the end of init maps them onto the visible action
     * panel.
     */
    private boolean isAccepted = false;
    private boolean isArrivedAtPickup = false;
    private boolean isStartedTrip = false;
    private boolean isEnrouted = false;

    private MyPreference myPreference;
    private AppFunction appFunction;

    /**
     * Request codes passed to PostLibResponse and compared in onPostResponseComplete. Each reply
     * goes to the first branch whose code matches, with LOGIN_CODE tested first, so these values
     * must stay distinct from each other and from the RequestCode values behind STARTTRIP and
     * LOGIN_CODE.
     */
    private int LOCATIONUPDATE  = 1;
    private int ACCCEPTRIP      = 2;
    private int DECLINETRIP     = 3;
    private int CANCELTRIP      = 4;
    private int STARTTRIP       = RequestCode.START_TRIP.getValue();
    private int ENROUTETRIP     = 6;
    private int ARRIVEDATTRIP   = 7;
    private int PASSANGERNOTSHOW= 8;
    private int ACCRESDATA = 9;
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();

    /**
     * Counts runs of acceptedReservaionRunnable; only the run that brings it to exactly 3 makes
     * the accepted-reservation request.
     */
    private int acceptedCounter = 0;

    private String isFrom ="";
    /**
     * Set only by a successful start-trip reply. It switches navigation from the pickup
     * coordinates to the drop-off coordinates and changes the wording of the navigation prompt.
     */
    private boolean isTripStarted=false;

    /**
     * Last unread-message count this screen has seen, first taken from Constants.MESSAGE_COUNTER
     * in onCreate. The message broadcast plays a sound only when the freshly stored count differs
     * from it, then copies the new count in.
     */
    private int messagecounter;

    /**
     * "yes" lets the close button and the back key leave the screen; "no" makes them show the
     * can_not_close_trip alert instead. Replies set it to "no" on a non-reservation accept, en
     * route and arrived. It returns to "yes" on start, cancel, passenger-no-show and a cancel
     * broadcast for this trip.
     */
    private String isShouldClose = "yes";
    /**
     * Handler bound to the main thread, created with the activity, that runs
     * acceptedReservaionRunnable; performAcceptedReservationCallAPI removes pending runs of that
     * runnable from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Polls every 500 ms once posted. On the third run it makes the accepted-reservation request.
     * The repost at the end comes after that call, so the removeCallbacks inside the call finds
     * nothing pending; the loop goes on, and later runs only raise the counter past 3.
     */
    Runnable acceptedReservaionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                acceptedCounter = acceptedCounter + 1;
                if (acceptedCounter == 3) {
                    performAcceptedReservationCallAPI();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // The repost sits outside the try, so an exception from the request does not end the
            // polling loop.
            mHandler.postDelayed(this, 500);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parallax_view_map);

        myPreference= new MyPreference(MapActivityParallaxNotification.this);

        appFunction=new AppFunction(MapActivityParallaxNotification.this);
        runTimePermission=new RunTimePermission(MapActivityParallaxNotification.this);
        // When appFunction.checkPermission fails, LocationOffActivity is opened and all setup is
        // skipped, including init, so the view fields stay null. onStart, onResume and onStop
        // repeat the same check and open that screen again each time it fails.
        if(!appFunction.checkPermission(MapActivityParallaxNotification.this)){

            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        }
        else {

            // The translucent status bar lets the layout draw under it; the map click handler
            // later pads the full-screen toolbar by the status-bar height to make up for it.
            // Keep-screen-on holds the display awake while this screen is in front.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Initialising the Maps SDK here, before init, is needed because init creates a
            // BitmapDescriptor for the pickup marker and that factory depends on the SDK being
            // ready.
            MapsInitializer.initialize(getApplicationContext());

            // Baseline for the message broadcast's sound check; init then reloads
            // Constants.MESSAGE_COUNTER from preferences, so the baseline can differ from the
            // value shown.
            messagecounter = Constants.MESSAGE_COUNTER;

            // All trip data arrives as string extras, and init reads the same bundle again without
            // a null check, so the screen needs a launching intent that carries extras.
            bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("trip_id")) {
                // A value such as "1234" gives tripId 1234. A non-numeric value throws
                // NumberFormatException, which is not caught here, and a missing key leaves tripId
                // at 0.
                tripId = Integer.parseInt(bundle.getString("trip_id"));

            }
            try {
                // A missing or malformed pickup coordinate is only logged, and pickupLatLng stays null.
                // init places the map markers and cameras at pickupLatLng when there is one.
                pickupLatLng = new LatLng(Double.parseDouble(bundle.getString("pickup_location_lat")),
                        Double.parseDouble(bundle.getString("pickup_location_lng")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // sdf parses the server timestamp with a literal T between date and time; a value that
            // does not fit this pattern fails in init and leaves the date part of the label empty.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Location permission is requested before any client exists. The Play services client
            // and the location request are built only in the grant callback, and onStart connects
            // the client only when it already exists; onConnected then reads the first fix.
            runTimePermission.requestPermission(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
                @Override
                public void permissionGranted() {
                    // First we need to check availability of play services
                    if (checkPlayServices()) {

                        // Building the GoogleApi client
                        buildGoogleApiClient();

                        createLocationRequest();
                    }
                }

                // A denial leaves mGoogleApiClient and mLocationRequest null, so no connection
                // callbacks run; the trip details and pickup marker are still shown by init.
                @Override
                public void permissionDenied() {

                }
            });

            // init runs straight after the request without waiting for the answer, because the
            // trip details, maps and buttons do not depend on the location client.
            init();
        }
    }

    /**
     * Builds the whole screen from the intent extras: it looks up the views, shows the
     * unread-message badge, fills in the trip details, sets up both maps and binds every button.
     * It also flags the driver as on a trip in preferences; onBackPressed and onDestroy clear that
     * flag. It needs bundle and sdf set, so it must run after onCreate has read the extras.
     */
    public  void init(){

        // Replaces the helper instances made in onCreate with new ones for this activity before
        // anything in init uses them.
        myPreference=new MyPreference(MapActivityParallaxNotification.this);
        appFunction=new AppFunction(MapActivityParallaxNotification.this);
        myPreference.setISDriverOnTrip(true);
        view = findViewById(R.id.snackbarPosition);
        // requestWindowFeature has to come before any setContentView on a dialog, so it is done
        // once here, before any of the prompt methods sets a layout on promptDialog.
        promptDialog = new Dialog(MapActivityParallaxNotification.this);
        promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        rlTripmap2=(RelativeLayout)findViewById(R.id.rlTrpMap2);
        rlTrpMapToolBar2=(RelativeLayout)findViewById(R.id.rlTrpMapToolBar2);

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

        tvNewMessageCounter= (TextView) findViewById(R.id.tvNewMessageCount_TripDetail);
        tvNewMessageCounter2= (TextView) findViewById(R.id.tvNewMessageCount_TripDetail2);
        ivNewMessage=(ImageView)findViewById(R.id.ivMessageIcon_MapActivity);
        ivNewMessage2=(ImageView)findViewById(R.id.ivMessageIcon_MapActivity2);

        // The unread count lives in preferences and is mirrored in the static
        // Constants.MESSAGE_COUNTER; the badge appears only when that count is above 0.
        Constants.MESSAGE_COUNTER=myPreference.getNewMessageCounter();

        if(Constants.MESSAGE_COUNTER>0)
        {
            // Only the toolbar of the visible map layer gets the badge here; onResume and the
            // message broadcast later update both toolbars.
            if(rlTripmap2.getVisibility()==View.VISIBLE)
            {
                ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                tvNewMessageCounter2.setText(""+Constants.MESSAGE_COUNTER);
                tvNewMessageCounter2.setVisibility(View.VISIBLE);

            }
            else
            {
                tvNewMessageCounter.setVisibility(View.VISIBLE);
                tvNewMessageCounter.setText(""+Constants.MESSAGE_COUNTER);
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

        tvPassengerName.setText(bundle.getString("passenger_name"));

        Date reservationDate=null;
        try {
            // A missing reservation_date makes parse throw NullPointerException and a malformed
            // one throws ParseException; both are only logged and leave reservationDate null.
            reservationDate=sdf.parse(bundle.getString("reservation_date"));

        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        String newDateString = "";
        try {
            // Formatting a null date throws, which leaves newDateString as "" and hourFrom and
            // minuteFrom null. A reservation at 09:05 gives hourFrom "09" and minuteFrom "05".
            newDateString = new SimpleDateFormat("yyyy-MM-dd").format(reservationDate);

            hourFrom = new SimpleDateFormat("HH").format(reservationDate);
            minuteFrom = new SimpleDateFormat("mm").format(reservationDate);
        }catch (Exception e){
            e.printStackTrace();
        }



        // Today and tomorrow are formatted yyyy-MM-dd so they can be compared with the reservation
        // date text.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = df.format(c.getTime());
        // Calendar.add rolls over the ends of months and years, so tomorrow's text is right on the
        // last day of a month or year.
        c.add(Calendar.DATE, 1);
        String tomorrowDate = df.format(c.getTime());

        String displayDate="";
        // The label is "Today", then "Tomorrow", and otherwise the plain yyyy-MM-dd date. If the
        // date is missing or failed to parse, newDateString stays "" and the label shows no date.
        if (todayDate.equalsIgnoreCase(newDateString)) {
            displayDate = "Today";

        } else if(tomorrowDate.equalsIgnoreCase(newDateString)) {
            displayDate ="Tomorrow";

        }else{
            displayDate=newDateString;
        }

        // The time part is produced by DateUtils.parseTime from the raw reservation_date string,
        // independently of the sdf parse above; the leading "" only forces string concatenation.
        tvTriptime.setText(""+displayDate +" "+  DateUtils.parseTime(bundle.getString("reservation_date")));


        tvTripPickUpLocation.setText(bundle.getString("pickup_location_address"));
        // The drop-off row starts hidden, and only a successful start-trip reply shows it, and
        // then only when dropof_location_address is non-empty. Its text is filled here whenever
        // the address is non-null.
        llPassengerDropOffLocation.setVisibility(View.GONE);
        if (bundle.getString("dropof_location_address") != null && bundle.getString("dropof_location_address") != null) {
            tvTripDropOffLocation.setText(bundle.getString("dropof_location_address"));
        }


        // An absent or empty notes extra hides the whole message row instead of showing a blank
        // field.
        if (bundle.getString("notes") != null && !bundle.getString("notes").equals("")) {
            tvTripPassengerMsg.setText(bundle.getString("notes"));
        } else {
            llPassengerMessage.setVisibility(View.GONE);
        }

        // Concatenating with "" turns a missing extra into the text "null" rather than throwing a
        // NullPointerException.
        tvTripId.setText("" + bundle.getString("trip_id_display"));
        tvTripCompanyName.setText("" + bundle.getString("requestorCompany"));

        // status_name must be present, because equals is called on it directly. A trip that is
        // already accepted opens on the en-route panel instead of accept and decline.
        if (bundle.getString("status_name").equals("Accepted")) {
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.VISIBLE);
        }

        // Loading map
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        // Both MapFragments come from the layout inflated in onCreate, so setContentView has to
        // come before init; every map call below uses the two maps together.
        map2 = ((MapFragment) getFragmentManager().findFragmentById(R.id.map2)).getMap();

        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.marker);


        // Without pickup coordinates no marker is placed and the camera stays at its default
        // position, but the zoom animation below still runs.
        if (pickupLatLng != null) {
            map.addMarker(new MarkerOptions().position(pickupLatLng)
                    .icon(icon));

            map2.addMarker(new MarkerOptions().position(pickupLatLng)
                    .icon(icon));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17));
        }
        // Animates to zoom level 17 over 2000 ms; after the moveCamera above, which already used
        // zoom 17 at the pickup, the level stays the same.
        map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);

        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMyLocationEnabled(true);

        // A tap anywhere on the inline map opens the full-screen map panel and hides the
        // trip-detail layout; ivBackClose2 reverses both changes.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng touched) {
                rlTripmap2.setVisibility(View.VISIBLE);
                llTripDetailWithMap.setVisibility(View.GONE);
                // A top padding equal to the status-bar height keeps the full-screen toolbar clear
                // of the translucent status bar set in onCreate.
                rlTrpMapToolBar2.setPadding(0, appFunction.getStatusBarHeight(), 0, 0);
            }
        });

        // Returning false keeps the map's default marker behaviour of centring the camera and
        // showing the info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                                     {
                                         @Override
                                         public boolean onMarkerClick(Marker marker)
                                         {

                                             return false;
                                         }
                                     }
        );
        map2.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                                     {
                                         @Override
                                         public boolean onMarkerClick(Marker marker)
                                         {

                                             return false;
                                         }
                                     }
        );
        if (pickupLatLng != null) {
            map2.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17));
        }
        map2.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);

        map2.getUiSettings().setMapToolbarEnabled(false);
        map2.setMyLocationEnabled(true);

        // Applies the same checks as onBackPressed before calling it. During the first minute
        // after start the one-minute alert blocks, and with isShouldClose "no" the
        // can_not_close_trip alert blocks. Once the countdown has reached 0, onBackPressed shows
        // the end-trip prompt instead of closing.
        ivBackClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(endTimeCounter <=0)
                {
                    if(isShouldClose.equals("yes"))
                    {
                        onBackPressed();
                    }
                    else
                    {
                        appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip),"Ok");
                    }
                }
                else  if (endTimeCounter <=60)
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes),"Ok");
                }
            }
        });
        // Leaves the full-screen map and restores the trip-detail layout without touching any trip
        // state.
        ivBackClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlTripmap2.setVisibility(View.GONE);
                llTripDetailWithMap.setVisibility(View.VISIBLE);
            }
        });

        // Accept passes four gates in order: driver not suspended, off-duty preference "no" or
        // empty, network up, token still valid. Only when all four pass is the request sent. A
        // failed token check starts a login instead, and this tap sends no accept.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!myPreference.getISDriverSuspended()) {
                    if (myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("no") || myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("")) {

                         String  acceptUrl = Constants.BASE_URL + Constants.TRIP_ACCEPT;
                        Map<String, Object> pars = new HashMap<String, Object>();
                        pars.put("IdTrip", "" + tripId);
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                        // Both helpers must report a connection; if either one fails,
                        // internet_alert is shown and nothing is sent.
                        if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                        }else{
                            // Token age check in seconds. With the token stored at 1000, an expiry
                            // of 3600 and now at 4000, the age of 3000 is below 3600 and the
                            // request goes out. At 4600 the age equals 3600 and a login is started
                            // instead. The stored time and expiry come from the LOGIN_CODE reply.
                            if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                                Map<String, String> header = new HashMap<>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                // The reply comes back to onPostResponseComplete as ACCCEPTRIP,
                                // which hides accept and decline and shows the next panel.
                                new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header,acceptUrl, ACCCEPTRIP, true, true);
                            } else {
                                appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                            }
                        }
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.text_trip_accept_offline), "Ok");
                    }
                } else {
                    showDriverSuspendUnsuspendDialog();
                }
            }
        });

        // Decline has no suspension or off-duty gate; it only needs a network connection and a
        // valid token.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String  declineUrl = Constants.BASE_URL +Constants. TRIP_DECLINE;

                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }else {
                    if (myPreference != null) {
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {

                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            // On success the DECLINETRIP reply leaves through onBackPressed.
                            new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, declineUrl, DECLINETRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                        }
                    }
                }
            }
        });

        // Arrived reports reaching the pickup; a successful ARRIVEDATTRIP reply swaps this panel
        // for the start-trip panel.
        btnArrivedToPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String arrivedUrl = Constants.BASE_URL + Constants.TRIP_ARRIVED;

                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }else {
                    if (myPreference != null) {

                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {

                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, arrivedUrl, ARRIVEDATTRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                        }

                    }
                }

            }
        });

        // En route reports that the driver is heading to the pickup; a successful ENROUTETRIP
        // reply swaps this panel for the arrived-to-pickup panel.
        btnEnrouteTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enrouteUrl = Constants.BASE_URL + Constants.TRIP_ENROUTE;

                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }else {
                    if (myPreference != null) {

                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {

                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, enrouteUrl, ENROUTETRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                        }

                    }
                }
            }
        });

        btnStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String onTripUrl = Constants.BASE_URL + Constants.TRIP_ONTRIP;

                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("IdTrip", "" + tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }else {
                    if (myPreference != null) {

                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {

                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, onTripUrl, STARTTRIP, true, true);
                        } else {
                            // Unlike the other buttons, an expired token here goes to
                            // handleAuthorizationTokenExpiration, which hands AuthTokenHandler the
                            // TRIP_ONTRIP service together with this request's parameters.
                            handleAuthorizationTokenExpiration(RestService.TRIP_ONTRIP, pars);
                        }
                    }
                }
            }
        });

        // An endTimeCounter of -1 (trip not started here) or 0 (countdown finished) opens the
        // end-trip prompt; a value from 1 to 60 shows the one-minute alert.
        btnEndTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(endTimeCounter <=0)
                {
                    showEndTripDialog();
                }
                else  if (endTimeCounter <=60)
                {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes),"Ok");
                }
            }
        });

        // The cancel link on the arrived-to-pickup panel uses the plain yes/no prompt; the links
        // on the en-route and start-trip panels use showCancelTripDialog, which adds the
        // passenger-no-show choice.
        tvCancelTripArrivedToPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelTripBasicDialog();
            }
        });

        tvCancelEnrouteTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCancelTripDialog();
            }
        });
        tvCancelStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelTripDialog();

            }
        });

        // All three call links open the same confirmation prompt, which asks for the phone
        // permission before dialling.
        tvCallPassengerArrivedToPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallPassengerDialog();
            }
        });
        tvCallPassengerEnrouteTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallPassengerDialog();
            }
        });
        tvCallPassengerStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallPassengerDialog();
            }
        });

        ivNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the trip starts, navigation needs pickup coordinates that are non-null,
                // non-empty and not "-1". When they fail that test, or once the trip has started,
                // the drop-off coordinates are checked the same way, and if they also fail the
                // alert is shown.
                if((!isTripStarted) && (bundle.getString("pickup_location_lat") != null && !bundle.getString("pickup_location_lat").equalsIgnoreCase("") && !bundle.getString("pickup_location_lat").equalsIgnoreCase("-1") &&
                        bundle.getString("pickup_location_lng") != null && !bundle.getString("pickup_location_lng").equalsIgnoreCase("") && !bundle.getString("pickup_location_lng").equalsIgnoreCase("-1"))){
                    //Trip is not started
                    showStartNavigationDialog();
                    // Each accepted tap also toggles periodic updates, so every second tap stops
                    // them, and refreshes the current-position markers.
                    togglePeriodicLocationUpdates();
                    displayLocation();
                }else{//Trip is started /ontrip
                    if (bundle.getString("dropof_location_lat") != null && !bundle.getString("dropof_location_lat").equalsIgnoreCase("") && !bundle.getString("dropof_location_lat").equalsIgnoreCase("-1") &&
                            bundle.getString("dropof_location_lng") != null && !bundle.getString("dropof_location_lng").equalsIgnoreCase("") && !bundle.getString("dropof_location_lng").equalsIgnoreCase("-1")){
                        showStartNavigationDialog();
                        togglePeriodicLocationUpdates();
                        displayLocation();
                    }else{
                        appFunction.showAlertDialog("No Drop off location available", "Ok");
                }
            }
            }
        });

        // Same rules as ivNavigation, for the toolbar of the full-screen map.
        ivNavigation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((!isTripStarted) && (bundle.getString("pickup_location_lat") != null && !bundle.getString("pickup_location_lat").equalsIgnoreCase("") && !bundle.getString("pickup_location_lat").equalsIgnoreCase("-1") &&
                        bundle.getString("pickup_location_lng") != null && !bundle.getString("pickup_location_lng").equalsIgnoreCase("") && !bundle.getString("pickup_location_lng").equalsIgnoreCase("-1"))){
                    //Trip is not started
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    displayLocation();
                }else{//Trip is started /ontrip
                    if (bundle.getString("dropof_location_lat") != null && !bundle.getString("dropof_location_lat").equalsIgnoreCase("") && !bundle.getString("dropof_location_lat").equalsIgnoreCase("-1") &&
                            bundle.getString("dropof_location_lng") != null && !bundle.getString("dropof_location_lng").equalsIgnoreCase("") && !bundle.getString("dropof_location_lng").equalsIgnoreCase("-1")){
                        showStartNavigationDialog();
                        togglePeriodicLocationUpdates();
                        displayLocation();
                    }else{
                        appFunction.showAlertDialog("No Drop off location available", "Ok");
                    }
                }
            }
        });


        // Both message icons open the message screen; on return, onResume redraws the badge from
        // preferences.
        ivNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MapActivityParallaxNotification.this,MessageFromTripDetailActivity.class));

            }
        });

        ivNewMessage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MapActivityParallaxNotification.this,MessageFromTripDetailActivity.class));


            }
        });


        // Move the maps' my-location buttons towards the bottom right of the screen
        View myLocationButton = findViewById(R.id.map).findViewById(Integer.parseInt("2"));
        // Both buttons must be found; if either is missing, neither one is moved.
        View myLocationButton2 = findViewById(R.id.map2).findViewById(Integer.parseInt("2"));
        if (myLocationButton != null && myLocationButton2 != null) {


            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            } else {
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            }

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int x = size.x;
            int y = size.y;

            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(myLocationButton2.getLayoutParams());
            // The top margin is the screen height divided by 1.3 and truncated: on a display 1920
            // pixels tall that gives 1476 px, with 20 px kept from the right edge.
            marginParams.setMargins(0, (int) (y / 1.3), 20, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
            // -1 is RelativeLayout.TRUE, which anchors the button to the right edge; one
            // LayoutParams object is then set on both buttons.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            myLocationButton.setLayoutParams(layoutParams);
            myLocationButton2.setLayoutParams(layoutParams);
        }

        // Maps the stage flags to a panel, with the first matching flag winning. An accepted
        // reservation shows en route, an accepted immediate trip or en route shows
        // arrived-to-pickup, arrived shows start trip, and started shows end trip.
        if (isAccepted && bundle.getBoolean("is_reservation")) {
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.VISIBLE);
        } else if (isAccepted && !bundle.getBoolean("is_reservation")) {
            llAcceptDecline.setVisibility(View.GONE);
            llArrivedToPickup.setVisibility(View.VISIBLE);
        } else if (isEnrouted) {
            llAcceptDecline.setVisibility(View.GONE);
            llArrivedToPickup.setVisibility(View.VISIBLE);
            llEnrouteTrip.setVisibility(View.GONE);
        } else if (isArrivedAtPickup) {
            llAcceptDecline.setVisibility(View.GONE);
            llArrivedToPickup.setVisibility(View.GONE);
            llStartTrip.setVisibility(View.VISIBLE);

        } else if (isStartedTrip) {
            llAcceptDecline.setVisibility(View.GONE);
            llEndTrip.setVisibility(View.VISIBLE);
            llStartTrip.setVisibility(View.GONE);
        }
    }
    /**
     * Handles local broadcasts on the text_map_notification action; notification_type must be
     * present, because equalsIgnoreCase is called on it. Types 5, 6, 7 and 4 open a dialog only
     * when the broadcast's trip_id matches this trip, while types 2 and 10 act for any trip.
     */
    private BroadcastReceiver mMessageReceiverMapNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String notification_type = intent.getStringExtra("notification_type");


            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

            try{
                // The ring stream is raised to its maximum before any type check, so this happens
                // on every broadcast, including types that then do nothing; a SecurityException or
                // any other failure here is only logged.
                AudioManager mamager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = mamager.getStreamMaxVolume(AudioManager.STREAM_RING);
                mamager.setStreamVolume(AudioManager.STREAM_RING, max, 0);
            }catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // The sound plays for any trip's cancellation, but the dialog, whose OK runs
            // onBackPressed, appears only for this trip.
            if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6") || notification_type.equalsIgnoreCase("7")) {
                //trip is canceled
                r.play();
                // isShouldClose is set to "yes" first so the later onBackPressed is not stopped by
                // the can_not_close_trip alert; the one-minute countdown can still block it.
                if(intent.getStringExtra("trip_id").equalsIgnoreCase("" + tripId)){
                    isShouldClose = "yes";
                    showTripCancledDialog(intent.getStringExtra("title"), intent.getStringExtra("message"));
                }

                return;
            } else if (notification_type.equalsIgnoreCase("2")) {

                // The count is re-read from preferences and the sound plays only when it differs
                // from messagecounter. Going from 2 to 3 rings once, and a repeat broadcast at 3
                // stays silent.
                Constants.MESSAGE_COUNTER=myPreference.getNewMessageCounter();
                Log.d(TAG,"messagecounter = "+messagecounter+"\nConstants.MESSAGE_COUNTER= "+Constants.MESSAGE_COUNTER);
                // Both badges are then set, or at 0 cleared, with the plain icon restored.
                if(messagecounter != Constants.MESSAGE_COUNTER){

                    messagecounter = Constants.MESSAGE_COUNTER;
                    r.play();
                }

                if(Constants.MESSAGE_COUNTER>0)
                {
                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                    tvNewMessageCounter2.setText(""+Constants.MESSAGE_COUNTER);

                    tvNewMessageCounter2.setVisibility(View.VISIBLE);
                    tvNewMessageCounter.setVisibility(View.VISIBLE);
                    tvNewMessageCounter.setText(""+Constants.MESSAGE_COUNTER);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                }
                else
                {
                    tvNewMessageCounter.setText("");
                    tvNewMessageCounter2.setText("");
                    tvNewMessageCounter.setVisibility(View.GONE);
                    tvNewMessageCounter2.setVisibility(View.GONE);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                }
                try{
                    Log.d("SHOW NOTIFICATION 1","SHOW NOTIFICATION 1");
                    // Any failure while showing the message dialog is logged, and the badge update
                    // above has already happened.
                    appFunction.showMessageNotificationDialog(MapActivityParallaxNotification.this,intent.getStringExtra("title"),intent.getStringExtra("message"));
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                return;
            } else if (notification_type.equalsIgnoreCase("4")) {
                //too late
                r.play();
                // A "too late" notice for this trip goes through showTripNotForDrierDialog, which
                // passes the message to appFunction.showAlertDialog_finish.
                if(intent.getStringExtra("trip_id").equalsIgnoreCase("" + tripId)){

                    showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                }

                return;
            }else if (notification_type.equalsIgnoreCase("10")) {
                r.play();
                // Type 10 shows the broadcast message for any trip and leaves the trip state
                // unchanged.
                showAlertDialog(intent.getStringExtra("message"),"Ok");

                return;
            }
        }
    };
    private String hourFrom, minuteFrom;


    /**
     * Asks before handing navigation to Google Maps. The origin is the position that
     * displayLocation last saved to preferences. The destination is the pickup before the trip
     * starts and the drop-off after it; both are raw extra strings.
     */
    private void showStartNavigationDialog() {
        // promptDialog is one Dialog shared by every prompt on this screen. Each show method
        // replaces its content view and rebinds the buttons, so only one of these prompts can be
        // visible at a time.
        try {
            promptDialog.setContentView(R.layout.dialog_start_navigation);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            TextView tvMessage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogLoginStatus);

            // Before the trip starts the layout's own text is kept; after that it switches to
            // msg_start_navigation_to_dropof.
            if (isTripStarted) {
                tvMessage.setText(getResources().getString(R.string.msg_start_navigation_to_dropof));
            }

            promptDialog.findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promptDialog.dismiss();
                    String uri;
                    if (!isTripStarted) {
                        // The saddr parameter carries the saved latitude,longitude pair and daddr
                        // the pickup pair; with a saved 10.1,20.2 and a pickup at 10.3,20.4 the
                        // query reads saddr=10.1,20.2+&daddr=10.3,20.4.
                        uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+&daddr=" + bundle.getString("pickup_location_lat") + "," + bundle.getString("pickup_location_lng");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        // setClassName sends the intent straight to the Google Maps app's activity
                        // instead of letting the system pick a handler.
                        intent.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    } else if (isTripStarted && (bundle.getString("dropof_location_lat") != null && !bundle.getString("dropof_location_lat").equalsIgnoreCase("") && !bundle.getString("dropof_location_lat").equalsIgnoreCase("-1") &&
                            bundle.getString("dropof_location_lng") != null && !bundle.getString("dropof_location_lng").equalsIgnoreCase("") && !bundle.getString("dropof_location_lng").equalsIgnoreCase("-1"))) {
                            uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+&daddr=" + bundle.getString("dropof_location_lat") + "," + bundle.getString("dropof_location_lng");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                    } else {
                        appFunction.showAlertDialog("No Drop off location available", "Ok");
                    }
                }
            });

            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Delegates to AppFunction, passing this activity as the context for the version dialog that
     * replies with code 103 trigger.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName){
        appFunction.showAppVersionAlertDialog_com(MapActivityParallaxNotification.this,title,message,naturalButtonName);
    }

    /**
     * Cancel without a reason. OK dismisses the prompt, runs the same network and token checks as
     * the panel buttons and sends TRIP_CANCEL; a successful CANCELTRIP reply closes the screen.
     */
    private void showCancelTripBasicDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_cancel_trip_basic);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));


            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog.findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                    String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;

                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("IdTrip", "" + tripId);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }else{
                        if (myPreference != null) {
                            if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                                Map<String, String> header = new HashMap<>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, cancelUrl, CANCELTRIP, true, true);
                            } else {
                                appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                            }
                        }
                    }
                }
            });
            promptDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Offers two outcomes through radio buttons: rbJustCancel sends TRIP_CANCEL (reply CANCELTRIP)
     * and rbPassengerNoShow sends TRIP_PASSENGERNOTSHOW (reply PASSANGERNOTSHOW). Both replies
     * close the screen on success.
     */
    private void showCancelTripDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_cancel_trip);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            final RadioGroup radioGroup = (RadioGroup) promptDialog.findViewById(R.id.radioGroup);
            // clearCheck leaves no option chosen when the dialog opens, so getCheckedRadioButtonId
            // returns -1 until the driver picks one.
            radioGroup.clearCheck();

            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog.findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the choice is read; the RadioGroup reference
                    // captured above still holds the checked id after dismissal.
                    promptDialog.dismiss();

                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    RadioButton rb = (RadioButton) findViewById(selectedId);

                    String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;

                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("IdTrip", "" + tripId);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    // The network check comes first, so when offline the alert shows whatever
                    // option was chosen.
                    if (!appFunction.isConnectingToInternet(MapActivityParallaxNotification.this) || !appFunction.isNetworkAvailable(MapActivityParallaxNotification.this)) {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    } else if(selectedId== R.id.rbJustCancel){
                        if (myPreference != null) {
                            if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                                Map<String, String> header = new HashMap<>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars,header, cancelUrl, CANCELTRIP, true, true);
                            } else {
                                appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                            }
                        }
                    }else if(selectedId== R.id.rbPassengerNoShow){

                        // The passenger-not-show branch checks the token directly. Unlike the
                        // cancel branch, it has no myPreference null guard. With no choice made,
                        // nothing is sent.
                        String passengerNotShowUrl = Constants.BASE_URL + Constants.TRIP_PASSENGERNOTSHOW;
                        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallaxNotification.this, new CommonModel(), MapActivityParallaxNotification.this, pars, header,passengerNotShowUrl, PASSANGERNOTSHOW, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
                        }
                    }
                }
            });

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);

                }
            });
            promptDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Calling takes two steps: confirm in the prompt, then grant CALL_PHONE through
     * RunTimePermission. Only a grant places the call, and ACTION_CALL dials at once instead of
     * opening the dialer; a denial does nothing.
     */
    private void showCallPassengerDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_call_passenger);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            promptDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog.findViewById(R.id.btCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                    runTimePermission.requestPermission(new String[]{
                            Manifest.permission.CALL_PHONE}, new RunTimePermission.RunTimePermissionListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void permissionGranted() {

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The number is tel: followed by the passenger_phone extra; a missing
                            // extra produces the text tel:null.
                            callIntent.setData(Uri.parse("tel:" + bundle.getString("passenger_phone")));
                            startActivity(callIntent);
                        }

                        @Override
                        public void permissionDenied() {

                        }
                    });
                }
            });

            promptDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the broadcast's title and message. OK runs onBackPressed, which the cancel broadcast
     * has already allowed by setting isShouldClose to "yes".
     */
    private void showTripCancledDialog(String title, String msg) {
        try {
            promptDialog.setContentView(R.layout.dialog_trip_cancled);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            TextView tvTitle = (TextView) promptDialog.findViewById(R.id.tvTitle_dialogTripCancled);
            tvTitle.setText(title);

            TextView tvMessage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogTripCancled);
            tvMessage.setText(msg);

            promptDialog.findViewById(R.id.btOkTripCancled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                    onBackPressed();
                }
            });

            promptDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On yes the screen finishes first and then starts BillActivity with tripId and
     * tripInitialPrice as strings. It is reached from the end-trip button and from onBackPressed
     * once the countdown has reached 0.
     */
    private void showEndTripDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_end_trip);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));


            promptDialog.findViewById(R.id.btNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog.findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                    // finish only marks the activity to close, so starting BillActivity right
                    // after still works from this context.
                    finish();
                    Intent intetBill = new Intent(MapActivityParallaxNotification.this, BillActivity.class);
                    intetBill.putExtra("tripId", "" + tripId);
                    // A missing or empty initial_price is sent as "0", so BillActivity always
                    // receives a price string.
                    if (bundle.getString("initial_price") == null || bundle.getString("initial_price").equalsIgnoreCase("")) {
                        intetBill.putExtra("tripInitialPrice", "0");
                    } else {
                        intetBill.putExtra("tripInitialPrice", "" + bundle.getString("initial_price"));
                    }
                    startActivity(intetBill);
                }
            });

            promptDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects the Play services client when it exists, and onConnected then reads a fix; a failed
     * permission check opens LocationOffActivity again instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!appFunction.checkPermission(MapActivityParallaxNotification.this)){

            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        }
        else {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Re-checks Play services and resumes periodic updates only if the driver turned them on and
     * the client is connected. It also registers the broadcast receiver, clears this app's posted
     * notifications and redraws the message badge.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!appFunction.checkPermission(MapActivityParallaxNotification.this)) {

            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        }
        else {
            // The result is ignored here; a failure still shows the repair dialog or finishes the
            // activity.
            checkPlayServices();

            // Resuming the periodic location updates
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                startLocationUpdates();
            }

            // The receiver listens on the action named by the text_map_notification string. It is
            // registered here once however often the screen resumes, kept while the screen is
            // covered (e.g. by its messages), and unregistered in onDestroy.
            IntentFilter iff = new IntentFilter(getString(R.string.text_map_notification));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverMapNotification);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverMapNotification, iff);

            NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the ones for this
            // trip.
            nMgr.cancelAll();

            // The view null checks cover the case where onCreate skipped init because the
            // permission check failed then, so the views were never looked up.
            if (myPreference != null) {
                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
                if (Constants.MESSAGE_COUNTER > 0) {
                    if (ivNewMessage2 != null) {
                        ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                    }
                    if (tvNewMessageCounter2 != null) {
                        tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                        tvNewMessageCounter2.setVisibility(View.VISIBLE);
                    }
                    if (tvNewMessageCounter != null) {
                        tvNewMessageCounter.setVisibility(View.VISIBLE);
                        tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                    }
                    if (ivNewMessage != null) {
                        ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                    }

                } else {
                    if (tvNewMessageCounter != null) {
                        tvNewMessageCounter.setText("");
                        tvNewMessageCounter.setVisibility(View.GONE);
                    }
                    if (tvNewMessageCounter2 != null) {
                        tvNewMessageCounter2.setText("");
                        tvNewMessageCounter2.setVisibility(View.GONE);
                    }
                    if (ivNewMessage != null) {
                        ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                    }
                    if (ivNewMessage2 != null) {
                        ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                    }
                }
            }
        }
    }

    /**
     * Disconnecting only a connected client keeps the stop symmetrical with onStart, which
     * reconnects when the screen is shown again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(!appFunction.checkPermission(MapActivityParallaxNotification.this)){

            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        }
        else {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Stops periodic updates on every pause but leaves mRequestingLocationUpdates set, so onResume
     * (when connected) or onConnected starts them again; stopLocationUpdates logs any exception.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Clears the on-trip flag set by init and unregisters the receiver that onResume registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        myPreference.setISDriverOnTrip(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverMapNotification);
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }


    /**
     * Reads the fused provider's last known location and saves it to preferences as strings for
     * the navigation URI. It stores the fix in the static currentLatLng and puts a
     * current-position marker on each map through animateMarker. When no fix is known yet, nothing
     * changes.
     */
    private void displayLocation() {

        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            myPreference.setLatitude("" + latitude);
            myPreference.setLongitude("" + longitude);

            currentLatLng = new LatLng(latitude, longitude);


            cur_pin=map.addMarker(new MarkerOptions()
                    .position(currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);

            cur_pin=map2.addMarker(new MarkerOptions()
                    .position(currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);
        }
    }


    /**
     * Flips the periodic-update flag: the first call starts updates and the next one stops them.
     * The flag outlives pauses, so onResume and onConnected follow its last value.
     */
    private void togglePeriodicLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;

            // Starting the location updates
            startLocationUpdates();

        } else {
            mRequestingLocationUpdates = false;

            // Stopping the location updates
            stopLocationUpdates();
        }
    }

    /**
     * Registers this activity for connection callbacks and failures with only the LocationServices
     * API; connecting is left to onStart and onConnectionSuspended.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }


    /**
     * Creating location request object
     * */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        // High accuracy asks the fused provider for the most precise fixes it can give, which the
        // 10 m displacement filter then thins out.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-fixable problem shows Play's own
     * error dialog, and any other problem shows a toast and finishes the activity. Both failure
     * paths return false, which stops onCreate's grant callback from building the client.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Starting the location updates
     * */
    protected void startLocationUpdates() {

        // Callers in onResume and onConnected reach this with a connected client and the request
        // built by createLocationRequest; fixes are delivered to onLocationChanged on this
        // activity.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs the error code; the client stays disconnected until onStart connects it again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle arg0) {

        // Once connected with google api,get the location
        displayLocation();

        // After a reconnect, periodic updates start again if the driver had turned them on before.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Reconnects straight away; onConnected then reads a fix and restarts updates if the flag is
     * set.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
        mGoogleApiClient.connect();
    }

    /**
     * Each delivered fix, at most every 5 s and after 10 m of movement, redraws the
     * current-position markers through displayLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mLastLocation = location;


        displayLocation();
    }

    /**
     * Steps a position from the marker's starting point toward toPosition over 500 ms by linear
     * interpolation, every 16 ms on the main thread, and at the end shows or hides the marker
     * according to hideMarker. The starting point is the marker's position taken to screen pixels
     * and back through map's projection.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Projection proj2 = map2.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        Point startPoint2 = proj2.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final LatLng startLatLng2 = proj2.fromScreenLocation(startPoint2);
        final long duration = 500;

        marker.remove();
        marker.setVisible(false);

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the elapsed time over 500 ms: after 250 ms t is 0.5, so lat is 0.5 times
                // the target plus 0.5 times the start. At 500 ms or later t reaches 1 and the loop
                // stops.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Single callback for every server reply, with the branch picked by request code. clsGson is
     * cast to the model type that was sent with that code (LoginModel, CommonModel or
     * AcceptedReservationModel), so each code must always be sent with its matching model.
     */
    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if(requestCode == LOGIN_CODE){
            LoginModel data = (LoginModel)clsGson;
            if (data != null) {
                // The old token, expiry and type are blanked before the new values are written.
                // expires_in is a lifetime in seconds, and the stored time is seconds since the
                // epoch: stored at 5000 with expires_in 3600, requests go out until the current
                // second reaches 8600.
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");

                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0);
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis()/1000);
                myPreference.setTokenAccessType(data.token_type);


            }else{
                // A null login reply only shows a toast and leaves the old token values untouched.
                Toast.makeText(this, "Please try again..", Toast.LENGTH_SHORT).show();
            }
        }else  if (requestCode == LOCATIONUPDATE) {
            CommonModel data = (CommonModel) clsGson;
            // Only failures are acted on here: code 11 and code 103 get their own messages, and
            // every other code gets common_msg.
            if (data == null || !data.success) {
                if (data.responseCode == 11) {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_11), "OK");
                } else if (data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        }  else if (requestCode == ACCCEPTRIP) {

            CommonModel data = (CommonModel) clsGson;

            // The three refresh preferences are set before the reply is checked, so they are set
            // whether or not the accept succeeded.
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH,"yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH,"yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH,"yes");

            if (data != null) {
                if (data.success) {
                    isAccepted = true;
                    llAcceptDecline.setVisibility(View.GONE);
                    // A reservation keeps the screen closable and moves to the en-route panel,
                    // first requesting the accepted-reservation list so the stored count is
                    // updated. An immediate trip moves straight to the arrived-to-pickup panel.
                    if (bundle.getBoolean("is_reservation")) {
                        performAcceptedReservationCallAPI();
                        llEnrouteTrip.setVisibility(View.VISIBLE);

                    } else {
                        // at this point the screen can't be closed
                        isShouldClose = "no";
                        llArrivedToPickup.setVisibility(View.VISIBLE);
                    }

                } else {

                    // Error codes map to fixed messages. Code 10 uses showCancelTripAlertDialog,
                    // whose OK finishes the screen, and codes 12, 14 and 15 go through
                    // showAlertDialog_finish; any unlisted code falls to common_msg.
                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11) {
                        showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_11), "OK");
                    } else if (data.responseCode == 12) {
                        showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                    } else if (data.responseCode == 13) {
                        showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_13), "OK");
                    } else if (data.responseCode == 14) {
                        showTripNotForDrierDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.accept_14), "OK");
                    }else if (data.responseCode == 15) {
                        showTripNotForDrierDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.accept_15), "OK");
                    } else if (data.responseCode == 16) {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_can_not_close_trip), "ok");
                    } else if (data.responseCode == 17) {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_has_a_reservation_trip_in_half_an_hour), "ok");
                    } else if (data.responseCode == 18) {
                        appFunction.showAlertDialog(getResources().getString(R.string.driver_has_a_reservation_trip_in_this_time_frame), "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }

                }
            }
        }  else if (requestCode == DECLINETRIP) {
            // The refresh preferences are set before the reply is inspected, as in the accept
            // branch.
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH,"yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH,"yes");
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    // A successful decline leaves through onBackPressed, so it faces the same
                    // closing checks; before acceptance, isShouldClose "yes" and endTimeCounter -1
                    // let it close.
                    onBackPressed();


                } else {

                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_11), "OK");
                    } else if (data.responseCode == 13) {
                        DialogHandler.getInstance().showDriverNotAllowedAlertDialog(this, getResources().getString(R.string.common_13), "OK");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }

                }
            }

        } else if (requestCode == STARTTRIP) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    // The trip id is compared as text with the reservation id held by
                    // ReservationManager.
                    if ((String.valueOf(tripId)).equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                        // Hide the reservation countdown banner when this trip is the pending reservation
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }

                    // Starting unlocks closing but clears every other stage flag, so the init
                    // mapping and navigation now treat the trip as under way.
                    isShouldClose = "yes";
                    isAccepted = false;
                    isArrivedAtPickup = false;
                    isStartedTrip = true;
                    isEnrouted = false;
                    llStartTrip.setVisibility(View.GONE);
                    llEndTrip.setVisibility(View.VISIBLE);
                    isTripStarted = true;

                    if (bundle.getString("dropof_location_address") != null && !bundle.getString("dropof_location_address").equalsIgnoreCase("")) {
                        llPassengerDropOffLocation.setVisibility(View.VISIBLE);
                    }
                    // A 60 s timer that ticks every second. onTick stores the whole seconds left:
                    // 60000 ms gives 60 and 59999 gives 59, down to 1. onFinish then stores 0,
                    // after which back opens the end-trip prompt.
                    new CountDownTimer(60 * 1000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            endTimeCounter = (int) millisUntilFinished / 1000;

                        }

                        public void onFinish() {
                            endTimeCounter = 0;
                        }
                    }.start();

                } else {
                    // Code 10 finishes through showCancelTripAlertDialog; every other failure only
                    // shows a message and leaves the start-trip panel in place.
                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog(getResources().getString(R.string.start_11), "OK");
                    } else if (data.responseCode == 12) {
                        appFunction.showAlertDialog("Driver can't start Trip because driver isn't arrived", "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }

        } else if (requestCode == ARRIVEDATTRIP) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {

                    // Arriving locks closing and swaps the arrived panel for the start-trip panel;
                    // the countdown does not begin until the start-trip reply.
                    isShouldClose = "no";
                    isAccepted = false;
                    isArrivedAtPickup = true;
                    isEnrouted = false;
                    llArrivedToPickup.setVisibility(View.GONE);
                    llStartTrip.setVisibility(View.VISIBLE);
                } else {

                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog(getResources().getString(R.string.arrived_11), "OK");
                    } else if (data.responseCode == 12) {
                        appFunction.showAlertDialog("Driver can't change to arrived because trip is not in enroute", "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }
                }
            }
        } else if (requestCode == ENROUTETRIP) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {

                    // En route locks closing and moves on to the arrived-to-pickup panel.
                    isShouldClose = "no";
                    isAccepted = false;
                    isEnrouted = true;
                    llEnrouteTrip.setVisibility(View.GONE);
                    llArrivedToPickup.setVisibility(View.VISIBLE);

                } else {
                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog(getResources().getString(R.string.common_10), "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_11), "OK");
                    } else if (data.responseCode == 12) {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_12), "OK");
                    } else if (data.responseCode == 13) {
                        appFunction.showAlertDialog(getResources().getString(R.string.enroute_13), "OK");
                    } else if (data.responseCode == 14) {
                        appFunction.showAlertDialog("Driver can't start Trip because driver is not available", "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }

                }
            }
        } else if (requestCode == CANCELTRIP) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    if ((String.valueOf(tripId)).equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                        // Hide the reservation countdown banner when this trip is the pending reservation
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }

                    // isShouldClose is set first so onBackPressed closes the screen instead of
                    // showing can_not_close_trip.
                    isShouldClose = "yes";
                    onBackPressed();
                } else {

                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog("Trip not found", "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog("Driver can't cancel Trip because of off duty", "ok");
                    } else if (data.responseCode == 12) {
                        appFunction.showAlertDialog("Driver can't cancel Trip because of off duty", "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }

                }
            }
        } else if (requestCode == PASSANGERNOTSHOW) {
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    // As with cancel, closing is unlocked before onBackPressed so the no-show ends
                    // the screen.
                    isShouldClose = "yes";
                    onBackPressed();

                } else {
                    // error handling
                    if (data.responseCode == 10) {
                        showCancelTripAlertDialog("Trip not found", "OK");
                    } else if (data.responseCode == 11) {
                        appFunction.showAlertDialog("Trip not in 'arrived' status", "ok");
                    } else if (data.responseCode == 12) {
                        appFunction.showAlertDialog("Driver can't change the Trip to Passenger not show because trip is not in arrived", "ok");
                    } else if (data.responseCode == 102) {
                        showAlertDialog(getResources().getString(R.string.common_102), "OK");
                    } else if (data.responseCode == 103) {
                        showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                    }

                }


            }
        } else if (requestCode == ACCRESDATA) {
            AcceptedReservationModel reservedData = (AcceptedReservationModel) clsGson;
            // The size of the returned list is stored as the accepted-reservation count. A null
            // response falls to the generic message.
            if (reservedData != null && reservedData.success) {

                myPreference.setAcceptedCounter((reservedData.data.size()) );


            } else {
                // A null reply and any code other than 102 or 103 both fall to the generic
                // message.
                if (reservedData != null && reservedData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (reservedData != null && reservedData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }

            }
        }

    }

    /**
     * Handles just one error: a JSON body whose message equals the denied-authorization text
     * triggers a fresh login with the stored e-mail and password, answered under LOGIN_CODE. Any
     * other error, including a body that is not JSON or has no message key (JSONObject.get throws
     * then), is dropped by the Throwable catch.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null){
                if(obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")){
                    String postUrl = Constants.BASE_URL + "Login";
                    Map<String, Object> pars = new HashMap<String, Object>();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("platform", Constants.PREF_PLATFORM);
                    new PostLibResponse(this, new LoginModel(), this, pars, postUrl,
                            LOGIN_CODE, false, true);

                } else if(requestCode==ACCCEPTRIP && obj.getInt("ResponseCode") == 2) {
                }
            }
        }catch (Throwable t){
        }
    }

    /**
     * Requests the driver's accepted reservations with the device id; the ACCRESDATA reply stores
     * how many there are. It is called from the reservation path of the ACCCEPTRIP reply and from
     * acceptedReservaionRunnable. Pending runs of that runnable are removed first, and an expired
     * token starts a login instead.
     */
    public void performAcceptedReservationCallAPI() {
        mHandler.removeCallbacks(acceptedReservaionRunnable);

        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;
        Map<String, Object> pars = new HashMap<String, Object>();
        pars.put("deviceId",  myPreference.getData(Constants.PREF_DEVICE_ID));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

        if ((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
            new PostLibResponse(MapActivityParallaxNotification.this, new AcceptedReservationModel(), MapActivityParallaxNotification.this, pars, header, postUrl, ACCRESDATA, false, true);
        } else {
            appFunction.callLoginAPI(MapActivityParallaxNotification.this, MapActivityParallaxNotification.this);
        }

    }

    /**
     * Every back press, even one that is then refused, marks the three lists for refresh and
     * clears the on-trip flag. During the countdown (1 to 60) the one-minute alert shows, and with
     * isShouldClose "no" can_not_close_trip shows. With "yes", a finished countdown (0) opens the
     * end-trip prompt and -1 closes the screen.
     */
    @Override
    public void onBackPressed() {
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH,"yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH,"yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH,"yes");
        myPreference.setISDriverOnTrip(false);
        if(endTimeCounter <=0)
        {
            if(isShouldClose.equals("yes"))
            {
                if (endTimeCounter == 0)
                    showEndTripDialog();
                else
                    super.onBackPressed();
            }
            else
            {
                appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip),"Ok");
            }
        }
        else  if (endTimeCounter <=60)
        {
            appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes),"Ok");
        }
    }

    public void showTripNotForDrierDialog(String title, String message, String naturalButtonName){
        appFunction.showAlertDialog_finish(message, naturalButtonName, MapActivityParallaxNotification.this,"a");
    }

    public void showDriverNotAllowedAlertDialog(String message, String naturalButtonName){
        appFunction.showAlertDialog(message, naturalButtonName,MapActivityParallaxNotification.this,"a");
    }
    public void showAlertDialog(String message, String naturalButtonName){
        appFunction.showAlertDialog(message, naturalButtonName,MapActivityParallaxNotification.this,"a");
    }

    /**
     * Uses its own Dialog, not promptDialog, so it can appear over an open prompt without
     * replacing its content.
     */
    public void showCancelTripAlertDialog(String message, String naturalButtonName){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dailog);
        dialog.setCancelable(false);

        TextView texttitle = (TextView) dialog.findViewById(R.id.new_trip_title);
        texttitle.setText(this.getResources().getString(R.string.app_name));

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(message);

        TextView dialogButton = (TextView) dialog.findViewById(R.id.tv_ok);
        dialogButton.setText(naturalButtonName);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Setting endTimeCounter to 0 and calling finish directly closes the screen
                // without the closing checks in onBackPressed.
                endTimeCounter =0;
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Shown by accept when the preference marks the driver as suspended; nothing is sent to the
     * server.
     */
    private void showDriverSuspendUnsuspendDialog() {
        try {
            appFunction.showAlertDialog_SS("You are suspended!", "You can\u2019t accept trip until your admin removes your suspension.","OK");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards every result to runTimePermission, the object that received the listeners passed to
     * it in onCreate and in showCallPassengerDialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (runTimePermission != null) {
            runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Hands the expired-token case to AuthTokenHandler together with this activity as context and
     * listener, the shared helpers, the target service and that request's parameters.
     */
    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams) {
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(this, myPreference, appFunction, this, service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }
}
