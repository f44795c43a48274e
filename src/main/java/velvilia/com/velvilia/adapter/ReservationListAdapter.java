/*
 * Adapter that lists reservations, using a ReservationViewHolder for each row of the
 * trip_reservation_item layout. The constructor copies the given list into its own ArrayList, so
 * later additions or removals in the caller's list are not reflected, although the trip objects
 * themselves are shared. getView creates and sets up a holder once per inflated view and calls
 * updateViewHolder on every bind.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;

import java.util.ArrayList;
import java.util.List;

public class ReservationListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<AcceptedReservationModel.AccReservation> tripData = new ArrayList<AcceptedReservationModel.AccReservation>();
    private String dateToDisplay = "";
    private String timeToDisplayCreation, timeToDisplayReservation = "";
    private int fragment;
    private MyPreference myPreference;

    public ReservationListAdapter(Context activity, List<AcceptedReservationModel.AccReservation> tripData, int fragment) {
        try {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = activity;
        this.fragment = fragment;
        myPreference = new MyPreference(mContext);
        this.tripData.addAll(tripData);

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

        // Builds the row id from the text form of the trip id; that text must be a whole number
        // within long range, or parseLong throws NumberFormatException.
        return Long.parseLong(tripData.get(position).id + "");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReservationViewHolder reservationViewHolder;
        // The trip is fetched before the view is prepared, so the same object goes to the holder
        // whether the row is new or recycled.
        AcceptedReservationModel.AccReservation tripDetail = (AcceptedReservationModel.AccReservation) getItem(position);
        if (convertView == null) {
            // The holder receives the context and preferences when created, and setUpViewHolder
            // runs once on the inflated view before the holder is stored in the tag.
            reservationViewHolder = new ReservationViewHolder(mContext, myPreference);
            convertView = inflater.inflate(R.layout.trip_reservation_item, parent, false);
            reservationViewHolder.setUpViewHolder(convertView);
            convertView.setTag(reservationViewHolder);
        } else {
            reservationViewHolder = (ReservationViewHolder) convertView.getTag();
        }
        reservationViewHolder.updateViewHolder(tripDetail);
        return convertView;
    }
}
