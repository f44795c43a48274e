package velvilia.com.velvilia.model;

/**
 * Response whose data is a single boolean.
 */
public class DriverIsOnDutyModel {
    public boolean data;
    public int responseCode;
    public boolean success;
}
