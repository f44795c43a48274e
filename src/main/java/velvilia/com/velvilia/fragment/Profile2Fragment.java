/*
 * Shows a driver's profile screen. It loads the driver's details from the server, lets them change
 * their password, replaces the profile photo and turns duty on or off through a switch held by the
 * host activity. Each server call carries a bearer token from MyPreference, and its reply comes
 * back to onPostResponseComplete or onPostResponseError with a request code that selects the
 * handler. A denied-authorization error triggers a fresh login with stored credentials, after
 * which the profile is reloaded and a refused duty change is replayed. Photo selection runs
 * through a permission chain, then an activity result, then saving a JPEG to external storage and
 * uploading it.
 */
package velvilia.com.velvilia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.LocationOffActivity;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.DriverDetailModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.restservices.ServiceClient;
import velvilia.com.velvilia.restservices.ServiceLocator;
import velvilia.com.velvilia.restservices.RequestCode;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements LibPostListner so that each PostLibResponse created here returns its parsed reply or
 * error to this fragment, tagged with the request code it was given.
 */
public class Profile2Fragment extends Fragment implements LibPostListner {

	private static String TAG = Profile2Fragment.class.getSimpleName();
	private MyPreference myPreference;
	private AppFunction appFunction;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private TextView tvChangePasswordProfile;
	private TextView tvName, tvContactNo, tvEmail, tvWorkingCity;
	private TextView tvOnOffActionbar;
	private SwitchCompat switchCompat;
	private AlphaAnimation anim;
	/**
	 * Kept in a field for three uses: it is detached while the switch is reverted in code,
	 * reattached afterwards, and called directly to replay a duty change after a new login.
	 */
	private OnCheckedChangeListener dutyListener;
	/**
	 * Holds the last profile reply; it is overwritten on every APIDATA response, including a null
	 * or failed one.
	 */
	private DriverDetailModel driverData;
	private FloatingActionButton fabProfile;
	private ImageView profileImage;
	/**
	 * Held in a field because the CHANGEPASSWORD reply reads the new password back from this
	 * dialog and then dismisses it.
	 */
	private Dialog changePasswordDialog;

	/**
	 * Request codes that route replies in onPostResponseComplete: 0 is the profile load, 1 the
	 * duty change, 2 the password change, 3 the profile edit, and LOGIN_CODE the re-login.
	 */
	private int ONOFFDUTY = 1;
	private int APIDATA = 0, CHANGEPASSWORD = 2, EDITPROFILE = 3, LOGIN_CODE = RequestCode.LOGIN_CODE.getValue();
	/**
	 * Request code of the call that failed authorization, or -1 for none; only a value equal to
	 * ONOFFDUTY causes a replay after the new login.
	 */
	private int LAST_REQUEST_CODE = -1;

	/**
	 * The capture URI is created in startImageCaptureIntent and read back in onActivityResult;
	 * both URIs are cleared each time an image source is chosen.
	 */
	private Uri mImageCaptureUri, mImageGalleryUri;

	private View view;

	/**
	 * Activity-result codes for the photo intents; they share numbers with the permission codes
	 * below without clashing, because permission results and activity results arrive through
	 * separate callbacks.
	 */
	private int PIC_GALLERY = 101, PIC_CAMERA = 102;

    /* Runtime permission variable */

	private final int PERMISSION_REQUEST_CAMERA = 100;

	/**
	 * The permission request code tells onRequestPermissionsResult which step of which photo flow
	 * to resume.
	 */
	private final int PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_CAMERA = 101;

	private final int PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_GALLERY = 102;


	/**
	 * Set by saveImagePath and then read by uploadProfileImage, so the save must happen before the
	 * upload.
	 */
	private File profileImageFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.parallax_view, container, false);
		return view;
	}

	/**
	 * init runs before the fade animation exists, which works because the animation is only
	 * started by the duty listener on a later toggle; the fade goes from transparent to opaque
	 * over 800 ms after a 20 ms delay.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
		anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(800);
		anim.setStartOffset(20);
	}

	/**
	 * Builds a new dialog on each call and reassigns the field, so a password reply always refers
	 * to the most recently opened dialog.
	 */
	private void showChangePasswordDialog() {
		try {
			changePasswordDialog = new Dialog(getActivity());
			changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			changePasswordDialog.setContentView(R.layout.dialog_change_password);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// The dialog is six sevenths of the screen width and as tall as its content; for
			// example, 1080 px gives 6480 / 7 = 925 px after integer division.
			changePasswordDialog.getWindow().setLayout(6 * width / 7,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A zero-alpha colour, so only the layout's own background shows around the dialog.
			changePasswordDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#00000000")));
			final EditText etCurrentPassword, etNewPassword, etRepeatNewPassword;
			etCurrentPassword = (EditText) changePasswordDialog.findViewById(R.id.etCurrentPassword);
			etNewPassword = (EditText) changePasswordDialog.findViewById(R.id.etNewPassword);
			etRepeatNewPassword = (EditText) changePasswordDialog.findViewById(R.id.etRepeatNewPassword);
			changePasswordDialog.findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePasswordDialog.dismiss();
				}
			});
			changePasswordDialog.findViewById(R.id.btChange).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The checks run in order and stop at the first failure: empty current
					// password, empty new password, empty repeat, then a mismatch. Values are
					// trimmed both for the checks and for the request.
					if(etCurrentPassword.getText().toString().trim().isEmpty()){
						appFunction.showAlertDialog(getResources().getString(R.string.text_enter_current_password), "Ok");
					}else if(etNewPassword.getText().toString().trim().isEmpty()){
						appFunction.showAlertDialog(getResources().getString(R.string.text_enter_new_password), "Ok");
					}else if(etRepeatNewPassword.getText().toString().trim().isEmpty()){
						appFunction.showAlertDialog(getResources().getString(R.string.text_enter_repeat_new_password), "Ok");
					}else if(!etRepeatNewPassword.getText().toString().trim().equals(etNewPassword.getText().toString().trim())){
						appFunction.showAlertDialog(getResources().getString(R.string.text_match_new_password), "Ok");
					}else{
						String chagnePasswordUrl = Constants.BASE_URL
								+ Constants.EDIT_PASSWORD;
						Map<String, Object> pars = new HashMap<>();
						pars.put("oldPassword", etCurrentPassword.getText().toString().trim());
						pars.put("newPassword", etNewPassword.getText().toString().trim());
						pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
						Map<String, String> header = new HashMap<>();
						header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
						// Token age in seconds is compared with its lifetime. For example, with
						// the token stored at 1000 and a lifetime of 3600, the request is sent at
						// 4000 (age 3000), but at 4700 (age 3700) a login is made instead.
						if((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
							new PostLibResponse(Profile2Fragment.this, new CommonModel(), getActivity(), pars, header, chagnePasswordUrl, CHANGEPASSWORD, true, true);
						} else {
							// In this branch the password request itself is not sent and
							// LAST_REQUEST_CODE is left unchanged. The login reply reloads the
							// profile but replays nothing, so the user must press Change again.
							appFunction.callLoginAPI(getActivity(), Profile2Fragment.this);
						}
					}
				}
			});
			changePasswordDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Must run after the view is inflated, because it reads child views of both the fragment view
	 * and the host activity. myPreference and appFunction are created first because every listener
	 * and request below uses them.
	 */
	private void init() {
		myPreference = new MyPreference(getActivity());
		appFunction = new AppFunction(getActivity());
		profileImage = (ImageView) view.findViewById(R.id.imgProfile);
		collapsingToolbarLayout = (CollapsingToolbarLayout) view
				.findViewById(R.id.collapsing_toolbar);
		tvChangePasswordProfile = (TextView) view
				.findViewById(R.id.tvChangePasswordProfile);
		fabProfile = (FloatingActionButton) view.findViewById(R.id.fabCamera);
		tvName = (TextView) view.findViewById(R.id.tvNameProfile);
		tvContactNo = (TextView) view.findViewById(R.id.tvMobileProfile);
		tvEmail = (TextView) view.findViewById(R.id.tvEmailProfile);
		tvWorkingCity = (TextView) view.findViewById(R.id.tvWorkingCityProfile);
		// The duty label and the switch live in the activity's action bar, not in this fragment's
		// layout.
		tvOnOffActionbar = (TextView) getActivity().findViewById(
				R.id.tvOnOffDuty);
		switchCompat = (SwitchCompat) getActivity().findViewById(
				R.id.switchForActionBar);
		// The label is set from the switch's current state before the listener is attached, so
		// this needs no server call.
		if (switchCompat.isChecked()) {
			tvOnOffActionbar.setText(getResources().getString(R.string.on_duty));
		} else{
			tvOnOffActionbar
					.setText(getResources().getString(R.string.off_duty));
		}

		tvChangePasswordProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangePasswordDialog();
			}
		});

		switchCompat
				.setOnCheckedChangeListener(dutyListener = new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The request is sent and the label changed only when both connectivity
						// checks return true. The label is updated at once, before any reply
						// arrives.
						if ((appFunction.isConnectingToInternet(getActivity()) == Boolean.TRUE)
								&& (appFunction.isNetworkAvailable(getActivity()) == Boolean.TRUE)) {
							tvOnOffActionbar.startAnimation(anim);
							String postUrl = Constants.BASE_URL
									+ Constants.ON_OFF_DUTY_URL;
							Map<String, Object> pars = new HashMap<>();
							// The boolean is sent as the text "true" or "false".
							pars.put("OnDuty", (isChecked + ""));
							pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
							Map<String, String> header = new HashMap<>();
							if (myPreference != null) {
								header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
								new PostLibResponse(Profile2Fragment.this,
										new DriverDetailModel(), getActivity(),
										pars, header, postUrl, ONOFFDUTY, true, true);
							}

							if (isChecked) {
								tvOnOffActionbar.setText(getResources()
										.getString(R.string.on_duty));
							} else {
								tvOnOffActionbar.setText(getResources()
										.getString(R.string.off_duty));
							}
						} else {

							// Without a connection, the switch is put back to its state before the
							// toggle and the user is told to connect.
							if (isChecked) {
								switchCompat.setChecked(false);
							} else {
								switchCompat.setChecked(true);
							}
							appFunction.showAlertDialog(getResources()
									.getString(R.string.internet_alert), "Ok");
						}
					}
				});

		// Load driver profile
			String profileUrl = Constants.BASE_URL
					+ Constants.PROFILE_URL;
			// The profile is requested on every view creation, here without the token-age check
			// used elsewhere. If the server denies the token, onPostResponseError logs in again.
			Map<String, Object> pars = new HashMap<>();
			pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
			Map<String, String> header = new HashMap<>();
			if (myPreference != null) {
				header.put("Authorization", "Bearer "+myPreference.getAuthorizationToken());
				new PostLibResponse(this, new DriverDetailModel(), getActivity(), pars, header, profileUrl, APIDATA, true, true);
			}
		fabProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});

		// A photo saved earlier by saveImagePath is shown from its stored path; an empty path
		// means none was saved.
		if(!myPreference.getProfilePath().equals("")){
			Bitmap bitmapProfilePic = BitmapFactory.decodeFile(myPreference
					.getProfilePath());
			profileImage.setImageBitmap(bitmapProfilePic);
		}
	}

	/**
	 * Offers the gallery as item 0 and the camera as item 1. Both URI fields are cleared first so
	 * that a URI from an earlier pick is not reused.
	 */
	private void selectImage() {

		File folder = new File(Environment.getExternalStorageDirectory() + "/.VelviLia");
		if(!folder.exists()){
			folder.delete();
		}

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}

		builder.setTitle(R.string.text_image_location);
		builder.setItems(R.array.image_capture_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mImageGalleryUri = null;
				mImageCaptureUri = null;
				dialog.dismiss();
				if (item == 0) {
					// Pick image from gallery
					captureImageFromGallery();
				} else if (item == 1) {
					// Capture image with camera
					captureImageWithCamera();
				}
			}
		});
		builder.setCancelable(true);
		builder.show();
	}


	/**
	 * Dispatches on the request code. For the profile, duty and password replies, a null model or
	 * success false goes to the failure branch, where response codes 102 and 103 get their own
	 * alerts and anything else gets the common message.
	 */
	@Override
	public void onPostResponseComplete(Object clsGson, int requestCode) {
		if (getActivity() == null) {
			return; // the app was closed before the reply; the home screen asks the server when it opens again
		}
		if (requestCode == LOGIN_CODE){
			LoginModel data = (LoginModel) clsGson;
			if(data != null) {
				// The token fields are cleared, and the store time is set before the new token is
				// saved, so the age check counts from this reply.
				myPreference.setAuthorizationToken("");
				myPreference.setTokenExpireTime(0);
				myPreference.setTokenAccessType("");
				myPreference.setTimeWhenTokenStored(System.currentTimeMillis()/1000);
				myPreference.setAuthorizationToken(data.access_token);
				myPreference.setTokenExpireTime(data.expires_in);
				myPreference.setTokenAccessType(data.token_type);
				if (LAST_REQUEST_CODE == ONOFFDUTY) { // the duty change refused for the old token is made again
					LAST_REQUEST_CODE = -1;
					// Passing the current switch state resends the same OnDuty value the user
					// chose.
					dutyListener.onCheckedChanged(switchCompat, switchCompat.isChecked());
				}
			}
			// The profile is reloaded after every login reply, even when the login model is null.
			// In that case the old token is still stored, and the age check decides whether to log
			// in again.
			String profileUrl = Constants.BASE_URL
					+ Constants.PROFILE_URL;
			Map<String, Object> pars = new HashMap<>();
			pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
			Map<String, String> header = new HashMap<>();
			if (myPreference != null) {
				header.put("Authorization", "Bearer " + myPreference.getAuthorizationToken());
				if((System.currentTimeMillis() / 1000) - myPreference.getTimeWhenTokenStored() < myPreference.getTokenExpireTime()) {
					new PostLibResponse(this, new DriverDetailModel(), getActivity(), pars, header, profileUrl, APIDATA, true, true);
				} else {
					appFunction.callLoginAPI(getActivity(), Profile2Fragment.this);
				}
			}
		} else if (requestCode == APIDATA) {
			driverData = (DriverDetailModel) clsGson;
			if (driverData != null && driverData.success) {

				if (driverData.data != null) {
					myPreference.setData("driverFirstName",
							driverData.data.firstName);
					myPreference.setData("driverLastName",
							driverData.data.lastName);
					myPreference.setData("driverId",
							""+driverData.data.id);
					// The suspension flag is refreshed from the server on every successful profile
					// load.
					myPreference.setISDriverSuspended(driverData.data.suspended);
					tvName.setText(driverData.data.firstName + " "
							+ driverData.data.lastName);
					tvEmail.setText(driverData.data.email);
					tvContactNo.setText(driverData.data.phone);
					tvWorkingCity.setText(driverData.data.city);
				}
			} else {
				if(driverData != null && driverData.responseCode == 102){
					showAlertDialog(getResources().getString(R.string.common_102), "ok");
				} else if(driverData != null && driverData.responseCode == 103){
					showAppVersionAlertDialog(getResources().getString(R.string.app_name),getResources().getString(R.string.common_103), "ok");
				}else{
					appFunction.showAlertDialog(getResources()
							.getString(R.string.common_msg), "ok");
				}
			}
		} else if (requestCode == ONOFFDUTY) {
			DriverDetailModel data = (DriverDetailModel) clsGson;
			// The branch is chosen by the switch state when the reply arrives, not by the value
			// that was sent.
			if (data != null && data.success == true && switchCompat.isChecked() == false) {
				myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "yes");
				myPreference.setISDriverOnline(false);

				if(!appFunction.checkPermission(getActivity())) {
					// When appFunction.checkPermission returns false, LocationOffActivity is
					// opened. Otherwise the host's Google API client is disconnected, and that
					// cast requires the host to be a HomeActivity.
					Intent intent = new Intent(getActivity(), LocationOffActivity.class);
					startActivity(intent);
				} else {
					((HomeActivity) getActivity()).getGoogleApiClient().disconnect();
				}

			} else if (data != null && data.success == true && switchCompat.isChecked() == true) {
				myPreference.setData(Constants.PREF_DRIVER_OFFDUTY, "no");
				myPreference.setISDriverOnline(true);

				// Going on duty makes the same check, but reconnects the API client instead of
				// disconnecting it.
				if(!appFunction.checkPermission(getActivity())) {
					Intent intent = new Intent(getActivity(), LocationOffActivity.class);
					startActivity(intent);
				} else {
					((HomeActivity) getActivity()).getGoogleApiClient().reconnect();
				}
			} else if (data == null || !data.success) {
				switchCompat.setOnCheckedChangeListener(null); // the revert below must not send a new duty request
				// A failed change flips the switch back and sets the online flag to match the
				// restored state.
				if(switchCompat.isChecked()){
					switchCompat.setChecked(false);
                    myPreference.setISDriverOnline(false);
				}else{
					switchCompat.setChecked(true);
                    myPreference.setISDriverOnline(true);
				}
				// Code 11 forces the switch off after the revert and marks the driver suspended,
				// so a suspended driver always ends up off duty here.
				if(data != null && data.responseCode == 11){ //Driver is suspended
					switchCompat.setChecked(false);
                    myPreference.setISDriverSuspended(true);
				}else if(data != null && data.responseCode == 12){
					appFunction.showAlertDialog(
							"A driver can’t change status of duty with an active trip",
							"ok");
				}else if(data != null && data.responseCode == 102){
					showAlertDialog(getResources().getString(R.string.common_102), "ok");
				} else if(data != null && data.responseCode == 103){
					showAppVersionAlertDialog(getResources().getString(R.string.app_name),getResources().getString(R.string.common_103), "ok");
				}else{
					appFunction.showAlertDialog(getResources()
							.getString(R.string.common_msg), "ok");
				}
				switchCompat.setOnCheckedChangeListener(dutyListener);
			}
		}else if(requestCode == EDITPROFILE){
			CommonModel model = (CommonModel)clsGson;
		} else if(requestCode == CHANGEPASSWORD){
			CommonModel data = (CommonModel)clsGson;
			if(data != null && data.success){
				// The new password is stored because onPostResponseError sends the stored password
				// when it logs in again. It is read from the still-open dialog before the dialog
				// is dismissed.
				myPreference.setData(Constants.PREF_DRIVER_PASSWORD, ((EditText) changePasswordDialog.findViewById(R.id.etNewPassword)).getText().toString().trim());
				changePasswordDialog.dismiss();
				appFunction.showAlertDialog(getResources().getString(R.string.password_change_successfully), "Ok");
			} else if (data != null && data.responseCode == 12) {
				appFunction.showAlertDialog(getResources().getString(R.string.forgot_pwd_12), "Ok");
			} else {
				if(data != null && data.responseCode == 102){
					showAlertDialog(getResources().getString(R.string.common_102), "ok");
				} else if(data != null && data.responseCode == 103){
					showAppVersionAlertDialog(getResources().getString(R.string.app_name),getResources().getString(R.string.common_103), "ok");
				}else{
					appFunction.showAlertDialog(getResources()
							.getString(R.string.common_msg), "ok");
				}
			}
		}
	}

	/**
	 * Error bodies are expected to be JSON with a "message" key. JSONObject.get throws when that
	 * key is missing, so such bodies end up in the catch block just like unparseable ones.
	 */
	@Override
	public void onPostResponseError(String errorMessage, int requestCode) {
		if (getActivity() == null) {
			return; // the app was closed before the reply; the home screen asks the server when it opens again
		}
		try {
			JSONObject obj = new JSONObject(errorMessage);
			if (obj != null && obj.get("message") != null && obj.get("message").equals("Authorization has been denied for this request.")) {

				// Logs in as a password grant with the stored email and password. This
				// PostLibResponse call takes no header map, because no token is sent.
				String postUrl = Constants.BASE_URL + "Login";
				Map<String, Object> pars = new HashMap<>();
				pars.put("username", myPreference.getData(Constants.PREF_DRIVER_EMAIL));
				pars.put("Password", myPreference.getData(Constants.PREF_DRIVER_PASSWORD));
				pars.put("grant_type", "password");
				pars.put("application", "driver");
				pars.put("deviceId", myPreference.getData(Constants.PREF_DEVICE_ID));
				pars.put("notificationToken", myPreference.getDeviceToken());
				pars.put("platform", Constants.PREF_PLATFORM);

				// Remembering the failed request code lets the login reply replay a refused duty
				// change.
				LAST_REQUEST_CODE = requestCode;
				new PostLibResponse(this, new LoginModel(), getActivity(), pars, postUrl, LOGIN_CODE, false, true);
			} else {
				onPostResponseError("", requestCode); // any other error is undone like one without a readable reply
			}
		} catch (Throwable tx) {
			// The empty string passed by the recursive call cannot be parsed, so non-authorization
			// errors land here too. For a duty change, the switch is reverted with the listener
			// detached, as in the failed-reply path; other request codes are only logged.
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
			}
			Log.e("Tag", "Could not parse malformed JSON: " + errorMessage);
		}
	}

	/**
	 * Forwards to AppFunction with this fragment's activity and the fixed flag "f"; it is used for
	 * response code 102 and for permission rationales.
	 */
	public void showAlertDialog(String message, String naturalButtonName) {
		appFunction.showAlertDialog(message, naturalButtonName, getActivity(), "f");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {

			// Handle the camera intent
			if (requestCode == PIC_CAMERA && resultCode == Activity.RESULT_OK) {
				// Reads the full-size image that the camera wrote to the MediaStore URI made in
				// startImageCaptureIntent.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mImageCaptureUri);
				if (bitmap == null) {
					showAlertDialog(getResources().getString(R.string.crop_image_error_message), "ok");
					return;
				}
				profileImage.setImageBitmap(bitmap);
				// The save comes before the upload because uploadProfileImage sends the file that
				// saveImagePath creates.
				saveImagePath(bitmap);
				uploadProfileImage();

			}// Handle the gallery intent
			if (requestCode == PIC_GALLERY && resultCode == Activity.RESULT_OK) {
				// The gallery URI comes from the result intent rather than from a field.
				mImageGalleryUri = data.getData();
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mImageGalleryUri);
				if (bitmap == null) {
					showAlertDialog(getResources().getString(R.string.crop_image_error_message), "ok");
					return;
				}
				profileImage.setImageBitmap(bitmap);
				saveImagePath(bitmap);
				uploadProfileImage();
			}
		} catch (FileNotFoundException ex) {
			Log.d(TAG, "The file with path " + data.getData() + "could not be found");
		} catch (IOException ex) {
		}
	}

	/**
	 * Sends the saved file under the name "profilePic.jpg" along with the current token and
	 * activity.
	 */
	private void uploadProfileImage() {
		ServiceClient serviceClient = ServiceLocator.getServiceClient();
		serviceClient.uploadProfileImage(profileImageFile, "profilePic.jpg", myPreference.getAuthorizationToken(), getActivity());

	}

	/**
	 * Creates the hidden .VelviLia folder under external storage if needed, writes the bitmap
	 * there as profilePic.jpeg at JPEG quality 100, and records its path, which init uses to show
	 * the photo next time. The same file is overwritten by every new photo.
	 */
	private void saveImagePath(Bitmap bitmap) {
		boolean success = true;

		profileImageFile = new File(Environment.getExternalStorageDirectory()
				+ "/.VelviLia");

		if (!profileImageFile.exists()) {
			success = profileImageFile.mkdirs();
		}
		if (!success) {
			Log.e(TAG, "The .VelviLia directory could not be created");
		} else {
			try {
				profileImageFile = new File(Environment.getExternalStorageDirectory() + "/.VelviLia", "/profilePic.jpeg");
				FileOutputStream out = new FileOutputStream(profileImageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				myPreference.setProfilePath(profileImageFile.toString());
				out.flush();
				out.close();

			} catch (Exception e) {

			}
		}
	}

    /**
     * Forwards to AppFunction for response code 103, with the app name as the title.
     */
    public void showAppVersionAlertDialog(String title, String message, String naturalButtonName) {
        appFunction.showAppVersionAlertDialog_com(getActivity(), title, message, naturalButtonName);
    }

	/**
	 * The camera needs two grants in turn: camera, then storage. Each check returns the state from
	 * before any request, so the capture starts here only when both were already granted.
	 * Otherwise onRequestPermissionsResult continues the chain: for example, camera missing leads
	 * to request 100, whose grant checks storage with 101, and if storage is still missing, its
	 * grant starts the capture.
	 */
	private void captureImageWithCamera() {
		String requestCameraMessage = getResources().getString(R.string.request_camera_permission_message);
		int cameraPermissionCheck = requestPermission(android.Manifest.permission.CAMERA, requestCameraMessage, PERMISSION_REQUEST_CAMERA);
		if(cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
			int storageWritePermissionCheck = requestWriteExternalStoragePermission(
					PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_CAMERA);
			if (storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED) {
				startImageCaptureIntent();
			}
		}
	}

	/**
	 * The gallery needs only the storage permission; if it is missing, onRequestPermissionsResult
	 * continues the flow under code 102.
	 */
	private void captureImageFromGallery() {
		int storageWritePermissionCheck = requestWriteExternalStoragePermission(
				PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_GALLERY);
		if (storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED) {
			startPickFromGalleryIntent();
		}
	}

	/**
	 * The camera and gallery flows share the storage rationale text; the request code tells
	 * onRequestPermissionsResult which flow to resume.
	 */
	private int requestWriteExternalStoragePermission(int requestCode) {
		String requestStorageMessage = getResources().getString(R.string.request_external_storage_permission_message);

		int permissionCheck = requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, requestStorageMessage, requestCode);
		return permissionCheck;
	}

	/**
	 * When the system says a rationale should be shown, only the message is displayed and no
	 * request is made, so the flow stops until the user picks an image source again.
	 */
	private int requestPermission(String permission, String permissionMessage, int requestCode) {
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
				showAlertDialog(permissionMessage, "Ok");
			} else {
				requestPermissions(new String[]{permission}, requestCode);
			}
		}
		return permissionCheck;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean permissionGranted = false;

		// An empty result array, as after a cancelled request, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
		}

		// A denial in any case ends the flow without a message.
		switch (requestCode) {
			case PERMISSION_REQUEST_CAMERA: // Request for camera permission
				if (permissionGranted) {
					int storageWritePermissionCheck = requestWriteExternalStoragePermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_CAMERA);
					if (storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED) {
						startImageCaptureIntent();
					}
				}
				break;

			case PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_CAMERA: // Request for storage permission after camera permission granted
				if (permissionGranted) {
					startImageCaptureIntent();
				}
				break;

			case PERMISSION_REQUEST_EXTERNAL_STORAGE_WRITE_GALLERY: // Request for storage permission before picking from gallery
				if (permissionGranted) {
					startPickFromGalleryIntent();
				}
				break;
		}
	}

	/**
	 * Any MIME type is accepted, and the pick returns under PIC_GALLERY, where it is decoded as a
	 * bitmap.
	 */
	private void startPickFromGalleryIntent() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("*/*");
		i.putExtra("output", mImageCaptureUri);
		startActivityForResult(
				Intent.createChooser(i, "Complete action using"), PIC_GALLERY);
	}

	private void startImageCaptureIntent() {
		// Locale.ENGLISH keeps the digits of the timestamp in ASCII whatever the device locale.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
		Intent cam_Intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// An empty MediaStore image entry is inserted first so that the camera has a URI to write
		// into; the URI is kept for onActivityResult.
		mImageCaptureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		cam_Intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(cam_Intent, PIC_CAMERA);
	}

	/**
	 * Cleanup is delegated to AppFunction.clearDirectory, followed by a garbage collection
	 * request.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		appFunction.clearDirectory();
		Runtime.getRuntime().gc();
	}
}
