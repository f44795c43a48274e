package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Response whose data is a list of city names held as plain strings.
 */
public class WorkingCityModel {
    public int responseCode;
    public List<String> data;
    public boolean success;

    public class WorkingCity{
        public String name;
    }
}
