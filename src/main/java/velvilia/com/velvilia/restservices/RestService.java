package velvilia.com.velvilia.restservices;

/**
 * The requests that AuthTokenHandler sends again after logging in anew.
 */
public enum RestService {
    /**
     * Re-sent through OnOffDutyService; TRIP_ONTRIP through TripServices.
     */
    ON_OFF_DUTY,
    TRIP_ONTRIP
}
