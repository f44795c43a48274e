/*
 * Posts a parameter map built by the caller to the on-trip endpoint, with an Authorization header
 * made from the stored token. The reply is parsed into a CommonModel and passed to the listener
 * under START_TRIP (5).
 */
package velvilia.com.velvilia.restservices;

import android.content.Context;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Starts the trip with the stored token, without checking its age; the reply reaches the
 * listener as RequestCode.START_TRIP.
 */
public class TripServices {

    private final Context context;
    private final MyPreference preferences;
    private final LibPostListner listener;
    /**
     * Held by reference, so the map's contents at call time are what gets posted.
     */
    private final Map<String, Object> requestParams;

    public TripServices(Context context, MyPreference preferences, AppFunction appFunction,
                        LibPostListner listener, Map<String, Object> requestParams) {
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
        this.requestParams = requestParams;
    }

    /**
     * The token is read when this is called, so a token renewed earlier is used.
     */
    public void startTripWithoutValidation() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + preferences.getAuthorizationToken());
        new PostLibResponse(listener, new CommonModel(), context, requestParams, header,
                Constants.BASE_URL + Constants.TRIP_ONTRIP, RequestCode.START_TRIP.getValue(), true, true);
    }
}
