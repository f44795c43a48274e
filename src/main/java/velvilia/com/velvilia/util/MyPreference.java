/*
 * Keeps the driver's session token, duty and trip flags, last coordinates, counters and settings
 * in one private SharedPreferences file, opened once per instance. Each setter writes through
 * edit() and apply(), which update the in-memory map at once and the disk later. A read right
 * after a write therefore sees the new value, even from another instance on the same file.
 * Callers' keys from Constants share the file with the private KEY_ names through getData and
 * setData. Defaults depend on the type: strings read as "", numbers as 0 and flags as false,
 * except where a getter sets its own.
 */
package velvilia.com.velvilia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference class for save and retrieve data: the session, the driver's state and settings,
 * all in one SharedPreferences file.
 */
public class MyPreference {

    /**
     * Every instance opens this same file by name, so values written through one instance are seen
     * by all.
     */
    private static final String PREF_NAME = "driver_preferences";
    private static final String KEY_TOKEN = "authorizationToken";
    private static final String KEY_TOKEN_TYPE = "tokenAccessType";
    private static final String KEY_TOKEN_EXPIRE = "tokenExpireTime";
    private static final String KEY_TOKEN_TIME = "timeWhenTokenStored";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private static final String KEY_ON_TRIP = "isDriverOnTrip";
    private static final String KEY_ONLINE = "isDriverOnline";
    private static final String KEY_SUSPENDED = "isDriverSuspended";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_NEW_MESSAGES = "newMessageCounter";
    private static final String KEY_ACCEPTED = "acceptedCounter";
    private static final String KEY_RESERVATION_DIALOG = "reservationIdShowedDialog";
    private static final String KEY_PROFILE_PATH = "profilePath";
    /**
     * A prefix, not a whole key: setPermissionDenied appends the screen name, so a screen "Map" is
     * stored under "permissionDenied_Map".
     */
    private static final String KEY_PERMISSION_DENIED = "permissionDenied_";

    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Unset keys read as "". */
    public String getData(String key) {
        // Use this only for keys written as strings. Calling getString on a key stored with
        // putInt, putLong or putBoolean, such as the token expiry or the duty flags, throws
        // ClassCastException instead of returning the default.
        return preferences.getString(key, "");
    }

    public void setData(String key, String value) {
        // apply() returns before the disk write finishes. A null value removes the key, so it
        // reads back as "" again.
        preferences.edit().putString(key, value).apply();
    }

    /** The driver's own details, stored with setData. */
    public String getUser(String key) {
        return getData(key);
    }

    public String getAuthorizationToken() {
        return getData(KEY_TOKEN);
    }

    public void setAuthorizationToken(String token) {
        setData(KEY_TOKEN, token);
    }

    public void setTokenAccessType(String tokenType) {
        setData(KEY_TOKEN_TYPE, tokenType);
    }

    /** Seconds the stored token stays valid. */
    public int getTokenExpireTime() {
        // Read together with getTimeWhenTokenStored, and both are in seconds. HomeActivityTest
        // sets the stored time to 0 to make the token look expired.
        return preferences.getInt(KEY_TOKEN_EXPIRE, 0);
    }

    public void setTokenExpireTime(int seconds) {
        preferences.edit().putInt(KEY_TOKEN_EXPIRE, seconds).apply();
    }

    /** Seconds since the epoch when the token was stored. */
    public long getTimeWhenTokenStored() {
        return preferences.getLong(KEY_TOKEN_TIME, 0L);
    }

    public void setTimeWhenTokenStored(long seconds) {
        preferences.edit().putLong(KEY_TOKEN_TIME, seconds).apply();
    }

    /** The push token, sent to the server as notificationToken. */
    public String getDeviceToken() {
        return getData(KEY_DEVICE_TOKEN);
    }

    public void setDeviceToken(String token) {
        setData(KEY_DEVICE_TOKEN, token);
    }

    public boolean getISDriverOnTrip() {
        return preferences.getBoolean(KEY_ON_TRIP, false);
    }

    public void setISDriverOnTrip(boolean onTrip) {
        preferences.edit().putBoolean(KEY_ON_TRIP, onTrip).apply();
    }

    public boolean getISDriverOnline() {
        return preferences.getBoolean(KEY_ONLINE, false);
    }

    public void setISDriverOnline(boolean online) {
        preferences.edit().putBoolean(KEY_ONLINE, online).apply();
    }

    public boolean getISDriverSuspended() {
        return preferences.getBoolean(KEY_SUSPENDED, false);
    }

    public void setISDriverSuspended(boolean suspended) {
        preferences.edit().putBoolean(KEY_SUSPENDED, suspended).apply();
    }

    /** Coordinates are stored as decimal strings; unset reads as "0.0", a number like the rest. */
    public String getLatitude() {
        return preferences.getString(KEY_LATITUDE, "0.0");
    }

    public void setLatitude(String latitude) {
        setData(KEY_LATITUDE, latitude);
    }

    public String getLongitude() {
        return preferences.getString(KEY_LONGITUDE, "0.0");
    }

    public void setLongitude(String longitude) {
        setData(KEY_LONGITUDE, longitude);
    }

    public int getNewMessageCounter() {
        return preferences.getInt(KEY_NEW_MESSAGES, 0);
    }

    public void setNewMessageCounter(int count) {
        preferences.edit().putInt(KEY_NEW_MESSAGES, count).apply();
    }

    public void incrementNewMessageCounter() {
        // Reads, then writes the count plus one. An unset counter reads 0, so the first call
        // stores 1, and 4 becomes 5. Constants.MESSAGE_COUNTER is not touched here.
        setNewMessageCounter(getNewMessageCounter() + 1);
    }

    public int getAcceptedCounter() {
        return preferences.getInt(KEY_ACCEPTED, 0);
    }

    public void setAcceptedCounter(int count) {
        preferences.edit().putInt(KEY_ACCEPTED, count).apply();
    }

    /** Id of the reservation whose warning was last shown; -1 when none. */
    public int getReservationIdShowedDialog() {
        return preferences.getInt(KEY_RESERVATION_DIALOG, -1);
    }

    public void setReservationIdShowedDialog(int reservationId) {
        preferences.edit().putInt(KEY_RESERVATION_DIALOG, reservationId).apply();
    }

    public String getProfilePath() {
        return getData(KEY_PROFILE_PATH);
    }

    public void setProfilePath(String path) {
        setData(KEY_PROFILE_PATH, path);
    }

    /** "Google Maps" (the default) or "Waze". */
    public String getNavigationSetting(String key) {
        // Only the default is fixed here and the key is the caller's. setNavigationSetting stores
        // through setData, so reads and writes both use strings.
        return preferences.getString(key, "Google Maps");
    }

    public void setNavigationSetting(String key, String value) {
        setData(key, value);
    }

    public void setPermissionDenied(String screen, String value) {
        setData(KEY_PERMISSION_DENIED + screen, value);
    }
}
