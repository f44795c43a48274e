package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Holds a passenger's favorite routes as a list, each with pickup and dropoff address, latitude
 * and longitude.
 */
public class PassengerFavoriteModel {
    public List<ClassPassengerFavorite> data;
    public int responseCode;
    public boolean success;

    public class ClassPassengerFavorite{
        public int id;
        public String idDisplay;
        public int idPassenger;
        /**
         * Both the pickup and dropoff locations carry their own id.
         */
        public int idPickupLocation;
        public String pickupLocationAddress;
        public float pickupLocationLongitude;
        public float pickupLocationLatitude;
        public int idDropoffLocation;
        public String dropoffLocationAddress;
        public float dropoffLocationLongitude;
        public float dropoffLocationLatitude;
    }
}
