/*
 * Shows the details of one past trip, taken from a static holder in TripsHistoryFragment rather
 * than from the intent. onCreate sets up the toolbar and the two date formats, then calls init.
 * init binds the views, turns the trip's creation date into a Today, Tomorrow or date label with a
 * 12-hour time, and hides the drop-off and message rows when those values are missing. The
 * AppFunction that init creates is used again in onDestroy, so init has to run before the activity
 * is destroyed.
 */
package velvilia.com.velvilia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvilia.com.velvilia.fragment.TripsHistoryFragment;
import velvilia.com.velvilia.model.AcceptedReservationModel;
import velvilia.com.velvilia.util.AppFunction;

import com.velvilia.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripHistoryDetail extends ActionBarActivity {

    private LinearLayout llPassengerName;
    private LinearLayout llPassengerPickUpLocation;
    private LinearLayout llPassengerDropOffLocation;
    private LinearLayout llPassengerTriptime;
    private LinearLayout llPassengerMessage;
    private LinearLayout llTripId;

    private TextView tvPassengerName;
    private TextView tvTriptime;
    private TextView tvTripPickUpLocation;
    private TextView tvTripDropOffLocation;
    private TextView tvTripPassengerMsg;
    private TextView tvTripId;
    private TextView tvTripCompanyName;

    /**
     * Default trip kept when the intent carries no extras; an inner-class instance needs an
     * enclosing AcceptedReservationModel, which is why an outer object is created first.
     */
    private AcceptedReservationModel.AccReservation trip = new AcceptedReservationModel().new AccReservation();
    private int position;

    private SimpleDateFormat sdf, outFormat;
    private String hourFrom;
    private String minuteFrom;

    private AppFunction appFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trips_history_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.trip_history));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("position")) {
                position = b.getInt("position");
            }
            // The trip comes from the holder, not from the bundle, so the holder must be filled
            // before this activity starts; with no extras at all the empty default trip stays in
            // place.
            trip = TripsHistoryFragment.TripHistoryDataHolder.getData();
            if (b.containsKey("tripDetail")) {
            }
        }

        // The input pattern has a literal T and no zone, so the text is read in the device's
        // default time zone.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds the views and fills them from trip; must run after the formats are built in
     * onCreate.
     */
    private void init() {
        appFunction = new AppFunction(TripHistoryDetail.this);
        llPassengerName = (LinearLayout) findViewById(R.id.llNameTripHistoryDetail);
        llPassengerTriptime = (LinearLayout) findViewById(R.id.llTodayDateTripHistoryDetail);
        llPassengerPickUpLocation = (LinearLayout) findViewById(R.id.llPickUpTripHistoryDetail);
        llPassengerDropOffLocation = (LinearLayout) findViewById(R.id.llDropOfTripHistoryDetail);
        llPassengerMessage = (LinearLayout) findViewById(R.id.llMessageTripHistoryDetail);
        llTripId = (LinearLayout) findViewById(R.id.llTripIdTripHistoryDetail);

        tvPassengerName = (TextView) findViewById(R.id.tvPassengerNameTripHistoryDetail);
        tvTriptime = (TextView) findViewById(R.id.tvTimeTripHistoryDetail);
        tvTripPickUpLocation = (TextView) findViewById(R.id.tvPickUpPlaceTripHistoryDetail);
        tvTripDropOffLocation = (TextView) findViewById(R.id.tvDropOffPlaceTripHistoryDetail);
        tvTripPassengerMsg = (TextView) findViewById(R.id.tvPassengerMessageTripHistoryDetail);
        tvTripId = (TextView) findViewById(R.id.tvTripIdTripHistoryDetail);
        tvTripCompanyName = (TextView) findViewById(R.id.tvTripIdTripCompanyName);


        Date d = null;
        try {
            // A date the pattern cannot parse leaves d null; the time label then stays empty.
            d = sdf.parse(trip.creationDate.toString());
            outFormat.format(d);

        } catch (ParseException e) {
            e.printStackTrace();

        }


        String newDateString = null;
        try {
            // When d is null, each format call here throws and the exception is caught, so
            // newDateString, hourFrom and minuteFrom stay null.
            newDateString = new SimpleDateFormat("yyyy-MM-dd").format(d);
            hourFrom = new SimpleDateFormat("HH").format(d);
            minuteFrom = new SimpleDateFormat("mm").format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (d != null) {
            Calendar c = Calendar.getInstance();
            // Both labels compare yyyy-MM-dd strings, so only the calendar day matters; tomorrow
            // is found by adding one day to the current time.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String todayDate = df.format(c.getTime());
            c.add(Calendar.DATE, 1);
            String tomorrowDate = df.format(c.getTime());

            String displayDate = "";
            if (todayDate.equalsIgnoreCase(newDateString)) {
                displayDate = "Today";
            } else if (tomorrowDate.equalsIgnoreCase(newDateString)) {
                displayDate = "Tomorrow";
            } else {
                displayDate = newDateString;
            }

            // Converts the 24-hour value to 12-hour text: hour 0 shows as 12 AM, 9 as 9 AM, 12 as
            // 12 PM and 17 as 5 PM. The mm pattern keeps the leading zero on minutes, but the hour
            // loses it, so 09:05 becomes 9:05 AM.
            if (Integer.parseInt(hourFrom) < 12) {
                if (Integer.parseInt(hourFrom) == 00) {
                    tvTriptime.setText(displayDate + " " + (Integer.parseInt(hourFrom) + 12) + ":" + minuteFrom + " AM");

                } else
                    tvTriptime.setText(displayDate + " " + (Integer.parseInt(hourFrom)) + ":" + minuteFrom + " AM");

            } else {
                tvTriptime.setText(displayDate + " " + (Integer.parseInt(hourFrom) == 12 ? 12 : Integer.parseInt(hourFrom) - 12) + ":" + minuteFrom + " PM");

            }
        }

        tvPassengerName.setText(trip.passenger.name);
        tvTripPickUpLocation.setText(trip.pickupLocation.address);
        // Concatenating with an empty string turns these values into text; a null value shows as
        // the word null.
        tvTripId.setText(trip.idDisplay + "");
        tvTripCompanyName.setText(trip.requestorCompany + "");


        // A null drop-off hides its whole row instead of showing an empty field.
        if (trip.dropoffLocation == null || trip.dropoffLocation.equals("")) {
            llPassengerDropOffLocation.setVisibility(View.GONE);
        } else
            tvTripDropOffLocation.setText(trip.dropoffLocation.address);

        if (trip.notes == null || trip.notes.equals("")) {
            llPassengerMessage.setVisibility(View.GONE);
        } else
            tvTripPassengerMsg.setText(trip.notes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // appFunction is assigned in init, which onCreate calls before returning, so it is set by
        // the time the activity is destroyed.
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }
}
