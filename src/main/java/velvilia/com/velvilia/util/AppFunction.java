/*
 * Helpers bound to the Context given at construction, though several methods take their own
 * Context and use that one instead. Every dialog is built through dialogBuilder, and all but the
 * dispatcher-message dialog are non-cancelable, so they close only through their button. The other
 * helpers check the network, location permission and whether a service is running, empty the cache
 * directory, turn coordinates into address text, and run the silent re-login through LoginService.
 */
package velvilia.com.velvilia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nornelio.volly.LibPostListner;
import com.velvilia.driver.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.restservices.LoginService;

/**
 * Helpers shared by the screens: alert dialogs, network and permission checks, the silent
 * re-login, address text.
 */
public class AppFunction {

    /**
     * Used by the methods that take no Context. hideSoftKeyboard casts it to Activity, so it must
     * be one for that call.
     */
    private final Context context;

    public AppFunction(Context context) {
        this.context = context;
    }

    /**
     * On API 21 and later the builder uses the light Material alert theme; older versions get the
     * default dialog theme.
     */
    private static AlertDialog.Builder dialogBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return new AlertDialog.Builder(context);
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise it
     * reports whether that network is connected.
     */
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same check as above, except that it reports whether the active network is available rather
     * than connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /** A plain message with one button that closes it. */
    public void showAlertDialog(String message, String buttonText) {
        // A null listener means the button only dismisses the dialog.
        dialogBuilder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, null).show();
    }

    /**
     * The same message dialog, shown on the given screen; callerType is "a" for an activity, "f" for a fragment.
     * For common_102 (logged in elsewhere) OK ends the session: the token is cleared and the login screen replaces
     * the screen's activity.
     */
    public void showAlertDialog(final String message, String buttonText, final Context context, String callerType) {
        dialogBuilder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the exact common_102 text ends the session; any other message just
                        // closes the dialog.
                        if (message.equals(context.getString(R.string.common_102))) {
                            MyPreference myPreference = new MyPreference(context);
                            // Only the token fields are cleared, so the stored credentials stay
                            // available for the next login.
                            myPreference.setAuthorizationToken("");
                            myPreference.setTokenAccessType("");
                            myPreference.setTokenExpireTime(0);
                            ((Activity) context).finish();
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    }
                }).show();
    }

    /** A message whose button closes the given screen. */
    public void showAlertDialog_finish(String message, String buttonText, final Activity activity, String callerType) {
        dialogBuilder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so the screen is finished only when the
                        // button is pressed.
                        activity.finish();
                    }
                }).show();
    }

    /** The suspended / unsuspended notice. */
    public void showAlertDialog_SS(String title, String message, String buttonText) {
        dialogBuilder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, null).show();
    }

    /** Asks for an update; the button opens the store page of the app. */
    public void showAppVersionAlertDialog_com(final Context context, String title, String message, String buttonText) {
        dialogBuilder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String appPackageName = context.getPackageName();
                        try {
                            // The store app's own link scheme is tried first. If no app handles
                            // it, startActivity throws ActivityNotFoundException and the store's
                            // web page is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }).show();
    }

    /** A message from the dispatcher, received while a screen is open. */
    public void showMessageNotificationDialog(Context context, String title, String message) {
        // Unlike the other dialogs, this one can be cancelled with back or an outside tap.
        dialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Logs in again with the stored credentials; the reply reaches the listener as RequestCode.LOGIN_CODE. */
    public void callLoginAPI(Context context, LibPostListner listener) {
        // A new LoginService is made on each call, so every call sends its own login request.
        new LoginService(context, new MyPreference(context), this, listener).login();
    }

    /** Whether the app may use the location. */
    public boolean checkPermission(Context context) {
        // Only fine location is checked, so a grant of coarse location alone returns false.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Empties the app's cache directory. */
    public void clearDirectory() {
        deleteContents(context.getCacheDir());
    }

    /**
     * Deletes depth-first: a subdirectory's contents go before the subdirectory itself, because
     * File.delete fails on a non-empty directory. listFiles returns null for a plain file, which
     * ends the recursion there. The results of delete are not checked, and the cache directory
     * itself is kept.
     */
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name of each running service. On Android 8.0 and later,
        // getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The first part of an address, up to its first comma. */
    public String displayNewShortAddress(String address) {
        // "12 Main St, Springfield" becomes "12 Main St", and text with no comma is returned
        // whole. A null address throws NullPointerException.
        int comma = address.indexOf(',');
        return comma < 0 ? address : address.substring(0, comma);
    }

    public String displayFullAddress(String address) {
        return address;
    }

    /** The address at a point, or "" when none is found. */
    public String GetAddrress(Context context, double latitude, double longitude) {
        try {
            // Geocoder blocks while it looks up the address. An IOException (for example, no
            // network) or an IllegalArgumentException (a latitude outside -90..90) leads to "".
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                // The address lines are joined with ", ", so "12 Main St" and "Springfield" give
                // "12 Main St, Springfield". A maximum index of -1 skips the loop and returns "".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                }
                return text.toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getStatusBarHeight() {
        // The system dimension is looked up by name, and 0 is returned when it is not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public boolean isValidEmail(String email) {
        // Null or empty input returns false before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void hideSoftKeyboard() {
        // With no focused view, the keyboard is left as it is.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Whether one of the app's screens is in the foreground. */
    public static boolean appInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, in which case the method returns false.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The check needs both a foreground importance and this app's package name as the
                // process name.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
