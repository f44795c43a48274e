/*
 * Gathers the names the app shares: endpoint paths that are joined to BASE_URL when a request is
 * built, key names used with MyPreference.getData and setData, and two mutable static counters.
 * BASE_URL is a plain static field rather than a constant. Assigning it, as the tests do before
 * any screen starts, redirects every request built afterwards, while strings already built keep
 * the old root.
 */
package velvilia.com.velvilia.util;

/**
 * Server paths, preference keys and the shared counters.
 */
public class Constants {

    /**
     * Server root; ends with "/" as the paths are appended to it. The system property
     * "velvilia.baseUrl" points it at another server.
     */
    public static String BASE_URL = System.getProperty("velvilia.baseUrl", "http://127.0.0.1:8480/");

    /**
     * Paths are relative and have no leading slash, so BASE_URL plus a path gives exactly one
     * separator, e.g. a root ending in "/" plus "Api/Driver/Profile". The tests send the Api/Trip
     * paths an IdTrip parameter.
     */
    public static final String UPDATE_LOCATION = "Api/Driver/UpdateLocation";
    public static final String CheckForActiveTrip = "Api/Driver/CheckForActiveTrip";
    public static final String ActiveTripDetail = "Api/Driver/ActiveTripDetail";
    public static final String ISDRIVERONDUTY = "Api/Driver/IsOnDuty";
    public static final String ON_OFF_DUTY_URL = "Api/Driver/Duty";
    public static final String DRIVER_LOGOUT = "Api/Driver/Logout";
    public static final String PROFILE_URL = "Api/Driver/Profile";
    public static final String EDIT_PASSWORD = "Api/Driver/ChangePassword";
    public static final String PROFILE_IMAGE_URL = "Api/Driver/ProfileImage";
    public static final String ACCEPTEDRESERVATION_URL = "Api/Driver/AcceptedReservations";
    public static final String ASSIGNED_URL = "Api/Driver/AssignedTrips";
    public static final String AVAILABLE_URL = "Api/Driver/AvailableTrips";
    public static final String RESERVATION_URL = "Api/Driver/Reservations";
    public static final String TRIP_HISTORY_URL = "Api/Driver/TripHistory";
    public static final String TRIP_ACCEPT = "Api/Trip/Accept";
    public static final String TRIP_DECLINE = "Api/Trip/Decline";
    public static final String TRIP_ENROUTE = "Api/Trip/Enroute";
    public static final String TRIP_ARRIVED = "Api/Trip/Arrived";
    public static final String TRIP_ONTRIP = "Api/Trip/OnTrip";
    public static final String TRIP_CANCEL = "Api/Trip/Cancel";
    public static final String TRIP_PASSENGERNOTSHOW = "Api/Trip/PassengerNotShow";
    public static final String TRIP_COMPLETED = "Api/Trip/Completed";
    public static final String REGISTER_URL = "Api/Driver/Register";
    public static final String VEHICLE_TYPE = "Api/VehicleTypes";
    public static final String CITY = "Api/Cities";
    public static final String LANGUAGES_URL = "Api/Languages";

    /** Sent as the platform parameter. */
    public static final String PREF_PLATFORM = "android";

    /**
     * Key names inside the shared preferences file. Values go through getData and setData, so a
     * key never written reads as "". In the tests PREF_DRIVER_OFFDUTY holds "yes" or "no".
     */
    public static final String PREF_DEVICE_ID = "deviceId";
    public static final String PREF_DRIVER_OFFDUTY = "driverOffDuty";
    public static final String PREF_ASSIGNED_REFRESH = "assignedRefresh";
    public static final String PREF_AVAILABLE_REFRESH = "availableRefresh";
    public static final String PREF_RESERVATION_REFRESH = "reservationRefresh";
    public static final String PREF_DRIVER_EMAIL = "driverEmail";
    public static final String PREF_DRIVER_PASSWORD = "driverPassword";
    public static final String PREF_DRIVER_FNAME = "driverFirstName";
    public static final String PREF_DRIVER_LNAME = "driverLastName";
    public static final String PREF_DRIVER_VEHICLETYPE = "driverVehicleType";
    public static final String PREF_SETTINGS_NAVIGATION = "settingsNavigation";

    /** In-memory copy of the stored unread message count. */
    public static int MESSAGE_COUNTER = 0;
    /**
     * Like MESSAGE_COUNTER, this lives only in memory, so it starts at 0 again in each new
     * process.
     */
    public static int UNIQUE_INT_PER_CALL = 0;
}
