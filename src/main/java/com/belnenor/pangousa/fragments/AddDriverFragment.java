/*
 * Adds a driver from a form of country prefix, phone, first name and last name. On start it
 * fetches the country list, stores it in the shared PangoData and shows the default country's
 * prefix; tapping the prefix opens a list of those countries so another can be chosen. Save checks
 * that all four fields are filled and sends them as one request. Each request shows the progress
 * bar and both callbacks hide it; a successful add stores the returned user, shows a toast and
 * goes back.
 */
package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.CountriesAdapter;
import com.belnenor.pangousa.models.Country;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDriverFragment extends SherlockFragment implements VolleyService.VolleyServiceListener {

    /**
     * Kept in a field so the list's item click and the close icon can both dismiss it.
     */
    private Dialog selctionDialog;
    private CountriesAdapter countriesAdapter;
    private TextView button_stateNumber, textView_add_driver_save;
    private EditText editText_add_driver_phone, editText_add_driver_firstName, editText_add_driver_lastName;
    private ProgressBar ProgressBar_Activation;
    /**
     * The inflated layout, kept from onCreateView so initUI can look up its views once the
     * activity exists.
     */
    private View view;
    private RequestQueue queue;
    private PangoData pangoData;
    private RestErrorHandler restErrorHandler;
    private Gson gson;
    private ActionBar actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_driver, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pangoData = PangoData.getInstance();
        restErrorHandler = new RestErrorHandler(getActivity());
        queue = MainApplication.getRequestQueue();
        gson = new Gson();
        // initUI must run before the first request, since sendPangoRequest shows the progress bar
        // that initUI looks up.
        initUI(view);

        sendPangoRequest(VolleyService.Services.GET_COUNTRIES);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again on returning to this screen; inside
        // NewRegistrationActivity the home and up buttons are hidden and the bar is painted blue.
        actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        actionBar.show();
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.add_driver) + "</font>"));
        if (getActivity() instanceof NewRegistrationActivity) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
        }
    }

    private void initUI(View v) {

        ProgressBar_Activation = (ProgressBar) v.findViewById(R.id.ProgressBar_Activation);
        button_stateNumber = (TextView) v.findViewById(R.id.button_stateNumber);
        editText_add_driver_phone = (EditText) v.findViewById(R.id.editText_add_driver_phone);
        editText_add_driver_lastName = (EditText) v.findViewById(R.id.editText_add_driver_lastName);
        editText_add_driver_firstName = (EditText) v.findViewById(R.id.editText_add_driver_firstName);
        textView_add_driver_save = (TextView) v.findViewById(R.id.textView_add_driver_save);

        button_stateNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountriesDialog();
            }
        });

        textView_add_driver_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDriver();
            }
        });
    }

    private void addDriver() {
        // The prefix label counts as a field, so nothing is sent until a country is picked or the
        // default has loaded; only empty text fails, so spaces pass.
        if (TextUtils.isEmpty(button_stateNumber.getText().toString()) || TextUtils.isEmpty(editText_add_driver_phone.getText().toString()) || TextUtils.isEmpty(editText_add_driver_lastName.getText().toString()) || TextUtils.isEmpty(editText_add_driver_firstName.getText().toString())) {
            DisplayEmptyfieldsDialog();
        } else {
            sendPangoRequest(VolleyService.Services.PUT_ADD_DRIVER);
        }
    }

    private void DisplayEmptyfieldsDialog() {
        AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.empties_fields, true, R.string.retry).show();
    }

    /**
     * GET_COUNTRIES goes out with no body and PUT_ADD_DRIVER with a JSON body built from the form;
     * any other service returns without sending.
     */
    private void sendPangoRequest(VolleyService.Services service) {
        JSONObject jsonObject = null;
        showProgressBar();

        switch (service) {
            case GET_COUNTRIES:
                break;

            case PUT_ADD_DRIVER:
                jsonObject = new JSONObject();
                try {
                    // The phone is the prefix text followed directly by the typed number with no
                    // separator, and email is always sent empty.
                    jsonObject.put("phone", button_stateNumber.getText().toString() + editText_add_driver_phone.getText().toString());
                    jsonObject.put("email", "");
                    jsonObject.put("FirstName", editText_add_driver_firstName.getText().toString());
                    jsonObject.put("LastName", editText_add_driver_lastName.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                return;
        }
        // This fragment is the listener, so the reply comes back through onServiceSuccess or
        // onServiceError.
        queue.add(VolleyService.createVolleyRequest(service, jsonObject, this));
    }

    private void showCountriesDialog() {

        // A translucent dialog with no title bar, whose window pans for the keyboard instead of
        // resizing.
        selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        selctionDialog.setContentView(R.layout.dialog_countries_list);
        selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        selctionDialog.setCancelable(true);

        ListView listViewCountries = (ListView) selctionDialog.findViewById(R.id.listview_countries);
        // The list comes from PangoData, which the GET_COUNTRIES reply fills; until then it holds
        // whatever was stored there before.
        countriesAdapter = new CountriesAdapter(getActivity(), pangoData.getCountries());
        ImageView close_countries_dialog = (ImageView) selctionDialog.findViewById(R.id.close_countries_dialog);
        close_countries_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selctionDialog.dismiss();
            }
        });

        listViewCountries.setAdapter(countriesAdapter);
        listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Picking a row puts that country's prefix into the label sent in front of the
                // phone and closes the list.
                Country country = (Country) adapter.getItemAtPosition(position);
                button_stateNumber.setText(country.getCountryPrefix());
                selctionDialog.dismiss();
            }
        });
        selctionDialog.show();
    }

    private void removeProgressBar() {
        ProgressBar_Activation.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        ProgressBar_Activation.setVisibility(View.VISIBLE);

    }

    @Override
    public void onServiceSuccess(VolleyService.Services service, String response) {
        // Hidden first for each reply, whichever service it answers.
        removeProgressBar();

        switch (service) {
            case GET_COUNTRIES:
                // Starts empty, so if the reply can't be parsed an empty list is stored and the
                // prefix label keeps its text.
                ArrayList<Country> countries = new ArrayList<Country>();
                Type collectionType = new TypeToken<ArrayList<Country>>() {
                }.getType();

                try {
                    JSONObject json = new JSONObject(response);
                    // The countries sit in the GetCountriesPrefixesWithGPSResult array of the
                    // reply; Gson maps each element to a Country through the type token, which
                    // keeps the generic list type at runtime.
                    JSONArray array = json.getJSONArray("GetCountriesPrefixesWithGPSResult");
                    countries = gson.fromJson(array.toString(), collectionType);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                pangoData.setCountries(countries);
                // Each default country sets the label, so with several defaults the last one in
                // the list wins, and with none the label is left unchanged.
                for (Country country : countries) {
                    if (country.isDefault()) {
                        button_stateNumber.setText(country.getCountryPrefix());
                    }
                }
                break;
            case PUT_ADD_DRIVER:
                try{
                    // The response replaces the stored user; a parse failure is ignored and the
                    // previous user is kept, as it is when an empty response yields no user.
                    PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
                    if (pangoUser != null)
                        pangoData.setPangoUser(pangoUser);
                }catch(Exception e){}
                // Tells and goes back only while the fragment is still attached to an activity.
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.driver_added, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceError(VolleyService.Services service, VolleyError error) {
        // The error is turned into a RestError tagged with the service name and passed to the
        // handler; the progress bar is hidden first, as on success.
        removeProgressBar();
        RestError restError = RestError.getRestErrorFromResponse(error, service.name());
        restErrorHandler.handlePangoRestError(restError, false);
    }
}
