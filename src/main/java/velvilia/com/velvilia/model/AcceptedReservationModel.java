/*
 * Holds a list of accepted reservations with a response code and success flag; every class in it
 * is Serializable, so a whole instance can be serialized together.
 */
package velvilia.com.velvilia.model;

import java.io.Serializable;
import java.util.List;

public class AcceptedReservationModel implements Serializable {
    public List<AccReservation> data;
    public int responseCode;
    public boolean success;

    public class AccReservation implements Serializable {
        public String idDisplay;
        public int id;
        public boolean isReservation;
        public boolean isOwnVehicleType;
        public double distanceToPickupLocation;
        public int timeToPickupLocation;
        public String reservationDate;
        public float initialPrice;
        public String creationDate;
        public String notes;
        public String statusName;
        public String requestorCompany;
        public ClassPassengerDetail passenger;
        public ClassDropOffLocation pickupLocation;
        public ClassDropOffLocation dropoffLocation;
        /**
         * These three start as empty strings and false when an instance is constructed, so they
         * are never null until set.
         */
        public String estimatetime = "";
        public String estimatedistance = "";
        public boolean distanceTimeLoaded = false;

        /**
         * Non-static inner classes: creating one directly needs an instance of the enclosing
         * class.
         */
        public class ClassPassengerDetail implements Serializable {
            public int id;
            public String name;
            public String phone;
        }

        public class ClassDropOffLocation implements Serializable {
            public String address;
            public float geoLatitude;
            public float geoLongitude;
            public int id;
        }
    }
}
