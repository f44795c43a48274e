package velvilia.com.velvilia.notifications.types;

import android.support.v4.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.notifications.NotificationHandler;

/**
 * A kind of trip push, handled while the trip lists are open. The dialogs shown for trips are
 * kept by trip id, so a later push about the same trip can close them.
 */
public abstract class Notification implements NotificationHandler {

    /**
     * Static, so every notification kind shares one map. A push of one kind can close a dialog
     * that another kind opened for the same trip.
     */
    protected static final Map<String, DialogFragment> shownDialogs = new HashMap<>();

    protected final int notificationId;

    public Notification(int notificationId) {
        this.notificationId = notificationId;
    }
}
