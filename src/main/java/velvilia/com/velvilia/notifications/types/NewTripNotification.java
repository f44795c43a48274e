/*
 * handleNotification calls itself again after TIME_WAIT_MORE_NEW_TRIPS for as long as shownDialogs
 * holds any dialog. Then, unless appPause is "yes", it shows the right dialog, keeps it under the
 * trip id and starts the TIME_WAIT_UNTIL_DISMISS_DIALOG timer. An answer stops that timer and
 * posts the trip id with a bearer token to the accept or decline path. The reply or its failure
 * then goes through close. Here only close takes entries out of shownDialogs, and it reports only
 * when it finds one, so within this class a trip is reported at most once.
 */
package velvilia.com.velvilia.notifications.types;

import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.dialogs.NewReservationDialogFragment;
import velvilia.com.velvilia.dialogs.NewTripAssignedDialogFragment;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.notifications.AcceptDeclineTripListener;
import velvilia.com.velvilia.notifications.NotificationConstants;
import velvilia.com.velvilia.notifications.ShowNotificationListener;
import velvilia.com.velvilia.notifications.data.NewReservationNotificationData;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * A new trip offer: shows the new-trip or new-reservation dialog, sends the driver's accept or
 * decline, and closes the dialog unanswered after a while. An offer that arrives while another is
 * shown waits for it.
 */
public class NewTripNotification extends Notification {

    /**
     * Created on the constructing thread's looper, where the retries and the timeout run.
     */
    private final Handler handler = new Handler();

    public NewTripNotification(int notificationId) {
        super(notificationId);
    }

    @Override
    public void handleNotification(final String tripId, final NotificationData notificationData, final FragmentActivity activity,
                                   final MyPreference myPreference, final ShowNotificationListener notificationListener) {
        // A dialog for any trip makes this offer wait. It is checked again after each delay with
        // the same arguments, with no limit on the number of tries.
        if (!shownDialogs.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleNotification(tripId, notificationData, activity, myPreference, notificationListener);
                }
            }, NotificationConstants.TIME_WAIT_MORE_NEW_TRIPS);
            return;
        }
        // Home went behind another screen meanwhile, such as the trip just accepted: the offer is
        // not shown there, and the trip stays in the lists that home reloads on its return.
        if (myPreference.getData("appPause").equals("yes")) {
            return;
        }
        // The data's runtime type picks the dialog: reservation data gets the reservation dialog,
        // and all other data gets the new-trip dialog.
        final boolean isReservation = notificationData instanceof NewReservationNotificationData;
        final DialogFragment dialog;
        final Runnable closeUnanswered = new Runnable() {
            @Override
            public void run() {
                // A timeout is reported as not accepted and with no successful reply.
                close(tripId, false, isReservation, false, notificationListener);
            }
        };
        AcceptDeclineTripListener answer = new AcceptDeclineTripListener() {
            @Override
            public void onAcceptTrip() {
                answer(Constants.TRIP_ACCEPT, true);
            }

            @Override
            public void onDeclineTrip() {
                answer(Constants.TRIP_DECLINE, false);
            }

            private void answer(String path, final boolean accepted) {
                // Stops the timeout so that an answer in flight is not also closed as unanswered;
                // the dialog stays kept until the reply comes.
                handler.removeCallbacks(closeUnanswered);
                Map<String, Object> pars = new HashMap<>();
                pars.put("IdTrip", tripId);
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                Map<String, String> header = new HashMap<>();
                // Sends the stored access token in Bearer form.
                header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                // The notification id serves as the request code of the post.
                new PostLibResponse(new LibPostListner() {
                    @Override
                    public void onPostResponseComplete(Object clsGson, int requestCode) {
                        // responseSuccess comes from the server's reply, while accepted reflects
                        // only which button was pressed.
                        close(tripId, accepted, isReservation, ((CommonModel) clsGson).success, notificationListener);
                    }

                    @Override
                    public void onPostResponseError(String errorMessage, int requestCode) {
                        // A failed request still closes the dialog, with responseSuccess false.
                        close(tripId, accepted, isReservation, false, notificationListener);
                    }
                }, new CommonModel(), activity, pars, header, Constants.BASE_URL + path, notificationId, true, true);
            }
        };
        if (isReservation) {
            NewReservationDialogFragment reservationDialog = NewReservationDialogFragment.newInstance(notificationData);
            reservationDialog.setAcceptDeclineTripListener(answer);
            dialog = reservationDialog;
        } else {
            NewTripAssignedDialogFragment tripDialog = NewTripAssignedDialogFragment.newInstance(notificationData);
            tripDialog.setAcceptDeclineTripListener(answer);
            dialog = tripDialog;
        }
        // Kept before showing, so pushes arriving from now on wait and close can find it by trip
        // id.
        shownDialogs.put(tripId, dialog);
        dialog.show(activity.getSupportFragmentManager(), isReservation
                ? NotificationConstants.NEW_RESERVATION_DIALOG_FRAGMENT : NotificationConstants.NEW_TRIP_DIALOG_FRAGMENT);
        notificationListener.newTripNotificationShowed();
        // The timer starts only once the dialog is shown.
        handler.postDelayed(closeUnanswered, NotificationConstants.TIME_WAIT_UNTIL_DISMISS_DIALOG);
    }

    private void close(String tripId, boolean accepted, boolean isReservation, boolean responseSuccess,
                       ShowNotificationListener notificationListener) {
        // Whichever of the timeout and the reply comes second finds no entry and reports nothing.
        DialogFragment dialog = shownDialogs.remove(tripId);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            // The trip id must parse as a decimal int for the report.
            notificationListener.newTripNotificationDismissed(notificationId, accepted, Integer.parseInt(tripId),
                    isReservation, responseSuccess);
        }
    }
}
