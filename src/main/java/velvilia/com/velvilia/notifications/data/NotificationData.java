/*
 * Serializable base holding the four display strings shared by both notification subtypes. The
 * subtypes pass them in through this constructor and read them back through the getters.
 */
package velvilia.com.velvilia.notifications.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class NotificationData implements Serializable {
	
	private String tripTime;
	private String vehicleType;
	private String tripStatus;
	private String pickUpPlace;
	
	public NotificationData(String tripTime, String vehicleType, String tripStatus, String pickUpPlace) {
		this.tripTime = tripTime;
		this.vehicleType = vehicleType;
		this.tripStatus = tripStatus;
		this.pickUpPlace = pickUpPlace;
	}
	
	public String getTripTime() {
		return tripTime;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	
	public String getTripStatus() {
		return tripStatus;
	}
	
	/**
	 * Splits the pickup place on commas and prints the parts to standard output, then returns the
	 * field unchanged. For example, "A,B" prints "[A, B]" and returns "A,B". If the field is null,
	 * the split throws NullPointerException.
	 */
	public String getPickUpPlace() {
	    String input = ",";
	    String[] items = pickUpPlace.split(input);
	    List<String> itemList = Arrays.asList(items);
	    System.out.println(itemList);
		return pickUpPlace;
	}
	
	/**
	 * Reads the fields directly, so unlike the subtypes' toString it prints nothing.
	 */
	@Override
	public String toString() {
		return "NotificationData [tripTime=" + tripTime + ", vehicleType=" + vehicleType + ", tripStatus="
				+ tripStatus + ", pickUpPlace=" + pickUpPlace + "]";
	}

}
