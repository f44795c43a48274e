/*
 * Shared values for the notification code: two wait times, two dialog fragment tags, and the type
 * ids used as handler keys. The fields are static but not final, so any code can reassign them.
 */
package velvilia.com.velvilia.notifications;

public class NotificationConstants {
	public static int TIME_WAIT_MORE_NEW_TRIPS = 3000;
	public static int TIME_WAIT_UNTIL_DISMISS_DIALOG = 10000;
	
	public static String NEW_TRIP_DIALOG_FRAGMENT = "fragment_new_trip";
	public static String NEW_RESERVATION_DIALOG_FRAGMENT = "fragment_new_reservation";
	
	/**
	 * TripNotificationManager looks up handlers by these ids. A type with any other value has no
	 * registered handler.
	 */
	public static int NEW_TRIP_NOTIFICATION_ID = 3;
	public static int ACCEPTED_BY_OTHER_DRIVER_NOTIFICATION_ID = 4;
	public static int RESERVATION_WARNING_NOTIFICATION_ID = 11;
}
