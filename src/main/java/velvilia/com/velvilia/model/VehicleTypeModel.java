package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Response whose data is a list of vehicle types, each with an id and name.
 */
public class VehicleTypeModel {
    public List<VehicleType> data;
    public int responseCode;
    public boolean success;

    public class VehicleType{
        public int id;
        public String name;
    }
}
