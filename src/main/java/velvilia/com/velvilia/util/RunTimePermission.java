/*
 * Asks only for the permissions not yet held and keeps the listener until the result comes back.
 * The activity must forward its onRequestPermissionsResult here, or the listener is never called.
 */
package velvilia.com.velvilia.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for permissions at run time and tells the listener whether they were granted.
 */
public class RunTimePermission {

    private static final int REQUEST_CODE = 1001;

    public interface RunTimePermissionListener {
        void permissionGranted();

        void permissionDenied();
    }

    private final Activity activity;
    private RunTimePermissionListener listener;

    public RunTimePermission(Activity activity) {
        this.activity = activity;
    }

    /** Grants at once when all are held already, otherwise asks the driver. */
    public void requestPermission(String[] permissions, RunTimePermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.permissionGranted();
        } else {
            // Stored only when a dialog is needed. A second request before the answer replaces it,
            // and only the newer listener hears back.
            this.listener = listener;
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        RunTimePermissionListener current = listener;
        // Cleared before calling out, so a repeated result is ignored and the listener may start a
        // new request.
        listener = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                current.permissionDenied();
                return;
            }
        }
        // An empty result array, as when the request is interrupted, counts as denied, not
        // granted.
        if (grantResults.length > 0) {
            current.permissionGranted();
        } else {
            current.permissionDenied();
        }
    }
}
