/*
 * Takes each incoming push as a Bundle and turns it into local broadcasts, a system notification,
 * or changes to stored preferences, depending on the stored on-trip flag and the push's
 * notification_type string. onMessageReceived is the only entry point: it fills the context and
 * preference fields that sendNotification and the broadcast helpers later rely on. While the
 * driver is on a trip, every type except 3, 8 and 9 is broadcast to in-app receivers through
 * LocalBroadcastManager, and a system notification is added only when AppFunction reports the app
 * is not in the foreground. Off trip, a push becomes either a message broadcast or, when a login
 * token is stored, a system notification.
 */
package velvilia.com.velvilia.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.LoginActivity;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Set from getApplicationContext at the start of every onMessageReceived; sendNotification
     * reads it to decode the large icon, so it must only run after that assignment.
     */
    Context context;
    /**
     * Rebuilt for each push, so every message reads the currently stored on-trip flag, token and
     * counters.
     */
    private MyPreference myPreference;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("onMessageReceived",
                data.toString() + "");
        String message = data.getString("message");
        Log.d(TAG, "From: " + from + "message " + message);
        Log.d(TAG, "Trip ID: " + data.getString("trip_id"));
        Log.d("Tag>", "data " + data.toString());
        context = getApplicationContext();
        myPreference = new MyPreference(
                getApplicationContext());
        Log.d("Tag>", "isDriverOnTrip " + myPreference.getISDriverOnTrip());
        if (myPreference.getISDriverOnTrip()) {
            // Each push is expected to carry notification_type as a string; Bundle.getString
            // returns null for a missing key, and each equalsIgnoreCase call on it would then
            // throw.
            if(data.getString("notification_type").equalsIgnoreCase("2")) {
                // The counter is read from preferences, raised by one and written back, and also
                // left in the static Constants field; for example, a stored 4 becomes 5 in both
                // places.
                Constants.MESSAGE_COUNTER = myPreference.getNewMessageCounter();
                Constants.MESSAGE_COUNTER = Constants.MESSAGE_COUNTER + 1;
                myPreference.setNewMessageCounter(Constants.MESSAGE_COUNTER);
                buildNotification(data);
            }
                // Types 3, 8 and 9 get no broadcast while on trip. A type-2 push was broadcast
                // above, so it is not broadcast again here.
                if (!data.getString("notification_type").equalsIgnoreCase("3") && !data.getString("notification_type").equalsIgnoreCase("8") && !data.getString("notification_type").equalsIgnoreCase("9")) {
                    // Types 5 and 6 never raise a system notification here; the others do only
                    // while the app is in the background. For example, type 4 in the background
                    // gets sendNotification and then buildNotification, while type 2 in the
                    // background gets the counter, one broadcast and a system notification.
                    if (!data.getString("notification_type").equalsIgnoreCase("5") && !data.getString("notification_type").equalsIgnoreCase("6")) {
                        if (!AppFunction.appInForeground(this)) {
                            sendNotification(data);
                        }
                    }
                    if (!data.getString("notification_type").equalsIgnoreCase("2")) {
                        buildNotification(data);
                    }
                }

        } else {
            // When the stored isAppClose value is "no" in any case, the push only goes out as a
            // message broadcast, with no system notification and no token check.
            if (myPreference.getData("isAppClose").equalsIgnoreCase("no")){
                buildMessageNotification(data);
            }else {
                // With an empty stored token the push is dropped entirely: no broadcast, no
                // notification, no suspended-flag change.
                if (!myPreference.getAuthorizationToken().equalsIgnoreCase("")) {

                    // Type 8 sets the stored suspended flag and type 9 clears it; both still go on
                    // to show a system notification.
                    if (data.getString("notification_type").equalsIgnoreCase("8")) {
                        myPreference.setISDriverSuspended(true);
                    } else if (data.getString("notification_type").equalsIgnoreCase("9")) {
                        myPreference.setISDriverSuspended(false);
                    }
                    sendNotification(data);
                }
            }
        }
    }

    /**
     * Types 0 and 1 open LoginActivity and every other type opens HomeActivity. FLAG_ONE_SHOT lets
     * the PendingIntent fire once; FLAG_UPDATE_CURRENT gives it this push's extras, as the
     * notification it belongs to replaces the previous one.
     */
    private void sendNotification(Bundle data) {
        final PendingIntent pendingIntent;
        if (data.getString("notification_type").equalsIgnoreCase("0") || data.getString("notification_type").equalsIgnoreCase("1")){
            pendingIntent = PendingIntent.getActivity(this, 0, generateLoginIntent(data), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, generateIntent(data), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        String title = "";
        // An empty title falls back to the app name. A missing title key gives null, and the call
        // would throw.
        if (data.getString("title").equalsIgnoreCase("")) {
            title = getResources().getString(R.string.app_name);
        } else {
            title = data.getString("title");
        }
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(data.getString("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Both branches set the same small and large icons; Lollipop and newer additionally get
        // the yellow accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.noti_icon);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_icon));
            notificationBuilder.setColor(getResources().getColor(R.color.color_yellow));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.noti_icon);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_icon));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Constants.UNIQUE_INT_PER_CALL = Constants.UNIQUE_INT_PER_CALL + 1;
        notificationManager.notify(0, notificationBuilder.build());
    }

    private Intent generateIntent(Bundle data) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Together with SINGLE_TOP, a HomeActivity already in the task is reused: activities above
        // it are finished and it gets this intent through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);
        // putExtras copies every push string, and this then replaces is_reservation with a
        // boolean: "true" in any case gives true, anything else or a missing key gives false, so
        // readers must use getBooleanExtra.
        intent.putExtra("is_reservation", Boolean.parseBoolean(data.getString("is_reservation")));
        intent.putExtra("trip_id", data.getString("trip_id"));
        return intent;
    }

    private Intent generateLoginIntent(Bundle data) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Same reuse behavior as generateIntent, for LoginActivity; no push extras are attached to
        // this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void buildNotification(Bundle data) {
        boolean foreground = true;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // No running task (no screen of the app open) counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        if (runningTaskInfo.isEmpty() || !runningTaskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getPackageName().toString())) {
            foreground = false;
        }
        // The action is the text of the text_map_notification resource, so only receivers
        // registered with LocalBroadcastManager in this process for that exact action receive it.
        Intent intent = new Intent(getString(R.string.text_map_notification));
        // add data
        intent.putExtras(data);
        intent.putExtra("notification_type", data.getString("notification_type"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void buildMessageNotification(Bundle data) {
        boolean foreground = true;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        if (runningTaskInfo.isEmpty() || !runningTaskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getPackageName().toString())) {
            foreground = false;
        }
        // Uses a separate action from buildNotification; notification_type reaches receivers only
        // through the putExtras copy.
        Intent intent = new Intent(getString(R.string.text_message_notification));
        // add data
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
