/*
 * Shows a full-width, untitled dialog describing a new reservation and hands the driver's choice
 * to an AcceptDeclineTripListener. newInstance stores the notification data in the fragment
 * arguments. onCreate copies its texts and the pickup coordinates into fields, and onCreateView
 * binds them to the layout, preferring an address looked up from the coordinates. onStart then
 * sizes the window. Each button forwards to the listener, which the caller sets through
 * setAcceptDeclineTripListener.
 */
package velvilia.com.velvilia.dialogs;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import velvilia.com.velvilia.notifications.AcceptDeclineTripListener;
import velvilia.com.velvilia.notifications.data.NewReservationNotificationData;
import velvilia.com.velvilia.notifications.data.NotificationData;
import velvilia.com.velvilia.util.AppFunction;

import com.velvilia.driver.R;

public class NewReservationDialogFragment extends DialogFragment {
    /**
     * Key shared by newInstance, which writes the data, and onCreate, which reads it back from the
     * arguments the framework keeps across re-creation.
     */
    private static final String NOTIFICATION_DATA_KEY = "notification_data_key";

    private AcceptDeclineTripListener acceptDeclineTripListener;
    private Bundle bundle;

    private TextView mTripTime;
    private TextView mVehicleType;
    private TextView mTripStatus;
    private TextView mPickUpPlace;
    private TextView mDateToPickUpPlace;
    private TextView mTimeToPickUpPlace;
    private CardView mAcceptBtn;
    private CardView mDeclineBtn;

    private String textTripTime;
    private String textVehicleType;
    private String textTripStatus;
    private String textPickUpPlace;
    private String textDateToPickUpPlace;
    private String textTimeToPickUpPlace;
    private double pickup_location_lat;
    private double pickup_location_lng;
    AppFunction app;

    public NewReservationDialogFragment() {
    }

    /**
     * The arguments must hold a NewReservationNotificationData, because onCreate casts to that
     * type; any other NotificationData subtype fails with ClassCastException there.
     */
    public static NewReservationDialogFragment newInstance(NotificationData notificationData) {
        NewReservationDialogFragment fragment = new NewReservationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NOTIFICATION_DATA_KEY, notificationData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The listener lives only in this field and not in the arguments, so a re-created fragment has
     * none until this is called again; the button handlers call it directly, so set it before
     * showing the dialog.
     */
    public void setAcceptDeclineTripListener(AcceptDeclineTripListener acceptDeclineTripListener) {
        this.acceptDeclineTripListener = acceptDeclineTripListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts are copied into fields here because the views do not exist yet; onCreateView
        // binds them later.
        Bundle arguments = getArguments();
        NewReservationNotificationData notificationData = (NewReservationNotificationData) arguments.getSerializable(NOTIFICATION_DATA_KEY);
        textTripTime = notificationData.getTripTime();
        textVehicleType = notificationData.getVehicleType();
        textTripStatus = notificationData.getTripStatus();
        textPickUpPlace = notificationData.getPickUpPlace();
        textDateToPickUpPlace = notificationData.getDateToPickUp();
        textTimeToPickUpPlace = notificationData.getTimeToPickUp();
        // Without a bundle the coordinates stay 0.0; with one they are parsed from strings, so a
        // missing or non-numeric value throws NumberFormatException here.
        if (notificationData.getBundle() != null) {
            bundle = notificationData.getBundle();
            pickup_location_lat = Double.parseDouble(bundle.getString("pickup_location_lat"));
            pickup_location_lng = Double.parseDouble(bundle.getString("pickup_location_lng"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_reservation_trip, container);
        mTripTime = (TextView) rootView.findViewById(R.id.trip_time);
        mVehicleType = (TextView) rootView.findViewById(R.id.trip_vehicle_type);
        mTripStatus = (TextView) rootView.findViewById(R.id.trip_status);
        mPickUpPlace = (TextView) rootView.findViewById(R.id.trip_pickup_place);
        mDateToPickUpPlace = (TextView) rootView.findViewById(R.id.trip_reservation_date);
        mTimeToPickUpPlace = (TextView) rootView.findViewById(R.id.trip_reservation_time);


        app=new AppFunction(getActivity());

        mTripTime.setText(textTripTime);
        mVehicleType.setText(textVehicleType);
        mTripStatus.setText(textTripStatus);
        mDateToPickUpPlace.setText(textDateToPickUpPlace);
        mTimeToPickUpPlace.setText(textTimeToPickUpPlace);

        // The looked-up address replaces the notification's pickup text only when it is non-empty;
        // an exception keeps the notification text.
        try {
            String address=app.GetAddrress(getActivity(), pickup_location_lat, pickup_location_lng);
            if(!address.equalsIgnoreCase("")){
                textPickUpPlace=address;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mPickUpPlace.setText(textPickUpPlace);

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

        // Runs before the dialog receives this view as its content in a later lifecycle step,
        // which a window feature request needs.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        mPickUpPlace.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.dialog_pickup_address_text_size));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists and is showing by onStart, so its layout is set here; for example, a
        // 1080 px wide display gives (int)(1080 * 0.99) = 1069 px, with the height wrapping the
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

    private void acceptTrip() {
        acceptDeclineTripListener.onAcceptTrip();
    }

    private void declineTrip() {
        acceptDeclineTripListener.onDeclineTrip();
    }
}
