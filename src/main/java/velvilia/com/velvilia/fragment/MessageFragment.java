/*
 * Shows the driver's message list, loads it from the server page by page, sends new messages, and
 * runs the action-bar on/off-duty switch. Each server call goes through PostLibResponse with a
 * request code, and every reply or error comes back to onPostResponseComplete or
 * onPostResponseError, which branch on that code. Before a call, the stored token's age is
 * checked; if it has run out, or the server denies authorization, a login runs first and
 * LAST_REQUEST_CODE picks the call to replay when the login reply arrives. messageArrayList is
 * shared by the adapter, by the fetch handler, which puts each loaded page in front, and by
 * sendMessage, which appends a local row at once. A local broadcast, listened to only between
 * onResume and onPause, resets paging and reloads when a new message arrives.
 */
package velvilia.com.velvilia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.adapter.MessageAdapter;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.model.Message;
import velvilia.com.velvilia.model.MessageList;
import velvilia.com.velvilia.model.MessageModelcall;
import velvilia.com.velvilia.notifications.MessageNotificationManager;
import velvilia.com.velvilia.notifications.NotificationLocator;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is used for displaying of regular messages.
 * Also this is used get and send new message.
 */
public class MessageFragment extends Fragment implements LibPostListner, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rebuilt on every successful fetch over the same messageArrayList, so the list object itself
     * must not be replaced.
     */
    private MessageAdapter adapter;
    private ListView lvMessage;

    private ImageView ivMessageSend;
    private EditText etMessage_message;
    private InputMethodManager inputMethodManager;
    private AppFunction appFunction;
    private AlphaAnimation anim;
    /**
     * Kept in a field so that code flipping the switch can detach it and then attach it again
     * without sending a duty request.
     */
    private CompoundButton.OnCheckedChangeListener dutyListener;

    private TextView tvOnOffDutyDisplay;
    private TextView tvOnOffActionbar;
    private SwitchCompat switchCompat;
    /**
     * Request codes tell onPostResponseComplete and onPostResponseError which call a reply belongs
     * to; each must differ from the others and from LOGIN_CODE.
     */
    private final int ONOFFDUTY = 1;
    private final int SENDMESSAGE = 3;
    private final int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
    private final int GET_MESSAGE = 4;
    /**
     * The call to replay after a login finishes; -1 means no call is waiting.
     */
    private int LAST_REQUEST_CODE = -1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of messages already loaded from the server, sent as Offset so that the next fetch
     * returns the page after them.
     */
    private int offset = 0;
    /**
     * Page size sent as Count on each fetch.
     */
    private int MSG_COUNT = 20;
    /**
     * Holds messages oldest first: fetched pages are put in front and locally sent messages are
     * added at the end.
     */
    private ArrayList<Message> messageArrayList = new ArrayList<>();
    private View view;
    /**
     * Set by mMessageReceiver and cleared by getMessage, which then restarts paging from the
     * newest messages.
     */
    private boolean isNewMessageReceived = false;

    // Constructor
    public MessageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because init looks up every widget through this field.
        view = inflater.inflate(R.layout.fragment_message, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        // Fade-in from transparent to opaque over 800 ms, starting after 20 ms, played on the
        // action-bar duty label when the switch is toggled; the listener only runs on a later user
        // toggle, so the animation exists by then.
        anim = new AlphaAnimation(0f, 1.0f);
        anim.setDuration(800);
        anim.setStartOffset(20);
    }

    /**
     * Initialize UI widgets.
     * Here we get all new messages.
     *
     * @Caller onViewCreated
     */
    private void init() {
        appFunction = new AppFunction(getActivity());
        myPreference = new MyPreference(getActivity());

        // Opening the screen marks stored new messages as read.
        myPreference.setNewMessageCounter(0);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        lvMessage = (ListView) view.findViewById(R.id.lvMessage_message);
        adapter = new MessageAdapter(getActivity(), messageArrayList);
        lvMessage.setAdapter(adapter);

        //---Swipe refrash layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The duty label and switch belong to the host activity's action bar, not to this
        // fragment's layout, so they are found through getActivity.
        tvOnOffActionbar = (TextView) getActivity().findViewById(R.id.tvOnOffDuty);
        switchCompat = (SwitchCompat) getActivity().findViewById(R.id.switchForActionBar);

        // Shows the label for the switch's current state before any toggle happens.
        if (switchCompat.isChecked()) {
            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
        } else {
            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
        }

        switchCompat.setOnCheckedChangeListener(dutyListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (appFunction.isConnectingToInternet(getActivity())
                        && appFunction.isNetworkAvailable(getActivity())) {
                    // Only a driver who is not suspended may change duty on the server; the label
                    // changes at once and is reverted by the response handler if the server
                    // refuses.
                    if (!myPreference.getISDriverSuspended()) {
                        tvOnOffActionbar.startAnimation(anim);
                        String postUrl = Constants.BASE_URL + "Api/Driver/Duty";
                        Map<String, Object> pars = new HashMap<>();
                        // Sent as the text "true" or "false".
                        pars.put("OnDuty", "" + isChecked);
                        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                        Map<String, String> header = new HashMap<>();
                        if (myPreference != null) {
                            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

                            // Token age in seconds is compared with its lifetime; for example,
                            // stored at second 1000 with a lifetime of 3600, a call at second 4599
                            // goes straight out, while one at 4600 logs in first and is replayed
                            // afterwards.
                            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                                new PostLibResponse(MessageFragment.this, new DriverDetailModel(), getActivity(), pars, header, postUrl, ONOFFDUTY, false, true);
                            } else {
                                //Login api call
                                LAST_REQUEST_CODE = ONOFFDUTY;
                                appFunction.callLoginAPI(getActivity(), MessageFragment.this);
                            }
                        }
                        if (isChecked) {
                            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                        } else {
                            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                        }
                    } else if (myPreference.getISDriverSuspended() && !isChecked) {
                        switchCompat.setChecked(false);
                        if (isChecked) {
                            tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
                        } else {
                            tvOnOffActionbar.setText(getResources().getString(R.string.off_duty));
                        }
                    } else if (myPreference.getISDriverSuspended() && isChecked) {
                        showDriverSuspendUnsuspendDialog("OnOffDuty");
                        switchCompat.setChecked(false);
                    }
                } else {
                    // Without a connection the toggle is undone; the switch does not call this
                    // listener again while it is still reporting the change.
                    if (isChecked) {
                        switchCompat.setChecked(false);
                    } else {
                        switchCompat.setChecked(true);
                    }
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            }
        });

        ivMessageSend = (ImageView) view.findViewById(R.id.ivMessageSend);
        etMessage_message = (EditText) view.findViewById(R.id.etMessage_message);
        ivMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!myPreference.getISDriverSuspended()) {
                    // Text that is empty or only whitespace is rejected before anything is added
                    // or sent.
                    if (etMessage_message.getText().toString().trim().length() > 0) {
                        sendMessage();
                    } else {
                        appFunction.showAlertDialog("Please type message", "Ok");
                    }
                } else {
                    showDriverSuspendUnsuspendDialog("message");
                }
            }
        });

        //reset notification message count
        MessageNotificationManager messageNotificationManager = NotificationLocator.getInstance().getMessageNotificationManager();
        // Also clears the count kept for message notifications, matching the preference counter
        // reset above.
        messageNotificationManager.resetMessageCounter();

        // The first load shows a progress dialog; later loads from refresh or broadcast do not.
        getMessage(true, false);
    }

    private void showDriverSuspendUnsuspendDialog(String action) {
        try {
            String message;
            // Any action other than "message" is treated as a duty change for the dialog text.
            if (action.equalsIgnoreCase("message")) {
                message = "You can\u2019t send message until your admin removes your suspension.";
            } else {
                message = "You can\u2019t go On Duty until your admin removes your suspension.";
            }
            appFunction.showAlertDialog_SS("You are suspended!", message, "OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is used  for get regular messages from server.
     * With passing parameters offset and number messages you wants
     *
     * @param dialog_flag     whether a progress dialog is shown during the call
     * @param pagination_flag whether older messages are being loaded
     */
    private void getMessage(boolean dialog_flag, boolean pagination_flag) {
        // A new-message broadcast discards the loaded pages so that the fetch below starts again
        // from offset 0 with 20 messages.
        if (isNewMessageReceived) {
            isNewMessageReceived = false;
            MSG_COUNT = 20;
            offset = 0;
            messageArrayList.clear();
        }
        String postUrl = Constants.BASE_URL + "Api/Driver/GetMessages";
        Map<String, Object> pars = new HashMap<>();
        Map<String, String> header = new HashMap<>();
        // With offset 20 and a count of 20, for example, the server is asked for the page after
        // the 20 messages already shown.
        pars.put("Count", MSG_COUNT);
        pars.put("Offset", offset);
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

        if (myPreference != null) {
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                new PostLibResponse(MessageFragment.this, new MessageList(), getActivity(), pars, header, postUrl, GET_MESSAGE, dialog_flag, true);
            } else {
                //Login api call
                LAST_REQUEST_CODE = GET_MESSAGE;
                appFunction.callLoginAPI(getActivity(), MessageFragment.this);
            }
        }
    }

    private MyPreference myPreference;

    /**
     * This method is used for sending messages to servers.
     * In this passing parameters are device id and message string
     *
     * @Caller ivMessageSend click, retry after login
     */
    private void sendMessage() {
        String postUrl = Constants.BASE_URL + "Api/Driver/SendMessage";
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
        Map<String, String> header = new HashMap<>();
        pars.put("Message", etMessage_message.getText().toString().trim());

        // A local copy of the outgoing message is shown immediately, before the server replies;
        // the failure paths remove it again.
        Message msg = new Message();
        // Each field comes from a fresh Calendar and is not zero-padded, so minute 7 appears as
        // ":7:" rather than ":07:".
        msg.date = Calendar.getInstance().get(Calendar.YEAR) + "-" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + Calendar.getInstance().get(Calendar.DATE)
                + "T" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND) + "." + Calendar.getInstance().get(Calendar.MILLISECOND);
        msg.messageText = etMessage_message.getText().toString().trim();
        msg.idDriverSender = myPreference.getUser("driverId");
        msg.idDriver = myPreference.getUser("driverId");
        msg.driverOnDuty = switchCompat.isChecked();
        msg.senderName = myPreference.getUser("name");
        msg.type = 1;

        // Appended last, which is why both the login retry and the error handler can remove it as
        // the final element.
        messageArrayList.add(msg);

        adapter.notifyDataSetChanged();//data set changed
        // Scrolls to the row just added.
        lvMessage.setSelection(messageArrayList.size() - 1); // move focus on last list item

        if (myPreference != null) {
            header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());

            // The message is already shown locally above, so an expired token still leaves it
            // visible while login runs; the login response then drops that row and resends the
            // text still in the field, which the success branch empties.
            if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                new PostLibResponse(MessageFragment.this, new MessageModelcall(), getActivity(), pars, header, postUrl, SENDMESSAGE, false, true);
            } else {
                //Login api call
                LAST_REQUEST_CODE = SENDMESSAGE;
                appFunction.callLoginAPI(getActivity(), MessageFragment.this);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
        // Unregistered here and registered again in onResume, so new-message broadcasts are
        // handled only while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The broadcast action comes from a string resource, so senders must use the same string.
        IntentFilter iff = new IntentFilter(getString(R.string.text_messagescr_notification));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a notification_type of "2" reloads the list; other types are ignored.
            if (intent.getStringExtra("notification_type").equalsIgnoreCase("2")) {
                isNewMessageReceived = true;
                getMessage(false, false);
            }
        }
    };

    /**
     * This method is used for handle post call response,
     * which response come with success or in failure response
     *
     * @param clsGson     parsed response model of the call
     * @param requestCode code of the service call
     **/
    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        if (getActivity() == null) {
            return; // the app was closed before the reply; the home screen asks the server when it opens again
        }
        //changing off/on duty on actionbar and changing OffDutyStatus on preferences
        if (requestCode == ONOFFDUTY) {
            DriverDetailModel data = (DriverDetailModel) clsGson;
            //handling response
            if (data != null && data.success && !switchCompat.isChecked()) {
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");
                myPreference.setISDriverOnline(false);
                // Without the permission AppFunction checks, LocationOffActivity is opened;
                // otherwise the location client of the host, which must be a HomeActivity for this
                // cast, is disconnected.
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
                }
            } else if (data != null && data.success && switchCompat.isChecked()) {
                myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
                myPreference.setISDriverOnline(true);
                // Same permission check as above, but with the permission the location client is
                // reconnected so that location updates resume.
                if (!appFunction.checkPermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), LocationOffActivity.class);
                    startActivity(intent);
                } else {
                    ((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
                }
            } else if (data == null || !data.success) {
                // The server refused the change, so the switch is flipped back; the listener is
                // detached meanwhile, so the flip sends no new duty request.
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                // Code 11 also records the driver as suspended and leaves the switch off; the
                // other codes only choose which alert is shown.
                if (data != null && data.responseCode == 11) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverSuspended(true);
                } else if (data != null && data.responseCode == 12) {
                    appFunction.showAlertDialog("A driver can\u2019t change status of duty with an active trip", "ok");
                } else if (data != null && data.responseCode == 102) {
                    showAlertDialog(getResources().getString(R.string.common_102), "ok");
                } else if (data != null && data.responseCode == 103) {
                    showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
                }
                // Reattached only after every programmatic change above, so none of them reached
                // the listener.
                switchCompat.setOnCheckedChangeListener(dutyListener);
            }
        } else if (requestCode == LOGIN_CODE) {

            LoginModel data = (LoginModel) clsGson;
            if (data != null) {

                // Old token values are cleared and the store time is set before the new values are
                // saved, so the token's lifetime is counted from this reply.
                myPreference.setAuthorizationToken("");
                myPreference.setTokenExpireTime(0);
                myPreference.setTokenAccessType("");
                myPreference.setTimeWhenTokenStored((System.currentTimeMillis() / 1000));
                myPreference.setAuthorizationToken(data.access_token);
                myPreference.setTokenExpireTime(data.expires_in);
                myPreference.setTokenAccessType(data.token_type);
            }
            // LAST_REQUEST_CODE names the call that waited for this login: one the server rejected, or
            // a duty change, fetch or send made with an old token; this replays it.
            if (LAST_REQUEST_CODE == ONOFFDUTY) {
                String postUrl = Constants.BASE_URL + "Api/Driver/Duty";
                Map<String, Object> pars = new HashMap<>();
                pars.put("OnDuty", "" + switchCompat.isChecked());
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

                Map<String, String> header = new HashMap<>();
                if (myPreference != null) {
                    header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
                    // The age check is repeated here; if the new token already counts as expired,
                    // another login is started instead of the duty call.
                    if (((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored()) < myPreference.getTokenExpireTime()) {
                        new PostLibResponse(MessageFragment.this, new DriverDetailModel(), getActivity(), pars, header, postUrl, ONOFFDUTY, false, true);
                    } else {
                        //Login api call
                        appFunction.callLoginAPI(getActivity(), MessageFragment.this);
                    }
                }
            } else if (LAST_REQUEST_CODE == SENDMESSAGE) {
                // For a suspended driver the pending message is not resent and its local row
                // stays; otherwise that row is removed because sendMessage adds it again.
                if (!myPreference.getISDriverSuspended()) {
                    messageArrayList.remove(messageArrayList.size() - 1);
                    sendMessage();
                }

            } else if (LAST_REQUEST_CODE == GET_MESSAGE) {
                // Replays the fetch with the progress dialog shown.
                getMessage(true, false);
            }

        } else if (requestCode == SENDMESSAGE) {
            MessageModelcall model = (MessageModelcall) clsGson;
            // Only code 0 empties the input; with any other code the text and the local row
            // remain.
            if (model != null && model.responseCode == 0) {
                etMessage_message.setText("");
            } else if (model != null && model.responseCode == 10) {
                appFunction.showAlertDialog("Driver not found", "OK");
            } else if (model != null && model.responseCode == 11) {
                appFunction.showAlertDialog("Driver removed", "OK");
            } else if (model != null && model.responseCode == 12) {
                appFunction.showAlertDialog("Driver suspended", "OK");
            } else if (model != null && model.responseCode == 13) {
                appFunction.showAlertDialog("Driver empty message", "OK");
            } else if (model != null && model.responseCode == 102) {
                showAlertDialog(getResources().getString(R.string.common_102), "ok");
            } else if (model != null && model.responseCode == 103) {
                showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
        } else if (requestCode == GET_MESSAGE) {
            // Stops the spinner left running by a pull-to-refresh, whatever the result.
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            int offset = this.offset;
            MessageList list = (MessageList) clsGson;
            if (list != null && list.success) {
                // For example, with 20 messages loaded and 20 more returned, offset becomes 40 and
                // the list becomes the 20 new ones followed by the 20 old ones.
                this.offset += list.data.size();
                ArrayList<Message> Oldlist = new ArrayList<Message>();
                Oldlist.addAll(messageArrayList);
                messageArrayList.clear();
                messageArrayList.addAll(list.data);
                if (Oldlist.size() > 0) {
                    messageArrayList.addAll(Oldlist);
                }
                // The adapter is recreated over the merged list rather than notified.
                lvMessage.setAdapter(null);
                adapter = new MessageAdapter(getActivity(), messageArrayList);
                lvMessage.setAdapter(adapter);
                if (this.offset == 0 && messageArrayList.size() > 0) {
                    lvMessage.setSelection(messageArrayList.size() - 1);//if loading first messages then scroll to last message.
                } else {
                    // Keeps the view at the last of the newly loaded messages, which now sit just
                    // above the ones shown before.
                    lvMessage.setSelection(list.data.size() - 1);//if loading more messages scroll to loaded messages last message
                }
            } else if (list != null && list.responseCode == 102) {
                showAlertDialog(getResources().getString(R.string.common_102), "ok");
            } else if (list != null && list.responseCode == 103) {
                showAppVersionAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.common_103), "ok");
            } else {
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        if (getActivity() == null) {
            return; // the app was closed before the reply; the home screen asks the server when it opens again
        }
        try {
            // An error text that is not JSON throws here and is handled in the catch below.
            JSONObject obj = new JSONObject(errorMessage);
            // Only this exact server text starts a re-login; other errors are handled below like
            // one without a readable reply.
            if (obj != null && obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {

                String postUrl = Constants.BASE_URL + "Login";
                Map<String, Object> pars = new HashMap<>();
                // Logs in again with the stored email and password, without an Authorization
                // header.
                pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
                pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
                pars.put("grant_type", "password");
                pars.put("application", "driver");
                pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
                pars.put("notificationToken", myPreference.getDeviceToken());
                pars.put("platform", Constants.PREF_PLATFORM);

                // Recorded before the network check, so the login reply replays this call.
                LAST_REQUEST_CODE = requestCode;

                if (appFunction.isConnectingToInternet(getActivity())
                        && appFunction.isNetworkAvailable(getActivity())) {
                    new PostLibResponse(MessageFragment.this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
                } else {
                    appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                }
            } else {
                // Calling again with an empty string makes the JSON parse fail, so this error
                // reaches the catch-block handling for the same request code.
                onPostResponseError("", requestCode);
            }
        } catch (Throwable tx) {
            // The switch is flipped back with its listener detached, so no other duty request is sent.
            if (requestCode == ONOFFDUTY) {
                switchCompat.setOnCheckedChangeListener(null);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
                } else {
                    switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
                }
                switchCompat.setOnCheckedChangeListener(dutyListener);
            } else if (requestCode == GET_MESSAGE || requestCode == SENDMESSAGE) {
                // A fetch or send that failed: the spinner stops, the unsent message leaves the
                // list (its text stays in the field), and the driver is told.
                swipeRefreshLayout.setRefreshing(false);
                if (requestCode == SENDMESSAGE) {
                    messageArrayList.remove(messageArrayList.size() - 1);
                    adapter.notifyDataSetChanged();
                }
                appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");
            }
            // Logged for every error that reaches this catch, including the empty-string case
            // above.
            Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
        }
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; nothing happens if no view has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Gets called when SwipeRefreshlayout is swipped
     */
    @Override
    public void onRefresh() {
        // Loads the next older page at the current offset without a progress dialog; the spinner
        // is stopped when the reply or error arrives.
        getMessage(false, true);
    }

    /**
     * Shows the version alert through AppFunction, used for code 103 replies.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

    /**
     * Shows the alert used for code 102 replies, passing the activity and the flag "f" to
     * AppFunction.
     */
    public void showAlertDialog(String message, String naturalButtonName) {
        appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Has AppFunction clear its directory when the fragment is destroyed, then asks the
        // runtime for a garbage collection.
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }
}
