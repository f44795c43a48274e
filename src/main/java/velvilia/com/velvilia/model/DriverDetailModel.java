package velvilia.com.velvilia.model;

/**
 * Holds one driver's detail record with a response code and success flag.
 */
public class DriverDetailModel {
    public ClassDriverDetail data;
    public int responseCode;
    public boolean success;

    public class ClassDriverDetail{
        public int id;
        public String idDisplay;
        public String firstName;
        public String lastName;
        public String email;
        public String phone;
        public int idVehicleType;
        public String vehicleTypeName;
        public String imageUrl;
        public float latitude;
        public float longitude;
        public String carPlate;
        public String city;
        /**
         * Driver's suspended flag as delivered in this detail record.
         */
        public boolean suspended;
        public String statusDisplay;
    }
}
