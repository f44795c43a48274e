/*
 * Closes the offer dialog kept for the trip named in the push. The listener is told the offer was
 * not accepted, was not a reservation and got no successful reply.
 */
package velvilia.com.velvilia.notifications.types;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import velvilia.com.velvilia.notifications.ShowNotificationListener;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Another driver took the trip: its offer dialog, if shown, closes.
 */
public class AcceptedByOtherDriverNotification extends Notification {

    public AcceptedByOtherDriverNotification(int notificationId) {
        super(notificationId);
    }

    @Override
    public void handleNotification(String tripId, NotificationData notificationData, FragmentActivity activity,
                                   MyPreference myPreference, ShowNotificationListener notificationListener) {
        // When no dialog is kept under this trip id, nothing is dismissed or reported.
        DialogFragment dialog = shownDialogs.remove(tripId);
        if (dialog != null) {
            // Allowing state loss lets the dismissal go through even after the activity has saved
            // its state.
            dialog.dismissAllowingStateLoss();
            // The trip id must parse as a decimal int for the report.
            notificationListener.newTripNotificationDismissed(notificationId, false, Integer.parseInt(tripId), false, false);
        }
    }
}
