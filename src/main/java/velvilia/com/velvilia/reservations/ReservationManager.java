package velvilia.com.velvilia.reservations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import velvilia.com.velvilia.model.AcceptedReservationModel;

/**
 * Tracks the next accepted reservation and tells the listeners when its warning banner is due:
 * the banner shows for the half hour before the reservation.
 */
public class ReservationManager {

    /** Seconds before a reservation that its warning starts. */
    public static final long WARNING_SECONDS = 30 * 60;

    public interface ReservationManagerListener {
        void showReservationWarningBannerAndCloseAfterTime(long timeInterval);

        void showReservationWarningBannerAfterTime(long timeInterval);

        void hideReservationWarningBanner();
    }

    private static final ReservationManager instance = new ReservationManager();

    private final List<ReservationManagerListener> listeners = new ArrayList<>();
    private String reservationId = "";

    public static ReservationManager getInstance() {
        return instance;
    }

    public void addListener(ReservationManagerListener listener) {
        // Adding the same listener twice is a no-op, so each warning reaches each listener once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Id of the reservation being tracked, "" when none. */
    public String getReservationId() {
        return reservationId;
    }

    public void clearReservationId() {
        reservationId = "";
    }

    /** The tracked reservation was cancelled: its warning goes. */
    public void reservationCancelled() {
        clearReservationId();
        // Loops over a copy, so a listener that adds a listener while being called does not break
        // the loop.
        for (ReservationManagerListener listener : new ArrayList<>(listeners)) {
            listener.hideReservationWarningBanner();
        }
    }

    /** Tracks the earliest reservation still to come, replacing the one tracked before. */
    public void scheduleReservationWarnings(AcceptedReservationModel accepted) {
        // Seconds since the epoch, the same unit as the parsed reservation times below.
        long now = System.currentTimeMillis() / 1000;
        AcceptedReservationModel.AccReservation next = null;
        long nextSeconds = 0;
        // A new formatter per call, since SimpleDateFormat keeps state between parses. No zone is
        // set, so dates are read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (AcceptedReservationModel.AccReservation reservation : accepted.data) {
            try {
                // A malformed date, or a null one, only skips that reservation.
                long seconds = format.parse(reservation.reservationDate).getTime() / 1000 - now;
                // Only reservations strictly in the future count. On a tie the first one in the
                // list is kept.
                if (seconds > 0 && (next == null || seconds < nextSeconds)) {
                    next = reservation;
                    nextSeconds = seconds;
                }
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        // With nothing still to come, the banner is hidden and the tracked id cleared, as for a
        // cancellation.
        if (next == null) {
            reservationCancelled();
            return;
        }
        reservationId = String.valueOf(next.id);
        for (ReservationManagerListener listener : new ArrayList<>(listeners)) {
            // Example: at 1200 s away the banner shows now and closes after 1200 s. At 2700 s away
            // it shows after 2700 - 1800 = 900 s.
            if (nextSeconds <= WARNING_SECONDS) {
                listener.showReservationWarningBannerAndCloseAfterTime(nextSeconds);
            } else {
                listener.showReservationWarningBannerAfterTime(nextSeconds - WARNING_SECONDS);
            }
        }
    }
}
