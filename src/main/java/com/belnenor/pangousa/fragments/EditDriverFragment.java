/*
 * Shows one driver's prefix, phone and names, and lets a contact-person user update or delete that
 * driver through REST requests. The driver must be supplied with setDriverInformation before
 * onActivityCreated, or be restored from saved state, because initUI reads it without a null
 * check. On start the fragment requests the country list, which is stored in the shared PangoData
 * and feeds the prefix picker dialog. Update and delete requests identify the driver by its stored
 * prefix plus phone. On success the parsed response replaces the shared user and the screen goes
 * back, while errors are passed to RestErrorHandler.
 */
package com.belnenor.pangousa.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.CountriesAdapter;
import com.belnenor.pangousa.models.Country;
import com.belnenor.pangousa.models.DriverInformation;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDriverFragment extends SherlockFragment implements View.OnTouchListener,
		VolleyService.VolleyServiceListener {

	private ProgressBar ProgressBar_Activation;
	private TextView button_stateNumber;
	private EditText editText_edit_driver_phone;
	private EditText editText_edit_driver_lastName;
	private EditText editText_edit_driver_firstName;
	private TextView textView_edit_driver_save;

	/**
	 * Supplies the initial field values and the stored phone used as the driver's key in requests;
	 * it is never modified here after editing.
	 */
	private DriverInformation driverInformation;
	private ActionBar actionBar;
	private Dialog selctionDialog;
	private CountriesAdapter countriesAdapter;

	// ******************* Rest SDK
	private PangoData pangoData;
	private RequestQueue queue;
	private RestErrorHandler restErrorHandler;
	private Gson gson;

	private View rootView;

	/**
	 * Bundle key holding driverInformation as a serialized byte array across recreation.
	 */
	private static final String DRIVER_INFORMATION_KEY = "driverInfo";

	public EditDriverFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_edit_driver, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		// Restoring happens before initUI so a recreated fragment still has a driver; a
		// deserialization failure is only printed and leaves the field as it was.
		if (savedInstanceState != null) {
			try {
				if (savedInstanceState.containsKey(DRIVER_INFORMATION_KEY)) {
					driverInformation = (DriverInformation) StringUtils.ByteArrayToObject(savedInstanceState
							.getByteArray(DRIVER_INFORMATION_KEY));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// These must be ready before initUI and sendPangoRequest, which use pangoData and queue.
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
		gson = new Gson();

		initUI(rootView);
		// Countries are fetched on every creation; the picker reads pangoData.getCountries(), so
		// opening it before this response arrives shows whatever list PangoData held before.
		sendPangoRequest(VolleyService.Services.GET_COUNTRIES);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_eddit_driver_fragment, menu);		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// Delete is hidden only when a user is known and is not a contact person; with no data or
		// no user the item stays visible.
		if (pangoData != null && pangoData.getPangoUser() != null && !pangoData.getPangoUser().isContactPerson()) {
			MenuItem deleteItem = menu.findItem(R.id.action_delete);
			deleteItem.setVisible(false);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// If serialization fails the trace is printed and state is saved without the driver.
			outState.putByteArray(DRIVER_INFORMATION_KEY, StringUtils.objectToByteArray(driverInformation));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.action_delete:
			// Deletion is sent at once with no confirmation; on success onServiceSuccess navigates
			// back.
			sendPangoRequest(VolleyService.Services.PUT_DELETE_DRIVER);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		// The title is wrapped in a font tag so Html.fromHtml renders it white.
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.edit_driver) + "</font>"));
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
	}

	private void initUI(View v) {
		ProgressBar_Activation = (ProgressBar) v.findViewById(R.id.ProgressBar_Activation);

		button_stateNumber = (TextView) v.findViewById(R.id.button_stateNumber);
		editText_edit_driver_phone = (EditText) v.findViewById(R.id.editText_edit_driver_phone);
		editText_edit_driver_lastName = (EditText) v.findViewById(R.id.editText_edit_driver_lastName);
		editText_edit_driver_firstName = (EditText) v.findViewById(R.id.editText_edit_driver_firstName);
		textView_edit_driver_save = (TextView) v.findViewById(R.id.textView_edit_driver_save);

		button_stateNumber.setText(driverInformation.getPrefix());
		editText_edit_driver_phone.setText(driverInformation.getPhone());
		editText_edit_driver_lastName.setText(driverInformation.getLastName());
		editText_edit_driver_firstName.setText(driverInformation.getFirstName());
		// Only contact persons can edit: others get non-focusable fields, no save button and a
		// prefix view with no click listener.
		if (pangoData.getPangoUser().isContactPerson()) {
			button_stateNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCountriesDialog();

				}
			});

			textView_edit_driver_save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveChangement();

				}
			});

		} else {
			editText_edit_driver_phone.setFocusable(false);
			editText_edit_driver_lastName.setFocusable(false);
			editText_edit_driver_firstName.setFocusable(false);
			textView_edit_driver_save.setVisibility(View.GONE);
		}

	}

	private void showCountriesDialog() {
		// A new dialog is built on each open and replaces the previous one in selctionDialog,
		// which the close and item handlers dismiss.
		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_countries_list);
		selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selctionDialog.setCancelable(true);
		ListView listViewCountries = (ListView) selctionDialog.findViewById(R.id.listview_countries);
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

				Country country = (Country) adapter.getItemAtPosition(position);
				// Choosing a country changes only the prefix text; the update request later reads
				// the new prefix from this view.
				button_stateNumber.setText(country.getCountryPrefix());
				selctionDialog.dismiss();

			}
		});
		selctionDialog.show();
	}

	private void DisplayEmptyfieldsDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.empties_fields, true, R.string.retry)
				.show();
	}

	private void saveChangement() {
		// Every field must be non-empty, and TextUtils.isEmpty only checks length, so a phone of "
		// " passes.
		if (!TextUtils.isEmpty(button_stateNumber.getText().toString())
				&& !TextUtils.isEmpty(editText_edit_driver_phone.getText().toString())
				&& !TextUtils.isEmpty(editText_edit_driver_firstName.getText().toString())
				&& !TextUtils.isEmpty(editText_edit_driver_lastName.getText().toString())) {
			sendPangoRequest(VolleyService.Services.PUT_UPDATE_DRIVER);
		} else {
			DisplayEmptyfieldsDialog();
		}

	}

	public DriverInformation getDriverInformation() {
		return driverInformation;
	}

	public void setDriverInformation(DriverInformation driverInformation) {
		this.driverInformation = driverInformation;
	}

	private void sendPangoRequest(VolleyService.Services service) {
		showProgressBar();
		JSONObject jsonObject = null;
		switch (service) {
		// The countries request is queued with a null body.
		case GET_COUNTRIES:
			break;

		case PUT_DELETE_DRIVER:
			jsonObject = new JSONObject();

			try {
				// The key is prefix and phone joined, e.g. prefix "+1" and phone "5551234" give
				// "+15551234".
				jsonObject.put("Phone", driverInformation.getPrefix() + driverInformation.getPhone());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case PUT_UPDATE_DRIVER:
			jsonObject = new JSONObject();

			try {
				// old_phone comes from the stored driver and new_phone from the edited views, so
				// the server can match the old record while changing the number; email is always
				// sent empty.
				jsonObject.put("old_phone", driverInformation.getPrefix() + driverInformation.getPhone());
				jsonObject.put("new_phone", button_stateNumber.getText().toString()
						+ editText_edit_driver_phone.getText().toString());
				jsonObject.put("email", "");
				jsonObject.put("FirstName", editText_edit_driver_firstName.getText().toString());
				jsonObject.put("LastName", editText_edit_driver_lastName.getText().toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			// Other services return without queuing a request, after showProgressBar has already
			// run.
			return;
		}
		// This fragment is the listener, so replies arrive in onServiceSuccess or onServiceError.
		queue.add(VolleyService.createVolleyRequest(service, jsonObject, this));

	}

	private void removeProgressBar() {
		ProgressBar_Activation.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		ProgressBar_Activation.setVisibility(View.VISIBLE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed.
		return false;
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		PangoUser pangoUser;
		// Replies that arrive after the fragment is detached are ignored completely, including
		// updates to pangoData.
		if (getActivity() != null) {

			removeProgressBar();
			switch (service) {
			case PUT_DELETE_DRIVER:
			case PUT_UPDATE_DRIVER:
				try {
					// A parse failure is swallowed, and the screen still navigates back.
					pangoUser = gson.fromJson(response, PangoUser.class);
					pangoData.setPangoUser(pangoUser);
				} catch (Exception e) {

				}
				if (getActivity() != null) {
					// Both update and delete success leave this screen through the activity's back
					// handling.
					getActivity().onBackPressed();
				}
				break;
			case GET_COUNTRIES:

				ArrayList<Country> countries = new ArrayList<Country>();
				Type collectionType = new TypeToken<ArrayList<Country>>() {
				}.getType();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The array is wrapped under this key; on a JSON error countries stays the
					// empty list, which then replaces the stored countries.
					JSONArray jsonArray = jsonObject.getJSONArray("GetCountriesPrefixesWithGPSResult");
					countries = gson.fromJson(jsonArray.toString(), collectionType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pangoData.setCountries(countries);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		if (getActivity() != null) {
			removeProgressBar();
			// The service name is passed along with the Volley error to build the RestError shown
			// by the handler.
			RestError restError = RestError.getRestErrorFromResponse(error, service.name());
			restErrorHandler.handlePangoRestError(restError, false);
		}
	}

}
