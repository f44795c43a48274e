package velvilia.com.velvilia.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velvilia.driver.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles a wakeful push intent on the IntentService worker thread, one intent at a time.
 */
public class GCMNotificationIntentService extends IntentService {
	// Sets an ID for the notification, so it can be updated
	public static int NOTIFICATION_ID = 1;
	private NotificationCompat.Builder builder;

	public static final String TAG = "GCMNotificationIntentService";

	private NotificationManager mNotificationManager;

	private Bundle extras;

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getExtras() can return null, in which case the isEmpty() call below throws.
		extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		gcm.getMessageType(intent);

		// isEmpty() forces the Bundle to unparcel its contents; the empty block is kept for that
		// side effect alone.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Broadcasts the received code locally.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getString(R.string.app_name));
		intent.putExtra("code", extras.getString("code"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		Intent PickIntent = new Intent(getString(R.string.app_name));
		LocalBroadcastManager.getInstance(this).sendBroadcast(PickIntent);
	}

}
