/*
 * NotificationData for reservations. It adds the pickup date and time strings that
 * NotificationDataMapper derives from the reservation date, plus the source Bundle.
 */
package velvilia.com.velvilia.notifications.data;

import android.os.Bundle;

public class NewReservationNotificationData extends NotificationData {
	
	private String dateToPickUp;
	private String timeToPickUp;
	/**
	 * Bundle is marked transient, so Java serialization skips it. After deserialization, getBundle
	 * returns null.
	 */
	private transient Bundle bundle;

	public NewReservationNotificationData(String tripTime, String vehicleType, String tripStatus, String pickUpPlace, String dateToPickUp, String timeToPickUp, Bundle bundle) {
		super(tripTime, vehicleType, tripStatus, pickUpPlace);
		this.dateToPickUp = dateToPickUp;
		this.timeToPickUp = timeToPickUp;
		this.bundle = bundle;
	}

	public String getDateToPickUp() {
		return dateToPickUp;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getTimeToPickUp() {
		return timeToPickUp;
	}
	
	/**
	 * Calls getPickUpPlace, so building this string also prints the split pickup place to standard
	 * output.
	 */
	@Override
	public String toString() {
		return "NewTripNotificationData [tripTime=" + getTripTime() + ", vehicleType=" + getVehicleType() + ", tripStatus="
				+ getTripStatus() + ", pickUpPlace=" + getPickUpPlace() + ", dateToPickUp="
				+ dateToPickUp  + ", timeToPickUp=" + timeToPickUp + ", bundle=" + bundle + "]";
	}
}
