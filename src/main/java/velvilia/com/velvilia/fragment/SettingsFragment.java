/*
 * Shows the settings screen and drives the on/off duty switch that lives in the host activity's
 * action bar. init, called from onViewCreated, finds the activity's views, hides the message badge
 * and registers dutyListener. With a network present, that listener posts the switch state to the
 * server; without one, it flips the switch back. Replies return through onPostResponseComplete or
 * onPostResponseError, told apart by the ONOFFDUTY and LOGIN_CODE request codes. A success stores
 * the duty state, a failure reverts the switch with the listener detached, and a refused
 * authorization logs in again with stored credentials and repeats the duty request.
 */
package velvilia.com.velvilia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings screen; opens the navigation settings.
 */
public class SettingsFragment extends Fragment implements LibPostListner {
    private static String TAG = "SettingsFragment";
    /**
     * Static, so every instance shares it; init overwrites it from the host activity each time a
     * view is created.
     */
    private static FragmentManager fragmentManager;
    /**
     * These views belong to the activity, not to fragment_settings, so init finds them through
     * getActivity().
     */
    private TextView tvOnOffActionbar, driver_id;
    private SwitchCompat switchCompat;
    private ImageView message_badge;
    private TextView message_badge_counter;
    private LinearLayout llGPS_settings;
    /**
     * Kept so init can find llGPS_settings in the inflated layout; the onViewCreated parameter
     * shadows it but refers to the same view.
     */
    private View view;
    private RelativeLayout rlHomeScreen, rlDrawerMenuScreen;
    /**
     * Request codes handed to PostLibResponse and passed back to the callbacks, so one callback
     * can tell a duty reply (1) from a login reply (4).
     */
    private int ONOFFDUTY = 1;
    private int LOGIN_CODE = 4;
    private MyPreference myPreference;
    private AppFunction appFunction;
    private AlphaAnimation anim;
    /**
     * Held in a field so the switch can be reverted with the listener detached and then
     * re-attached, and so a fresh login can call it directly.
     */
    private CompoundButton.OnCheckedChangeListener dutyListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init registers the duty listener before anim is built; this works because the listener
        // reads anim only when the switch is toggled later.
        init();

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
    }

    /**
     * Expects the activity to contain the switch, duty label, badge, title and both layouts; a
     * missing one makes findViewById return null and the calls below fail.
     */
    private void init() {
        myPreference = new MyPreference(getActivity());
        appFunction = new AppFunction(getActivity());
        message_badge = (ImageView) getActivity().findViewById(R.id.message_badge);
        message_badge_counter = (TextView) getActivity().findViewById(R.id.message_badge_counter);
        driver_id = (TextView) getActivity().findViewById(R.id.driver_id);
        llGPS_settings = (LinearLayout) view.findViewById(R.id.llGPS_settings);
        fragmentManager = getActivity().getSupportFragmentManager();
        rlHomeScreen = (RelativeLayout) getActivity().findViewById(R.id.rlHomeLayout);
        rlDrawerMenuScreen = (RelativeLayout) getActivity().findViewById(R.id.rlDrawerMenuLayout);
        message_badge.setVisibility(View.INVISIBLE);
        message_badge_counter.setVisibility(View.INVISIBLE);
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);
        driver_id.setText(R.string.menu_setting);

        // The label starts from the switch's current state, because the switch belongs to the
        // activity and may already be on.
        if (switchCompat.isChecked()) {
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));

        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
        }
        // The listener is assigned and registered in one step so the same instance can later be
        // detached and re-attached.
        switchCompat.setOnCheckedChangeListener(dutyListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (appFunction.isConnectingToInternet(getActivity()) && appFunction.isNetworkAvailable(getActivity())) {
                    tvOnOffActionbar.startAnimation(anim);
                    String postUrl = Constants.BASE_URL + Constants.ON_OFF_DUTY_URL;

                    Map<String, Object> pars = new HashMap<String, Object>();
                    // The boolean is sent as text, e.g. turning the switch on sends "true".
                    pars.put("OnDuty", "" + isChecked);
                    pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                    Map<String, String> header = new HashMap<String, String>();
                    if (myPreference != null) {
                        // The stored token goes in a bearer header; if the server denies it,
                        // onPostResponseError logs in again and repeats this request.
                        header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                        new PostLibResponse(SettingsFragment.this, new DriverDetailModel(), getActivity(),
                                pars, header, postUrl, ONOFFDUTY, true, true);
                    }
                    // The label changes at once, before any reply arrives.
                    if (isChecked) {
                        tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                    } else {
                        tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                    }
                } else {
                    // Puts the switch back where it was. CompoundButton skips listeners for a
                    // setChecked made while it is already notifying, so this does not re-enter the
                    // listener.
                    if (isChecked) {
                        switchCompat.setChecked(false);
                    } else {
                        switchCompat.setChecked(true);
                    }

                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");

                }
            }
        });

        //click on the setting and move to next fragment.
        llGPS_settings.setOnClickListener(new View.OnClickListener()

                                          {
                                              @Override
                                              public void onClick(View v) {
                                                  // The drawer layout's id is the container for the
                                                  // next fragment; replace removes any fragment
                                                  // already there, and no back stack entry is added.
                                                  rlHomeScreen.setVisibility(View.GONE);
                                                  rlDrawerMenuScreen.setVisibility(View.VISIBLE);
                                                  fragmentManager.beginTransaction().
                                                          replace(rlDrawerMenuScreen.getId
                                                                          (),
                                                                  new SettingsNavigationFragment
                                                                          ()).commit();
                                              }
                                          }

        );
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (getActivity() == null) {
            return; // the app was closed before the reply; the home screen asks the server when it opens again
        }
        if (requestCode == ONOFFDUTY) {
            DriverDetailModel data = (DriverDetailModel) clsGson;
            // The switch state at reply time picks the branch: off means the request took the
            // driver off duty, on means it put them on duty.
            if (data != null && data.success && !switchCompat.isChecked()) {


                // The duty state is stored twice, as the text "yes"/"no" and as the online flag.
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");

                myPreference.setISDriverOnline(false);
                // Without location permission, LocationOffActivity opens instead; with it, going
                // off duty disconnects the activity's API client.
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
                }

            } else if (data != null && data.success && switchCompat.isChecked()) {
                // The mirror of the off-duty branch: it stores "no", sets the online flag and
                // reconnects the client.
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
                myPreference.setISDriverOnline(true);
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
                }
            } else if (data == null || !data.success) {
                switchCompat.setOnCheckedChangeListener(null); // the revert below must not send a new duty request
                // Reverts by flipping. If the switch is on now, the refused request asked to go on
                // duty, so the switch goes off and the online flag follows.
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                // Code 11 forces the switch off however it was reverted and sets the suspended
                // flag. Codes 12, 102 and 103 show their own messages, and any other code or a
                // null reply shows the common message.
                if (data != null && data.responseCode == 11) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverSuspended(true);
                } else if (data != null && data.responseCode == 12) {
                    appFunction.showAlertDialog("A driver can’t change status of duty with an active trip", "ok");
                } else if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
                // Re-attached only after every setChecked above, so none of those changes posted a
                // request.
                switchCompat.setOnCheckedChangeListener(dutyListener);
            }
        } else if (requestCode == LOGIN_CODE) {
            // A LOGIN_CODE reply comes only from the re-login started in onPostResponseError.
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                // Stored in whole seconds, e.g. 12,345,678 ms becomes 12,345.
                myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTokenAccessType(data.token_type);
                // the duty change refused for the old token is made again with the new one
                dutyListener.onCheckedChanged(switchCompat, switchCompat.isChecked());
            }
        }

    }

    public void showAlertDialog(String message, String naturalButtonName) {
        // Forwards to the AppFunction overload that also takes the activity and the flag "f".
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }


    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        if (getActivity() == null) {
            return; // the app was closed before the reply; the home screen asks the server when it opens again
        }
        try {
            // Empty or non-JSON text throws here, and a JSON object with no "message" key throws
            // from get; both cases land in the catch.
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null && obj.get("message") != null
                    && obj.get("message").equals("Authorization has been denied for this request.")) {
                // Logs in again with the stored email and password. The reply comes back as
                // LOGIN_CODE, and on success the duty request is repeated. The switch is not
                // reverted on this path.
                String postUrl = Constants.BASE_URL + "Login";
                Map<String, Object> pars = new HashMap<String, Object>();
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                new PostLibResponse(this, new LoginModel(), getActivity(),
                        pars, postUrl, LOGIN_CODE, false, true);

            } else {
                onPostResponseError("", requestCode); // any other error is undone like one without a readable reply
            }
        } catch (Throwable e) {
            // Reached for every error except the authorization one, either directly or through the
            // "" call above. Only a duty request is reverted; a failed login only logs.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                switchCompat.setOnCheckedChangeListener(dutyListener);
            }
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears a directory through AppFunction and asks for garbage collection as the fragment
        // is destroyed.
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }


}
