/*
 * Feeds past trips into trip_reservation_item rows showing creation time, pickup address and a
 * coloured status. getView reuses a recycled row's Holder from its tag and picks a colour by
 * reservation flag, then by completed or cancelled status. It calls parseDate, which leaves its
 * 12-hour text in timeToDisplay for getView to read. The class also carries a great-circle
 * distance helper and a date reformatter with its month-name lookup.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;

import com.velvilia.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows history rows in the trip_reservation_item layout; each new row's views are looked up once
 * and kept in its holder.
 */
public class TripHistoryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<AccReservation> tripData = new ArrayList<AccReservation>();
	private Context mContext;
	private String timeToDisplay;
	private Holder holder;
	private int fragment;

	public TripHistoryListAdapter(Context activity,
                                  ArrayList<AccReservation> tripsData, int frag) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = activity;
		this.fragment = frag;
		this.tripData = tripsData;
	}

	@Override
	public int getCount() {
		return tripData.size();
	}

	@Override
	public Object getItem(int position) {

		return tripData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is turned into text and parsed, so it must be a whole number within long range.
		return Long.parseLong("" + tripData.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = new Holder();
		AccReservation tripsDetail = (AccReservation) getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trip_reservation_item,
					parent, false);
			holder.tvTripTime = (TextView) convertView.findViewById(R.id.trip_time);
			holder.tvTripStatus = (TextView) convertView.findViewById(R.id.trip_status);
			holder.tvPickUpPlace = (TextView) convertView.findViewById(R.id.trip_pickup_place);
			holder.llReservation = (RelativeLayout) convertView.findViewById(R.id.trip_date_time);

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		// Reservation rows start with one colour, others with another and with the date-time strip
		// hidden. The checks below then override it, so a completed reservation ends up with the
		// completed colour.
		if (!tripsDetail.isReservation) {
			holder.llReservation.setVisibility(View.GONE);

			holder.tvTripStatus.setTextColor(Color.parseColor("#8a000000"));
		}else{
			holder.tvTripStatus.setTextColor(Color.parseColor("#f5af42"));
		}
		holder.tvTripStatus.setText(tripsDetail.statusName);
			
		
		if(tripsDetail.statusName.equalsIgnoreCase("Completed")){
			holder.tvTripStatus.setTextColor(Color.parseColor("#4CAF50"));
		}else 
			if(tripsDetail.statusName.contains("Cancelled")) {
			holder.tvTripStatus.setTextColor(Color.parseColor("#bf360c"));
		}

		// parseDate must run first, because it writes timeToDisplay, which the next line reads.
		parseDate(tripsDetail.creationDate);

		holder.tvTripTime.setText(timeToDisplay);

		holder.tvPickUpPlace.setText(tripsDetail.pickupLocation.address);
		return convertView;
	}

	/**
	 * Uses the spherical law of cosines. The central angle in degrees is multiplied by 60 nautical
	 * miles, then by 1.1515 for statute miles, then divided by 0.62137 for kilometres. One degree
	 * gives 69.09 miles, about 111.19 km.
	 */
	private double distance(double lat1, double lon1, double lat2,
                            double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		double kmDist = 60 * dist * 1.1515 / 0.62137; // miles to kilometres
		return (kmDist);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	public String getFormatedDate(String bookingDate) {

		// Expects year-month-day text split on '-' and returns day, short month name and year.
		// Fewer than three parts or a non-numeric month throws.
		String[] dtArr = bookingDate.split("-");
		return dtArr[2] + " " + getMonthFullName(Integer.parseInt(dtArr[1]))
				+ " " + dtArr[0];

	}

	/**
	 * Despite its name, it returns the short "MMM" month name in the default locale, or an empty
	 * string for numbers outside 1 to 12.
	 */
	private String getMonthFullName(int monthNumber) {
		String name = "";

		if (monthNumber > 0 && monthNumber <= 12) {
			try {
				Calendar cal = Calendar.getInstance();
				// Day 1 is set before the month so that on the 31st, choosing a shorter month
				// can't roll the lenient calendar into the next month.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, monthNumber - 1);
				SimpleDateFormat month_date = new SimpleDateFormat("MMM");

				month_date.setCalendar(cal);
				name = month_date.format(cal.getTime());

			} catch (Exception e) {

				if (e != null) {

					e.printStackTrace();
				}
			}
		}
		return name;
	}



	/**
	 * Reads a zone-less "yyyy-MM-dd'T'HH:mm:ss" time in the default time zone. If parsing fails,
	 * date stays null and the later steps throw instead of producing a time.
	 */
	public void parseDate(String dateidPickup) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");

		SimpleDateFormat sdf1 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		Date date = null;
		try {
			date = sdf.parse(dateidPickup);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		String newDateString = null, hourFrom="", minuteFrom="";

		try {

			newDateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
			hourFrom = new SimpleDateFormat("HH").format(date);
			minuteFrom = new SimpleDateFormat("mm").format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		String formattedDate = df.format(c.getTime());

		c.add(Calendar.DATE, 1); // number of days to add
		String tomorrrowdate = df.format(c.getTime());

		if (!(formattedDate
				.equalsIgnoreCase(newDateString.toString())) && !(tomorrrowdate
				.equalsIgnoreCase(newDateString.toString()))) {

			newDateString.toString();

		}

		// The hour loses its leading zero but the minutes keep two digits: "09:05" gives "9:05
		// AM", "14:30" gives "2:30 PM" and "00:15" gives "12:15 AM".
		if (Integer.parseInt(hourFrom) < 12) {

			if (Integer.parseInt(hourFrom) == 0) {

				timeToDisplay = (Integer.parseInt(hourFrom)+12) + ":"
						+ minuteFrom + " AM";


			} else {

				timeToDisplay = (Integer.parseInt(hourFrom)) + ":"
						+ minuteFrom + " AM";

			}
		} else {
			// noon stays 12 rather than 0
			int hour12 = Integer.parseInt(hourFrom) - 12;
			timeToDisplay = (hour12 == 0 ? 12 : hour12) + ":"
					+ minuteFrom + " PM";
		}
	}

	/**
	 * Per-row view cache, stored as the row view's tag.
	 */
	class Holder {
		TextView tvTripTime, tvPickUpPlace, tvTripStatus, tvDate, tvTime;
		RelativeLayout llReservation;
	}
}
