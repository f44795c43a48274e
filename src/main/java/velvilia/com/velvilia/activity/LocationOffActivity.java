/*
 * Keeps the driver here until location may be used. The button asks for coarse and fine location
 * through RunTimePermission, which learns the outcome from the results this activity forwards to
 * it. The screen finishes when the grant comes back, and on any resume once AppFunction's
 * permission check passes.
 */
package velvilia.com.velvilia.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvilia.driver.R;

import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.RunTimePermission;

/**
 * Shown while the app may not use the location: asks the driver to allow it, and closes once it
 * is allowed.
 */
public class LocationOffActivity extends AppCompatActivity {

    /**
     * Kept as a field so the forwarded results reach the same helper that made the request.
     */
    private RunTimePermission runTimePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_off);
        runTimePermission = new RunTimePermission(this);
        findViewById(R.id.btnAllowLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runTimePermission.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, new RunTimePermission.RunTimePermissionListener() {
                    @Override
                    public void permissionGranted() {
                        // Allowed straight from the system prompt: nothing is left to ask, so the
                        // screen closes.
                        finish();
                    }

                    @Override
                    public void permissionDenied() {
                        // Refused for good: the app's settings page is where it can still be allowed.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the settings page, so allowing location there closes this
        // screen without another tap.
        if (new AppFunction(this).checkPermission(this)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the outcome to the helper that asked, so its granted or denied callback can run.
        runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
