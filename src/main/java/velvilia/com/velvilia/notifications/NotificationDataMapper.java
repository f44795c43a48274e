/*
 * Turns a Bundle of string extras into a display-ready NotificationData through an eagerly created
 * singleton. The "is_reservation" extra chooses the subtype: a reservation gets pickup date and
 * time from "reservation_date", and anything else becomes a plain trip. Both results keep the
 * source Bundle.
 */
package velvilia.com.velvilia.notifications;

import android.os.Bundle;

import velvilia.com.velvilia.notifications.data.NewReservationNotificationData;
import velvilia.com.velvilia.notifications.data.NewTripNotificationData;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.DateUtils;

import com.velvilia.driver.R;
import com.nornelio.app.LibApplication;

public class NotificationDataMapper {

	private static NotificationDataMapper instance = new NotificationDataMapper();
	
	private NotificationDataMapper() { }
	
	public static NotificationDataMapper getInstance() {
		return instance;
	}

	/**
	 * Every key is optional. An absent key leaves its field as the empty string, so the data
	 * objects receive "" rather than null.
	 */
	public NotificationData mapBundleToNotificationData(Bundle bundle) {
		NotificationData notificationData = null;
		
		String tripTime = "";
		String vehicleType = "";
		String tripStatus = "";
		String pickUpPlace = "";
		
		if(bundle.containsKey("creation_date")) {
			// Only the time portion of the creation date is shown as the trip time.
			tripTime = DateUtils.parseTime(bundle.getString("creation_date"));
		}
		
		if(bundle.containsKey("status_name")) {
			tripStatus = getTripStatusNameToDisplay(bundle.getString("status_name"));
		}
		
		if(bundle.containsKey("pickup_location_address")) {
			pickUpPlace = bundle.getString("pickup_location_address");
		}
		
		if(bundle.containsKey("vehicle_type")) {
			// The vehicle type is upper-cased for display, so "sedan" becomes "SEDAN".
			vehicleType = bundle.getString("vehicle_type").toUpperCase();
		}
		
		// Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE" takes
		// the reservation branch, while "1", "yes" or a missing key falls through to the trip
		// branch.
		if(bundle.containsKey("is_reservation") && Boolean.valueOf(bundle.getString("is_reservation"))) {
			String timeToPickUp = "";
			String dateToPickUp = "";
			
			if(bundle.containsKey("reservation_date")) {
				// The pickup time and pickup date are both derived from the one "reservation_date"
				// string.
				timeToPickUp = DateUtils.parseTime(bundle.getString("reservation_date"));
				dateToPickUp = DateUtils.parseCalendarDate(bundle.getString("reservation_date"));
				
			}
			
			if(bundle.containsKey("pickup_location_address")) {
				pickUpPlace = bundle.getString("pickup_location_address");
			}
			
			// The raw bundle is passed along so later code can read extras this mapper does not
			// extract.
			notificationData = new NewReservationNotificationData(tripTime, vehicleType, tripStatus, pickUpPlace, dateToPickUp, timeToPickUp, bundle);
		} else {
			// TODO: make distance & timetopickupplace dynamic...
			notificationData = new NewTripNotificationData(tripTime, vehicleType, tripStatus, pickUpPlace, "10 MIN", "ANYWHERE", bundle);
		}
		
		// Both branches assign notificationData, so the result is never null.
		return notificationData;
	}

	/**
	 * Only "Pending", matched ignoring case, is replaced with the localized active-status string.
	 * Any other status name is shown as received. This needs LibApplication's context to be
	 * available.
	 */
	private String getTripStatusNameToDisplay(String tripStatusName) {
		if("Pending".equalsIgnoreCase(tripStatusName)) {
			return LibApplication.getContext().getResources().getString(R.string.trip_status_active);
		}
		
		return tripStatusName;
	}
}
