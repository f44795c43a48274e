/*
 * Routes an incoming notification to the handler registered for its integer type. The manager
 * holds no other state, so it depends entirely on registrations made beforehand, such as those in
 * NotificationAssembler.init.
 */
package velvilia.com.velvilia.notifications;

import android.support.v4.app.FragmentActivity;

import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.MyPreference;

import java.util.HashMap;
import java.util.Map;

public class TripNotificationManager {
	
	/**
	 * Holds one handler per type. Registering the same type again replaces the earlier handler.
	 */
	private Map<Integer, NotificationHandler> mHandlers;
	
	public TripNotificationManager() {
		mHandlers = new HashMap<Integer, NotificationHandler>();
	}
	
	/**
	 * Precondition: the type must already be registered, so callers should check
	 * canHandleNotification first. For an unknown type, get returns null and the call throws
	 * NullPointerException.
	 */
	public void notificationReceived(int notificationType, String tripId, NotificationData notificationData, FragmentActivity activity, MyPreference myPreference, ShowNotificationListener showNotificationListener) {
		NotificationHandler notificationHandler = mHandlers.get(notificationType);
		notificationHandler.handleNotification(tripId, notificationData, activity, myPreference, showNotificationListener);
	}
	
	public void registerNotificationHandler(int notificationType, NotificationHandler notificationHandler) {
		mHandlers.put(notificationType, notificationHandler);
	}

	public boolean canHandleNotification(int notificationType) {
		return mHandlers.containsKey(notificationType);
	}
}
