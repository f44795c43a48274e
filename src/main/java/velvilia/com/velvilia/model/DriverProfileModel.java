package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Holds driver profiles as a list; ClassProfile has no idDisplay, suspended or statusDisplay
 * field.
 */
public class DriverProfileModel {
    public List<ClassProfile> data;
    public int responseCode;
    public boolean success;

    public class ClassProfile{
        public int id;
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
    }
}
