/*
 * Binds one assigned-trip row. setUpViewHolder caches the row's views once after inflation and
 * greys the time-distance strip. updateViewHolder fills status, creation time, company line,
 * vehicle type, short pickup address and estimate texts from an AccReservation on each bind. It
 * records the bound trip's id, so a caller can check which trip the holder shows before the
 * setters or onGetTimeDistanceTaskResponse overwrite the time and distance views. updateViewHolder
 * needs appFunction and myPreference, and only the three-argument constructor creates them.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;
import velvilia.com.velvilia.trip.TripData;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.DateUtils;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.app.LibApplication;

class TripViewHolder implements ViewHolder {

    private Context mContext;

    private MyPreference mUserData;

    private TextView tripTime;

    private TextView vehicleType;

    private TextView tripStatus;

    private TextView pickUpPlace;

    private TextView timeToPickUpPlace;

    private TextView distanceToPickUpPlace;
    private TextView trip_company_name;

    /**
     * Id of the trip bound most recently; it stays 0 until the first bind.
     */
    private int tripId;
    AppFunction appFunction;
    private MyPreference myPreference;
    private LinearLayout trip_companynamelayou;
    private Boolean isshowcompanyname;

    /**
     * Leaves appFunction and myPreference null, so a bind through this holder lands in
     * updateViewHolder's catch before any view is set.
     */
    public TripViewHolder(Context context, MyPreference userData) {
        mContext = context;
        mUserData = userData;
    }

    public TripViewHolder(Context context, MyPreference userData,boolean isshowcompanyname) {
        mContext = context;
        mUserData = userData;
        this.isshowcompanyname = isshowcompanyname;
        appFunction=new AppFunction(mContext);
        myPreference = new MyPreference(mContext);
    }

    @Override
    public void setUpViewHolder(View view) {
        tripTime = (TextView) view.findViewById(R.id.trip_time);
        vehicleType = (TextView) view.findViewById(R.id.trip_vehicle_type);
        tripStatus = (TextView) view.findViewById(R.id.trip_status);
        pickUpPlace = (TextView) view.findViewById(R.id.trip_pickup_place);
        timeToPickUpPlace = (TextView) view.findViewById(R.id.trip_time_pickup);
        distanceToPickUpPlace = (TextView) view.findViewById(R.id.trip_distance_pickup);
        trip_company_name = (TextView) view.findViewById(R.id.trip_company_name);
        trip_companynamelayou = (LinearLayout) view.findViewById(R.id.trip_companynamelayou);

        RelativeLayout trip_time_distance_pickup = (RelativeLayout) view.findViewById(R.id.trip_time_distance_pickup);
        // This runs once per inflated row rather than on every bind.
        trip_time_distance_pickup.setBackgroundResource(R.color.fill_grey);

    }

    @Override
    public void updateViewHolder(final AccReservation tripDetails) {

        // The whole bind is in one try, so a failure leaves the remaining views showing the
        // recycled row's old values.
        try {

            Log.d("LATLOG", myPreference.getLatitude() + "  " + myPreference.getLongitude());


            // These values are only logged. A stored value that Double.valueOf can't read throws
            // into the catch before any view is updated.
            double originLat = Double.valueOf(myPreference.getLatitude());
            double originLng = Double.valueOf(myPreference.getLongitude());

            Log.d("LATLOG", originLat + "  " + originLng);
            double pickupLatitude = tripDetails.pickupLocation.geoLatitude;
            double pickupLongitude = tripDetails.pickupLocation.geoLongitude;
            // The id is recorded before the views, so getTripId reflects this trip even if a later
            // step fails.
            tripId = tripDetails.id;

            tripTime.setText(DateUtils.parseTime(tripDetails.creationDate));

            Log.d("Test", "Test");

            // Completed matches ignoring case, while Cancelled matches as a case-sensitive
            // substring. Each branch also sets a colour, so recycling can't carry one over.
            if (tripDetails.statusName.equalsIgnoreCase("Completed")) {

                tripStatus.setText(tripDetails.statusName);
                tripStatus.setTextColor(ContextCompat.getColor(mContext, R.color.trip_completed_color));
            } else if (tripDetails.statusName.contains("Cancelled")) {

                tripStatus.setText(tripDetails.statusName);
                tripStatus.setTextColor(ContextCompat.getColor(mContext, R.color.trip_cancelled_color));
            } else {
                // Back to the row layout's colour, which a recycled completed or cancelled row
                // may have changed.
                tripStatus.setText(getTripStatusNameToDisplay(tripDetails.statusName));
                tripStatus.setTextColor(Color.parseColor("#DE000000"));
            }


            // A null or empty company name hides the company line.
            if (tripDetails.requestorCompany != null && !tripDetails.requestorCompany.isEmpty()) {
                trip_company_name.setText(tripDetails.requestorCompany);
                trip_companynamelayou.setVisibility(View.VISIBLE);
            } else {
                trip_companynamelayou.setVisibility(View.GONE);
            }
            if (tripDetails.isOwnVehicleType) {

                vehicleType.setText(mUserData.getData(Constants.PREF_DRIVER_VEHICLETYPE));

            } else {
                String anyTypeVehicleText = LibApplication.getContext()
                        .getResources().getString(R.string.trip_vehicle_any_type);
                vehicleType.setText(anyTypeVehicleText);

            }

            pickUpPlace
                    .setText(appFunction.displayNewShortAddress(tripDetails.pickupLocation.address).trim());

            distanceToPickUpPlace.setText(tripDetails.estimatedistance);
            timeToPickUpPlace.setText(tripDetails.estimatetime);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps "Pending", in any letter case, to the trip_status_active string; every other status is
     * shown unchanged.
     */
    private String getTripStatusNameToDisplay(String tripStatusName) {

        return "Pending".equalsIgnoreCase(tripStatusName)
                ? LibApplication.getContext()
                .getResources().getString(R.string.trip_status_active) : tripStatusName;
    }


    /**
     * Joins the number and unit text with a space, so 7 becomes "7" followed by the unit string.
     */
    public void setTimeToPickUpPlace(int minutes) {

        this.timeToPickUpPlace
                .setText(TripViewHolder.this.getTimeToPickupLocationText(minutes));
    }

    /**
     * Uses Java's double-to-string form, so 2.5 gives "2.5" and 3 gives "3.0" before the unit
     * text.
     */
    public void setDistanceToPickUpPlace(double miles) {

        this.distanceToPickUpPlace
                .setText(getDistanceToPickupLocationText(miles));
    }

    /**
     * Returns the id stored by the last updateViewHolder call.
     */
    public int getTripId() {
        return tripId;
    }

    private String getTimeToPickupLocationText(int minutes) {

        String unitsText = LibApplication.getContext().getResources()
                .getString(R.string.trip_time_pickup_location);
        return minutes + " " + unitsText;
    }

    private String getDistanceToPickupLocationText(double miles) {

        String unitsText = LibApplication.getContext().getResources()
                .getString(R.string.trip_distance_pickup_location);
        return miles + " " + unitsText;
    }


    /**
     * A null result only makes both views visible, keeping their bound text. A formatting failure
     * is logged and leaves the views unchanged.
     */
    public void onGetTimeDistanceTaskResponse(TripData timeDistance) {

        if (timeDistance != null) {
            try {
                int minutes = timeDistance.getTime();
                double miles = timeDistance.getDistance();

                String minutesText = mContext
                        .getResources()
                        .getString(R.string.text_eta_minutes,
                                minutes);

                String milesText = mContext.getResources().getString(
                        R.string.text_eta_milles, minutes, miles);

                // The miles text goes to the distance view and the minutes text to the time view,
                // replacing the bound estimates.
                distanceToPickUpPlace.setText(milesText);
                timeToPickUpPlace.setText(minutesText);

                distanceToPickUpPlace.setVisibility(View.VISIBLE);
                timeToPickUpPlace.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Log.e("Exception", ">>>>>>" + e.getMessage());
                e.printStackTrace();
            }
        } else {

            distanceToPickUpPlace.setVisibility(View.VISIBLE);
            timeToPickUpPlace.setVisibility(View.VISIBLE);
        }
    }
}
