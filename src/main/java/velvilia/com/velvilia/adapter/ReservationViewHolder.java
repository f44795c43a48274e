/*
 * Binds one reservation row of the trip list. setUpViewHolder caches the row's views once after
 * inflation. updateViewHolder then refills them from an AccReservation on every bind: status text
 * and colour, vehicle type, short pickup address, the two estimate texts and the optional company
 * line. onGetTimeDistanceTaskResponse can later replace the estimate texts with formatted minutes
 * and miles. Both bind methods write to the cached fields, so setUpViewHolder must run first.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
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

public class ReservationViewHolder implements ViewHolder{

	private Context mContext;

	/**
	 * Source of the driver's own vehicle type, which is shown when the reservation asks for it.
	 */
	private MyPreference mUserData;

	private TextView tripTime;

	private TextView vehicleType;

	private TextView tripStatus;

	private TextView pickUpPlace;

	private TextView reservationDate;

	private TextView reservationTime;
	AppFunction appFunction;
	private MyPreference myPreference;
	private TextView trip_company_name;
	private LinearLayout trip_companynamelayou;

	public ReservationViewHolder(Context context, MyPreference userData) {
		mContext = context;
		mUserData = userData;
		appFunction=new AppFunction(mContext);
		myPreference = new MyPreference(mContext);
	}

	@Override
	public void setUpViewHolder(View view) {
		tripTime = (TextView) view.findViewById(R.id.trip_time);
		vehicleType = (TextView) view.findViewById(R.id.trip_vehicle_type);
		tripStatus = (TextView) view.findViewById(R.id.trip_status);
		pickUpPlace = (TextView) view.findViewById(R.id.trip_pickup_place);
		reservationDate = (TextView) view.findViewById(R.id.trip_reservation_date);
		reservationTime = (TextView) view.findViewById(R.id.trip_reservation_time);
		trip_company_name = (TextView) view.findViewById(R.id.trip_company_name);
		trip_companynamelayou = (LinearLayout) view.findViewById(R.id.trip_companynamelayou);


		RelativeLayout trip_date_time = (RelativeLayout) view.findViewById(R.id.trip_date_time);
		// This runs once per inflated row rather than on each bind.
		trip_date_time.setBackgroundResource(R.color.fill_grey);
	}


	@Override
	public void updateViewHolder(AccReservation tripDetails) {

		// These parses run outside the try below, so a stored coordinate that Double.valueOf can't
		// read throws out of the bind before any view is set.
		double currentLatitude = Double.valueOf(myPreference.getLatitude());
		double currentLongitude = Double.valueOf(myPreference.getLongitude());

		double pickupLatitude = tripDetails.pickupLocation.geoLatitude; 
		double pickupLongitude = tripDetails.pickupLocation.geoLongitude; 

		tripTime.setText(DateUtils.parseTime(tripDetails.creationDate));

		// Each branch sets a colour as well as text, so a recycled row never keeps the previous
		// trip's colour. Completed matches ignoring case, while Cancelled is a case-sensitive
		// substring, so "Cancelled by driver" matches too.
		if(tripDetails.statusName.equalsIgnoreCase("Completed")){

			tripStatus.setText(tripDetails.statusName);
			tripStatus.setTextColor(ContextCompat.getColor(mContext, R.color.trip_completed_color));

		}else if(tripDetails.statusName.contains("Cancelled")){

			tripStatus.setText(tripDetails.statusName);
			tripStatus.setTextColor(ContextCompat.getColor(mContext, R.color.trip_cancelled_color));

		}else{
			// Any other status shows the fixed reservation label rather than its own name.
			tripStatus.setText(R.string.reservation);
			tripStatus.setTextColor(ContextCompat.getColor(mContext, R.color.trip_reservation_color));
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

		// A null requestorCompany throws at isEmpty and is caught here, leaving the company line
		// as the recycled row had it.
		try {

			reservationDate.setText(tripDetails.estimatetime);
			reservationTime.setText(tripDetails.estimatedistance);



			if(!tripDetails.requestorCompany.isEmpty()){
				trip_company_name.setText(tripDetails.requestorCompany);
				trip_companynamelayou.setVisibility(View.VISIBLE);
			}else{
				trip_companynamelayou.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null result only makes both views visible, keeping the text the bind put there. A
	 * formatting failure is logged and changes nothing.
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

				// The miles text replaces the time estimate held in reservationDate, and the
				// minutes text replaces the distance estimate held in reservationTime.
				reservationDate.setText(milesText);
				reservationTime.setText(minutesText);

				reservationDate.setVisibility(View.VISIBLE);
				reservationTime.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				Log.e("Exception", ">>>>>>" + e.getMessage());
				e.printStackTrace();
			}
		}else{
			reservationDate.setVisibility(View.VISIBLE);
			reservationTime.setVisibility(View.VISIBLE);
		}
	}
}
