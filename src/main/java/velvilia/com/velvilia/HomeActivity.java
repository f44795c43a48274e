/*
 * Runs the driver's home screen. It shows three trip tabs in a pager, and a side drawer that swaps
 * the message, trip history, profile and settings screens into a second container. It also keeps
 * the driver's position and duty state in step with the server. Each network call goes through
 * PostLibResponse, and each answer comes back to onPostResponseComplete, keyed by its request
 * code. At start-up those answers chain together: the on-duty check leads to the profile request,
 * and the profile request leads to the accepted-reservations request. Fused location updates are
 * stored in MyPreference as strings, and a handler loop checks every 15 seconds whether to post
 * them to the server. Push messages arrive as local broadcasts and are passed on to the visible
 * tab or shown as dialogs.
 */
package velvilia.com.velvilia;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.activity.MapActivityParallaxForActivTrip;
import velvilia.com.velvilia.activity.MapActivityParallaxNotification;
import velvilia.com.velvilia.activity.TermsConditionActivity;
import velvilia.com.velvilia.activity.getDataFromFragment;
import velvilia.com.velvilia.customview.CircleImageView;
import velvilia.com.velvilia.customview.SlidingTabLayout;
import velvilia.com.velvilia.fragment.AssignedFragment;
import velvilia.com.velvilia.fragment.AvailableFragment;
import velvilia.com.velvilia.fragment.DriverLocationChanged;
import velvilia.com.velvilia.fragment.MessageFragment;
import velvilia.com.velvilia.fragment.Profile2Fragment;
import velvilia.com.velvilia.fragment.ReservationFragment;
import velvilia.com.velvilia.fragment.SettingsFragment;
import velvilia.com.velvilia.fragment.TripsHistoryFragment;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.model.ActiveTripDetailModel;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.DriverIsOnDutyModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.notifications.MessageNotificationManager;
import velvilia.com.velvilia.notifications.NotificationAssembler;
import velvilia.com.velvilia.notifications.NotificationLocator;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.service.LocationTrackService;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;
import velvilia.com.velvilia.util.RunTimePermission;

import com.velvilia.driver.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.splunk.mint.Mint;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own listener for several sources: Google API connection events, fused
 * location updates, LibPostListner network answers, and the getDataFromFragment callbacks through
 * which the tab fragments report their trip lists.
 */
public class HomeActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LibPostListner, getDataFromFragment {

    /**
     * Request code passed to the Play services error dialog that checkPlayServices shows when the
     * problem can be resolved by the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * LocationRequest takes intervals in milliseconds and displacement in metres. With both
     * intervals at 1000 and DISPLACEMENT at 100, an update is requested at most once a second, and
     * only after the device has moved at least 100 m.
     */
    private static int UPDATE_INTERVAL = 1000;
    private static int FATEST_INTERVAL = 1000;
    private static int DISPLACEMENT = 100;
    /**
     * Stays null until buildGoogleApiClient runs, which needs location permission and a usable
     * Play services install. onStart, onResume and the ISONDUTYDATA branch check for null, and
     * onDestroy wraps its disconnect in a try so a null client cannot crash teardown.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    private FragmentManager mFragmentMgr = null;
    private FragmentTransaction mFragmentTransc = null;
    /**
     * Holds the fragment most recently placed in rlDrawerMenuScreen by loadFragment.
     */
    private Fragment mFraggmentDrawer;

    /**
     * Initializing Component
     **/
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout llDrawer;
    private RelativeLayout rlHomeScreen, rlDrawerMenuScreen;
    private LinearLayout llHomeMenuDrawer, llMessageMenuDrawer, llTripsHistoryDrawer, llProfileDrawwer, llSettingsDrawer;
    private TextView tvMenuDriverName, tvMenuDriverCompnyName, tvMessageCounter_drawer;
    private CircleImageView ivProfileImage;
    private ViewPagerAdapter pagerAdapter;
    private ActiveTripDetailModel activeData;
    private LinearLayout llListMenu;
    private RelativeLayout rlProfileMenu;
    /**
     * Last type passed to loadFragment: 1 messages, 2 trip history, 3 profile, 4 settings.
     * onCreateOptionsMenu inflates the action bar menu only while this is 3.
     */
    private int fragmentType = 0;
    private MyPreference myPreference;
    private AppFunction appFunction;

    /**
     * Resolved once in init from the device's default notification sound. The push receiver plays
     * it for message, suspension and alert notifications.
     */
    private Ringtone ringTone;
    private Uri notification;
    private Snackbar snackbar;
    private View view;
    /**
     * Public so the tab fragments can reach the pager.
     * pagerAdapter.getItem(viewPager.getCurrentItem()) is how every refresh path here finds the
     * current tab.
     */
    public ViewPager viewPager;
    private SlidingTabLayout tabs;
    /**
     * Number of accepted reservations. It is set from the size of the list in the ACCRESDATA
     * answer and mirrored into MyPreference.
     */
    public int acceptedCounter = 0;
    private Handler mHandler = new Handler();
    /**
     * Starts false and is one of the four conditions onResume checks before restarting location
     * updates, together with a built client, a connected client and an online driver.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Coordinates that callLocationUpdateAPI last put into a request. locationRunnable compares
     * the stored coordinates against these.
     */
    String old_latitude,old_logitude;
    /**
     * Delay in milliseconds between runs of locationRunnable. At 15000, a driver who stays online
     * gets a check every 15 seconds.
     */
    private int LOCATION_TIMEINTERVAL = 15000;
    /**
     * Request codes that route answers in onPostResponseComplete. That method is a single else-if
     * chain that takes the first code that matches, so each code needs a distinct value.
     * LOGIN_CODE comes from the RequestCode enum and is tested first.
     */
    private int LOCATIONUPDATE = 1;
    private int ISONDUTYDATA = 2;
    private int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    private int ONOFFDUTY = 4;
    private int LOGOUT = 5;
    private int PROFILEDATA = 6;
    private int CHECKACTIVETRIP = 7;
    private int ACCRESDATA = 8;
    private Toolbar toolbar;
    private ImageView badge;
    private TextView badgeCounter;
    private SwitchCompat switchCompat;

    private Dialog internetDialog;

    /**
     * May return null before buildGoogleApiClient has run, so callers have to check for null, as
     * the ISONDUTYDATA branch does.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    private RunTimePermission runTimePermission;
    /**
     * Trip ids reported by the three tabs through the getDataFromFragment callbacks. Each callback
     * replaces its list, so the lists hold only the latest report.
     */
    private ArrayList<Integer> assignTripList = new ArrayList<Integer>();
    private ArrayList<Integer> availableTripList = new ArrayList<Integer>();
    private ArrayList<Integer> reservationTripList = new ArrayList<Integer>();


    /**
     * Filled in setupViewPager with the assigned and available fragments only. onLocationChanged
     * notifies each of them on every non-null fix, so the reservation tab gets no location
     * callbacks.
     */
    private List<DriverLocationChanged> driverLocationChangedListeners;

    /**
     * The order of steps matters. init assigns mDrawerLayout, myPreference, ivProfileImage and
     * appFunction, and the drawer toggle and the permission check below use all of them, so init
     * must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must exist before callServices or getpermission request permissions, and before
        // onRequestPermissionsResult forwards results to it.
        runTimePermission = new RunTimePermission(this);

        init();
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Re-reads the stored unread-message count into the drawer counter each time the
                // drawer closes.
                super.onDrawerClosed(view);
                newMessageDisplay();
                invalidateOptionsMenu();
                syncState();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                new AppFunction(HomeActivity.this).hideSoftKeyboard();
                // Load the profile picture from the stored file path
                if (!(myPreference.getProfilePath().equals(""))) {
                    // The decode is skipped when the stored path is empty. If the file cannot be
                    // read, decodeFile returns null and setImageBitmap(null) clears the image
                    // instead of failing.
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(myPreference.getProfilePath(),bmOptions);
                    ivProfileImage.setImageBitmap(bitmap);
                }
                invalidateOptionsMenu();
                syncState();
            }
        };

        // Registers the toggle as the drawer's listener so the open and close overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Posting syncState runs it after the first layout pass, so the toolbar icon matches the
        // drawer's real state. onPostCreate does the same after state restore.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });


        // If AppFunction's permission check passes, callServices starts at once. Otherwise
        // getpermission asks for coarse and fine location first and calls callServices when they
        // are granted.
        if (appFunction.checkPermission(this)) {
            callServices();
        } else {
            getpermission();
        }


    }

    /**
     * Starts the screen's network and location work. If online, it runs the on-duty check, which
     * starts the profile and reservation chain. It then builds the location client, opens or asks
     * for an active trip, sets the duty switch, and starts the 15-second location loop.
     */
    private void callServices() {
        // Both AppFunction connectivity checks must pass. Otherwise only an alert is shown and no
        // duty state is fetched.
        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
            checkisOnDutyCallAPI();
        } else {
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
        runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
            @Override
            public void permissionGranted() {
                // mGoogleApiClient is built only after location permission is granted and
                // checkPlayServices returns true. If either fails, it stays null and onStart never
                // connects it.
                if (checkPlayServices()) {
                    buildGoogleApiClient();
                }
            }

            @Override
            public void permissionDenied() {
            }
        });

        // Open the active trip passed in with the intent, otherwise ask the server for one.
        Intent intent = getIntent();
        // An isOnDuty extra of true ticks the switch here. The PREF_DRIVER_OFFDUTY check below
        // sets the switch again, so the stored preference decides its final state.
        if (intent != null) {
            if (intent.hasExtra("isOnDuty")) {
                if (intent.getBooleanExtra("isOnDuty", false))
                    switchCompat.setChecked(true);
            }
        }
        // An activeTrip extra holding any id other than "-1" opens the active-trip map at once and
        // skips the server check. Otherwise callForActiveTrip asks the server, and its
        // CHECKACTIVETRIP answer opens the same screen when a trip comes back.
        if (intent != null && intent.hasExtra("activeTrip")
                && !intent.getStringExtra("activeTrip").equalsIgnoreCase("-1")) {
            Intent homeIntent = new Intent(HomeActivity.this, MapActivityParallaxForActivTrip.class);
            homeIntent.putExtra("activeTrip", intent.getStringExtra("activeTrip"));
            startActivity(homeIntent);
        } else {
            callForActiveTrip();
        }
        // Only the exact text "no", in any case, turns the switch on. Any other value, including
        // an empty one, leaves the driver shown as off duty.
        if (myPreference.getData(Constants.PREF_DRIVER_OFFDUTY).equalsIgnoreCase("no")) {
            switchCompat.setChecked(true);

        } else {
            switchCompat.setChecked(false);

        }

        // Sends the stored position straight away for an online driver, instead of waiting for the
        // loop.
        if (myPreference.getISDriverOnline()) {
            callLocationUpdateAPI();
        }
        // Starts the self-rescheduling loop on the main thread. It keeps running until onDestroy
        // removes it.
        mHandler.post(locationRunnable);
    }

    /**
     * Asks for coarse and fine location. On grant it continues into callServices. On denial it
     * records the denial in MyPreference under "Home" and asks again.
     */
    public void getpermission() {
        runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
            @Override
            public void permissionGranted() {
                callServices();
            }

            @Override
            public void permissionDenied() {
                myPreference.setPermissionDenied("Home", "Home");
                getpermission();
            }
        });

    }

    private void permissionsRrequestOncreate() {
        runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
            @Override
            public void permissionGranted() {
                if (appFunction.isConnectingToInternet(HomeActivity.this) && appFunction.isNetworkAvailable(HomeActivity.this)) {
                    checkisOnDutyCallAPI();
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }

                if (myPreference.getISDriverOnline()) {
                    callLocationUpdateAPI();
                }
                mHandler.post(locationRunnable);
            }

            @Override
            public void permissionDenied() {
                permissionsRrequestOncreate();

            }
        });
    }

    /**
     * Runs on the main thread through mHandler. The body sits in a try so an exception cannot skip
     * the postDelayed at the end, which is what keeps the loop alive.
     */
    Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                if (myPreference.getISDriverOnline()) {
                    // Compares the coordinates now in MyPreference with old_latitude and
                    // old_logitude, which callLocationUpdateAPI set to the values it last sent.
                    if (old_latitude != myPreference.getLatitude() || old_logitude != myPreference.getLongitude()) {
                        Log.d("Tag", "Latitude " + old_latitude + " Longitude " + old_logitude);
                        callLocationUpdateAPI();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-posts this runnable 15000 ms later. It sits outside the try, so it runs even
            // after an exception.
            mHandler.postDelayed(this, LOCATION_TIMEINTERVAL);

        }
    };

    /**
     * Posts the stored latitude, longitude and device id with a bearer token. The answer comes
     * back under LOCATIONUPDATE, and onPostResponseComplete acts only on failures.
     */
    public void callLocationUpdateAPI() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
        String updateLocationUrl = Constants.BASE_URL + Constants.UPDATE_LOCATION;
        Map<String, Object> pars = new HashMap<>();
        pars.put("Latitude", "" + myPreference.getLatitude());
        pars.put("Longitude", "" + myPreference.getLongitude());
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        // The old coordinates are recorded before the connectivity check, so they change even when
        // no request goes out.
        old_latitude = myPreference.getLatitude();
        old_logitude = myPreference.getLongitude();

        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
            // Token expiry check in seconds. If the token was stored at 1000 with an expiry of
            // 3600, requests are sent until the clock reaches 4599. From 4600 on, AppFunction's
            // login call runs instead.
            if (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                new PostLibResponse(this, new CommonModel(), this, pars, header, updateLocationUrl, LOCATIONUPDATE, false, true);

                Log.d("Location Update", "Latitude: " + myPreference.getLatitude() + " Longitude: " + myPreference.getLongitude());

            } else {
                // Token renewal is handed to AppFunction with this activity as listener. No
                // location is sent in this round.
                appFunction.callLoginAPI(this, this);
            }
        }
    }

    /**
     * Asks the server whether the driver has a trip in progress. Nothing is sent when offline. A
     * found trip is opened from the CHECKACTIVETRIP branch.
     */
    private void callForActiveTrip() {
        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {

            String activeTripUrl = Constants.BASE_URL + Constants.CheckForActiveTrip;
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            Map<String, String> header = new HashMap<>();
            if (myPreference != null) {
                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                if (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(HomeActivity.this, new ActiveTripDetailModel(), HomeActivity.this, pars,header, activeTripUrl, CHECKACTIVETRIP, false, true);
                } else {
                    appFunction.callLoginAPI(HomeActivity.this, HomeActivity.this);
                }
            }
        }
    }

    /**
     * Handles extras from a notification tapped while this activity already exists. With a
     * trip_id, only type "3" acts, opening the notification map with all extras copied. Without a
     * trip_id, type "2" opens messages, "8" and "9" show the suspension dialog, and "10" shows a
     * plain alert.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            if (b.getString("trip_id") != null) {
                if (b.getString("notification_type").equals("3")) {


                    Intent homeIntent = new Intent(HomeActivity.this, MapActivityParallaxNotification.class);
                    homeIntent.putExtras(intent.getExtras());
                    startActivity(homeIntent);
                }
            } else {
                if (b.getString("notification_type").equals("2")) { // if message comes
                    showMessagesFragment();

                } else if (b.get("notification_type").equals("8")) {
                    // Type "8" marks the driver suspended and turns the duty switch off. Type "9"
                    // clears the suspension but leaves the switch as it is.
                    showDriverSuspendUnsuspendDialog(b.get("notification_type").toString(), b.getString("title"), b.getString("message"));
                    myPreference.setISDriverSuspended(true);
                    switchCompat.setChecked(false);
                } else if (b.get("notification_type").equals("9")) {
                    showDriverSuspendUnsuspendDialog(b.get("notification_type").toString(), b.getString("title"), b.getString("message"));
                    myPreference.setISDriverSuspended(false);
                } else if (b.get("notification_type").equals("10")) {
                    showAlertDialog(intent.getStringExtra("title"), intent.getStringExtra("message"), "Ok");
                }
            }
        }
    }

    /**
     * Any exception thrown while the view tree handles the touch is swallowed, and the event is
     * then reported as not handled (false).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            handled = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
        }
        return handled;
    }

    /**
     * Binds views, wires the drawer items and sets the start-up flags. The listener list is
     * created before setupViewPager because setupViewPager adds the assigned and available
     * fragments to it.
     */
    private void init() {
        myPreference = new MyPreference(this);
        appFunction = new AppFunction(this);
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringTone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        driverLocationChangedListeners = new ArrayList<>();

        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);
        // Keeps pages within two of the current one in memory. With three tabs, that means every
        // tab.
        viewPager.setOffscreenPageLimit(2);

        // The three refresh flags are set to "yes" here. loadFragment, onPause and the push
        // receiver set the same flags.
        myPreference.setISDriverOnTrip(false);
        myPreference.setData("isAppClose", "no");
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");

        view = findViewById(R.id.snackbarPosition);

        tvMenuDriverName = (TextView) findViewById(R.id.tvDriverName_profile);
        tvMenuDriverCompnyName = (TextView) findViewById(R.id.tvCompanyName_profile);
        switchCompat = (SwitchCompat) findViewById(R.id.switchForActionBar);

        // A driver stored as suspended starts with the duty switch off.
        if (myPreference.getISDriverSuspended()) {
            switchCompat.setChecked(false);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        llDrawer = (LinearLayout) findViewById(R.id.llDrawer);
        rlHomeScreen = (RelativeLayout) findViewById(R.id.rlHomeLayout);
        rlDrawerMenuScreen = (RelativeLayout) findViewById(R.id.rlDrawerMenuLayout);

        llHomeMenuDrawer = (LinearLayout) findViewById(R.id.llHomeMenu_drawer);
        llMessageMenuDrawer = (LinearLayout) findViewById(R.id.llMessageMenu_drawer);
        llTripsHistoryDrawer = (LinearLayout) findViewById(R.id.llTripHistory_drawer);
        llProfileDrawwer = (LinearLayout) findViewById(R.id.llProfile_drawer);
        llSettingsDrawer = (LinearLayout) findViewById(R.id.llSettings_drawer);
        ivProfileImage = (CircleImageView) findViewById(R.id.ivProfile_profile);
        tvMessageCounter_drawer = (TextView) findViewById(R.id.tvMessageCounter_drawer);
        llListMenu = (LinearLayout) findViewById(R.id.llListMenu);
        // Setting even an empty click listener makes these views clickable, so taps on them are
        // consumed here instead of passing to views beneath.
        llListMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rlProfileMenu = (RelativeLayout) findViewById(R.id.rlMenuProfile);
        rlProfileMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        /**
         * Setting tabs
         **/
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setSelectedIndicatorColors(Color.parseColor("#F5AF42"));
        tabs.bringToFront();
        // The colorizer returns the tab_indicator color for every position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_indicator);
            }
        });
        tabs.setViewPager(viewPager);
        // Returns from a drawer screen to the tabs: shows the home container, hides the drawer
        // container, restores the toolbar, and closes the drawer if open. It then refreshes the
        // current tab.
        llHomeMenuDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rlHomeScreen.setVisibility(View.VISIBLE);
                rlDrawerMenuScreen.setVisibility(View.GONE);

                showtitlebar();
                if (mDrawerLayout.isDrawerOpen(llDrawer)) {
                    mDrawerLayout.closeDrawer(llDrawer);
                }
                getSupportActionBar().setDisplayShowTitleEnabled(false);

                // getItem returns the stored instance for the position: 0 assigned, 1 available, 2
                // reservation.
                Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());

                // isAppClose is "no" while the tabs are shown. The history, profile and settings
                // items set it to "yes".
                myPreference.setData("isAppClose", "no");
                // The refresh runs before myUIUpdate, on whichever of the three tab types is
                // current. Any other fragment type gets neither call.
                if (fragment instanceof AssignedFragment) {
                    ((AssignedFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                } else if (fragment instanceof AvailableFragment) {
                    ((AvailableFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                } else if (fragment instanceof ReservationFragment) {
                    ((ReservationFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                }

                if (fragment instanceof AssignedFragment) {
                    ((AssignedFragment) fragment).myUIUpdate();
                } else if (fragment instanceof AvailableFragment) {
                    ((AvailableFragment) fragment).myUIUpdate();
                } else if (fragment instanceof ReservationFragment) {
                    ((ReservationFragment) fragment).myUIUpdate();
                }

            }
        });

        llMessageMenuDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMessagesFragment();
            }
        });

        // Opens trip history (loadFragment type 2) in the drawer container. The profile and
        // settings items below do the same with types 3 and 4.
        llTripsHistoryDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                rlHomeScreen.setVisibility(View.GONE);
                rlDrawerMenuScreen.setVisibility(View.VISIBLE);

                if (mDrawerLayout.isDrawerOpen(llDrawer)) {
                    mDrawerLayout.closeDrawer(llDrawer);
                }

                // Set before loadFragment, so the flag already reads "yes" when the new fragment
                // starts.
                myPreference.setData("isAppClose", "yes");
                loadFragment(2);
                // A transparent drawable hides the action bar icon while a drawer screen is shown.
                getSupportActionBar().setIcon(
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            }
        });

        // Opens the profile screen, type 3. That is the only type for which onCreateOptionsMenu
        // inflates the logout and terms menu.
        llProfileDrawwer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                rlHomeScreen.setVisibility(View.GONE);
                rlDrawerMenuScreen.setVisibility(View.VISIBLE);

                if (mDrawerLayout.isDrawerOpen(llDrawer)) {
                    mDrawerLayout.closeDrawer(llDrawer);
                }
                myPreference.setData("isAppClose", "yes");
                loadFragment(3);

                getSupportActionBar().setIcon(
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            }
        });

        // Opens the settings screen, type 4. onOptionsItemSelected can also reload it when
        // SettingNavigation is "Yes".
        llSettingsDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                rlHomeScreen.setVisibility(View.GONE);
                rlDrawerMenuScreen.setVisibility(View.VISIBLE);

                if (mDrawerLayout.isDrawerOpen(llDrawer)) {
                    mDrawerLayout.closeDrawer(llDrawer);
                }

                myPreference.setData("isAppClose", "yes");
                loadFragment(4);
                getSupportActionBar().setIcon(
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            }
        });

        // Badge Implementation
        badge = (ImageView) findViewById(R.id.message_badge);
        badgeCounter = (TextView) findViewById(R.id.message_badge_counter);
        // A tap on the badge opens the same messages screen as the drawer item.
        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showMessagesFragment();
            }
        });

        // Gives the badge views to the message notification manager held by NotificationLocator.
        // The push receiver later calls newMessage on that same manager.
        NotificationAssembler.init(myPreference);
        NotificationLocator.getInstance().getMessageNotificationManager().setBadge(badge, badgeCounter);
    }

    /**
     * Start of the start-up chain. The ISONDUTYDATA answer always calls performProfileAPI, and a
     * successful profile answer calls performAcceptedReservationCallAPI.
     */
    public void checkisOnDutyCallAPI() {

        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
            String postUrl = Constants.BASE_URL + Constants.ISDRIVERONDUTY;

            /*********
             * Passing parameters to service
             ********/
            Map<String, Object> pars = new HashMap<>();
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

            // Same expiry rule as the other requests, with the elapsed seconds narrowed to int
            // before the comparison.
            if ((int) (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                new PostLibResponse(this, new DriverIsOnDutyModel(), this, pars, header, postUrl, ISONDUTYDATA, false, true);
            } else {
                appFunction.callLoginAPI(this, this);
            }
        }
    }

    /**
     * Logout is two requests. This one sets the driver off duty. A successful ONOFFDUTY answer
     * then sends the logout request, and a successful LOGOUT answer clears the token and opens the
     * login screen.
     */
    public void offDutyLogout() {
        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {

            String onOffDutyUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;
            /*********
             * Passing parameters to service
             ********/
            Map<String, Object> pars = new HashMap<>();
            // Sent as the string "false", matching how the other parameters here are passed as
            // strings.
            pars.put("OnDuty", "false");
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

            if (myPreference != null) {
                if (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    // The last two flags are true here, while the location, duty and profile
                    // requests pass false for the first of them.
                    new PostLibResponse(this, new DriverDetailModel(), this, pars, header, onOffDutyUrl, ONOFFDUTY, true, true);
                } else {
                    appFunction.callLoginAPI(this, this);
                }
            }
        }
    }

    /**
     * The order of addFragment calls fixes the tab positions and titles: assigned 0, available 1,
     * reservation 2. Only the first two are registered for location callbacks.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        final AssignedFragment assignedFragment = new AssignedFragment();
        // Registered before being added to the adapter. Once the pager is set, onLocationChanged
        // can reach the fragment even if its view does not exist yet.
        driverLocationChangedListeners.add(assignedFragment);
        pagerAdapter.addFragment(assignedFragment, getResources().getString(R.string.home_tab_assigned));
        final AvailableFragment availableFragment = new AvailableFragment();
        driverLocationChangedListeners.add(availableFragment);
        pagerAdapter.addFragment(availableFragment, getResources().getString(R.string.home_tab_available));
        pagerAdapter.addFragment(new ReservationFragment(), getResources().getString(R.string.home_tab_reservation));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Keeps fragments and titles in two lists that addFragment grows together, so index i in one
     * matches index i in the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored at this index rather than creating one. A position past
            // the list size throws IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends one page. Fragments must be added before setAdapter, since getCount reads the
         * list size.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The home button has two roles. When SettingNavigation is "Yes", it resets the flag and
     * reloads settings. Otherwise it toggles the drawer, and fills in the driver's name just
     * before opening it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (myPreference.getData("SettingNavigation").equals("Yes")) {
                myPreference.setData("SettingNavigation", "No");
                getSupportActionBar().setIcon(
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                loadFragment(4);
            } else {
                if (mDrawerLayout.isDrawerOpen(llDrawer)) {
                    mDrawerLayout.closeDrawer(llDrawer);
                } else {
                    // Built from the first and last names that the PROFILEDATA answer stored.
                    tvMenuDriverName.setText(myPreference.getData("driverFirstName") + " "
                            + myPreference.getData("driverLastName"));
                    mDrawerLayout.openDrawer(llDrawer);
                }
            }
        }
        // Logout and terms return true. The home button and any other id fall to default and
        // return the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.mLogout:
                offDutyLogout();
                // The location tracking service is stopped at once, before the server has answered
                // the off-duty request.
                stopService(new Intent(this, LocationTrackService.class));
                handled = true;
                break;
            case R.id.mTermsCondition_menu:
                startActivity(new Intent(HomeActivity.this, TermsConditionActivity.class));
                break;
            default:
                // Also reached by android.R.id.home after the drawer handling above.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /*********** Color menu item titles black ****************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // CHANGE ACTION BAR ITEMS TEXT COLOR
        // onCreateOptionsMenu is not valid time to change texts color, it
        // should be changed from onPrepareOptionsMenu
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            String title = mi.getTitle().toString();

            Spannable newTitle = new SpannableString(title);
            // The span covers index 0 up to the title length, so the whole title is black.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either end uncolored.
            newTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, newTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(newTitle);

        }
        return true;
    }

    /**
     * Returning true always shows the menu. It has items only on the profile screen (type 3) while
     * the tabs are hidden. invalidateOptionsMenu in onBackPressed rebuilds it empty once the tabs
     * are visible again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (fragmentType == 3) {
            if (rlHomeScreen.getVisibility() != View.VISIBLE) {
                getMenuInflater().inflate(R.menu.actionbar_menu, menu);
            }
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces whatever is in rlDrawerMenuScreen with a new fragment for the type and adds the
     * change to the back stack. For example, loadFragment(3) puts in Profile2Fragment and sets
     * fragmentType to 3. A type outside 1 to 4 still commits an empty transaction with a
     * back-stack entry.
     */
    private void loadFragment(int type) {
        fragmentType = type;
        mFragmentMgr = null;
        mFragmentTransc = null;
        mFragmentMgr = getSupportFragmentManager();
        mFragmentTransc = mFragmentMgr.beginTransaction();
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
       showtitlebar();

        // Only the messages screen dismisses a showing snackbar.
        if (type == 1) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            mFraggmentDrawer = new MessageFragment();
            mFragmentTransc.replace(rlDrawerMenuScreen.getId(), mFraggmentDrawer);
        } else if (type == 2) {

            mFraggmentDrawer = new TripsHistoryFragment();
            mFragmentTransc.replace(rlDrawerMenuScreen.getId(), mFraggmentDrawer);
        } else if (type == 3) {

            mFraggmentDrawer = new Profile2Fragment();
            mFragmentTransc.replace(rlDrawerMenuScreen.getId(), mFraggmentDrawer);
        } else if (type == 4) {
            mFraggmentDrawer = new SettingsFragment();
            mFragmentTransc.replace(rlDrawerMenuScreen.getId(), mFraggmentDrawer);
        }
        // onBackPressed does not call the superclass, so back presses never pop these entries. The
        // fragment stays in the hidden container until the next loadFragment replaces it.
        mFragmentTransc.addToBackStack(null);
        mFragmentTransc.commit();
    }

       /**
        * Shows the display id stored from the profile answer, and makes the message badge and its
        * counter visible.
        */
       private void showtitlebar() {
        setDriverIdOnToolbar(myPreference.getData("displayId"));
        badge.setVisibility(View.VISIBLE);
        badgeCounter.setVisibility(View.VISIBLE);
    }

    public void setAcceptedCounter(int acceptedCounter) {
        this.acceptedCounter = acceptedCounter;
    }

    /**
     * Teardown. The disconnect is guarded because the client may never have been built. The loop
     * is stopped so it cannot keep posting requests after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without this the handler would keep re-posting locationRunnable, which holds a reference
        // to this activity.
        mHandler.removeCallbacks(locationRunnable);
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }

    public void clearCache(Context context) {
        Log.i("TAG", "Clearing Cache.");
        Runtime.getRuntime().gc();
    }

    /**
     * Deletes the app's cache directory tree. Any exception is ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first and stops at the first failure. For a directory holding file a and
     * subdirectory b with file c, it deletes a, then c, then b, then the directory. If c cannot be
     * deleted, it returns false and leaves b and the directory in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            // A plain file is deleted directly.
            return dir.delete();
        } else {
            // Null, or a path that is neither a file nor a directory, such as one that does not
            // exist, returns false.
            return false;
        }
    }

    /**
     * Refreshes the current tab, registers the push receiver, and starts LocationTrackService on
     * every resume. Calling startService again on a running service only delivers another start
     * command.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof AssignedFragment) {
            ((AssignedFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        } else if (fragment instanceof AvailableFragment) {
            ((AvailableFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        } else if (fragment instanceof ReservationFragment) {
            ((ReservationFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
        // The result is not used here. Its side effect is the error dialog, or a toast and finish
        // on an unsupported device.
        checkPlayServices();
        IntentFilter filter = new IntentFilter(getString(R.string.text_message_notification));
        // Paired with the unregister in onPause, so broadcasts reach this screen only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverNotification, filter);
        try {
            // Location updates restart only when the client exists and is connected,
            // mRequestingLocationUpdates is set and the driver is online. The try keeps a failure
            // here from stopping the rest of onResume.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates && myPreference.getISDriverOnline()) {
                startLocationUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (myPreference != null) {
            myPreference = new MyPreference(HomeActivity.this);
        }
        myPreference.setData("appPause", "no");
        myPreference.setData("isAppClose", "no"); // TO maintain app is in
        // background or OnResume

        Intent intent = new Intent(this, LocationTrackService.class);
        // The service is started even for an off-duty driver. It is stopped only from the logout
        // menu item.
        startService(intent);
    }

    /**
     * Requests location permission and, once it is granted, runs setOnResumeData. A denial asks
     * again.
     */
    public void getpermissionOnresume() {
        runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
            @Override
            public void permissionGranted() {
                setOnResumeData();
            }

            @Override
            public void permissionDenied() {
                getpermissionOnresume();
            }
        });

    }

    /**
     * Repeats onResume's refresh, Play services check, receiver registration, location restart,
     * flags and service start, with the location restart outside any try.
     */
    private void setOnResumeData() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof AssignedFragment) {
            ((AssignedFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        } else if (fragment instanceof AvailableFragment) {
            ((AvailableFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        } else if (fragment instanceof ReservationFragment) {
            ((ReservationFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
        checkPlayServices();

        IntentFilter filter = new IntentFilter(getString(R.string.text_message_notification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverNotification, filter);

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mRequestingLocationUpdates && myPreference.getISDriverOnline())
            startLocationUpdates();

        if (myPreference != null) {
            myPreference = new MyPreference(HomeActivity.this);
        }
        myPreference.setData("appPause", "no");
        myPreference.setData("isAppClose", "no"); // TO maintain app is in
        // background or OnResume

        Intent intent = new Intent(this, LocationTrackService.class);
        startService(intent);
    }

    /**
     * Connects only when the client has been built and the stored state says the driver is online.
     * onConnected then creates the location request.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null && myPreference.getISDriverOnline()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the receiver that onResume registered, marks the app as paused and closed in
     * MyPreference, and sets the three tab refresh flags to "yes".
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The receiver must have been registered by onResume before this runs. The two calls are
        // kept in matching lifecycle methods for that reason.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverNotification);

        // onResume sets these flags back to "no".
        myPreference.setData("appPause", "yes");
        myPreference.setData("isAppClose", "yes");
        myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
        myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
        myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
    }

    /**
     * Receiving push messages
     */
    private BroadcastReceiver mMessageReceiverNotification = new BroadcastReceiver() {
        // Sends each push by its notification_type. "2" is a chat message. "3" to "7" go to the
        // current tab. "8" and "9" are suspension changes. "10" is a plain alert. Other values
        // only raise the volume.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The volume change is in its own try, so a refused change does not stop the routing
            // below.
            try {
				/*Raise the ringer volume to its maximum*/
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            } catch (SecurityException e) {

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String notification_type = intent.getStringExtra("notification_type");
            // Whatever fragment the drawer container currently holds, even while that container is
            // hidden.
            Fragment f = getSupportFragmentManager().findFragmentById(rlDrawerMenuScreen.getId());
            if (notification_type.equalsIgnoreCase("2")) {  // Notification for messages

                ringTone.play();
                // While the messages screen is visible, the message is sent on to it as a separate
                // local broadcast. Otherwise the unread count goes up and a dialog shows the text.
                if (f instanceof MessageFragment && rlDrawerMenuScreen.getVisibility() == View.VISIBLE) {
                    Intent intent1 = new Intent(getString(R.string.text_messagescr_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);

                } else {
                    // newMessage is called on the same manager that init gave the badge views to.
                    MessageNotificationManager messageNotificationManager = NotificationLocator.getInstance().getMessageNotificationManager();
                    messageNotificationManager.newMessage();
                    try {
                        Log.d("SHOW NOTIFICATION 1", "SHOW NOTIFICATION 1");
                        String message_type = intent.getStringExtra("type");
                        String message_title;
                        // The type is matched ignoring case. "direct" gives the title "Direct
                        // Message", and any type other than BROADCAST or DIRECT gives "New
                        // Message".
                        if (message_type.equalsIgnoreCase("BROADCAST")) {
                            message_title = "Broadcast Message";
                        } else if (message_type.equalsIgnoreCase("DIRECT")) {
                            message_title = "Direct Message";
                        } else {
                            message_title = "New Message";
                        }

                        appFunction.showMessageNotificationDialog(HomeActivity.this, message_title, intent.getStringExtra("message"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (notification_type.equalsIgnoreCase("3") || notification_type.equalsIgnoreCase("4")) {
                // Types "3" and "4" set every refresh flag to "yes", then send the extras on to
                // the current tab only, under that tab's own action string.
                Fragment f1 = pagerAdapter.getItem(viewPager.getCurrentItem());
                myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
                myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
                myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
                if (f1 instanceof AvailableFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_available_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                } else if (f1 instanceof AssignedFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_assigned_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                } else if (f1 instanceof ReservationFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_reservation_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                }
            } else if (notification_type.equalsIgnoreCase("5") || notification_type.equalsIgnoreCase("6") || notification_type.equalsIgnoreCase("7")) {

                // Types "5" to "7" get the same flags and routing as "3" and "4". The only
                // difference is that the flags are set before the current tab is looked up.
                myPreference.setData(Constants.PREF_ASSIGNED_REFRESH, "yes");
                myPreference.setData(Constants.PREF_AVAILABLE_REFRESH, "yes");
                myPreference.setData(Constants.PREF_RESERVATION_REFRESH, "yes");
                Fragment f1 = pagerAdapter.getItem(viewPager.getCurrentItem());

                if (f1 instanceof AvailableFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_available_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                } else if (f1 instanceof AssignedFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_assigned_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                } else if (f1 instanceof ReservationFragment) {
                    Intent intent1 = new Intent(getString(R.string.text_reservation_notification));
                    intent1.putExtras(intent);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent1);
                }
            } else if (notification_type.equalsIgnoreCase("8") || notification_type.equalsIgnoreCase("9")) {
                // Suspension ("8") and reinstatement ("9") play the ringtone and show the dialog.
                // The dialog method updates the stored suspension state.
                ringTone.play();
                showDriverSuspendUnsuspendDialog(notification_type, intent.getStringExtra("title"), intent.getStringExtra("message"));
            } else if (notification_type.equalsIgnoreCase("10")) {
                // Show Dialog for message
                ringTone.play();
                showAlertDialog(intent.getStringExtra("title"), intent.getStringExtra("message"), "Ok");
            }
        }
    };

    public int getAcceptedCounter() {
        return acceptedCounter;
    }


    /**
     * On the tabs, back marks the app closed and finishes. On a drawer screen it returns to the
     * tabs instead: it restores the toolbar and badge, re-reads the unread count, refreshes the
     * current tab and rebuilds the menu.
     */
    @Override
    public void onBackPressed() {
        try {
            // The try keeps any failure here from crashing the back press. The exception is only
            // printed.
            if (rlHomeScreen.getVisibility() == View.VISIBLE) {
                myPreference.setData("isAppClose", "yes");
                finish();
            } else {
                // Reset so a later home-button press toggles the drawer instead of reopening
                // settings.
                myPreference.setData("isAppClose", "no");
                myPreference.setData("SettingNavigation", "No");
                setDriverIdOnToolbar(myPreference.getData("displayId"));
                badge.setVisibility(View.VISIBLE);
                badgeCounter.setVisibility(View.VISIBLE);
                newMessageDisplay();
                rlDrawerMenuScreen.setVisibility(View.GONE);
                rlHomeScreen.setVisibility(View.VISIBLE);
                Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment instanceof AssignedFragment) {
                    ((AssignedFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                } else if (fragment instanceof AvailableFragment) {
                    ((AvailableFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                } else if (fragment instanceof ReservationFragment) {
                    ((ReservationFragment) fragment).onRefresh(SwipyRefreshLayoutDirection.TOP);
                }
                if (fragment instanceof AssignedFragment) {
                    ((AssignedFragment) fragment).myUIUpdate();
                } else if (fragment instanceof AvailableFragment) {
                    ((AvailableFragment) fragment).myUIUpdate();
                } else if (fragment instanceof ReservationFragment) {
                    ((ReservationFragment) fragment).myUIUpdate();
                }
                // With the tabs visible again, the rebuilt menu has no items, because
                // onCreateOptionsMenu inflates only on a hidden home screen.
                invalidateOptionsMenu();
                pagerAdapter.notifyDataSetChanged();
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the last known fix, if there is one, as decimal strings. If there is no fix and
     * either location provider is off, it asks the user to enable GPS.
     */
    private void displayLocation() {
        try {
            // Throws SecurityException without location permission. The exception is caught and
            // mLastLocation keeps its previous value.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {

            e.printStackTrace();
        }

        // The string form of a double, so a latitude of 12.5 is stored as "12.5".
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();

            myPreference.setLatitude("" + latitude);
            myPreference.setLongitude("" + longitude);
        } else {
            // The GPS dialog opens only when there is no fix and the providers check fails. A null
            // fix with both providers on shows nothing.
            if (!checkLocationServiceON()) {
                showDialogGPS();
            }
        }
    }

    /**
     * Returns true only when both the GPS and the network provider are enabled. GPS on with the
     * network provider off returns false, and the caller then shows the GPS dialog.
     */
    public boolean checkLocationServiceON() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) HomeActivity.this.getSystemService(Context.LOCATION_SERVICE);

        if (lm == null)
            lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // If either isProviderEnabled call throws, its flag stays false.
        if (gps_enabled && network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-cancelable dialog. "Enable" opens the system location settings, "Ignore" only closes
     * it.
     */
    private void showDialogGPS() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Enable GPS");
        builder.setMessage("Please enable GPS");
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                try {
                    // Location updates are requested right after the settings screen is launched,
                    // using the request that onConnected built before this dialog could appear.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    startLocationUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
                .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Registers this activity for connection callbacks and failures. connect returns at once, and
     * onConnected or onConnectionFailed follows later.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Runs on every onConnected. It replaces mLocationRequest and subscribes this activity to
     * updates. If the subscribe fails, the client is asked to reconnect, which leads to
     * onConnected running again.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set together with the intervals, this filters out fixes closer than 100 m to the last
        // one delivered.
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
            mGoogleApiClient.reconnect();
        }
    }

    /**
     * Method to verify google play services on the device
     **/
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable problem shows Play services' own dialog. An
        // unrecoverable one shows a toast and closes this screen, and both cases return false.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG).show();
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
        // Relies on mLocationRequest from createLocationRequest. A missing location permission
        // throws SecurityException, which is printed and ignored.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() throws NoSuchMethodException {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            throw new NoSuchMethodException(
                    "No such method");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the error code, then builds a new client and connects it, replacing the one that
     * failed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Tag", "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
        buildGoogleApiClient();
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // The request must be created before displayLocation. If displayLocation shows the GPS
        // dialog, its "Enable" button calls startLocationUpdates, which needs mLocationRequest.
        createLocationRequest();
        displayLocation();
    }

    /**
     * Connects the same client again after a suspension.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores each fix in MyPreference and notifies the registered tabs. locationRunnable reads
        // the stored strings to decide whether to post them.
        mLastLocation = location;

        // Store the new location and notify listeners
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            myPreference.setLatitude("" + latitude);
            myPreference.setLongitude("" + longitude);

            // Notifies the assigned and available fragments, in the order setupViewPager
            // registered them.
            for (DriverLocationChanged listener : driverLocationChangedListeners) {
                listener.onDriverLocationChanged();
            }
        } else {
            if (!checkLocationServiceON()) {
                showDialogGPS();
            }
        }
    }

    /**
     * Handles every PostLibResponse answer, routed by request code. clsGson is cast to the model
     * passed with that request, so a new request code must be paired with its model type here. A
     * null or unsuccessful model falls to the error handling in each branch.
     */
    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // The answer to a re-login: the token is replaced and the on-duty check is sent again,
        // which restarts the start-up chain.
        if (requestCode == LOGIN_CODE) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {

                // Clears the old token data before storing the new values.
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");

                // Stored in seconds, matching the expiry formula. Stored at 5000 with expires_in
                // 3600, requests use the token until the clock passes 8599.
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTokenAccessType(data.token_type);
                // The duty check is sent here without the expiry test, because the token was just
                // stored.
                if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
                    String postUrl = Constants.BASE_URL + Constants.ISDRIVERONDUTY;

                    /*********
                     * Passing parameters to service
                     ********/
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                    Map<String, String> header = new HashMap<>();
                    if (myPreference != null) {
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        new PostLibResponse(this, new DriverIsOnDutyModel(), this, pars, header, postUrl, ISONDUTYDATA, false, true);
                    }
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        } else if (requestCode == LOCATIONUPDATE) {
            // A successful location update needs no action. On failure, 102 shows the
            // session-expiry dialog, 103 the app-version dialog, and anything else the server's
            // text if it is non-empty, or the common message.
            CommonModel data = (CommonModel) clsGson;
            if (data == null || !data.success) {

                if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    if (data != null && data.data != null && !data.data.equalsIgnoreCase(""))
                        showAlertDialog(getResources().getString(R.string.app_name), data.data, "ok");
                    else
                        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }

        } else if (requestCode == ISONDUTYDATA) {
            // performProfileAPI runs before the result is examined, so the profile request goes
            // out whether or not the duty check succeeded.
            DriverIsOnDutyModel data = (DriverIsOnDutyModel) clsGson;
            performProfileAPI();
            if (data != null && data.success) {

                // data.data is the server's on-duty flag. When it is false, the driver goes
                // offline and the location client disconnects. When it is true, the driver goes
                // online and the client reconnects, which leads to onConnected and a new location
                // request.
                if (!data.data) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");
                    if (getGoogleApiClient() != null) getGoogleApiClient().disconnect();
                } else {
                    myPreference.setISDriverOnline(true);
                    myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
                    if (getGoogleApiClient() != null) getGoogleApiClient().reconnect();
                }
            } else {
                // Session Expired
                if (data != null && data.responseCode == 10) {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_11), "ok");
                }
                // Driver suspend or not
                if (data != null && data.responseCode == 11) {
                    myPreference.setISDriverSuspended(true);
                } else if (data != null && data.responseCode == 101) {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_101), "ok");
                } else if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        } else if (requestCode == ONOFFDUTY) {
            DriverDetailModel data = (DriverDetailModel) clsGson;
            // Only after the off-duty change succeeds is the logout request sent. Response code
            // 12, an active trip, blocks it with an alert.
            if (data != null && data.success) {

                String logoutUrl = Constants.BASE_URL + Constants.DRIVER_LOGOUT;

                /*********
                 * Passing parameters to service
                 ********/
                Map<String, Object> pars = new HashMap<>();
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    new PostLibResponse(this, new CommonModel(), this, pars, header, logoutUrl, LOGOUT, true, true);
                }

            } else {
                // Driver trip is running
                if (data != null && data.responseCode == 12) {
                    appFunction.showAlertDialog("Driver can't change to off duty with an Active Trip", "ok");
                } else if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "Ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }

        } else if (requestCode == LOGOUT) {
            // On a successful logout, the token, its type and its expiry are cleared, the app is
            // marked closed, and the login screen replaces this one. Response code 11 means an
            // active trip and only shows an alert.
            CommonModel data = (CommonModel) clsGson;
            if (data != null && data.success) {

                myPreference.setAuthorizationToken("");
                myPreference.setTokenAccessType("");
                myPreference.setTokenExpireTime(0);
                myPreference.setData("isAppClose", "yes");
                finish();
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));

            } else {
                // Driver trip is running
                if (data != null && data.responseCode == 11) {

                    appFunction.showAlertDialog("Driver can't logout at the moment with an Active Trip", "ok");
                } else if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "Ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");

                }
            }

        } else if (requestCode == PROFILEDATA) {
            // A successful profile answer with data first sends the accepted-reservations request,
            // then stores the driver's name, ids, vehicle type and suspension state. It also
            // writes the display id to the toolbar.
            DriverDetailModel driverData = (DriverDetailModel) clsGson;
            if (driverData != null && driverData.success) {
                if (driverData.data != null) {
                    performAcceptedReservationCallAPI();
                    // set it in mypreference...
                    myPreference.setData("driverFirstName", driverData.data.firstName);
                    myPreference.setData("driverLastName", driverData.data.lastName);
                    myPreference.setData("driverId", "" + driverData.data.id);
                    myPreference.setData(Constants.PREF_DRIVER_VEHICLETYPE, driverData.data.vehicleTypeName);
                    myPreference.setData("displayId", "" + driverData.data.idDisplay);
                    setDriverIdOnToolbar(myPreference.getData("displayId"));
                    myPreference.setISDriverSuspended(driverData.data.suspended);
                }
            } else {
                if (driverData != null && driverData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "Ok");
                } else if (driverData != null && driverData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        } else if (requestCode == CHECKACTIVETRIP) {
            activeData = (ActiveTripDetailModel) clsGson;
            if (activeData != null && activeData.success) {
                // A successful answer with no trip data does nothing, so the driver stays on the
                // tabs.
                if (activeData.data != null) {
                    Intent homeIntent = new Intent(HomeActivity.this, MapActivityParallaxForActivTrip.class);
                    homeIntent.putExtra("activeTrip", "" + activeData.data.id);
                    startActivity(homeIntent);
                }
            } else {
                if (activeData != null && activeData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "Ok");
                } else if (activeData != null && activeData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        } else if (requestCode == ACCRESDATA) {
            // The counter is the size of the returned list. Four accepted reservations set 4, both
            // in the field and in MyPreference.
            AcceptedReservationModel reservedData = (AcceptedReservationModel) clsGson;
            if (reservedData != null && reservedData.success) {
                setAcceptedCounter(reservedData.data.size());
                myPreference.setAcceptedCounter(reservedData.data.size());
            } else {
                if (reservedData != null && reservedData.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_102), "Ok");
                } else if (reservedData != null && reservedData.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name),
                            getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
            }
        }
    }

    /**
     * Only an error body whose JSON message is exactly the authorization-denied text starts a new
     * login. It uses the stored email, password, device token and device id, and the answer
     * arrives under LOGIN_CODE. Any other error is ignored.
     */
    @Override
    public void onPostResponseError(String errorMsg, int requestCode) {
        try {
            JSONObject obj = new JSONObject(errorMsg);
            // A body that is not JSON, or that has no "message" key, throws and is caught below,
            // where it is logged.
            if (obj != null && obj.get("message").equals("Authorization has been denied for this request.")) {
                String postUrl = Constants.BASE_URL + "Login";

                /*********
                 * Passing parameters to service
                 ********/
                Map<String, Object> pars = new HashMap<>();
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                // This overload takes no header map, since the login request carries no bearer
                // token.
                new PostLibResponse(this, new LoginModel(), this, pars, postUrl, LOGIN_CODE, false, true);
            }
        } catch (Throwable tx) {
            Log.e("Tag", "Could not parse malformed JSON: " + errorMsg);
        }
    }

    /**
     * The last step of the start-up chain. Unlike the other requests, it does not check
     * connectivity before the expiry test.
     */
    public void performAcceptedReservationCallAPI() {

        String postUrl = Constants.BASE_URL + Constants.ACCEPTEDRESERVATION_URL;

        /*********
         * Passing parameters to service
         ********/
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

        // The same expiry rule as the other requests: an expired token sends the driver through
        // AppFunction's login call instead.
        if (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
            new PostLibResponse(this, new AcceptedReservationModel(), this, pars, header, postUrl, ACCRESDATA, false, true);
        } else {
            appFunction.callLoginAPI(this, this);
        }
    }

    /**
     * A non-cancelable alert with a single button. It uses the Material light alert theme on
     * Lollipop and later, and the default theme on older versions.
     */
    public void showAlertDialog(String title, final String message, String naturalButtonName) {
        android.app.AlertDialog.Builder alertDialog;
        // Build.VERSION.SDK_INT is compared with LOLLIPOP because
        // Theme_Material_Light_Dialog_Alert exists only from that API level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertDialog = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertDialog = new android.app.AlertDialog.Builder(this);

        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog
                .setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Pressing OK on the session-expiry text (common_102) clears the token and
                        // sends the driver back to the login screen. Any other message, such as an
                        // admin alert or the server's text, keeps the driver on this screen.
                        if (message.equalsIgnoreCase(getResources().getString(R.string.common_102))) {
                            myPreference.setAuthorizationToken("");
                            myPreference.setTokenAccessType("");
                            myPreference.setTokenExpireTime(0);
                            finish();
                            startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                        }
                    }
                });

        alertDialog.show();
    }

    /**
     * A non-cancelable dialog whose only button sends the driver to this app's store listing.
     */
    public void showAppVersionAlertDialog(String title, final String message, String naturalButtonName) {
        android.app.AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertDialog = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog
                .setMessage(message);
        alertDialog.setPositiveButton(naturalButtonName,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // Tries the Play Store app first. If no activity can open that URI,
                            // ActivityNotFoundException triggers the web listing instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

        alertDialog.show();
    }

    /**
     * Shows the title and message in a custom dialog and updates the stored suspension state. Type
     * "8" suspends the driver and turns the duty switch off. Every other type clears the
     * suspension.
     */
    private void showDriverSuspendUnsuspendDialog(String notiType, String title, String msg) {
        try {
            final Dialog suspensionDialog = new Dialog(this);

            suspensionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            suspensionDialog.setContentView(R.layout.dialog_trip_cancled);
            // A fully transparent background, so only the layout's own shape is drawn.
            suspensionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            TextView tvTitle = (TextView) suspensionDialog.findViewById(R.id.tvTitle_dialogTripCancled);
            TextView tvMessage = (TextView) suspensionDialog.findViewById(R.id.tvMessage_dialogTripCancled);

            // Compared ignoring case. Only "8" counts as a suspension, so "9" and any other value
            // are treated as reinstatement.
            if (notiType.equalsIgnoreCase("8")) {
                tvTitle.setText(title);
                tvMessage.setText(msg);
                myPreference.setISDriverSuspended(true);
                switchCompat.setChecked(false);
            } else {
                tvTitle.setText(title);
                tvMessage.setText(msg);
                myPreference.setISDriverSuspended(false);
            }
            suspensionDialog.findViewById(R.id.btOkTripCancled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    suspensionDialog.dismiss();
                }
            });
            suspensionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stored unread count into the shared static Constants.MESSAGE_COUNTER and updates
     * the drawer counter. A count of 3 shows "3", while zero or less clears and hides the view.
     */
    public void newMessageDisplay() {
        if (myPreference != null) {
            // Constants.MESSAGE_COUNTER is static, so any other code reading it sees the value
            // from this call.
            Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
            if (Constants.MESSAGE_COUNTER > 0) {
                if (tvMessageCounter_drawer != null) {
                    tvMessageCounter_drawer.setVisibility(View.VISIBLE);
                    tvMessageCounter_drawer.setText("" + Constants.MESSAGE_COUNTER);
                }
            } else {
                if (tvMessageCounter_drawer != null) {
                    tvMessageCounter_drawer.setText("");
                    tvMessageCounter_drawer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Requests the driver's profile, which is needed for the drawer name and the toolbar id. Its
     * PROFILEDATA answer continues the chain to the accepted reservations.
     */
    public void performProfileAPI() {
        String profileUrl = Constants.BASE_URL + Constants.PROFILE_URL;
        /*********
         * Passing parameters to service
         ********/
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        Map<String, String> header = new HashMap<>();
        if (myPreference != null) {
            header.put("Authorization",
                    "Bearer " + myPreference.getAuthorizationToken());

            if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
                if (System.currentTimeMillis() / 1000L - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
                    new PostLibResponse(this, new DriverDetailModel(), this, pars, header, profileUrl, PROFILEDATA, false, true);
                } else {
                    appFunction.callLoginAPI(this, this);
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are passed to the fragment or the helper that made the request, so
        // its granted or denied listener runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Guarded because a permission result could arrive before onCreate has created the helper.
        if (runTimePermission != null) {
            runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* Sending data from Assigned fragment for those trip which are assigned to driver*/
    @Override
    public void fromAssignedFragment(ArrayList<AcceptedReservationModel.AccReservation> assignTripList) {
        // Clears the list and copies in only the reservation ids, so the list always mirrors the
        // latest report. An empty report leaves it empty.
        this.assignTripList.clear();

        for (AcceptedReservationModel.AccReservation objAccReservation : assignTripList)
            this.assignTripList.add(objAccReservation.id);

    }

    /**
     * Same rule for the available tab: the old ids are dropped, then the new ones are copied in
     * order.
     */
    @Override
    public void fromAvailableFragment(ArrayList<AcceptedReservationModel.AccReservation> availableTripList) {
        this.availableTripList.clear();
        for (AcceptedReservationModel.AccReservation objAccReservation : availableTripList)
            this.availableTripList.add(objAccReservation.id);
    }

    /**
     * Same rule for the reservation tab.
     */
    @Override
    public void fromReservationFragment(ArrayList<AcceptedReservationModel.AccReservation> reservationTripList) {
        this.reservationTripList.clear();
        for (AcceptedReservationModel.AccReservation objAccReservation : reservationTripList)
            this.reservationTripList.add(objAccReservation.id);
    }

    /*
    *  show message from other places
    * */
    private void showMessagesFragment() {
        // Used by the drawer item, the message badge and onNewIntent type "2". Unlike the other
        // drawer screens, it leaves isAppClose unchanged.
        rlHomeScreen.setVisibility(View.GONE);
        rlDrawerMenuScreen.setVisibility(View.VISIBLE);

        if (mDrawerLayout.isDrawerOpen(llDrawer)) {
            mDrawerLayout.closeDrawer(llDrawer);
        }

        // Type 1 also dismisses any snackbar that is showing.
        loadFragment(1);
        getSupportActionBar().setIcon(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    }

    /*
    *  Set Driver id on Toolbar
    * */
    private void setDriverIdOnToolbar(String driverId) {
        // Looks the view up on each call. The value passed in is the display id that the
        // PROFILEDATA answer stored as "displayId".
        TextView driverIdView = (TextView) findViewById(R.id.driver_id);
        driverIdView.setText(driverId);
    }
}
