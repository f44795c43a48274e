package velvilia.com.velvilia.model;

/**
 * Holds the same fields as LoginModel plus driverid.
 */
public class LocationTrackModel {
    public boolean suspended;
    public boolean onduty;
    public int expires_in;
    public String token_type;
    public String access_token;
    public String driverid;
    public String activeTrip;
}
