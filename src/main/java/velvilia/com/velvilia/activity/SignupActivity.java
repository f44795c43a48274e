/*
 * Collects a driver's registration details, checks them one field at a time, and posts them to the
 * register endpoint. When the screen is built it sends two requests, one for vehicle types and one
 * for working cities. Each reply fills its spinner, with a placeholder row at index 0. The
 * vehicle-type reply is kept so that the chosen name can be mapped back to its numeric id when the
 * form is submitted. Languages are chosen in a separate picker and come back through
 * onActivityResult into mLanguages, which drives both the visible text and the comma-joined id
 * list sent to the server. Every network reply arrives in onPostResponseComplete and is routed by
 * the request code given when its request was made.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LanguageModel;
import velvilia.com.velvilia.model.VehicleTypeModel;
import velvilia.com.velvilia.model.WorkingCityModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignupActivity extends ActionBarActivity implements LibPostListner, AdapterView.OnItemSelectedListener {
    private EditText etFirstName, etLastName, etEmail, etPhone, etPassword, etConfirmPassword, etCompany, etAffiliateBaseNumber, etLicense, etCarPlate;
    private Spinner spVehicleType;
    private TextView etLanguage;

    private Spinner spWorkingCity;
    /**
     * Request codes are handed to each PostLibResponse and returned to onPostResponseComplete.
     * They must stay distinct so that the registration, vehicle-type and city replies can be told
     * apart.
     */
    private int VEHICLETYPE = 1;
    private int APIDATA = 0;
    private int CITYTYPE = 2;
    /**
     * Holds the text of the row currently chosen in spWorkingCity and is set only by that
     * spinner's selection listener. It stays null until the city list has loaded and a selection
     * event has fired.
     */
    private String selectedCity;

    /**
     * Request code for the languages picker. onActivityResult reads a result only when both this
     * code and RESULT_OK match.
     */
    private static int LANGUAGES_REQUEST_CODE = 1;
    /**
     * Extra key under which onActivityResult reads the returned language list.
     */
    public static String LANGUAGES_RESULT_KEY = "languages";
    /**
     * The languages currently chosen. The list starts empty in initData, and each picker result
     * replaces it wholesale rather than adding to it.
     */
    private ArrayList<LanguageModel> mLanguages;

    /**
     * Reassigned to a new array by each list reply, so an adapter built earlier keeps the array it
     * was given.
     */
    private String[] spinnerItems;
    private AppCompatButton btnSignUp;
    private AppFunction appFunction;
    private String postUrl;
    private MyPreference mPreference;
    /**
     * Kept from the vehicle-type reply. At submit time getVehicleTypeId searches it to turn the
     * selected name into an id.
     */
    private VehicleTypeModel vehicleData;
    private WorkingCityModel cityData;

    private TextView tvTermsCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.sign_up));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        initData();

        // Assigned after initViews has run, but it is read only inside the sign-up click handler,
        // so it is always set before any submit.
        postUrl = Constants.BASE_URL + Constants.REGISTER_URL;
    }

    /******************
     * method to init all the views
     ******************/
    private void initViews() {
        mPreference = new MyPreference(this);
        appFunction = new AppFunction(this);
        etFirstName = (EditText) findViewById(R.id.etFirstName_signUp);
        etLastName = (EditText) findViewById(R.id.etLastName_signUp);
        etEmail = (EditText) findViewById(R.id.etEmail_signUp);
        etCompany = (EditText) findViewById(R.id.etCompany_signUp);
        etCarPlate = (EditText) findViewById(R.id.etCarPlate_signUp);
        etLicense = (EditText) findViewById(R.id.etLicense_signUp);
        etAffiliateBaseNumber = (EditText) findViewById(R.id.etAffiliateBaseNumber_signUp);
        etPhone = (EditText) findViewById(R.id.etPhoneNumber_signUp);
        etLanguage = (TextView) findViewById(R.id.etLanguage_signUp);
        // A long language list is cut with a trailing ellipsis rather than shown in full.
        etLanguage.setEllipsize(TextUtils.TruncateAt.END);
        etPassword = (EditText) findViewById(R.id.etPassword_signUp);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword_signUp);
        spVehicleType = (Spinner) findViewById(R.id.spVehicleType_signup);
        spWorkingCity = (Spinner) findViewById(R.id.spWorkingCity_signup);
        spWorkingCity.setPrompt(getResources().getString(R.string.select_city));

        etFirstName.setSelected(false);


        btnSignUp = (AppCompatButton) findViewById(R.id.signing_btnLogin);
        tvTermsCondition = (TextView) findViewById(R.id.tvTermsCondition_Signup);

        tvTermsCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignupActivity.this, TermsConditionActivity.class));
            }
        });

        // Opens the languages picker and passes the current choices in the bundle. The reply comes
        // back in onActivityResult under LANGUAGES_REQUEST_CODE.
        etLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent languagesListIntent = new Intent(SignupActivity.this, LanguagesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(LanguagesActivity.SELECTED_LANGUAGES, mLanguages);

                languagesListIntent.putExtras(bundle);
                startActivityForResult(languagesListIntent, LANGUAGES_REQUEST_CODE);
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in screen order and stop at the first failure, which shows a single
                // alert. The request is built only when every check passes. Text fields are
                // trimmed first, so a field holding only spaces counts as empty.
                if (etFirstName.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_firstname), "Ok");
                } else if (etLastName.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_lastname), "Ok");
                } else if (etPhone.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_phone_number), "Ok");
                } else if (etEmail.getText().toString().trim().isEmpty() || !appFunction.isValidEmail(etEmail.getText().toString().trim())) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_valid_email), "Ok");
                } else if (etCompany.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_company_code), "Ok");
                } else if (spVehicleType.getSelectedItemPosition() == 0) {
                    appFunction.showAlertDialog(getResources().getString(R.string.select_vehicle_type), "Ok");
                } else if (etCarPlate.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_car_plate), "Ok");
                } else if (etLicense.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_license_number), "Ok");
                } else if (spWorkingCity.getSelectedItemPosition() == 0) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_city), "Ok");
                } else if (etLanguage.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_languages), "Ok");
                } else if (etPassword.getText().toString().trim().length() < 6) {
                    appFunction.showAlertDialog("Password requires minimum 6 characters", "Ok");
                } else if (etConfirmPassword.getText().toString().trim().isEmpty()) {
                    appFunction.showAlertDialog(getResources().getString(R.string.text_enter_confirm_password), "Ok");
                } else if (!etConfirmPassword.getText().toString().trim().equals(etPassword.getText().toString().trim())) {
                    appFunction.showAlertDialog(getResources().getString(R.string.password_do_not_match), "Ok");
                } else {
                    Map<String, Object> pars = new HashMap<>();
                    pars.put("Firstname", etFirstName.getText().toString().trim());
                    pars.put("Lastname", etLastName.getText().toString().trim());
                    pars.put("Email", etEmail.getText().toString().trim());
                    pars.put("CompanyCode", etCompany.getText().toString().trim());
                    pars.put("Phone", etPhone.getText().toString().trim());
                    // The city name is taken from the selection listener's field rather than read
                    // from the spinner here.
                    pars.put("WorkingCity", selectedCity);
                    // The spinner holds only names, so getVehicleTypeId maps the chosen name back
                    // to its server id. The empty-string prefix turns that int into a String.
                    pars.put("VehicleType", "" + getVehicleTypeId((String) spVehicleType.getSelectedItem()));
                    pars.put("CarPlate", etCarPlate.getText().toString());
                    pars.put("Password", etPassword.getText().toString().trim());
                    pars.put("LicenceNumber", etLicense.getText().toString().trim());
                    pars.put("NotificationToken", mPreference.getDeviceToken());
                    pars.put("Platform", Constants.PREF_PLATFORM);
                    // Language ids are joined with commas; for example, chosen ids 3 and 7 are
                    // sent as "3,7".
                    pars.put("Languages", getLanguagesCodes());
                    pars.put("affiliatedBaseNumber", etAffiliateBaseNumber.getText().toString().trim());
                    pars.put("deviceId", mPreference.getData(Constants.PREF_DEVICE_ID));

                    Map<String, String> header = new HashMap<>();

                    // Both connectivity checks must pass. Otherwise only an alert is shown and
                    // nothing is sent.
                    if (appFunction.isConnectingToInternet(SignupActivity.this)
                            && appFunction.isNetworkAvailable(SignupActivity.this)) {

                        // The reply returns to onPostResponseComplete under APIDATA, parsed into a
                        // CommonModel.
                        new PostLibResponse(SignupActivity.this, new CommonModel(), SignupActivity.this, pars, header, postUrl, APIDATA, true, true);
                    } else {
                        appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
                    }
                }
            }
        });


        // Both list requests are sent together with the same parameter map, and their replies may
        // arrive in either order. Each reply fills only its own spinner, so the order does not
        // matter.
        String vehicleUrl = Constants.BASE_URL + Constants.VEHICLE_TYPE;
        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", mPreference.getData(Constants.PREF_DEVICE_ID));
        String cityUrl = Constants.BASE_URL + Constants.CITY;

        if (appFunction.isConnectingToInternet(SignupActivity.this)
                && appFunction.isNetworkAvailable(SignupActivity.this)) {
            new PostLibResponse(SignupActivity.this, new VehicleTypeModel(), SignupActivity.this, pars, vehicleUrl, VEHICLETYPE, true, true);
            new PostLibResponse(SignupActivity.this, new WorkingCityModel(), SignupActivity.this, pars, cityUrl, CITYTYPE, true, true);
        } else {
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    /**
     * Runs after initViews, which is safe because mLanguages is read only from click handlers and
     * activity results, and those fire later.
     */
    private void initData() {
        mLanguages = new ArrayList<>();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {

        // Replies are routed by the request code given when each request was made.
        if (requestCode == APIDATA) {
            CommonModel data = (CommonModel) clsGson;

            if (data != null) {

                // On success, the entered names, email, password and vehicle name are saved to
                // preferences. RESULT_OK is then returned to the caller and the screen closes.
                if (data.success) {
                    mPreference.setData(Constants.PREF_DRIVER_FNAME, etFirstName.getText().toString().trim());
                    mPreference.setData(Constants.PREF_DRIVER_LNAME, etLastName.getText().toString().trim());
                    mPreference.setData(Constants.PREF_DRIVER_EMAIL, etEmail.getText().toString().trim());
                    mPreference.setData(Constants.PREF_DRIVER_PASSWORD, etPassword.getText().toString().trim());
                    mPreference.setData(Constants.PREF_DRIVER_VEHICLETYPE, spVehicleType.getSelectedItem().toString());
                    setResult(RESULT_OK);
                    finish();
                } else if (data.responseCode == 17) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_17), "OK");
                } else if (data.responseCode == 18) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_18), "OK");
                } else if (data.responseCode == 19) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_19), "OK");
                } else if (data.responseCode == 20) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_20), "OK");
                } else if (data.responseCode == 21) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_21), "OK");
                } else if (data.responseCode == 22) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_22), "OK");
                } else if (data.responseCode == 23) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_23), "OK");
                } else if (data.responseCode == 25) {
                    appFunction.showAlertDialog(getResources().getString(R.string.sign_up_25), "OK");
                }
            }
        } else if (requestCode == VEHICLETYPE) {
            vehicleData = (VehicleTypeModel) clsGson;
            if (vehicleData != null) {

                int size;
                // The array gets one slot more than there are vehicle types so that index 0 can
                // hold the placeholder. For example, 3 types give an array of 4, with the
                // placeholder at 0 and the names at 1 to 3. An empty list gives only the
                // placeholder.
                if (vehicleData.data.size() > 0) {
                    size = vehicleData.data.size() + 1;
                } else {
                    size = 1;
                }
                spinnerItems = new String[size];
                spinnerItems[0] = getResources().getString(R.string.text_vehicle_type);
                if (vehicleData.data.size() > 0) {
                    for (int i = 1; i < vehicleData.data.size() + 1; i++) {
                        spinnerItems[i] = vehicleData.data.get(i - 1).name;
                    }
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spVehicleType.setAdapter(spinnerAdapter);
                spVehicleType.setOnItemSelectedListener(this);
            }

        } else if (requestCode == CITYTYPE) {
            // City names are copied and sorted in natural String order before filling slots 1
            // onward, so the spinner order can differ from the server's order. With no cities, the
            // single slot holds "No city" instead of the placeholder.
            cityData = (WorkingCityModel) clsGson;
            if (cityData != null) {

                int size;
                if (cityData.data.size() > 0) {
                    size = cityData.data.size() + 1;
                } else {
                    size = 1;
                }
                spinnerItems = new String[size];
                ArrayList<String> cityList = new ArrayList<>();
                if (cityData.data.size() > 0) {
                    spinnerItems[0] = getResources().getString(R.string.text_working_city);
                    cityList.addAll(cityData.data);
                    Collections.sort(cityList);

                    for (int i = 1; i < cityList.size() + 1; i++) {
                        spinnerItems[i] = cityList.get(i - 1);
                    }
                } else {
                    spinnerItems[0] = "No city";
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spWorkingCity.setAdapter(spinnerAdapter);


                // Whatever row is selected, selectedCity takes its text. The position-0 check at
                // submit keeps the placeholder from ever being sent.
                spWorkingCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        spWorkingCity.setSelection(position);

                        selectedCity = (String) spWorkingCity.getSelectedItem();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }


        }
    }

    /**
     * The error body is read as JSON with an error_description field. A null body, a body that is
     * not JSON, or a missing field throws, and the catch then shows the generic message.
     */
    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj != null) {
                appFunction.showAlertDialog(obj.get("error_description").toString(), "OK");
            }
        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: " + errorMessage);
            appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "OK");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        spVehicleType.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * The picker returns the complete new selection, which replaces mLanguages. Names are joined
     * with ", ", for example "English, French", and the last item gets no separator because len
     * has then reached size - 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LANGUAGES_REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            mLanguages = bundle.getParcelableArrayList(LANGUAGES_RESULT_KEY);

            StringBuilder sb = new StringBuilder();
            int len = 0;
            for (LanguageModel languageModel : mLanguages) {
                sb.append(languageModel.name);
                if (len < mLanguages.size() - 1) {
                    sb.append(", ");
                }
                len++;
            }
            etLanguage.setText(sb.toString());
        }
    }


    /**
     * Joins the ids the same way onActivityResult joins the names, but with a bare comma. An empty
     * selection gives an empty string, which submit already blocks through the language text
     * check.
     */
    private String getLanguagesCodes() {
        StringBuilder sb = new StringBuilder();
        int len = 0;
        for (LanguageModel languageModel : mLanguages) {
            sb.append(languageModel.id);
            if (len < mLanguages.size() - 1) {
                sb.append(",");
            }
            len++;
        }
        return sb.toString();
    }


    /**
     * Returns the id of the first type whose name matches, ignoring case, or 0 when none match.
     * The placeholder text never reaches this method, because position 0 is rejected before
     * submit.
     */
    private int getVehicleTypeId(String selectedVehicle) {
        int id = 0;
        for (VehicleTypeModel.VehicleType vehicleType : vehicleData.data) {
            if (vehicleType.name.equalsIgnoreCase(selectedVehicle)) {
                id = vehicleType.id;
                break;
            }
        }
        return id;
    }


    /**
     * When the screen is destroyed, the helper's directory is cleared and a garbage collection is
     * requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        appFunction.clearDirectory();
        Runtime.getRuntime().gc();
    }
}
