/*
 * Posts a parameter map built by the caller to the on/off-duty endpoint, with an Authorization
 * header made from the stored token. The reply is parsed into a DriverDetailModel and passed to
 * the listener under ON_OFF_DUTY (1).
 */
package velvilia.com.velvilia.restservices;

import android.content.Context;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Sends the duty change with the stored token, without checking its age; the reply reaches the
 * listener as RequestCode.ON_OFF_DUTY.
 */
public class OnOffDutyService {

    private final Context context;
    private final MyPreference preferences;
    private final LibPostListner listener;
    /**
     * Kept by reference, so changes the caller makes to the map before onOffDutyWithoutValidation
     * runs are included in the post.
     */
    private final Map<String, Object> requestParams;

    public OnOffDutyService(Context context, MyPreference preferences, AppFunction appFunction,
                            LibPostListner listener, Map<String, Object> requestParams) {
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
        this.requestParams = requestParams;
    }

    /**
     * Each call sends a new request with the same map and reads the token at the time of the call.
     */
    public void onOffDutyWithoutValidation() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + preferences.getAuthorizationToken());
        new PostLibResponse(listener, new DriverDetailModel(), context, requestParams, header,
                Constants.BASE_URL + Constants.ON_OFF_DUTY_URL, RequestCode.ON_OFF_DUTY.getValue(), false, true);
    }
}
