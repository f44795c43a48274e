/*
 * Shows the driver's message thread with the server and lets the driver send new messages.
 * Messages are fetched a page at a time from GetMessages. Each page is put in front of what is
 * already listed, and a swipe-refresh fetches the next page. A typed message is added to the list
 * at once and then posted to SendMessage. When the stored token has expired, or the server denies
 * authorization, the activity logs in again and repeats the request recorded in LAST_REQUEST_CODE.
 * A local broadcast with notification type "2" resets paging and reloads from the start.
 */
package velvilia.com.velvilia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import velvilia.com.velvilia.adapter.MessageAdapter;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.model.Message;
import velvilia.com.velvilia.model.MessageList;
import velvilia.com.velvilia.model.MessageModelcall;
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
 * Serves as both the network listener and the pull-to-refresh listener. Responses to all three
 * requests arrive in onPostResponseComplete and are told apart by their request code.
 */
public class MessageFromTripDetailActivity extends ActionBarActivity implements
		LibPostListner, SwipeRefreshLayout.OnRefreshListener {

	private final int SENDMESSAGE = 3;
	private final int LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
	private final int GET_MESSAGE = 4;
	/**
	 * Holds the request to repeat after a login response arrives; -1 means none has been recorded
	 * yet.
	 */
	private int LAST_REQUEST_CODE = -1;
	private MessageAdapter adapter;
	private ListView lvMessage;
	private ImageView ivMessageSend;
	private EditText etMessage_message;
	private SwipeRefreshLayout swipeRefreshLayout;
	private AppFunction appFunction;
	private MyPreference myPreference;
	/**
	 * Number of messages fetched so far, sent to the server as Offset. It grows by the size of
	 * each successful page, so the next fetch continues where the last one stopped. MSG_COUNT is
	 * the page size.
	 */
	private int offset = 0;
	private int MSG_COUNT = 20;
	/**
	 * Fetched pages are placed before the entries already here, and locally sent messages are
	 * appended at the end. The adapter is bound to this same list.
	 */
	private ArrayList<Message> messageArrayList = new ArrayList<>();
	/**
	 * Set by the broadcast receiver so that the next getMessage starts over from offset 0.
	 */
	private boolean isNewMessageReceived = false;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Toolbar toolbar;
		toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
		toolbar.setTitle(getResources().getString(R.string.messages));
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		init();
	}

	/**
	 * Marks the driver as on a trip, clears the unread-message counter, wires the views, and loads
	 * the first page with a progress dialog.
	 */
	public void init() {
		myPreference = new MyPreference(this);
		appFunction = new AppFunction(this);
		myPreference.setISDriverOnTrip(true);
		messageArrayList = new ArrayList<>();
		appFunction = new AppFunction(this);
		myPreference = new MyPreference(this);
		myPreference.setNewMessageCounter(0);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		lvMessage = (ListView) findViewById(R.id.lvMessage_message);
		adapter = new MessageAdapter(MessageFromTripDetailActivity.this,
				messageArrayList);
		lvMessage.setAdapter(adapter);


		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		swipeRefreshLayout.setOnRefreshListener(this);

		ivMessageSend = (ImageView) findViewById(R.id.ivMessageSend);
		etMessage_message = (EditText) findViewById(R.id.etMessage_message);

		ivMessageSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A suspended driver gets a dialog instead. A blank or whitespace-only message is
				// refused before any request is made.
				if (!myPreference.getISDriverSuspended()) {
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

		getMessage(true, false);
	}

	/**
	 * The action "message" selects the send-message text; any other action selects the on-duty
	 * text.
	 */
	private void showDriverSuspendUnsuspendDialog(String action) {
		try {
			String message = "";
			if (action.equalsIgnoreCase("message")) {
				message = "You can’t send message until your admin removes your suspension.";

			} else {
				message = "You can’t go On Duty until your admin removes your suspension.";

			}
			appFunction.showAlertDialog_SS("You are suspended!", message, "OK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMessage(boolean dialog_flag, boolean loadMore) {
		// After a push notification, the list is emptied and paging restarts. The reload then
		// replaces the thread instead of being put in front of it.
		if (isNewMessageReceived) {
			isNewMessageReceived = false;
			MSG_COUNT = 20;
			offset = 0;
			messageArrayList.clear();
		}
		String postUrl = Constants.BASE_URL + "Api/Driver/GetMessages";
		Map<String, Object> pars = new HashMap<>();
		Map<String, String> header = new HashMap<>();
		pars.put("Count", MSG_COUNT);
		pars.put("Offset", offset);
		pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));

		if (myPreference != null) {
			header.put("Authorization",
					"Bearer " + myPreference.getAuthorizationToken());
			// The token counts as valid while the seconds since it was stored stay under its
			// lifetime. For example, if it was stored at 1000 with a lifetime of 3600, it is used
			// at 4500 (3500 < 3600). At 4700 (3700) a login is made first, and its response
			// repeats this fetch.
			if ((System.currentTimeMillis() / 1000)
					- myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
				new PostLibResponse(this, new MessageList(), this, pars, header,
						postUrl, GET_MESSAGE, dialog_flag, true);
			} else {
				LAST_REQUEST_CODE = GET_MESSAGE;
				appFunction.callLoginAPI(this, this);
			}
		}

	}

	/**
	 * The message is shown in the list before the server replies. If a login is needed first,
	 * onPostResponseComplete removes this entry before calling sendMessage again, so it is not
	 * listed twice.
	 */
	private void sendMessage() {

		String postUrl = Constants.BASE_URL + "Api/Driver/SendMessage";
		Map<String, Object> pars = new HashMap<>();
		pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
		Map<String, String> header = new HashMap<>();
		pars.put("Message", etMessage_message.getText().toString().trim());
		Message msg = new Message();

		// The fields are joined without zero-padding, so hour 9 and minute 5 become "9:5".
		String date = Calendar.getInstance().get(Calendar.YEAR)
				+ "-"
				+ (Calendar.getInstance().get(Calendar.MONTH) + 1)
				+ "-"
				+ Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
				+ "T"
				+ Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
				+ ":"
				+ Calendar.getInstance().get(Calendar.MINUTE)
				+ ":"
				+ Calendar.getInstance().get(Calendar.SECOND)
				+ "."
				+ Calendar.getInstance().get(Calendar.MILLISECOND);

		msg.date = date;
		msg.messageText = etMessage_message.getText().toString().trim();
		msg.senderName = myPreference.getUser("name");
		msg.idDriverSender = myPreference.getUser("driverId");
		msg.idDriver = myPreference.getUser("driverId");
		msg.type = 1;
		messageArrayList.add(msg);
		adapter.notifyDataSetChanged();
		// Scrolls to the message just added at the end.
		lvMessage.setSelection(messageArrayList.size() - 1);

		if (myPreference != null) {
			header.put("Authorization",
					"Bearer " + myPreference.getAuthorizationToken());
			if ((System.currentTimeMillis() / 1000)
					- myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
				new PostLibResponse(this, new MessageModelcall(), this, pars,
						header, postUrl, SENDMESSAGE, false, true);
			} else {
				LAST_REQUEST_CODE = SENDMESSAGE;
				appFunction.callLoginAPI(this, this);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();

		// Pairs with the registration in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter iff = new IntentFilter(
				getString(R.string.text_map_notification));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, iff);
		Log.d("Tag", "app reservation resume ");
	}

	@Override
	public void onPostResponseComplete(Object clsGson, int requestCode) {

		if (requestCode == LOGIN_CODE) {
			LoginModel data = (LoginModel) clsGson;
			if (data != null) {

				// The token fields are cleared and then overwritten. The stored time is in
				// seconds, matching the expiry check in getMessage and sendMessage.
				myPreference.setAuthorizationToken("");
				myPreference.setTokenExpireTime(0);
				myPreference.setTokenAccessType("");

				myPreference.setAuthorizationToken(data.access_token);
				myPreference.setTokenExpireTime(data.expires_in);
				myPreference.setTimeWhenTokenStored(0);
				myPreference
						.setTimeWhenTokenStored((System.currentTimeMillis() / 1000));
				myPreference.setTokenAccessType(data.token_type);

			}
			// Repeats whichever request was waiting on the login. For a send, the pending local
			// entry is removed because sendMessage adds it again.
			if (LAST_REQUEST_CODE == SENDMESSAGE) {
				if (!myPreference.getISDriverSuspended()) {
					messageArrayList.remove(messageArrayList.size() - 1);
					sendMessage();
				}
			} else if (LAST_REQUEST_CODE == GET_MESSAGE) {
				getMessage(true, false);
			}

		} else if (requestCode == SENDMESSAGE) {
			MessageModelcall model = (MessageModelcall) clsGson;
			// Only code 0 clears the input box. Every other code keeps the typed text and shows an
			// alert chosen by the code.
			if (model.responseCode == 0) {
				etMessage_message.setText("");
			} else if (model.responseCode == 10) {
				appFunction.showAlertDialog("Driver not found", "OK");
			} else if (model.responseCode == 11) {
				appFunction.showAlertDialog("Driver removed", "OK");
			} else if (model.responseCode == 12) {
				appFunction.showAlertDialog("Driver suspended", "OK");
			} else if (model.responseCode == 13) {
				appFunction.showAlertDialog("Driver empty message", "OK");
			} else if (model.responseCode == 102) {
				showAlertDialog(
						getResources().getString(R.string.common_102), "OK");
			} else if (model.responseCode == 103) {
				showAppVersionAlertDialog(
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.common_103), "ok");
			} else {
				appFunction.showAlertDialog(
						getResources().getString(R.string.common_msg),
						"ok");
			}
		} else if (requestCode == GET_MESSAGE) {
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			int offset = this.offset;
			MessageList list = (MessageList) clsGson;
			if (list.success) {

				// The offset is advanced before the merge. On a first load of 20 messages, offset
				// goes from 0 to 20 and selection 19 (the newest) is chosen. A later refresh
				// returning 15 messages gives offset 35, and selection 14 is the last of the older
				// page, so the view stays at the join.
				this.offset += list.data.size();

				ArrayList<Message> Oldlist = new ArrayList<>();
				Oldlist.addAll(messageArrayList);
				messageArrayList.clear();

				messageArrayList.addAll(list.data);
				if (Oldlist.size() > 0) {
					messageArrayList.addAll(Oldlist);
				}

				// A new adapter is built over the merged list instead of notifying the old one.
				lvMessage.setAdapter(null);
				adapter = new MessageAdapter(MessageFromTripDetailActivity.this,
						messageArrayList);
				lvMessage.setAdapter(adapter);
				// This branch is reached only when the page was empty and nothing had been fetched
				// before. In that case the view jumps to the last listed entry.
				if (this.offset == 0 && messageArrayList.size() > 0) {
					lvMessage.setSelection(messageArrayList.size() - 1);
				} else {
					lvMessage.setSelection(list.data.size() - 1);
				}
			}
			else {
				if (list.responseCode == 102) {
					showAlertDialog(
							getResources().getString(R.string.common_102), "OK");
				} else if (list.responseCode == 103) {
					showAppVersionAlertDialog(
							getResources().getString(R.string.app_name),
							getResources().getString(R.string.common_103),
							"ok");
				} else {
					appFunction.showAlertDialog(
							getResources().getString(R.string.common_msg),
							"ok");
				}
			}
		}
	}

	@Override
	public void onPostResponseError(String errorMessage, int requestCode) {

		try {
			// JSONObject.get throws when "message" is absent, and a body that is not JSON throws
			// while parsing. Both are caught and fall through to the generic handling below.
			JSONObject obj = new JSONObject(errorMessage);
			if (obj != null && obj.get("message") != null
					&& obj.get("message").equals("Authorization has been denied for this request.")) {
				// Logs in again with the stored email, password and device details. The login
				// response then repeats the failed request.
				String postUrl = Constants.BASE_URL + "Login";
				Map<String, Object> pars = new HashMap<>();

				pars.put("username",
						myPreference.getData(Constants.PREF_DRIVER_EMAIL));
				pars.put("Password",
						myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
				pars.put("grant_type", "password");
				pars.put("application", "driver");
				pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
				pars.put("notificationToken", myPreference.getDeviceToken());
				pars.put("platform", Constants.PREF_PLATFORM);

				// The failed request is remembered so that a successful login can repeat it.
				LAST_REQUEST_CODE = requestCode;

				new PostLibResponse(MessageFromTripDetailActivity.this, new LoginModel(), MessageFromTripDetailActivity.this, pars,
						postUrl, LOGIN_CODE, false, true);
				return;
			}
		} catch (Throwable tx) {
			Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
		}
		// Any other error: the spinner stops, a message that was not sent leaves the list (its
		// text stays in the box), and the driver is told.
		swipeRefreshLayout.setRefreshing(false);
		// && binds tighter than ||, so this covers a failed send, or a failed login made on behalf
		// of a send. In both cases the pending local entry is removed.
		if (requestCode == SENDMESSAGE || requestCode == LOGIN_CODE && LAST_REQUEST_CODE == SENDMESSAGE) {
			messageArrayList.remove(messageArrayList.size() - 1);
			adapter.notifyDataSetChanged();
		}
		appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "ok");

	}

	private void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onRefresh() {
		getMessage(false, true);
	}

	public void showAppVersionAlertDialog(String title, String message,
			String naturalButtonName) {
		appFunction.showAppVersionAlertDialog_com(MessageFromTripDetailActivity.this, title,
				message, naturalButtonName);

	}

	public void showAlertDialog(String message, String naturalButtonName) {

		appFunction.showAlertDialog(message, naturalButtonName, this, "a");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only notification type "2" triggers a reload. It sets the reset flag and fetches from offset
	 * 0 without a dialog.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getStringExtra("notification_type")
					.equalsIgnoreCase("2")) {
				isNewMessageReceived = true;
				getMessage(false, false);
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appFunction.clearDirectory();
		Runtime.getRuntime().gc();
	};

}
