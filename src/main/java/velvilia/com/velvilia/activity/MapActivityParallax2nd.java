/*
 * Runs the screen for one trip that has been offered or accepted, using two maps that both show
 * the pickup point. It loads the trip from a holder chosen by the "isFrom" extra, then takes the
 * driver through the stages: accept or decline, en route, arrived, start and end, or cancel and
 * passenger no-show. Each action button posts a request through PostLibResponse while the stored
 * token is still within its lifetime. onPostResponseComplete then reads the request code and
 * updates the stage panels and flags. Location comes from a fused-location client that is built
 * once permission is granted and connected in onStart; displayLocation saves the latest fix to
 * preferences, where the ETA lookup and the Google Maps link read it. A local broadcast receiver
 * registered in onResume handles push events, and isShouldClose together with endTimeCounter
 * decides whether going back leaves the screen, opens the end-trip dialog or is refused.
 */
package velvilia.com.velvilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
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
import velvilia.com.velvilia.fragment.AssignedFragment;
import velvilia.com.velvilia.fragment.AvailableFragment;
import velvilia.com.velvilia.fragment.ReservationFragment;
import velvilia.com.velvilia.fragment.TripsHistoryFragment;
import velvilia.com.velvilia.handlers.AuthTokenHandler;
import velvilia.com.velvilia.model.AcceptedReservationModel;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * MapActivity for after accepting any trip.
 */

public class MapActivityParallax2nd extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LibPostListner,
        GetTimeDistanceTask.GetTimeDistanceTaskListener {

    /**
     * Parses the reservation timestamp in init, in the device's default time zone.
     * DateFormat.parse(String) may stop before the end of the text, so anything after the seconds
     * is ignored rather than rejected.
     */
    SimpleDateFormat sdf;
    SimpleDateFormat outFormat;
    /**
     * Stage panels, one per step of the trip. init picks the first one from trip.statusName, and
     * each successful reply in onPostResponseComplete hides the current panel and shows the next.
     */
    private LinearLayout llAcceptDecline, llArrivedToPickup, llEnrouteTrip, llStartTrip, llEndTrip, llTripDetailWithMap;
    private ImageView ivNavigation, ivBackClose;
    private AppFunction appFunction;
    private MyPreference myPreference;
    /**
     * One Dialog reused by the navigation, cancel, call and end-trip prompts. Each show method
     * replaces its content view and binds its buttons again, so opening a prompt replaces whatever
     * the previous one displayed.
     */
    private Dialog promptDialog;
    private android.support.v7.widget.CardView btnAccept, btnDecline, btnArrivedToPickup, btnEnrouteTrip, btnStartTrip, btnEndTrip;
    private TextView tvCancelTripArrivedToPickup, tvCallPassengerArrivedToPickup, tvCancelEnrouteTrip, tvCallPassengerEnrouteTrip, tvCancelStartTrip, tvCallPassengerStartTrip, tvNewMessageCounter;
    private GoogleMap map;
    private RunTimePermission runTimePermission;
    private ImageView ivNewMessage;
    private LinearLayout llPassengerDropOffLocation, llPassengerMessage;
    private TextView tvPassengerName, tvTriptime, tvTripPickUpLocation, tvTripDropOffLocation,
            tvTripPassengerMsg, tvTripId,tvTripCompanyName;
    /**
     * Starts as an empty reservation and is replaced in onCreate by the holder that matches the
     * isFrom extra. All requests send its id, and all views are filled from it.
     */
    private AcceptedReservationModel.AccReservation trip = new AcceptedReservationModel().new AccReservation();
    /**
     * Stays -1 until a start-trip reply succeeds. The CountDownTimer then writes the seconds left,
     * from 60 down to 1, and finally 0. The back paths treat -1 and 0 as "may close or end" and 1
     * to 60 as "show the first-minute warning".
     */
    private int endTimeCounter = -1;
    /**
     * Set only by the response handlers. isAccepted, isEnrouted, isArrivedAtPickup and
     * isStartedTrip mark the last step that succeeded and are cleared when the next one succeeds.
     * isTripStarted switches the navigation target from the pickup to the drop-off.
     */
    private boolean isTripStarted = false, isAccepted = false, isArrivedAtPickup = false, isStartedTrip = false, isEnrouted = false;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Flipped by the navigation icons through togglePeriodicLocationUpdates. onConnected and
     * onResume restart updates only while it is true, and onPause stops them whatever its value.
     */
    private boolean mRequestingLocationUpdates = false;
    private static final String TAG = MapActivityParallax2nd.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Timing used by createLocationRequest: updates come about every 10,000 ms, no faster than
     * 5,000 ms, and only after the device has moved 10 m.
     */
    private static int UPDATE_INTERVAL = 10000;
    private static int FATEST_INTERVAL = 5000;
    private static int DISPLACEMENT = 10;
    /**
     * Last marker added by displayLocation. Each call sets it twice, so it ends up holding the
     * marker added to map2.
     */
    private Marker cur_pin;

    private ImageView ivBackClose2, ivNavigation2;
    private RelativeLayout rlTripmap2;
    private RelativeLayout rlTrpMapToolBar2;
    private static final int REQUEST_FINE_LOCATION = 0;
    /**
     * Static, so the value is shared across instances of this activity. onCreate overwrites it
     * from the trip before init places the pickup markers and centres both cameras on it.
     */
    private static LatLng pickupLatLng;
    private ImageView ivNewMessage2;
    private TextView tvNewMessageCounter2;
    private GoogleMap map2;
    /**
     * Request codes passed to PostLibResponse and returned to onPostResponseComplete, which tests
     * them in a fixed if/else order. STARTTRIP and LOGIN_CODE come from RequestCode; if either
     * equalled another value here, the branch tested first would take the reply.
     */
    private int LOCATIONUPDATE = 1, ACCCEPTRIP = 2, DECLINETRIP = 3, CANCELTRIP = 4, STARTTRIP = RequestCode.START_TRIP.getValue(), ENROUTETRIP = 6,
            ARRIVEDATTRIP = 7, PASSANGERNOTSHOW = 8, ACCRESDATA = 9, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    private Snackbar snackbar;
    private View view;
    /**
     * Counts runs of acceptedReservaionRunnable. It is reset to 0 after a reservation is accepted,
     * so that the runnable's third run triggers the reservations fetch.
     */
    private int acceptedCounter = 0;
    /**
     * "yes" lets the back paths go ahead; "no" makes them show can_not_close_trip instead. The
     * non-reservation accept, en route and arrived replies set "no". Tapping start trip, a start
     * reply, the timer's end, a cancel or no-show reply, and a matching cancellation broadcast set
     * "yes".
     */
    private String isShouldClose = "yes";
    /**
     * Static copy of the last position drawn by displayLocation, shared by all instances.
     */
    private static LatLng currentLatLng;
    /**
     * The device's default notification sound, played by mMessageReceiverMap2nd for cancellation,
     * message, too-late and type-10 events.
     */
    private Ringtone ringtone;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread. performAcceptedReservationCallAPI clears pending acceptedReservaionRunnable posts
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Message count last seen by this screen. The receiver plays the sound only when the stored
     * count differs from it, and then updates it, so repeated broadcasts with an unchanged count
     * stay silent.
     */
    private int messagecounter;
    private View viewETA;
    private TextView mEstimatedTimeArrival;
    private ProgressBar mEtaProgressBar;
    /**
     * Two-digit hour and minute of the reservation, filled in init. They stay null when the
     * reservation date cannot be parsed.
     */
    private String minuteFrom;
    private String hourFrom;
    /**
     * Navigation setting read once in init. Only the exact string "Waze" selects the Waze link;
     * any other value opens Google Maps.
     */
    private String mapNavigation;
    /**
     * Short pickup address written by init. The accept reply builds the full address in a local
     * variable of the same name, so this field is left unchanged.
     */
    String address = "";

    /**
     * Does the setup only when appFunction.checkPermission passes. Otherwise it opens
     * LocationOffActivity and leaves the maps, views and location client unset, which is why the
     * later lifecycle methods check them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parallax_view_map);

        // Preference class for save and retrieve data.
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(this);
        runTimePermission = new RunTimePermission(this);

        // method used for the permission.
        if (!appFunction.checkPermission(this)) {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else {
            // Translucent status bar and keep the screen on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Must run before BitmapDescriptorFactory and CameraUpdateFactory are used in init,
            // because those factories need the Maps library to be initialized.
            MapsInitializer.initialize(getApplicationContext());

            // notification sounds from the app.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

            // Picks the trip from the static holder of the screen named by the isFrom extra. With
            // no extras, no isFrom, or a value matching none of the five names, trip keeps its
            // default empty instance.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                // getting data form the extras.
                if (extras.containsKey("isFrom") && extras.getString("isFrom").equals("Assigned")) {
                    System.out.println("Data=== " + AssignedFragment.AssignedDataHolder.getData());
                    trip = AssignedFragment.AssignedDataHolder.getData();

                } else if (extras.containsKey("isFrom") && extras.getString("isFrom").equals("Available")) {
                    trip = AvailableFragment.AvailableDataHolder.getData();

                } else if (extras.containsKey("isFrom") && extras.getString("isFrom").equals("Reservation")) {
                    trip = ReservationFragment.ReservationDataHolder.getData();

                } else if (extras.containsKey("isFrom") && extras.getString("isFrom").equals("TripHistory")) {
                    trip = TripsHistoryFragment.TripHistoryDataHolder.getData();

                } else if (extras.containsKey("isFrom") && extras.getString("isFrom").equals("AcceptedReservation")) {
                    trip = AcceptReservationsActivity.AcceptedReservationDataHolder.getData();
                }
            }

            System.out.println("lat=== " + trip.pickupLocation.geoLatitude);
            // Computed before init, which uses it for the markers and camera targets on both maps.
            pickupLatLng = new LatLng(trip.pickupLocation.geoLatitude, trip.pickupLocation.geoLongitude);

            // Must be set before init, which parses trip.reservationDate with it.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Output pattern : date format in which we want to get the output
            outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Asks for coarse and fine location. On grant, and only when Play services pass
            // checkPlayServices, it builds the location client and request; on denial nothing
            // happens. The client is connected in onStart, which skips it while it is still null.
            runTimePermission.requestPermission(new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
            }, new RunTimePermission.RunTimePermissionListener() {
                @Override
                public void permissionGranted() {
                    if (checkPlayServices()) {
                        buildGoogleApiClient();
                        createLocationRequest();
                    }
                }

                @Override
                public void permissionDenied() {

                }
            });

            // All init();
            init();

            // viewETA is only available after init().
            if (trip != null) {
                if (trip.statusName.equals("Arrived")) {
                    viewETA.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * permission manager for the locations.
     */
    private void loadPermissions(String perm, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }
        }
    }

    /**
     * title is dropped: only message and the button name reach appFunction, so the title sent with
     * a type-10 broadcast is never shown.
     */
    public void showAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");
    }

    /**
     * Binds the views, fills in the trip details, picks the stage panel, sets up both maps and
     * every click handler, and finally starts the ETA lookup. It relies on trip, pickupLatLng and
     * sdf already being set by onCreate.
     */
    public void init() {
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(this);
        // Marks the driver as being on a trip for the rest of the app. onBackPressed and onDestroy
        // set it back to false.
        myPreference.setISDriverOnTrip(true);
        promptDialog = new Dialog(this);
        promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets the baseline that the receiver compares against when deciding whether a message
        // broadcast should play the sound.
        messagecounter = myPreference.getNewMessageCounter();
        mapNavigation = myPreference.getNavigationSetting(Constants.PREF_SETTINGS_NAVIGATION);

        view = findViewById(R.id.snackbarPosition);
        viewETA = findViewById(R.id.trip_detail_eta);
        rlTripmap2 = (RelativeLayout) findViewById(R.id.rlTrpMap2);
        rlTrpMapToolBar2 = (RelativeLayout) findViewById(R.id.rlTrpMapToolBar2);

        // Layouts for each trip state and the trip details.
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

        // BUttons presents in the layout.
        btnAccept = (android.support.v7.widget.CardView) findViewById(R.id.btnAccept_activity_map);
        btnDecline = (android.support.v7.widget.CardView) findViewById(R.id.btnDecline_activity_map);
        btnArrivedToPickup = (android.support.v7.widget.CardView) findViewById(R.id.btnArrivedToPickup);
        btnEnrouteTrip = (android.support.v7.widget.CardView) findViewById(R.id.btnEnrouteToPickup);
        btnStartTrip = (android.support.v7.widget.CardView) findViewById(R.id.btnStartTrip);
        btnEndTrip = (android.support.v7.widget.CardView) findViewById(R.id.btnEndTrip);

        ivNavigation.setVisibility(View.GONE);
        ivNavigation2.setVisibility(View.GONE);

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

        // Setting as per the new-message counter updated.
        Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
        if (Constants.MESSAGE_COUNTER > 0) {
            if (rlTripmap2.getVisibility() == View.VISIBLE) {
                ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                tvNewMessageCounter2.setVisibility(View.VISIBLE);
            } else {
                tvNewMessageCounter.setVisibility(View.VISIBLE);
                tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
            }
        }

        // LinearLayout for the show the messages of the specific Trip.
        llPassengerDropOffLocation = (LinearLayout) findViewById(R.id.llDropOfTripDetail);
        llPassengerMessage = (LinearLayout) findViewById(R.id.llMessageTripDetail);

        // Below 7 views are the customer details which are presents in the layout.
        tvPassengerName = (TextView) findViewById(R.id.tvPassengerNameTripDetail);
        tvTriptime = (TextView) findViewById(R.id.tvTimeTripDetail);
        tvTripPickUpLocation = (TextView) findViewById(R.id.tvPickUpPlaceTripDetail);
        tvTripDropOffLocation = (TextView) findViewById(R.id.tvDropOffPlaceTripDetail);
        tvTripPassengerMsg = (TextView) findViewById(R.id.tvPassengerMessageTripDetail);
        tvTripId = (TextView) findViewById(R.id.tvTripIdTripDetail);
        tvTripCompanyName = (TextView) findViewById(R.id.tvTripIdTripCompanyName);

        tvPassengerName.setText(trip.passenger.name);
        Date reservationDate = null;
        try {
            // The reservation date must match yyyy-MM-ddTHH:mm:ss. If it is missing or parsing
            // fails, reservationDate stays null, the formatting below throws and is caught, and
            // newDateString stays "".
            reservationDate = sdf.parse(trip.reservationDate);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        String newDateString = "";
        try {
            newDateString = new SimpleDateFormat("yyyy-MM-dd").format(reservationDate);
            // These run only when parsing succeeded, since formatting a null date throws and is
            // caught just below.
            hourFrom = new SimpleDateFormat("HH").format(reservationDate);
            minuteFrom = new SimpleDateFormat("mm").format(reservationDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Today and tomorrow come from the device calendar and time zone. Adding one DATE rolls
        // over month and year ends, so the check is a plain match of yyyy-MM-dd strings: a
        // reservation whose day equals tomorrow's formatted value shows "Tomorrow".
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = df.format(c.getTime());

        c.add(Calendar.DATE, 1);//same with c.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrowDate = df.format(c.getTime());
        String displayDate;
        // If the date couldn't be parsed, newDateString is "" and the label shows no date.
        if (todayDate.equalsIgnoreCase(newDateString)) {
            displayDate = "Today";
        } else if (tomorrowDate.equalsIgnoreCase(newDateString)) {
            displayDate = "Tomorrow";

        } else {
            displayDate = newDateString;
        }
        // The time part comes from DateUtils.parseTime applied to the raw reservation string, so
        // it is formatted separately from the parse above and can appear even when the day could
        // not be shown.
        tvTriptime.setText(displayDate + " " + DateUtils.parseTime(trip.reservationDate));
        if (trip.pickupLocation != null) {
            if (trip.pickupLocation.address != null && !trip.pickupLocation.address.equals("")) {
                address = appFunction.displayNewShortAddress(trip.pickupLocation.address);
            }
        }
        // address is set only for a non-empty pickup address; a missing one leaves it empty.
        tvTripPickUpLocation.setText(address.trim());
        // The drop-off row starts hidden even though its text is filled in now. The start-trip
        // reply shows it only when the drop-off address is non-empty.
        llPassengerDropOffLocation.setVisibility(View.GONE);
        if (trip.dropoffLocation != null) {
            if (trip.dropoffLocation.address != null) {
                tvTripDropOffLocation.setText(trip.dropoffLocation.address);
            }
        }
        // Null and empty notes both hide the whole message row rather than showing an empty one.
        if (trip.notes != null && !trip.notes.equals("")) {
            tvTripPassengerMsg.setText(trip.notes);
        } else {
            llPassengerMessage.setVisibility(View.GONE);
        }
        // Concatenating with "" turns a null idDisplay or requestorCompany into the text "null"
        // instead of throwing.
        tvTripId.setText("" + trip.idDisplay);
        tvTripCompanyName.setText("" + trip.requestorCompany);

        // setting for the status of the Trip.
        if (trip.statusName.equals("Accepted") && trip.isReservation) {
            llAcceptDecline.setVisibility(View.GONE);
            llEnrouteTrip.setVisibility(View.VISIBLE);
        } else if (trip.statusName.equals("Accepted") && !trip.isReservation) {
            llAcceptDecline.setVisibility(View.GONE);
            llArrivedToPickup.setVisibility(View.VISIBLE);
        }

        // Both maps are fetched synchronously from their fragments. map is the one whose tap opens
        // rlTripmap2, and the two are kept in step by adding the same markers and camera moves to
        // each.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();
        map2 = ((MapFragment) getFragmentManager().findFragmentById(R.id.map2))
                .getMap();

        // below is the marker for the specific location of the Map.
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.marker);
        map.addMarker(new MarkerOptions().position(
                pickupLatLng).icon(icon));
        map2.addMarker(new MarkerOptions().position(
                pickupLatLng).icon(icon));

        // moveCamera jumps to the pickup at zoom 17, then animateCamera zooms to the same level
        // over 2000 ms with no completion callback.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17.0F));

        map.animateCamera(CameraUpdateFactory.zoomTo(17.0F),
                2000, null);

        map.getUiSettings().setMapToolbarEnabled(false);


        // Showing the my-location layer needs location permission. init runs only after
        // appFunction.checkPermission has passed in onCreate.
        map.setMyLocationEnabled(true);
        // Tapping the small map switches to the full-screen map and hides the detail card. The
        // toolbar is padded by the status-bar height because onCreate made the window translucent
        // under the status bar.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                rlTripmap2.setVisibility(View.VISIBLE);
                llTripDetailWithMap.setVisibility(View.GONE);
                rlTrpMapToolBar2.setPadding(0, appFunction.getStatusBarHeight(), 0, 0);
            }
        });
        // Returning false keeps the Maps default for a marker tap, which centres the camera on the
        // marker and opens its info window if it has one.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                return false;
            }
        });
        map2.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                return false;
            }
        });
        map2.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 17.0F));

        map2.animateCamera(CameraUpdateFactory.zoomTo(17.0F),
                2000, null);


        // setting some other properties for the google map.
        map2.getUiSettings().setMapToolbarEnabled(false);

        map2.setMyLocationEnabled(true);

        // Uses the same gate as onBackPressed. At -1 or 0 with isShouldClose "yes" it calls
        // onBackPressed, which at 0 opens the end-trip dialog. From 1 to 60 it only warns about
        // the first minute.
        ivBackClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endTimeCounter <= 0) {
                    if (isShouldClose.equals("yes")) {
                        onBackPressed();
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip), "Ok");

                    }

                } else if (endTimeCounter <= 60) {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");
                }

            }
        });

        // Leaves the full-screen map and shows the detail card again; the cameras are not reset.
        ivBackClose2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rlTripmap2.setVisibility(View.GONE);
                llTripDetailWithMap.setVisibility(View.VISIBLE);

            }
        });

        // on the click of the accept button.
        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!myPreference.getISDriverSuspended()) {
                    if (!myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("no")
                            && !myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("")) {
                        appFunction.showAlertDialog(getResources().getString(R.string.text_trip_accept_offline), "Ok");

                    } else {
                        String acceptUrl = Constants.BASE_URL + Constants.TRIP_ACCEPT;

                        Map<String, Object> pars = new HashMap<>();
                        pars.put("IdTrip", "" + trip.id);
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                        if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                            // Compares the token's age in seconds with its lifetime. If it was
                            // stored at 1,000 s with expires_in 3,600, a tap at 4,599 s posts the
                            // request and a tap at 4,600 s logs in again instead. Nothing here
                            // resends the accept after that login, so the driver has to tap again.
                            long currentTime = System.currentTimeMillis() / 1000;
                            long storedTime = myPreference.getTimeWhenTokenStored();
                            long expireTime = myPreference.getTokenExpireTime();
                            if ((currentTime - storedTime) < expireTime) {
                                Map<String, String> header = new HashMap<>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                new PostLibResponse(MapActivityParallax2nd.this,
                                        new CommonModel(), MapActivityParallax2nd.this, pars, header, acceptUrl, ACCCEPTRIP, true, true);
                                // The navigation icons appear as soon as the accept request is
                                // sent, before any reply arrives.
                                ivNavigation.setVisibility(View.VISIBLE);
                                ivNavigation2.setVisibility(View.VISIBLE);

                            } else {
                                appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                            }

                        } else {
                            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                        }

                    }

                } else {
                    showDriverSuspendUnsuspendDialog();
                }
            }
        });

        // Decline skips the suspension and duty checks. A successful reply calls onBackPressed,
        // which leaves the screen while endTimeCounter is still -1 and isShouldClose is "yes".
        btnDecline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                String declineUrl = Constants.BASE_URL + Constants.TRIP_DECLINE;

                Map<String, Object> pars = new HashMap<>();
                pars.put("IdTrip", "" + trip.id);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                    if (myPreference != null) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        long storedTime = myPreference.getTimeWhenTokenStored();
                        long expireTime = myPreference.getTokenExpireTime();
                        if ((currentTime - storedTime) < expireTime) {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallax2nd.this,
                                    new CommonModel(), MapActivityParallax2nd.this, pars, header, declineUrl, DECLINETRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });

        // Reports arrival at the pickup. A successful ARRIVEDATTRIP reply swaps to the start panel
        // and blocks closing until the trip starts.
        btnArrivedToPickup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String arrivedUrl = Constants.BASE_URL + Constants.TRIP_ARRIVED;

                Map<String, Object> pars = new HashMap<>();
                pars.put("IdTrip", "" + trip.id);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                    if (myPreference != null) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        long storedTime = myPreference.getTimeWhenTokenStored();
                        long expireTime = myPreference.getTokenExpireTime();
                        if ((currentTime - storedTime) < expireTime) {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallax2nd.this,
                                    new CommonModel(), MapActivityParallax2nd.this, pars, header, arrivedUrl, ARRIVEDATTRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }


            }
        });

        // Reports that the driver is heading to the pickup of an accepted reservation. A
        // successful reply swaps to the arrived panel.
        btnEnrouteTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String enrouteUrl = Constants.BASE_URL + Constants.TRIP_ENROUTE;

                Map<String, Object> pars = new HashMap<>();
                pars.put("IdTrip", "" + trip.id);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                    if (myPreference != null) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        long storedTime = myPreference.getTimeWhenTokenStored();
                        long expireTime = myPreference.getTokenExpireTime();
                        if ((currentTime - storedTime) < expireTime) {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallax2nd.this,
                                    new CommonModel(), MapActivityParallax2nd.this, pars, header, enrouteUrl, ENROUTETRIP, true, true);
                        } else {
                            appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }


            }
        });

        // isShouldClose becomes "yes" before the request is sent, whatever the reply turns out to
        // be. An expired token goes to handleAuthorizationTokenExpiration with TRIP_ONTRIP and the
        // same parameters, unlike the other actions, which only log in again.
        btnStartTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String onTripUrl = Constants.BASE_URL + Constants.TRIP_ONTRIP;

                Map<String, Object> pars = new HashMap<>();
                pars.put("IdTrip", "" + trip.id);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                    if (myPreference != null) {
                        isShouldClose = "yes";
                        long currentTime = System.currentTimeMillis() / 1000;
                        long storedTime = myPreference.getTimeWhenTokenStored();
                        long expireTime = myPreference.getTokenExpireTime();
                        if ((currentTime - storedTime) < expireTime) {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                            new PostLibResponse(MapActivityParallax2nd.this,
                                    new CommonModel(), MapActivityParallax2nd.this, pars, header, onTripUrl, STARTTRIP, true, true);
                        } else {
                            handleAuthorizationTokenExpiration(RestService.TRIP_ONTRIP, pars);
                        }
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }


            }
        });

        // -1 (trip not started) and 0 (first minute over) both open the end-trip dialog; from 1 to
        // 60 the driver is told to wait.
        btnEndTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (endTimeCounter <= 0) {
                    showEndTripDialog();

                } else if (endTimeCounter <= 60) {

                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");

                }

            }
        });

        // The arrived panel gets the plain yes/no cancel. The en route and started panels use the
        // dialog that also offers passenger no-show.
        tvCancelTripArrivedToPickup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelTripBasicDialog();


            }
        });

        tvCancelEnrouteTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelTripDialog();


            }
        });

        tvCancelStartTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showCancelTripDialog();
            }
        });

        // Picks the dialog by diagonal size in inches. A 1080×1920 screen at 420 dpi gives 2.57 ×
        // 4.57 inches, about 5.2 diagonal, so the call dialog opens. A 1600×2560 screen at 320 dpi
        // gives 5 × 8 inches, about 9.4 diagonal, so the tablet dialog opens, which shows the
        // number without calling.
        tvCallPassengerArrivedToPickup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                if (diagonalInches >= 6.5) {

                    showCallPassengerDialogTablet();
                } else {

                    showCallPassengerDialog();
                }


            }
        });

        tvCallPassengerEnrouteTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                if (diagonalInches >= 6.5) {

                    showCallPassengerDialogTablet();
                } else {

                    showCallPassengerDialog();
                }


            }
        });

        tvCallPassengerStartTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                if (diagonalInches >= 6.5) {

                    showCallPassengerDialogTablet();
                } else {

                    showCallPassengerDialog();
                }


            }
        });

        // Before the trip starts the target is the pickup, afterwards the drop-off. Each tap also
        // flips periodic location updates, so a second tap stops the updates the first one
        // started, and displayLocation then draws the current position.
        ivNavigation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isTripStarted && trip.pickupLocation != null) {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    displayLocation();
                } else if (isTripStarted && trip.dropoffLocation != null) {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    displayLocation();
                } else {
                    appFunction.showAlertDialog("No Drop off location available", "Ok");
                }

            }
        });

        ivNavigation2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isTripStarted && trip.pickupLocation != null) {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    displayLocation();
                } else if (isTripStarted && trip.dropoffLocation != null) {
                    showStartNavigationDialog();
                    togglePeriodicLocationUpdates();
                    displayLocation();
                } else {
                    appFunction.showAlertDialog("No Drop off location available", "Ok");
                }

            }
        });

        // Opens the trip's message screen. onResume refreshes both message counters when the
        // driver comes back.
        ivNewMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(MapActivityParallax2nd.this, MessageFromTripDetailActivity.class);
                startActivity(i);
            }
        });
        ivNewMessage2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(MapActivityParallax2nd.this, MessageFromTripDetailActivity.class);
                startActivity(i);
            }
        });

        // set the margin here
        View myLocationButton = findViewById(R.id.map).findViewById(Integer.parseInt("2"));
        View myLocationButton2 = findViewById(R.id.map2).findViewById(Integer.parseInt("2"));
        if (myLocationButton != null && myLocationButton2 != null) {
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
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

            // setMargins takes left, top, right and bottom, so y / 1.3 becomes the top margin and
            // 20 px the right margin. On a display 1920 px tall the view sits 1476 px from the
            // top, aligned to the right. Both views share this one LayoutParams object.
            int bottomMargin = (int) (y / 1.3);
            int leftMargin = 20;


            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(myLocationButton.getLayoutParams());
            marginParams.setMargins(0, bottomMargin, leftMargin, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
            // Align it to the right of the screen.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            myLocationButton.setLayoutParams(layoutParams);
            myLocationButton2.setLayoutParams(layoutParams);

        }


        // below is the setting of visibility of the related linear layout.
        if (isAccepted) {
            if (trip.isReservation) {
                llAcceptDecline.setVisibility(View.GONE);
                llEnrouteTrip.setVisibility(View.VISIBLE);
            } else {
                llAcceptDecline.setVisibility(View.GONE);
                llArrivedToPickup.setVisibility(View.VISIBLE);

            }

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
            viewETA.setVisibility(View.GONE);
        }

        mEstimatedTimeArrival = (TextView) findViewById(R.id.estimated_time_arrival);
        mEtaProgressBar = (ProgressBar) findViewById(R.id.progress_bar_eta);

        // Tints the indeterminate ETA spinner grey by multiplying its drawable's colours.
        int colorProgressBar = ContextCompat.getColor(this, R.color.grey);
        mEtaProgressBar.getIndeterminateDrawable()
                .setColorFilter(colorProgressBar, PorterDuff.Mode.MULTIPLY);

        // Runs last because it writes to mEstimatedTimeArrival and mEtaProgressBar, which are
        // bound just above.
        getEstimatedTimeArrival();
    }

    /*
    Get estimated time arrival to pick up location.
     */
    public void getEstimatedTimeArrival() {

        double originLat = Double.valueOf(myPreference.getLatitude());
        double originLng = Double.valueOf(myPreference.getLongitude());
        double destinationLat = trip.pickupLocation.geoLatitude;
        double destinationLng = trip.pickupLocation.geoLongitude;

        mEstimatedTimeArrival.setVisibility(View.INVISIBLE);
        mEtaProgressBar.setVisibility(View.VISIBLE);
        GetTimeDistanceTask getTimeDistanceTask = new GetTimeDistanceTask(originLat, originLng, destinationLat, destinationLng, MapActivityParallax2nd.this);
        getTimeDistanceTask.execute();
    }

    /**
     * Confirms before handing off to an external navigation app. The target is the pickup until
     * isTripStarted is set, and the drop-off after that.
     */
    private void showStartNavigationDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_start_navigation);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            TextView tvMessage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogLoginStatus);

            // The layout's default message covers the pickup; once the trip has started it is
            // replaced with the drop-off wording.
            if (isTripStarted) {
                tvMessage.setText(getResources().getString(R.string.msg_start_navigation_to_dropof));
            }

            promptDialog.findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                    String uri;

                    // The Waze branch sends only the target coordinates, with navigation turned
                    // on; the query text is a fixed part of the link.
                    if (mapNavigation.equals("Waze")) {
                        if (!isTripStarted) {
                            uri = "https://waze.com/ul?q=66%20Acacia%20Avenue&ll=" + trip.pickupLocation.geoLatitude + "," + trip.pickupLocation.geoLongitude + "&navigate=yes";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } else if (isTripStarted && (trip.dropoffLocation != null)) {
                            uri = "https://waze.com/ul?q=66%20Acacia%20Avenue&ll=" + trip.dropoffLocation.geoLatitude + "," + trip.dropoffLocation.geoLongitude + "&navigate=yes";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } else {
                            appFunction.showAlertDialog("No Drop off location available"
                                    , "Ok");
                        }
                    } else {
                        if (!isTripStarted) {
                            // saddr is the last position saved by displayLocation and daddr is the
                            // target. setClassName sends the intent straight to the Google Maps
                            // activity instead of letting the system choose an app.
                            uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+" +
                                    "&daddr=" + trip.pickupLocation.geoLatitude + "," + trip.pickupLocation.geoLongitude;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        } else if (isTripStarted && (trip.dropoffLocation != null)) {
                            uri = "http://maps.google.com/maps?saddr=" + myPreference.getLatitude() + "," + myPreference.getLongitude() + "+" +
                                    "&daddr=" + trip.dropoffLocation.geoLatitude + "," + trip.dropoffLocation.geoLongitude;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        } else {
                            appFunction.showAlertDialog("No Drop off location available"
                                    , "Ok");
                        }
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
     * A yes/no prompt that posts the cancel request with the trip id and device id once confirmed.
     * The CANCELTRIP reply decides whether the screen closes.
     */
    private void showCancelTripBasicDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_cancel_trip_basic_yesno);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            Button btOK = (Button) promptDialog.findViewById(R.id.btOK);
            Button btCancel = (Button) promptDialog.findViewById(R.id.btCancel);

            btCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();

                }
            });
            btOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();

                    Map<String, Object> pars = new HashMap<>();
                    pars.put("IdTrip", "" + trip.id);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                    if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {

                        String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;

                        if (myPreference != null) {
                            long currentTime = System.currentTimeMillis() / 1000;
                            long storedTime = myPreference.getTimeWhenTokenStored();
                            long expireTime = myPreference.getTokenExpireTime();
                            if ((currentTime - storedTime) < expireTime) {
                                Map<String, String> header = new HashMap<>();
                                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                new PostLibResponse(MapActivityParallax2nd.this,
                                        new CommonModel(), MapActivityParallax2nd.this, pars, header, cancelUrl, CANCELTRIP, true, true);
                            } else {
                                appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                            }
                        }
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }

                }
            });
            promptDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancel prompt that lets the driver either cancel outright or report that the passenger did
     * not show up; each choice posts to its own endpoint with its own request code.
     */
    private void showCancelTripDialog() {
        try {
            promptDialog.setContentView(R.layout.dialog_cancel_trip);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

            final RadioGroup radioGroup = (RadioGroup) promptDialog.findViewById(R.id.radioGroup);
            // Clears the selection each time the prompt opens, since the shared dialog can show
            // this layout again.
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
                    promptDialog.dismiss();


                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    RadioButton radioButton = (RadioButton) findViewById(selectedId);

                    Map<String, Object> pars = new HashMap<>();
                    pars.put("IdTrip", "" + trip.id);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                    if (appFunction.isConnectingToInternet(MapActivityParallax2nd.this) && appFunction.isNetworkAvailable(MapActivityParallax2nd.this)) {
                        String cancelUrl = Constants.BASE_URL + Constants.TRIP_CANCEL;
                        // "Just cancel" sends the cancel request, "passenger not show" its own; with
                        // no selection nothing is sent.
                        if (selectedId == R.id.rbJustCancel) {

                            if (myPreference != null) {
                                long currentTime = System.currentTimeMillis() / 1000;
                                long storedTime = myPreference.getTimeWhenTokenStored();
                                long expireTime = myPreference.getTokenExpireTime();
                                if ((currentTime - storedTime) < expireTime) {
                                    Map<String, String> header = new HashMap<>();
                                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                    new PostLibResponse(MapActivityParallax2nd.this,
                                            new CommonModel(), MapActivityParallax2nd.this, pars, header, cancelUrl, CANCELTRIP, true, true);
                                } else {
                                    appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                                }
                            }


                        } else if (selectedId == R.id.rbPassengerNoShow) {
                            String passengerNotShowUrl = Constants.BASE_URL + Constants.TRIP_PASSENGERNOTSHOW;
                            if (myPreference != null) {
                                long currentTime = System.currentTimeMillis() / 1000;
                                long storedTime = myPreference.getTimeWhenTokenStored();
                                long expireTime = myPreference.getTokenExpireTime();
                                if ((currentTime - storedTime) < expireTime) {
                                    Map<String, String> header = new HashMap<>();
                                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                                    new PostLibResponse(MapActivityParallax2nd.this,
                                            new CommonModel(), MapActivityParallax2nd.this, pars, header, passengerNotShowUrl, PASSANGERNOTSHOW, true, true);
                                } else {
                                    appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
                                }
                            }

                        }

                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            });

            radioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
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
     * Connects the location client once it exists. If permission has been lost, it opens
     * LocationOffActivity instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!appFunction.checkPermission(this)) {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Checks permission again on every return to the screen, restarts location updates that were
     * switched on, registers the receiver, clears this app's notifications and refreshes the
     * message icons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!appFunction.checkPermission(this)) {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else {
            // The return value is not used here, but a failing check still shows the error dialog
            // or finishes the activity.
            checkPlayServices();
            // Resuming the periodic location updates
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                startLocationUpdates();
            }

            // The receiver is registered once however often the screen resumes, and kept while the
            // screen is covered (e.g. by its messages) so a cancellation still reaches it. It is
            // unregistered only in onDestroy.
            IntentFilter iff = new IntentFilter(getString(R.string.text_map_notification));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverMap2nd);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverMap2nd, iff);
            // Removes every notification this app has posted, since the screen is now in front of
            // the driver.
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();

            // The view checks are needed because init may not have run if onCreate took the
            // location-off branch. In that case only the counter in Constants is updated.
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
     * Disconnects the client when leaving the foreground, and opens LocationOffActivity again if
     * permission is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!appFunction.checkPermission(this)) {
            Intent intent = new Intent(getApplicationContext(), LocationOffActivity.class);
            startActivity(intent);
        } else {
            // The client is missing when it was never built (no Play services, or the screen came
            // back from the location-off screen).
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause. mRequestingLocationUpdates is left unchanged, so onResume can
        // restart the updates.
        stopLocationUpdates();
    }

    /**
     * Unregisters the receiver that onResume kept, clears the on-trip preference, has appFunction
     * clear its directory, and asks the runtime to collect garbage.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverMap2nd);
        myPreference.setISDriverOnTrip(false);
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }

    /**
     * Method to display the location on UI
     */
    private void displayLocation() {

        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();

            myPreference.setLatitude(latitude + "");
            myPreference.setLongitude(longitude + "");

            currentLatLng = new LatLng(latitude, longitude);
            cur_pin = map.addMarker(new MarkerOptions().position(
                    currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);

            cur_pin = map2.addMarker(new MarkerOptions().position(
                    currentLatLng));
            animateMarker(cur_pin, new LatLng(latitude, longitude), false);

        }

    }

    /**
     * Method to toggle periodic location updates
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
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT); // 10 meters
    }

    /**
     * Method to verify google play services on the device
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
     */
    protected void startLocationUpdates() {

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
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle arg0) {

        // Once connected with google api, get the location
        displayLocation();

        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mLastLocation = location;
        displayLocation();
    }

    /**
     * Takes the start point from map's projection by converting the marker position to screen
     * coordinates and back. The runnable interpolates linearly from start to target over 500 ms,
     * reposting itself every 16 ms, and when done sets the marker's visibility from hideMarker.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Projection proj2 = map2.getProjection();

        Point startPoint = proj
                .toScreenLocation(marker.getPosition());
        Point startPoint2 = proj2
                .toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final LatLng startLatLng2 = proj2.fromScreenLocation(startPoint2);

        marker.remove();
        marker.setVisible(false);


        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input, so t = elapsed / 500. At 250 ms t is 0.5
                // and lat and lng are halfway between start and target; at 512 ms t is 1.024 and
                // the loop ends.
                float t = interpolator.getInterpolation((float) elapsed / duration);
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

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {

        // Stores the token, its lifetime and the current time in seconds. The token check before
        // each request compares in seconds, so the stored time must stay in seconds too. The
        // earlier clearing values are overwritten at once.
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;

            if (data != null) {
                // save in SharedPreference
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");

                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTimeWhenTokenStored(0L);
                myPreference.setTimeWhenTokenStored((System.currentTimeMillis() / 1000));
                myPreference.setTokenAccessType(data.token_type);
            } else {

                Toast.makeText(this, "Please try again..", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == LOCATIONUPDATE) {
            // Only the failure case is handled: known codes get their own messages, and anything
            // else gets the common message.
            CommonModel data = (CommonModel) clsGson;

            if (data == null || !data.success) {
                if (data.responseCode == 11) {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_11), "OK");

                } else if (data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "OK");

                } else if (data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");

                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");

                }

            }

        } else if (requestCode == ACCCEPTRIP) {
            CommonModel data = (CommonModel) clsGson;
            // Sets the refresh flags for the assigned, available and reservation lists whatever
            // the reply, so those screens reload when the driver returns.
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");

            if (data != null) {
                if (data.success) {
                    isAccepted = true;
                    llAcceptDecline.setVisibility(View.GONE);
                    // After a successful accept, the short pickup address is replaced with the
                    // full one.
                    String address = appFunction.displayFullAddress(trip.pickupLocation.address);
                    if (address != null) {
                        tvTripPickUpLocation.setText(address.trim());
                    }

                    if (trip.isReservation) {
                        // A reservation fetches the accepted-reservation list, resets the runnable
                        // counter and moves to the en route panel. An immediate trip blocks
                        // closing and moves straight to the arrived panel.
                        performAcceptedReservationCallAPI();
                        acceptedCounter = 0;
                        llEnrouteTrip.setVisibility(View.VISIBLE);
                    } else {
                        isShouldClose = "no";
                        llArrivedToPickup.setVisibility(View.VISIBLE);
                    }
                } else if (data.responseCode == 10) {

                    // For failures, codes 10, 12, 14 and 15 go through showAlertDialog_finish via
                    // showTripCanceledDialog or showTripNotForDrierDialog. Codes 11 and 13 use the
                    // plain dialog, and 16 to 18 explain scheduling conflicts.
                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
                } else if (data.responseCode == 11) {


                    showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_11), "OK");
                } else if (data.responseCode == 12) {

                    showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                } else if (data.responseCode == 13) {


                    showDriverNotAllowedAlertDialog(getResources().getString(R.string.accept_13), "OK");
                } else if (data.responseCode == 14) {

                    showTripNotForDrierDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.accept_14), "OK");
                } else if (data.responseCode == 15) {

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

        } else if (requestCode == DECLINETRIP) {
            myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
            myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
            myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
            CommonModel data = (CommonModel) clsGson;

            if (data != null) {
                if (data.success) {

                    // The decline went through, so leave the screen through the usual back
                    // handling.
                    onBackPressed();

                } else if (data.responseCode == 10) {

                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
                } else if ((data.responseCode == 11)) {


                    showDriverNotAllowedAlertDialog(getResources().getString(R.string.common_11), "OK");
                } else if (data.responseCode == 13) {

                    // Code 13 uses the shared DialogHandler instance instead of this activity's
                    // own helper.
                    DialogHandler.getInstance().showDriverNotAllowedAlertDialog(this, getResources().getString(R.string.common_13), "OK");
                } else if (data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "OK");

                } else if (data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");

                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }

        } else if (requestCode == STARTTRIP) {

            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {

                    // If this trip is the reservation that ReservationManager is tracking, a
                    // global broadcast (not a LocalBroadcastManager one) asks the countdown banner
                    // to hide.
                    if (String.valueOf(trip.id).equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }
                    // Moves to the end-trip panel and clears the earlier stage flags.
                    // isTripStarted makes navigation target the drop-off from now on.
                    viewETA.setVisibility(View.GONE);
                    isShouldClose = "yes";
                    isAccepted = false;
                    isArrivedAtPickup = false;
                    isStartedTrip = true;
                    isEnrouted = false;
                    llStartTrip.setVisibility(View.GONE);
                    llEndTrip.setVisibility(View.VISIBLE);
                    isTripStarted = true;
                    // The drop-off row becomes visible only when the trip has a non-empty drop-off
                    // address.
                    if (trip.dropoffLocation != null) {
                        if (trip.dropoffLocation.address != null && !trip.dropoffLocation.address.equals("")) {
                            llPassengerDropOffLocation.setVisibility(View.VISIBLE);
                        }
                    }

                    // The trip can't be ended during its first minute.
                    new CountDownTimer((60 * 1000), 1000) {

                        public void onTick(long millisUntilFinished) {

                            endTimeCounter = (int) millisUntilFinished / 1000;

                        }

                        public void onFinish() {
                            endTimeCounter = 0;
                            isShouldClose = "yes";

                        }
                    }.start();

                } else if (data.responseCode == 10) {
                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));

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

        } else if (requestCode == ARRIVEDATTRIP) {
            // Arrival moves to the start panel and keeps closing blocked until the trip starts.
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    isShouldClose = "no";
                    isAccepted = false;
                    isArrivedAtPickup = true;
                    isEnrouted = false;
                    llArrivedToPickup.setVisibility(View.GONE);
                    llStartTrip.setVisibility(View.VISIBLE);

                } else if (data.responseCode == 10) {

                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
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

        } else if (requestCode == ENROUTETRIP) {
            // En route moves to the arrived panel and blocks closing.
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {
                    isShouldClose = "no";
                    isAccepted = false;
                    isEnrouted = true;
                    llEnrouteTrip.setVisibility(View.GONE);
                    llArrivedToPickup.setVisibility(View.VISIBLE);

                } else if (data.responseCode == 10) {

                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
                } else if (data.responseCode == 11) {
                    appFunction.showAlertDialog(getResources().getString(R.string.enroute_11), "OK");

                } else if (data.responseCode == 12) {
                    appFunction.showAlertDialog(getResources().getString(R.string.enroute_12), "OK");

                } else if (data.responseCode == 13) {
                    appFunction.showAlertDialog(getResources().getString(R.string.enroute_13), "OK");

                } else if (data.responseCode == 14) {
                    appFunction.showAlertDialog(getResources().getString(R.string.driver_can_not_close_trip), "ok");

                } else if (data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "OK");

                } else if (data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");

                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }

        } else if (requestCode == CANCELTRIP) {
            // After a successful cancel the countdown banner is hidden for the tracked
            // reservation, then the screen goes through onBackPressed with isShouldClose set to
            // "yes".
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {

                    if (String.valueOf(trip.id).equalsIgnoreCase(ReservationManager.getInstance().getReservationId())) {
                        Intent hideBannerIntent = new Intent("com.velvilia.countdown_hide_banner");
                        sendBroadcast(hideBannerIntent);
                    }
                    isShouldClose = "yes";
                    onBackPressed();

                } else if (data.responseCode == 10) {

                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
                } else if (data.responseCode == 11) {
                    showTripCanceledDialog("VelviLia", "Cannot cancel completed trips");
                } else if (data.responseCode == 12) {
                    appFunction.showAlertDialog(getResources().getString(R.string.driver_can_not_close_trip), "ok");

                } else if (data.responseCode == 13) {
                    appFunction.showAlertDialog(getResources().getString(R.string.can_not_cancel_reservation), "OK");

                } else if (data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "OK");

                } else if (data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");

                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }

        } else if (requestCode == PASSANGERNOTSHOW) {
            // After a successful no-show report, closing is allowed and the screen goes through
            // onBackPressed.
            CommonModel data = (CommonModel) clsGson;
            if (data != null) {
                if (data.success) {

                    isShouldClose = "yes";
                    onBackPressed();

                } else if (data.responseCode == 10) {

                    showTripCanceledDialog("Velvilia", getResources().getString(R.string.common_10));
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

        } else if (requestCode == ACCRESDATA) {
            // Saves how many accepted reservations the server returned, through
            // setAcceptedCounter.
            AcceptedReservationModel reservedData = (AcceptedReservationModel) clsGson;

            // A null response falls to the generic message.
            if (reservedData != null && reservedData.success && reservedData.data != null) {
                myPreference.setAcceptedCounter((reservedData.data).size());

            } else if (reservedData != null && reservedData.responseCode == 102) {
                showAlertDialog(getResources().getString(R.string.common_102), "ok");

            } else if (reservedData != null && reservedData.responseCode == 103) {
                showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");

            } else {

                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");

            }
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null) {
                if (obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {

                    // Sent without an Authorization header; the LOGIN_CODE reply stores the new
                    // token. The failed request itself is not repeated.
                    String postUrl = Constants.BASE_URL + "Login";

                    Map<String, Object> pars = new HashMap<>();
                    pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                    pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                    pars.put("grant_type", "password");
                    pars.put("application", "driver");
                    pars.put("notificationToken", myPreference.getDeviceToken());
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    pars.put("platform", Constants.PREF_PLATFORM);

                    new PostLibResponse(MapActivityParallax2nd.this, new LoginModel(), MapActivityParallax2nd.this, pars, postUrl, LOGIN_CODE, false, true);

                } else if (requestCode == ACCCEPTRIP) {
                    if (obj.getInt("ResponseCode") == 2) {


                    }
                }

            }
        } catch (Throwable tx) {
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);

        }

    }

    /**
     * Fetches the driver's accepted reservations once, after cancelling any pending
     * acceptedReservaionRunnable. The device id and the current epoch milliseconds go in the body,
     * and the milliseconds also go in a "time" header.
     */
    public void performAcceptedReservationCallAPI() {
        mHandler.removeCallbacks(acceptedReservaionRunnable);
        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;

        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        pars.put("time", new Date().getTime());


        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
        header.put("time", "" + new Date().getTime());

        long currentTime = System.currentTimeMillis() / 1000;
        long storedTime = myPreference.getTimeWhenTokenStored();
        long expireTime = myPreference.getTokenExpireTime();
        if ((currentTime - storedTime) < expireTime) {
            new PostLibResponse(MapActivityParallax2nd.this,
                    new AcceptedReservationModel(), MapActivityParallax2nd.this, pars, header, postUrl, ACCRESDATA, false, true);

        } else {
            appFunction.callLoginAPI(MapActivityParallax2nd.this, MapActivityParallax2nd.this);
        }
    }

    // Fetches the accepted reservations on the third tick, re-posting itself every 500 ms.
    Runnable acceptedReservaionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The counter keeps growing after 3, so the fetch fires only once for each reset
                // of acceptedCounter.
                acceptedCounter++;

                if (acceptedCounter == 3) {
                    performAcceptedReservationCallAPI();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, 500);
        }
    };


    @Override
    public void onBackPressed() {
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
        myPreference.setISDriverOnTrip(false);
        if (endTimeCounter <= 0) {
            if (isShouldClose.equals("yes")) {
                if (endTimeCounter == 0) {
                    showEndTripDialog();
                } else {
                    super.onBackPressed();
                }

            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.can_not_close_trip), "Ok");

            }

        } else if (endTimeCounter <= 60) {
            appFunction.showAlertDialog(getResources().getString(R.string.can_not_stop_trip_until_1_minutes), "Ok");

        }

    }

    /**
     * Shows the passenger's number with only an OK button and no call action; it cannot be
     * dismissed by touching outside.
     */
    public void showCallPassengerDialogTablet() {
        try {
            promptDialog.setContentView(R.layout.dialog_call_passenger_tablet);
            promptDialog.setCancelable(false);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            TextView massage = (TextView) promptDialog.findViewById(R.id.tvMessage_dialogCallPassenger_tablet);
            massage.setText(trip.passenger.phone);
            promptDialog.findViewById(R.id.btTabletOK).setOnClickListener(new View.OnClickListener() {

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
     * Asks before calling. Call places a direct ACTION_CALL to the passenger's number once
     * CALL_PHONE is granted through RunTimePermission; a denial does nothing.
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

                    runTimePermission.requestPermission(new String[]{android.Manifest.permission.CALL_PHONE}, new RunTimePermission.RunTimePermissionListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void permissionGranted() {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.setData(Uri.parse("tel:" + trip.passenger.phone));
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
     * title is ignored: only msg and "Ok" are passed to showAlertDialog_finish.
     */
    private void showTripCanceledDialog(String title, String msg) {
        try
        {
            appFunction.showAlertDialog_finish(msg, "Ok", this,"a");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can't be dismissed by touching outside. Yes finishes this screen and opens BillActivity with
     * the trip id and initial price as strings; No only closes the prompt.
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
                    finish();
                    Intent intetBill = new Intent(MapActivityParallax2nd.this, BillActivity.class);
                    intetBill.putExtra("tripId", "" + trip.id);
                    intetBill.putExtra("tripInitialPrice", "" + trip.initialPrice);

                    startActivity(intetBill);
                }
            });
            promptDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes all three values to appFunction's version-alert dialog; used for responseCode 103.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(this, title, message, naturalButtonName);
    }

    /**
     * Two-argument form used for responseCode 102; the three-argument version near the top drops
     * the title on the same path.
     */
    public void showAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");

    }

    /**
     * title is dropped. Routing through showAlertDialog_finish sets this apart from
     * showDriverNotAllowedAlertDialog, which uses the plain dialog.
     */
    public void showTripNotForDrierDialog(String title, String message, String naturalButtonName) {
        appFunction.showAlertDialog_finish(message, naturalButtonName, this, "a");
    }

    /**
     * Same call as the two-argument showAlertDialog; kept separate for the accept and decline
     * replies.
     */
    public void showDriverNotAllowedAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, this, "a");
    }

    /**
     * Shown in place of sending an accept while the preference marks the driver as suspended.
     */
    private void showDriverSuspendUnsuspendDialog() {
        appFunction.showAlertDialog_SS("You are suspended!",
                "You can\u2019t accept trip until your admin removes your suspension.", "OK");
    }

    /**
     * Receives only local broadcasts with the action from text_map_notification, registered in
     * onResume. notification_type selects the handling: 5, 6 and 7 for cancellation, 2 for
     * messages, 4 for too-late and 10 for a plain alert.
     */
    private BroadcastReceiver mMessageReceiverMap2nd = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String notification_type = intent.getStringExtra("notification_type");
            try {
                // Sets the ring stream to its maximum on every broadcast, before the type is
                // checked. A SecurityException, for example under Do Not Disturb rules, is only
                // printed.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "map2nd notification type ====" + notification_type);

            // Cancellations always play the sound, but only act when trip_id matches this trip:
            // closing is allowed and the finishing dialog opens.
            if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6") || notification_type.equalsIgnoreCase("7")) {
                ringtone.play();
                if (intent.getStringExtra("trip_id").equalsIgnoreCase("" + trip.id)) {


                    isShouldClose = "yes";
                    showTripCanceledDialog(intent.getStringExtra("title"), intent.getStringExtra("message"));
                }
            } else if (notification_type.equalsIgnoreCase("2")) {


                Log.d(TAG, "message received ====" + notification_type);
                // update new-message counter, handled from onReceive()
                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();

                // Plays the sound only when the stored count has changed since the last one seen,
                // then updates both icon sets and shows the message dialog.
                if (messagecounter != Constants.MESSAGE_COUNTER) {
                    Log.d(TAG, "message received ====  Play");
                    ringtone.play();
                    messagecounter = Constants.MESSAGE_COUNTER;

                }
                if (Constants.MESSAGE_COUNTER > 0) {
                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                    tvNewMessageCounter2.setText("" + Constants.MESSAGE_COUNTER);
                    tvNewMessageCounter2.setVisibility(View.VISIBLE);

                    tvNewMessageCounter.setVisibility(View.VISIBLE);
                    tvNewMessageCounter.setText("" + Constants.MESSAGE_COUNTER);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.new_message_icon_top));
                } else {

                    tvNewMessageCounter.setText("");
                    tvNewMessageCounter2.setText("");
                    tvNewMessageCounter.setVisibility(View.GONE);
                    tvNewMessageCounter2.setVisibility(View.GONE);
                    ivNewMessage.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));
                    ivNewMessage2.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_top));

                }
                try {
                    Log.d("SHOW NOTIFICATION 1", "SHOW NOTIFICATION 1");
                    appFunction.showMessageNotificationDialog(MapActivityParallax2nd.this, intent.getStringExtra("title"), intent.getStringExtra("message"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (notification_type.equalsIgnoreCase("4")) {


                ringtone.play();
                // Plays the sound, and shows the too-late finishing dialog only when the broadcast
                // is about this trip.
                if (intent.getStringExtra("trip_id").equalsIgnoreCase("" + trip.id)) {

                    showTripNotForDrierDialog("Too late!", getResources().getString(R.string.accept_12), "OK");
                }
            } else if (notification_type.equalsIgnoreCase("10")) {


                ringtone.play();

                // The three-argument form drops the title, so only the message is shown.
                showAlertDialog(intent.getStringExtra("title"), intent.getStringExtra("message"), "Ok");
            }

        }
    };

    /**
     * Builds a Directions prompt with CANCEL and START. AlertDialog closes itself after either
     * button, so START closes it too without doing anything else.
     */
    public void showAlertDirection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Directions");
        builder.setMessage("Start navigation to pick up location?");

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("START", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (runTimePermission != null) {
            runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onGetTimeDistanceTaskResponse(TripData tripData) {
        mEstimatedTimeArrival.setVisibility(View.VISIBLE);
        mEtaProgressBar.setVisibility(View.INVISIBLE);

        if (tripData != null) {
            int minutes = tripData.getTime();
            double miles = tripData.getDistance();
            String estimatedTimeArrival = getResources().getString(R.string.text_eta_format, minutes, miles);
            mEstimatedTimeArrival.setText(estimatedTimeArrival);
            mEstimatedTimeArrival.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.eta_text_color));
            String fontPath = "Roboto-Regular.ttf";
            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), fontPath);
            mEstimatedTimeArrival.setTypeface(tf);
            mEstimatedTimeArrival.setOnClickListener(null);
        } else {
            appFunction.showAlertDialog(getResources().getString(R.string.eta_error_message), "Ok");
        }

    }

    /*
    Call API getting the new token when token expired
    and call the original API.
     */
    private void handleAuthorizationTokenExpiration(RestService service, Map<String, Object> requestParams) {
        AuthTokenHandler authTokenHandler = new AuthTokenHandler(this, myPreference, appFunction,
                this, service, requestParams);
        authTokenHandler.handleAuthTokenExpiration();
    }

    /**
     * Posts the device id as a form field to the URL in params[0] with the bearer token, then
     * reads the whole response body and parses it as a JSON array, which is only logged.
     */
    private class AsyncTaskSaveTagRunner extends AsyncTask<String, String, String> {
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            StringBuilder builder = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            HttpResponse response = null;
            try {

                try {

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID)));

                    httppost.setHeader("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    response = httpclient.execute(httppost);

                    // Reads the body as UTF-8, one line at a time, adding a newline after each
                    // line, before handing it to the JSON parser.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    // A body that is not a JSON array throws JSONException, which the outer catch
                    // prints. Protocol and IO failures are caught inside and end silently.
                    JSONTokener tokener = new JSONTokener(builder.toString());
                    JSONArray finalResult = new JSONArray(tokener);
                    Log.d("TagRunner =>", "res " + finalResult.toString());


                } catch (ClientProtocolException e) {


                } catch (IOException e) {


                }

            } catch (JSONException e) {

                e.printStackTrace();
            }
            // Returns result, which no branch reassigns; onPostExecute ignores it anyway.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
}
