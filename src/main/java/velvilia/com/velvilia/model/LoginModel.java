package velvilia.com.velvilia.model;

/**
 * Login result; AuthTokenHandler copies access_token, expires_in and token_type into preferences.
 */
public class LoginModel {
    public boolean suspended;
    public boolean onduty;
    public int expires_in;
    public String token_type;
    public String access_token;
    public String activeTrip;
}
