/*
 * Process-wide registry holding one trip manager and one message manager.
 * NotificationAssembler.init fills it, and other code reads from it through getInstance. Both
 * getters return null until the matching register call has run, and a later register call replaces
 * the earlier manager.
 */
package velvilia.com.velvilia.notifications;

public class NotificationLocator {
	
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static NotificationLocator instance = new NotificationLocator();
	
	private TripNotificationManager tripNotificationManager;
	private MessageNotificationManager messageNotificationManager;

	private NotificationLocator() {
	}
	
	public static NotificationLocator getInstance() {
		return instance;
	}
	
	public void registerTripNotificationManager(TripNotificationManager tripNotificationManager) {
		this.tripNotificationManager = tripNotificationManager;
	}

	public TripNotificationManager getTripNotificationManager() {
		return tripNotificationManager;
	}
	
	public void registerMessageNotificationManager(MessageNotificationManager messageNotificationManager) {
		this.messageNotificationManager = messageNotificationManager;
	}
	
	public MessageNotificationManager getMessageNotificationManager() {
		return messageNotificationManager;
	}
}
