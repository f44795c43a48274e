package velvilia.com.velvilia.trip;

/**
 * Estimates the time and distance between two points from their coordinates: the great-circle
 * distance, driven at an assumed average city speed.
 */
public class TripDataManager {

    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final double AVERAGE_SPEED_MPH = 25.0;

    private static final TripDataManager instance = new TripDataManager();

    public static TripDataManager getInstance() {
        return instance;
    }

    /** Null when a coordinate is not a number. */
    public TripData calculateTimeAndDistance(double originLat, double originLng, double destLat, double destLng) {
        double dLat = Math.toRadians(destLat - originLat);
        double dLng = Math.toRadians(destLng - originLng);
        // Haversine term for the two points, with the angles in radians.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(originLat)) * Math.cos(Math.toRadians(destLat))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push sqrt(a) slightly above 1, and asin of that would be NaN. Clamping
        // keeps antipodal points finite.
        double miles = 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
        // Only reachable when a coordinate is NaN.
        if (Double.isNaN(miles)) {
            return null;
        }
        // Example: 5 miles / 25 mph = 0.2 h = 12 minutes; 0.7 miles rounds to 2 minutes.
        return new TripData((int) Math.round(miles / AVERAGE_SPEED_MPH * 60), miles);
    }
}
