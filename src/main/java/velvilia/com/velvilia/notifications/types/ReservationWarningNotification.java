/*
 * Handles a reservation-warning push by passing its own notification id and the trip id to the
 * listener's newTripNotificationDismissed, together with fixed flags. It does nothing else: it
 * shows no dialog and does not touch the shared dialog map.
 */
package velvilia.com.velvilia.notifications.types;

import android.support.v4.app.FragmentActivity;

import velvilia.com.velvilia.notifications.ShowNotificationListener;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.MyPreference;

/**
 * An accepted reservation is coming up: the listener shows its warning banner.
 */
public class ReservationWarningNotification extends Notification {

    public ReservationWarningNotification(int notificationId) {
        super(notificationId);
    }

    @Override
    public void handleNotification(String tripId, NotificationData notificationData, FragmentActivity activity,
                                   MyPreference myPreference, ShowNotificationListener notificationListener) {
        // tripId must be a plain decimal number: "42" is passed as 42, while "T42" makes
        // Integer.parseInt throw NumberFormatException before the listener is called.
        notificationListener.newTripNotificationDismissed(notificationId, false, Integer.parseInt(tripId), true, false);
    }
}
