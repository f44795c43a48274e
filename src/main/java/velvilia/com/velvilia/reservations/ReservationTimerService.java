/*
 * A started, unbound service that runs one countdown at a time on a Handler created with the
 * service. Each start command cancels whatever is pending and then posts a single broadcast,
 * SHOW_BANNER or HIDE_BANNER, after the given number of seconds. Once that broadcast goes out, the
 * service stops itself.
 */
package velvilia.com.velvilia.reservations;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Counts down to the reservation warning: after "CountDownTimeToShow" seconds it broadcasts that
 * the banner is to be shown, after "CountDownTimeToHide" seconds that it is to be hidden.
 */
public class ReservationTimerService extends Service {

    public static final String SHOW_BANNER = "com.velvilia.countdown_show_banner";
    public static final String HIDE_BANNER = "com.velvilia.countdown_hide_banner";

    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Clearing first makes a new start replace the earlier countdown instead of running
            // beside it. If the intent carries neither extra, the only effect is this cancel.
            handler.removeCallbacksAndMessages(null);
            // When both extras are present, only the show countdown runs.
            if (intent.hasExtra("CountDownTimeToShow")) {
                broadcastAfter(SHOW_BANNER, intent.getLongExtra("CountDownTimeToShow", 0));
            } else if (intent.hasExtra("CountDownTimeToHide")) {
                broadcastAfter(HIDE_BANNER, intent.getLongExtra("CountDownTimeToHide", 0));
            }
        }
        // If the process is killed, the service is not restarted, so a countdown still pending is
        // lost.
        return START_NOT_STICKY;
    }

    /**
     * Seconds become milliseconds: 90 gives a delay of 90000 ms. A zero or negative value runs the
     * broadcast as soon as the Handler gets to it.
     */
    private void broadcastAfter(final String action, long seconds) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent(action));
                // Stopping right after the broadcast means one start command yields at most one
                // broadcast.
                stopSelf();
            }
        }, seconds * 1000);
    }

    @Override
    public void onDestroy() {
        // Drops a countdown still queued, so no broadcast is sent after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
