/*
 * Shows a full-width, untitled dialog for a newly assigned trip and fills in an estimate of the
 * time and distance to the pickup. newInstance puts the notification data in the arguments, and
 * onCreate turns it into display strings and pickup coordinates. onCreateView binds those strings
 * and shows spinners in place of the estimate labels. It then starts a GetTimeDistanceTask from
 * the position in MyPreference to the pickup, and the task reports back through
 * onGetTimeDistanceTaskResponse. The accept and decline buttons forward to the
 * AcceptDeclineTripListener only when one has been set.
 */
package velvilia.com.velvilia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import velvilia.com.velvilia.notifications.AcceptDeclineTripListener;
import velvilia.com.velvilia.notifications.data.NewTripNotificationData;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.restservices.GetTimeDistanceTask;
import velvilia.com.velvilia.trip.TripData;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;

/**
 * Implements the task's listener interface so that this fragment itself receives the estimate
 * started in onCreateView.
 */
public class NewTripAssignedDialogFragment extends DialogFragment implements GetTimeDistanceTask.GetTimeDistanceTaskListener {
    private static final String NOTIFICATION_DATA_KEY = "notification_data_key";

    private AcceptDeclineTripListener acceptDeclineTripListener;
    private Bundle bundle;

    private TextView mTripTime;
    private TextView mVehicleType;
    private TextView mTripStatus;
    /**
     * reservationDate and reservationTime show the estimated minutes and distance, not a
     * reservation date or time.
     */
    private TextView mPickUpPlace, trip_company_name, reservationDate, reservationTime;
    private CardView mAcceptBtn;
    private CardView mDeclineBtn;

    private String textTripTime;
    private String textVehicleType;
    private String textTripStatus;
    private String textPickUpPlace;

    private String textTimeToPickUpPlace;
    private String textDistanceToPickUpPlace;
    private String requestorCompany;
    private double pickup_location_lat;
    private double pickup_location_lng;
    /**
     * These spinners stand in for the two estimate labels until the task answers.
     */
    private ProgressBar progress_date,progress_distance;
    private MyPreference myPreference;

    AppFunction appFunction;

    public NewTripAssignedDialogFragment() {

    }

    public static NewTripAssignedDialogFragment newInstance(NotificationData notificationData) {
        NewTripAssignedDialogFragment fragment = new NewTripAssignedDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NOTIFICATION_DATA_KEY, notificationData);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setAcceptDeclineTripListener(AcceptDeclineTripListener acceptDeclineTripListener) {
        this.acceptDeclineTripListener = acceptDeclineTripListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must hold a NewTripNotificationData for this cast to succeed.
        NewTripNotificationData notificationData = (NewTripNotificationData) arguments.getSerializable(NOTIFICATION_DATA_KEY);
        // Built in onCreate because it is needed both here, to shorten the address, and in
        // onCreateView, for the address lookup.
        appFunction = new AppFunction(getContext());
        textTripTime = notificationData.getTripTime();
        textVehicleType = notificationData.getVehicleType();
        textTripStatus = notificationData.getTripStatus();

        textPickUpPlace = notificationData.getPickUpPlace();
        // Overwrites the raw pickup text from the line above with the form returned by
        // displayNewShortAddress; only this value is shown unless the coordinate lookup returns
        // something.
        textPickUpPlace =  appFunction.displayNewShortAddress(notificationData.getPickUpPlace());
        textTimeToPickUpPlace = notificationData.getTimeToPickUpPlace();
        textDistanceToPickUpPlace = notificationData.getDistanceToPickUpPlace();

        // Without a bundle, requestorCompany stays null and both coordinates stay 0.0, and the
        // estimate request then targets 0.0, 0.0; with a bundle, a missing or non-numeric
        // coordinate string throws NumberFormatException.
        if (notificationData.getBundle() != null) {
            bundle = notificationData.getBundle();
            requestorCompany = bundle.getString("requestorCompany");
            pickup_location_lat = Double.parseDouble(bundle.getString("pickup_location_lat"));
            pickup_location_lng = Double.parseDouble(bundle.getString("pickup_location_lng"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_new_trip, container);
        mTripTime = (TextView) rootView.findViewById(R.id.trip_time);
        mVehicleType = (TextView) rootView.findViewById(R.id.trip_vehicle_type);
        mTripStatus = (TextView) rootView.findViewById(R.id.trip_status);
        mPickUpPlace = (TextView) rootView.findViewById(R.id.trip_pickup_place);
        trip_company_name = (TextView) rootView.findViewById(R.id.trip_company_name);
        reservationDate = (TextView) rootView.findViewById(R.id.trip_reservation_date);
        reservationTime = (TextView) rootView.findViewById(R.id.trip_reservation_time);
        progress_date = (ProgressBar) rootView.findViewById(R.id.progress_date);
        progress_distance = (ProgressBar) rootView.findViewById(R.id.progress_distance);

        mTripTime.setText(textTripTime);
        mVehicleType.setText(textVehicleType);
        try {
            // A non-empty address from the coordinates takes priority over the shortened
            // notification text; an exception or an empty result keeps that text.
            String address=appFunction.GetAddrress(getActivity(), pickup_location_lat, pickup_location_lng);
            if(!address.equalsIgnoreCase("")){
                textPickUpPlace=address;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mTripStatus.setText(textTripStatus);
        mPickUpPlace.setText(textPickUpPlace);
        trip_company_name.setText(requestorCompany);

        mAcceptBtn = (CardView) rootView.findViewById(R.id.btnAccept_activity_map);
        mDeclineBtn = (CardView) rootView.findViewById(R.id.btnDecline_activity_map);

        mAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptTrip();
            }
        });

        mDeclineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineTrip();
            }
        });

        // Called before the dialog receives this view as its content in a later lifecycle step, as
        // a window feature request needs.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getDimension returns pixels, so COMPLEX_UNIT_PX applies the value without scaling it
        // again.
        mPickUpPlace.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.dialog_pickup_address_text_size));
        myPreference = new MyPreference(getActivity());
        // The start point is the latitude and longitude strings from MyPreference, parsed with
        // Double.valueOf; a null or non-numeric string throws here and stops the view from being
        // created.
        double fromLatitude = (Double.valueOf(myPreference.getLatitude())) ;
        double fromLongitude = Double.valueOf(myPreference.getLongitude());
        double toLatitude = pickup_location_lat;
        double toLongitude = pickup_location_lng;

        // Show progress until the time/distance estimate to the pickup arrives
        progress_date.setVisibility(View.VISIBLE);
        progress_distance.setVisibility(View.VISIBLE);
        reservationDate.setVisibility(View.GONE);
        reservationTime.setVisibility(View.GONE);

        // Passing this as the listener routes the result to onGetTimeDistanceTaskResponse, which
        // reverses the visibility changes above.
        GetTimeDistanceTask getTimeDistanceTask = new GetTimeDistanceTask(fromLatitude, fromLongitude, toLatitude, toLongitude, this);
        getTimeDistanceTask.execute();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists and is showing by onStart, so its size is set here: a 1080 px wide
        // display gives (int)(1080 * 0.99) = 1069 px, centred, with the height wrapping the
        // content.
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);

            int width = size.x;

            window.setLayout((int) (width * 0.99), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The null check lets a tap before setAcceptDeclineTripListener do nothing.
     */
    private void acceptTrip() {
        if (null != acceptDeclineTripListener) {
            acceptDeclineTripListener.onAcceptTrip();
        }
    }

    private void declineTrip() {
        if (null != acceptDeclineTripListener) {
            acceptDeclineTripListener.onDeclineTrip();
        }
    }


    @Override
    public void onGetTimeDistanceTaskResponse(TripData tripData) {
        // The activity supplies the resources for the two format strings; it is read when the task
        // answers, which may be after the dialog was shown.
        Context context = getActivity();
        try {
            // For example, 12 minutes and 4.5 miles are formatted into the two labels; with a null
            // result the spinners are still hidden and the labels are shown with whatever text the
            // layout gives them, so neither case leaves a spinner running.
            if(tripData != null){
                int minutes = tripData.getTime();
                double distance = tripData.getDistance();
                // The miles text is given the minutes too; its format shows only the distance.
                String textEstimateMinutes = context.getResources().getString(R.string.text_eta_minutes, minutes);
                String textEstimateMiles = context.getResources().getString(R.string.text_eta_milles, minutes, distance);

                reservationDate.setText(textEstimateMinutes);
                reservationTime.setText(textEstimateMiles);

                progress_date.setVisibility(View.GONE);
                progress_distance.setVisibility(View.GONE);
                reservationDate.setVisibility(View.VISIBLE);
                reservationTime.setVisibility(View.VISIBLE);
            }
            else
            {
                progress_date.setVisibility(View.GONE);
                progress_distance.setVisibility(View.GONE);
                reservationDate.setVisibility(View.VISIBLE);
                reservationTime.setVisibility(View.VISIBLE);
            }
        }  catch (Exception e) {
            Log.e("Exception", ">>>>>>" + e.getMessage());
            e.printStackTrace();
        }

    }
}
