/*
 * Holds one active trip's detail with a response code and success flag, with passenger and
 * location objects nested as inner classes.
 */
package velvilia.com.velvilia.model;

import java.io.Serializable;

public class ActiveTripDetailModel {
    public ActiveTripDetailData data;
    public int responseCode;
    public boolean success;

    public class ActiveTripDetailData {
        public String idDisplay;
        public int id;
        public boolean isReservation;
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
         * Numeric status alongside the statusName text above.
         */
        public int statusCode;
        public int idDriver;
        public int idPassenger;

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
