/*
 * Two no-argument callbacks: one for accepting a trip and one for declining it.
 */
package velvilia.com.velvilia.notifications;

public interface AcceptDeclineTripListener {
	void onAcceptTrip();
	void onDeclineTrip();
}
