package velvilia.com.velvilia.notifications;

public interface ShowNotificationListener {
	void newTripNotificationShowed();
	void newTripNotificationDismissed(int seconds, boolean dismissed, int currentMoreNewTrips, boolean fromReservation, boolean isDismissByUser);
}
