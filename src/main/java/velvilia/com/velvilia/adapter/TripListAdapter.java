/*
 * Backs a trip list with two row layouts. Assigned trips use trip_available_item, bound by
 * TripViewHolder, and reservations use trip_reservation_item, bound by ReservationViewHolder. Each
 * trip's isReservation flag picks the type. Each holder is created once at inflation, kept as the
 * view's tag and reused for later binds. The adapter keeps its own list, which updateTripsList
 * replaces.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;

import java.util.ArrayList;
import java.util.List;

public class TripListAdapter extends BaseAdapter  {

	private LayoutInflater inflater;

	private ArrayList<AccReservation> tripData = new ArrayList<AccReservation>();

	private Context mContext;

	/**
	 * Row type values; they must stay between 0 and getViewTypeCount() - 1 for the list view's
	 * recycling.
	 */
	public static final int ASSIGNED = 0;

	public static final int RESERVATION = 1;
	private MyPreference mUserData;
	/**
	 * Only the three-argument constructor sets this; with the other constructor it stays false.
	 */
	private boolean isshow_companyname;


	public TripListAdapter(Context activity, List<AccReservation> tripsData) {

		try {

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {

			e.printStackTrace();
		}
		mContext = activity;

		mUserData = new MyPreference(mContext);

		// Copies the elements into the adapter's own list, so later changes to the caller's list
		// don't reach it.
		this.tripData .addAll(tripsData);

	}

	public TripListAdapter(Context activity, List<AccReservation> tripsData,boolean isshow_companyname) {

		try {

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {

			e.printStackTrace();
		}
		mContext = activity;
		this.isshow_companyname = isshow_companyname;
		mUserData = new MyPreference(mContext);

		this.tripData.addAll(tripsData);

	}

	/**
	 * Appends without notifying, so the list view shows the new item only after
	 * notifyDataSetChanged.
	 */
	public void additem(AccReservation model) {
		tripData.add(model);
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
		return Long.parseLong("" + tripData.get(position).id);
	}

	@Override
	public int getItemViewType(int position) {
		AccReservation tripDetail = (AccReservation) getItem(position);
		return  tripDetail.isReservation ? RESERVATION : ASSIGNED;
	}

	@Override
	public int getViewTypeCount() {
		// This count matches the two values from getItemViewType, so the list view only hands back
		// a recycled row of the same type and the tag casts below hold.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AccReservation tripDetails = (AccReservation) getItem(position);

		int tripItemType = getItemViewType(position);
		View v = null;

		switch (tripItemType) {

			case ASSIGNED:

				TripViewHolder tripViewHolder = null;
				if (convertView == null) {
					// Assigned rows always get the company-name flag set to true, whatever this
					// adapter was built with.
					tripViewHolder = new TripViewHolder(mContext, mUserData,true);
					convertView = inflater.inflate(R.layout.trip_available_item,
							parent, false);

					tripViewHolder.setUpViewHolder(convertView);
					convertView.setTag(tripViewHolder);

				} else {
					tripViewHolder = (TripViewHolder) convertView.getTag();
				}

				tripViewHolder.updateViewHolder(tripDetails);

				v = convertView;
				break;

			case RESERVATION:

				ReservationViewHolder reservationViewHolder = null;
				if (convertView == null) {
					reservationViewHolder = new ReservationViewHolder(mContext,
							mUserData);
					convertView = inflater.inflate(R.layout.trip_reservation_item,
							parent, false);

					reservationViewHolder.setUpViewHolder(convertView);
					convertView.setTag(reservationViewHolder);

				} else {
					reservationViewHolder = (ReservationViewHolder) convertView
							.getTag();
				}

				reservationViewHolder.updateViewHolder(tripDetails);

				v = convertView;

				break;
		}

		return  v;

	}

	/**
	 * Replaces the whole content and redraws; the elements are copied, so the caller can reuse its
	 * list.
	 */
	public void updateTripsList(ArrayList<AccReservation> tripData) {

		this.tripData.clear();
		this.tripData.addAll(tripData);
		notifyDataSetChanged();
	}
}
