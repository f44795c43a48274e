/*
 * Wires up the notification system once. It builds a TripNotificationManager, registers three
 * handlers under the ids from NotificationConstants, and publishes that manager to the
 * NotificationLocator singleton. It then publishes a MessageNotificationManager built on the given
 * preferences. init must run before any code reads either manager from the locator, because the
 * locator returns null until then. Calling init again replaces both managers with fresh ones,
 * which drops any badge views bound to the old message manager.
 */
package velvilia.com.velvilia.notifications;

import velvilia.com.velvilia.notifications.types.AcceptedByOtherDriverNotification;
import velvilia.com.velvilia.notifications.types.NewTripNotification;
import velvilia.com.velvilia.notifications.types.Notification;
import velvilia.com.velvilia.notifications.types.ReservationWarningNotification;
import velvilia.com.velvilia.util.MyPreference;

public class NotificationAssembler {

	/**
	 * The constructor is private, so the class is only used through the static init.
	 */
	private NotificationAssembler() { }
	
	public static void init(MyPreference preferences) {
		TripNotificationManager tripNotificationManager = new TripNotificationManager();
		
		// 3
		Notification newTripNotification = new NewTripNotification(NotificationConstants.NEW_TRIP_NOTIFICATION_ID);
		// Each handler is built with the same id it is registered under. The handler's own id and
		// the dispatch key therefore cannot drift apart.
		tripNotificationManager.registerNotificationHandler(NotificationConstants.NEW_TRIP_NOTIFICATION_ID, newTripNotification);
		
		// 4
		Notification acceptedByOtherDriverNotification = new AcceptedByOtherDriverNotification(NotificationConstants.ACCEPTED_BY_OTHER_DRIVER_NOTIFICATION_ID);
		tripNotificationManager.registerNotificationHandler(NotificationConstants.ACCEPTED_BY_OTHER_DRIVER_NOTIFICATION_ID, acceptedByOtherDriverNotification);
		
		// Reservation warnings use id 11 and are routed through the same manager as the trip
		// types.
		Notification reservationWarningNotification = new ReservationWarningNotification(NotificationConstants.RESERVATION_WARNING_NOTIFICATION_ID);
		tripNotificationManager.registerNotificationHandler(NotificationConstants.RESERVATION_WARNING_NOTIFICATION_ID, reservationWarningNotification);
		
		NotificationLocator.getInstance().registerTripNotificationManager(tripNotificationManager);
		
		
		// The same preferences object backs the badge counter, so the count persists wherever
		// MyPreference stores it.
		MessageNotificationManager messageNotificationManager = new MessageNotificationManager(preferences);
		NotificationLocator.getInstance().registerMessageNotificationManager(messageNotificationManager);
	}
}
