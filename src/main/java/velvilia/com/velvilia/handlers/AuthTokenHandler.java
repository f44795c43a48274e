/*
 * Recovers from an expired auth token by logging in again and then replaying the request that
 * failed. handleAuthTokenExpiration starts LoginService with this object as its listener. A
 * successful login stores the new token details in preferences and reissues the saved service call
 * with the saved parameters and the caller's own listener, which then gets that call's result. A
 * null login result or a login error is passed to the caller's listener as an error on the
 * original request's code.
 */
package velvilia.com.velvilia.handlers;

import android.content.Context;
import android.widget.Toast;

import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.LoginService;
import velvilia.com.velvilia.restservices.OnOffDutyService;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.restservices.RestService;
import velvilia.com.velvilia.restservices.TripServices;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.MyPreference;

import com.nornelio.volly.LibPostListner;

import java.util.Map;

public class AuthTokenHandler implements LibPostListner {

    private Context context;
    private MyPreference preferences;
    private AppFunction appFunction;
    private LibPostListner listener;
    private RestService serviceExpired;
    /**
     * The original request's parameters, passed unchanged to the replayed service call.
     */
    Map<String, Object> requestParams;

    public AuthTokenHandler(Context context, MyPreference preferences,
                            AppFunction appFunction, LibPostListner listener,RestService serviceExpired,Map<String, Object> requestParams) {
        this.context = context;
        this.preferences = preferences;
        this.appFunction = appFunction;
        this.listener=listener;
        this.serviceExpired=serviceExpired;
        this.requestParams=requestParams;
    }

    public void handleAuthTokenExpiration() {
        new LoginService(context, preferences, appFunction, this).login();
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // Responses with any other request code are ignored.
        if (requestCode == RequestCode.LOGIN_CODE.getValue()) {
            LoginModel data = (LoginModel) clsGson;
            if (data != null) {
                preferences.setAuthorizationToken(data.access_token);
                preferences.setTokenExpireTime(data.expires_in);
                // Stored as whole seconds, since the milliseconds are divided by 1000 with integer
                // division.
                preferences.setTimeWhenTokenStored(System.currentTimeMillis() / 1000);
                preferences.setTokenAccessType(data.token_type);
                // Runs only after all four token values are stored, so the replayed call sees the
                // new token.
                callExpiredService();

            } else {
                onPostResponseError("", requestCode);
            }
        }
    }

    /**
     * A failed or empty login reaches the caller's listener as an error of the request it made.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        Toast.makeText(context, "Please try again..",Toast.LENGTH_SHORT).show();
        // ON_OFF_DUTY maps to its own request code; any other service, TRIP_ONTRIP included, is
        // reported as START_TRIP.
        listener.onPostResponseError(errorMessage, serviceExpired == RestService.ON_OFF_DUTY
                ? RequestCode.ON_OFF_DUTY.getValue() : RequestCode.START_TRIP.getValue());
    }

    private void callExpiredService(){
        // A service other than these two is not replayed, so the caller's listener gets no
        // callback at all.
        switch (serviceExpired){
            case ON_OFF_DUTY:
                new OnOffDutyService(context, preferences, appFunction, listener,requestParams).onOffDutyWithoutValidation();
                break;

            case TRIP_ONTRIP:
                new TripServices(context,preferences,appFunction,listener,requestParams).startTripWithoutValidation();
                break;

        }
    }

}
