/*
 * Per-type strategy that TripNotificationManager dispatches to. It receives the trip id, the
 * mapped data, the hosting activity, the preferences and a listener for show and dismiss events.
 */
package velvilia.com.velvilia.notifications;

import android.support.v4.app.FragmentActivity;

import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.MyPreference;

public interface NotificationHandler {
	void handleNotification(String tripId, NotificationData notificationData, FragmentActivity activity, MyPreference myPreference, ShowNotificationListener notificationListener);
}
