/*
 * Chat list adapter that shows each Message in either the send views or the receive views of one
 * shared row layout, each with a time label. For every row, getView calls parseDate, which fills
 * the dateToDisplay and timeToDisplay fields, and then reads those fields straight away, so the
 * two steps must stay in that order. parseDate uses dayOfWeek to build a weekday, day, month and
 * year label, which it may then replace with Today or Yesterday.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import velvilia.com.velvilia.model.Message;

import com.velvilia.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private Holder holder;
	private ArrayList<Message> messageData = new ArrayList<Message>();
	private String isStoreFavourite;
	/**
	 * Scratch output of parseDate and dayOfWeek; it is overwritten for each row and read at once
	 * by getView.
	 */
	private String dateToDisplay = "";
	private String timeToDisplay = "";

	private int fragment;

	public MessageAdapter(Context activity, ArrayList<Message> data) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = activity;
		messageData = data;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {

		return messageData.size();
	}

	@Override
	public Message getItem(int position) {

		return messageData.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		holder = new Holder();

		// Only a freshly inflated view has its four TextViews looked up; a recycled view brings
		// its Holder along in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.inflator_msg_rcv, parent, false);
			holder.tvMessage_rcv = (TextView) view
					.findViewById(R.id.tvMsg_msg_rcv);
			holder.tvMessage_send = (TextView) view
					.findViewById(R.id.tvMsg_msg_send);
			holder.tvTime_rcv = (TextView) view
					.findViewById(R.id.tvTime_msg_rcv);
			holder.tvTime_send = (TextView) view
					.findViewById(R.id.tvTime_msg_send);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		if (messageData.get(position).date != null) {
			parseDate(messageData.get(position).date);
		}

		// A message with no sender id goes on the send side, and one with a sender id goes on the
		// receive side. The other pair is hidden each time because a recycled row may last have
		// shown either side.
		if (messageData.get(position).idUserSender == null) {

			holder.tvTime_rcv.setVisibility(View.GONE);
			holder.tvMessage_rcv.setVisibility(View.GONE);
			holder.tvTime_send.setVisibility(View.VISIBLE);
			holder.tvMessage_send.setVisibility(View.VISIBLE);
			holder.tvMessage_send.setText(messageData.get(position).messageText);
			holder.tvTime_send.setText(dateToDisplay + " " + timeToDisplay);

		} else {

			holder.tvTime_send.setVisibility(View.GONE);
			holder.tvMessage_send.setVisibility(View.GONE);
			holder.tvTime_rcv.setVisibility(View.VISIBLE);
			holder.tvMessage_rcv.setVisibility(View.VISIBLE);
			holder.tvMessage_rcv.setText(messageData.get(position).messageText);
			holder.tvTime_rcv.setText(dateToDisplay + " " + timeToDisplay);

		}

		return view;
	}

	class Holder {

		TextView tvMessage_rcv, tvTime_rcv, tvMessage_send, tvTime_send;

	}

	public void parseDate(String dateo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat outFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		outFormat.setTimeZone(TimeZone.getDefault());
		Date d = null;

		String hourFrom = "", minuteFrom = "";

		try {
			// Reads the yyyy-MM-dd'T'HH:mm:ss text; outFormat uses the same default zone as sdf,
			// so the format-then-parse round trip keeps the same second.
			d = sdf.parse(dateo);
			String formattedTime = outFormat.format(d);
			d = outFormat.parse(formattedTime);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String newDateString = null;
		try {
			newDateString = new SimpleDateFormat("yyyy-MM-dd").format(d);
			hourFrom = new SimpleDateFormat("HH").format(d);
			minuteFrom = new SimpleDateFormat("mm").format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String todayDate = df.format(c.getTime());
		// Stepping back one day from the current time gives the string that matches Yesterday.
		c.add(Calendar.DATE, -1);
		String yesterDate = df.format(c.getTime());

		// dayOfWeek sets the long label first; Today or Yesterday then replaces it, and any other
		// day keeps it.
		dayOfWeek(newDateString);
		if (todayDate.equalsIgnoreCase(newDateString.toString())) {
			dateToDisplay = "Today";
		} else if (yesterDate.equalsIgnoreCase(newDateString.toString())) {
			dateToDisplay = "Yesterday";
		}

		// Converts to 12-hour text: hour 0 gives 12:mm AM, 11 gives 11:mm AM, 12 gives 12:mm PM
		// and 23 gives 11:mm PM.
		if (Integer.parseInt(hourFrom.toString()) < 12) {
			if (Integer.parseInt(hourFrom.toString()) == 00) {
				timeToDisplay = (Integer.parseInt(hourFrom.toString()) + 12)
						+ ":" + minuteFrom + " AM";

			} else
				timeToDisplay = (Integer.parseInt(hourFrom.toString())) + ":"
						+ minuteFrom + " AM";

		} else {
			timeToDisplay = (Integer.parseInt(hourFrom.toString()) == 12 ? 12
					: Integer.parseInt(hourFrom.toString()) - 12) + ":"
					+ minuteFrom + " PM";

		}
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/*************** DateToDay Format *************************/
	public void dayOfWeek(String dateo) {
		// Expects a yyyy-MM-dd string; splitting on the dash gives year, month and day parts,
		// which are parsed and passed to GregorianCalendar.
		String[] dateTo = dateo.split("-");
		Calendar calendar = new GregorianCalendar(Integer.parseInt(dateTo[0]
				.toString()), Integer.parseInt(dateTo[1].toString()) - 1,
				Integer.parseInt(dateTo[2].toString())); // Note: Month value
															// is 0-based. e.g.,
															// 0 for January.

		// Get Day of week (1 to 7), Sunday is 1
		int result = calendar.get(Calendar.DAY_OF_WEEK);
		// Each weekday number selects a three-letter English name; the default branch leaves the
		// label unchanged.
		switch (result) {
		case 1:
			dateToDisplay = "Sun";

			break;
		case 2:
			dateToDisplay = "Mon";

			break;
		case 3:
			dateToDisplay = "Tue";

			break;
		case 4:
			dateToDisplay = "Wed";

			break;
		case 5:
			dateToDisplay = "Thu";

			break;
		case 6:
			dateToDisplay = "Fri";

			break;
		case 7:
			dateToDisplay = "Sat";

			break;
		default:
			break;
		}

		// parseInt drops a leading zero, so a day part of 05 is appended as 5.
		dateToDisplay = dateToDisplay + " "
				+ Integer.parseInt(dateTo[2].toString());

		// Get month(0 to 11)0 =January
		result = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Appends a comma, the short month name and the four-digit year, giving for example Wed 5,
		// Mar followed by the year.
		switch (result) {
		case 0:
			dateToDisplay = dateToDisplay + ", " + "Jan" + " " + year;
			break;
		case 1:
			dateToDisplay = dateToDisplay + ", " + "Feb" + " " + year;
			break;
		case 2:
			dateToDisplay = dateToDisplay + ", " + "Mar" + " " + year;
			break;
		case 3:
			dateToDisplay = dateToDisplay + ", " + "Apr" + " " + year;
			break;
		case 4:
			dateToDisplay = dateToDisplay + ", " + "May" + " " + year;
			break;
		case 5:
			dateToDisplay = dateToDisplay + ", " + "Jun" + " " + year;
			break;
		case 6:
			dateToDisplay = dateToDisplay + ", " + "Jul" + " " + year;
			break;
		case 7:
			dateToDisplay = dateToDisplay + ", " + "Aug" + " " + year;
			break;
		case 8:
			dateToDisplay = dateToDisplay + ", " + "Sep" + " " + year;
			break;
		case 9:
			dateToDisplay = dateToDisplay + ", " + "Oct" + " " + year;
			break;
		case 10:
			dateToDisplay = dateToDisplay + ", " + "Nov" + " " + year;
			break;
		case 11:
			dateToDisplay = dateToDisplay + ", " + "Dec" + " " + year;
			break;
		default:
			break;
		}

	}
}
