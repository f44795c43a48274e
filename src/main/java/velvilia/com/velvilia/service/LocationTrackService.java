/*
 * Tracks the driver's location in the background and reports it to the server. In onCreate the
 * service registers itself for GPS and network updates, and each fix is stored as text in
 * MyPreference. While the driver is marked online, the fix is also posted with the stored bearer
 * token under LOCATIONUPDATE. A failed post whose JSON message says authorization was denied
 * starts a login post under LOGIN_CODE. A successful login reply stores the new token, its expiry,
 * its type and the time it was stored, so the posts that follow read the new token.
 */
package velvilia.com.velvilia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponseLocationService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LocationTrackModel;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Tracks the driver in the background: stores each fix and, while the driver is online, posts it
 * to the server. A refused token is renewed with the stored credentials.
 */
public class LocationTrackService extends Service implements LocationListener, LibPostListner {

    /**
     * The minimum gap between updates is 15000 ms, and a minimum distance of 0 means updates
     * arrive even when the driver has not moved.
     */
    private static final long LOCATION_INTERVAL = 15000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * These codes only tell this service's own two requests apart. The value 2 here is not
     * RequestCode.LOGIN_CODE (101).
     */
    private int LOCATIONUPDATE = 1;
    private int LOGIN_CODE = 2;
    private LocationManager locationManager;
    private MyPreference myPreference;

    @Override
    public void onCreate() {
        super.onCreate();
        myPreference = new MyPreference(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are registered, so fixes from either can arrive, interleaved, through the
        // same callback.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, this);
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: this provider is left out.
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops location callbacks from reaching the service after it is destroyed.
        locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored as strings, and the post below reads those strings back, so the server
        // receives the text form.
        myPreference.setLatitude("" + location.getLatitude());
        myPreference.setLongitude("" + location.getLongitude());
        // While the driver is offline, the fix is still stored but not sent.
        if (myPreference.getISDriverOnline()) {
            Map<String, Object> pars = new HashMap<>();
            pars.put("Latitude", myPreference.getLatitude());
            pars.put("Longitude", myPreference.getLongitude());
            pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
            new PostLibResponseLocationService(this, new CommonModel(), this, pars, header,
                    Constants.BASE_URL + Constants.UPDATE_LOCATION, LOCATIONUPDATE);
        }
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        // Only login replies are acted on. Replies to location posts, and empty replies, are
        // ignored.
        if (requestCode == LOGIN_CODE && clsGson != null) {
            LocationTrackModel data = (LocationTrackModel) clsGson;
            // The storage time is saved in seconds since the epoch.
            myPreference.setTimeWhenTokenStored(System.currentTimeMillis() / 1000L);
            myPreference.setAuthorizationToken(data.access_token);
            myPreference.setTokenExpireTime(data.expires_in);
            myPreference.setTokenAccessType(data.token_type);
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        try {
            // The error text must be a JSON object with a "message" field; otherwise the exception
            // is swallowed below. The check runs for failures of either request code.
            if (new JSONObject(errorMessage).get("message").equals("Authorization has been denied for this request.")) {
                Map<String, Object> pars = new HashMap<>();
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                // The login post carries no Authorization header, and its reply comes back to
                // onPostResponseComplete as LOGIN_CODE.
                new PostLibResponseLocationService(this, new LocationTrackModel(), this, pars,
                        Constants.BASE_URL + "Login", LOGIN_CODE);
            }
        } catch (Exception e) {
            // Not the refused-token reply: the next fix is posted as usual.
        }
    }

    /**
     * Changes in provider state are ignored; the registration made in onCreate stays as it is.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
