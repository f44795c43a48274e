package velvilia.com.velvilia.trip;

/**
 * Estimated driving time (whole minutes) and distance (miles) to a point.
 */
public class TripData {

    private final int time;
    private final double distance;

    /**
     * Values are stored as given; TripDataManager supplies time already rounded to minutes.
     */
    public TripData(int time, double distance) {
        this.time = time;
        this.distance = distance;
    }

    public int getTime() {
        return time;
    }

    public double getDistance() {
        return distance;
    }
}
