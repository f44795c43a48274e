/*
 * NotificationData for ordinary trips. It adds the time and distance to the pickup place and,
 * optionally, the source Bundle. NotificationDataMapper uses the seven-argument constructor and
 * currently passes "10 MIN" as the time and "ANYWHERE" as the distance. Callers using the
 * six-argument constructor get a null bundle.
 */
package velvilia.com.velvilia.notifications.data;

import android.os.Bundle;

public class NewTripNotificationData extends NotificationData  {
	private String timeToPickUpPlace;
	private String distanceToPickUpPlace;
	/**
	 * Like the reservation subtype, the Bundle is transient and is null after Java
	 * deserialization.
	 */
	private transient Bundle bundle;
	
	/**
	 * This constructor leaves bundle null, so getBundle returns null for objects built this way.
	 */
	public NewTripNotificationData(String tripTime, String vehicleType, String tripStatus, String pickUpPlace, String timeToPickUpPlace, String distanceToPickUpPlace) {
		super(tripTime, vehicleType, tripStatus, pickUpPlace);
		this.timeToPickUpPlace = timeToPickUpPlace;
		this.distanceToPickUpPlace = distanceToPickUpPlace;
	}
	
	public NewTripNotificationData(String tripTime, String vehicleType, String tripStatus, String pickUpPlace, String timeToPickUpPlace, String distanceToPickUpPlace, Bundle bundle) {
		super(tripTime, vehicleType, tripStatus, pickUpPlace);
		this.timeToPickUpPlace = timeToPickUpPlace;
		this.distanceToPickUpPlace = distanceToPickUpPlace;
		this.bundle = bundle;
	}

	public String getTimeToPickUpPlace() {
		return timeToPickUpPlace;
	}
	
	public String getDistanceToPickUpPlace() {
		return distanceToPickUpPlace;
	}
	
	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Calls getPickUpPlace, so building this string also triggers its console print.
	 */
	@Override
	public String toString() {
		return "NewTripNotificationData [tripTime=" + getTripTime() + ", vehicleType=" + getVehicleType() + ", tripStatus="
				+ getTripStatus() + ", pickUpPlace=" + getPickUpPlace() + ", timeToPickUpPlace="
				+ timeToPickUpPlace + ", distanceToPickUpPlace=" + distanceToPickUpPlace + ", bundle=" + bundle + "]";
	}
}
