package velvilia.com.velvilia.restservices;

import android.os.AsyncTask;

import velvilia.com.velvilia.trip.TripData;
import velvilia.com.velvilia.trip.TripDataManager;

/**
 * Works out the time and distance between two points off the main thread and hands them to the
 * listener; null means they could not be worked out.
 */
public class GetTimeDistanceTask extends AsyncTask<Void, Void, TripData> {

    public interface GetTimeDistanceTaskListener {
        void onGetTimeDistanceTaskResponse(TripData tripData);
    }

    private final double originLat, originLng, destLat, destLng;
    private final GetTimeDistanceTaskListener listener;

    public GetTimeDistanceTask(double originLat, double originLng, double destLat, double destLng,
                               GetTimeDistanceTaskListener listener) {
        this.originLat = originLat;
        this.originLng = originLng;
        this.destLat = destLat;
        this.destLng = destLng;
        this.listener = listener;
    }

    @Override
    protected TripData doInBackground(Void... params) {
        // Runs on a worker thread.
        return TripDataManager.getInstance().calculateTimeAndDistance(originLat, originLng, destLat, destLng);
    }

    @Override
    protected void onPostExecute(TripData tripData) {
        // Runs on the main thread. A null result is passed on unchanged, so the listener must
        // handle null.
        listener.onGetTimeDistanceTaskResponse(tripData);
    }
}
