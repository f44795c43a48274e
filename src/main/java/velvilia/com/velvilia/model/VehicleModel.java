package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Response whose data is a list of vehicles, each with an id and name.
 */
public class VehicleModel {
    public int responseCode;
    public List<ClassVehicle> data;
    public boolean success;

    public class ClassVehicle{
        public int id;
        public String name;
    }
}
