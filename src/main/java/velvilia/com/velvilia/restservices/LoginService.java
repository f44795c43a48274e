/*
 * Builds the password-grant login form from values stored in MyPreference and posts it to the
 * Login endpoint through PostLibResponse, with a fresh LoginModel to receive the reply. The reply
 * or the error comes back only through the caller's listener, tagged with LOGIN_CODE (101). Each
 * call to login sends a new request.
 */
package velvilia.com.velvilia.restservices;

import android.content.Context;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Logs in with the stored credentials; the LoginModel reaches the listener as
 * RequestCode.LOGIN_CODE.
 */
public class LoginService {

    private final Context context;
    private final MyPreference preferences;
    private final LibPostListner listener;

    public LoginService(Context context, MyPreference preferences, AppFunction appFunction, LibPostListner listener) {
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
    }

    public void login() {
        Map<String, Object> pars = new HashMap<>();
        // These keys and values are the same form that LocationTrackService posts when its token
        // is refused.
        pars.put("username", preferences.getData(Constants.PREF_DRIVER_EMAIL));
        pars.put("Password", preferences.getData(Constants.PREF_DRIVER_PASSWORD));
        pars.put("grant_type", "password");
        pars.put("application", "driver");
        pars.put("notificationToken", preferences.getDeviceToken());
        pars.put("platform", Constants.PREF_PLATFORM);
        pars.put("deviceId", preferences.getData(Constants.PREF_DEVICE_ID));
        // The PostLibResponse object is not kept, so the listener callback is the only way to get
        // the answer.
        new PostLibResponse(listener, new LoginModel(), context, pars, Constants.BASE_URL + "Login",
                RequestCode.LOGIN_CODE.getValue(), false, true);
    }
}
