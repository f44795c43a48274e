/*
 * Opened for a result by sign-up. It posts the device id to the languages endpoint. When the list
 * arrives, each server language is ticked if its id matches one passed in under
 * SELECTED_LANGUAGES, and the list is shown. Done collects the rows the adapter reports as ticked
 * and returns them under SignupActivity's result key. mLanguages and mAdapter stay null until the
 * reply arrives.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import velvilia.com.velvilia.adapter.LanguagesListAdapter;
import velvilia.com.velvilia.model.LanguageModel;
import velvilia.com.velvilia.model.LanguagesListModel;
import velvilia.com.velvilia.util.AppFunction;
import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;
import com.nornelio.volly.LibPostListner;
import com.nornelio.volly.PostLibResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the languages the server knows, with those already chosen ticked, and hands the ticked ones back to sign-up.
 */
public class LanguagesActivity extends ActionBarActivity implements LibPostListner {
    /**
     * The intent extra under which the caller passes the languages already chosen, as a parcelable
     * list of LanguageModel.
     */
    public static final String SELECTED_LANGUAGES = "selected_languages";

    /**
     * Request code sent with the post and checked in the reply, so only this request fills the
     * list.
     */
    private int LANGUAGES = 1;

    private ListView lvLanguages;
    private ArrayList<LanguageModel> mLanguages;
    private LanguagesListAdapter mAdapter;
    private AppFunction appFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.normal_toolbar);
        toolbar.setTitle(getResources().getString(R.string.label_languages));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appFunction = new AppFunction(this);
        lvLanguages = (ListView) findViewById(R.id.lvLanguages);
        Button btnDone = (Button) findViewById(R.id.btnDone_languages);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the list has loaded there is nothing to return, so Done does nothing and
                // the screen stays open.
                if (mAdapter == null) {
                    return;
                }
                ArrayList<LanguageModel> selected = new ArrayList<>();
                // Index i in mLanguages is row i in the adapter, because the adapter was built
                // from this same list.
                for (int i = 0; i < mLanguages.size(); i++) {
                    if (mAdapter.isChecked(i)) {
                        selected.add(mLanguages.get(i));
                    }
                }
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(SignupActivity.LANGUAGES_RESULT_KEY, selected);
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        Map<String, Object> pars = new HashMap<>();
        pars.put("deviceId", new MyPreference(this).getData(Constants.PREF_DEVICE_ID));
        // Both checks must pass. Otherwise only the alert is shown, the list never loads, and Done
        // stays inert.
        if (appFunction.isConnectingToInternet(this) && appFunction.isNetworkAvailable(this)) {
            // The reply is parsed into a LanguagesListModel and comes back through
            // onPostResponseComplete with the LANGUAGES code.
            new PostLibResponse(this, new LanguagesListModel(), this, pars, Constants.BASE_URL + Constants.LANGUAGES_URL, LANGUAGES, true, true);
        } else {
            appFunction.showAlertDialog(getResources().getString(R.string.internet_alert), "Ok");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Back, which closes the screen without setting RESULT_OK, so
            // sign-up keeps its previous choice.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostResponseComplete(Object clsGson, int requestCode) {
        LanguagesListModel data = (LanguagesListModel) clsGson;
        if (requestCode == LANGUAGES && data != null && data.data != null) {
            // A fresh copy that both the adapter and the Done handler index in the same order.
            mLanguages = new ArrayList<>(data.data);
            ArrayList<LanguageModel> chosen = getIntent().getParcelableArrayListExtra(SELECTED_LANGUAGES);
            boolean[] checked = new boolean[mLanguages.size()];
            for (int i = 0; i < mLanguages.size(); i++) {
                for (LanguageModel language : chosen) {
                    // A row is ticked when any passed-in language has the same id; names are not
                    // compared. E.g. chosen ids {2, 5} against server ids [1, 2, 3] give [false,
                    // true, false].
                    checked[i] |= language.id == mLanguages.get(i).id;
                }
            }
            mAdapter = new LanguagesListAdapter(this, R.layout.language_item, mLanguages, checked);
            lvLanguages.setAdapter(mAdapter);
        }
    }

    @Override
    public void onPostResponseError(String errorMessage, int requestCode) {
        // Every error shows the same generic message; the list stays empty.
        appFunction.showAlertDialog(getResources().getString(R.string.common_msg), "Ok");
    }
}
