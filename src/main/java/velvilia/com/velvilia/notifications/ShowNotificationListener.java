/*
 * Callbacks reporting when a trip notification appears and when it closes, including its outcome.
 */
package velvilia.com.velvilia.notifications;

public interface ShowNotificationListener {
	void newTripNotificationShowed();
	void newTripNotificationDismissed(int notificationType, boolean accepted, int tripId, boolean isReservation, boolean responseSuccess);
}
