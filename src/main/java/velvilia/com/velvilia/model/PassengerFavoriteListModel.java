package velvilia.com.velvilia.model;

/**
 * Response whose data is a single favorite route object, not a list.
 */
public class PassengerFavoriteListModel {
    public int responseCode;
    public FavoriteListModel data;
    public boolean success;

    /**
     * Unlike ClassPassengerFavorite, it has no idPickupLocation field.
     */
    public class FavoriteListModel{
        public int id;
        public String idDisplay;
        public int idPassenger;
        public String pickupLocationAddress;
        public float pickupLocationLongitude;
        public float pickupLocationLatitude;
        public int idDropoffLocation;
        public String dropoffLocationAddress;
        public float dropoffLocationLongitude;
        public float dropoffLocationLatitude;
    }
}
