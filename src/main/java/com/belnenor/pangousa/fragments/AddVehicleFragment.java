/*
 * Shows a form for adding a vehicle by license plate, an optional nickname and, when the user's
 * system info has AskForStates set, a state picked from a dialog. When states are asked for, the
 * list is fetched once the activity exists and stored in the shared PangoData, which the picker
 * dialog reads later. Save validates the fields, then sends a PUT_ADD_VEHICLE request through the
 * shared Volley queue with this fragment as listener. A progress bar shows from the send until
 * either callback. On success the returned user replaces the stored one and the screen goes back.
 */
package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.StatesAdapter;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.models.State;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;
import com.belnenor.pangousa.utils.VolleyService.Services;
import com.belnenor.pangousa.utils.VolleyService.VolleyServiceListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddVehicleFragment extends SherlockFragment implements VolleyServiceListener {

	/**
	 * Root inflated in onCreateView and kept so that onActivityCreated can bind the widgets once
	 * the host activity exists.
	 */
	private View view;
	private EditText editText_edit_vehicles_license_plate, editText_edit_vehicles_Nickname;
	private TextView textView_edit_vehicles_save, edit_vehicles_state;
	private ActionBar actionBar;
	private ProgressBar ProgressBar_Activation;
	private PangoData pangoData;
	private RestErrorHandler restErrorHandler;
	private RequestQueue queue;
	private Gson gson;
	private Dialog selctionDialog;
	private StatesAdapter statesAdapter;
	private CarStatus carStatus;
	private View layout_edit_vehicles_state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_add_vehicles, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
		gson = new Gson();
		// initUI must run after pangoData is set, since it reads AskForStates to decide whether to
		// hide the state row or make it open the picker.
		initUI(view);

		// States are fetched only when the picker is used; the response lands in PangoData, where
		// showStateDialog reads it.
		if (pangoData.getPangoUser().getSysInfo().AskForStates) {
			sendPangoRequest(Services.GET_STATES);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.add_vehicle) + "</font>"));
		// During registration the bar shows no home or up control and gets the blue header colour;
		// elsewhere only the title changes.
		if (getActivity() instanceof NewRegistrationActivity) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
		}
	}

	/**
	 * init user interface.
	 */
	private void initUI(View v) {
		ProgressBar_Activation = (ProgressBar) v.findViewById(R.id.ProgressBar_Activation);
		editText_edit_vehicles_license_plate = (EditText) v.findViewById(R.id.editText_edit_vehicles_license_late);
		edit_vehicles_state = (TextView) v.findViewById(R.id.edit_vehicles_state);
		editText_edit_vehicles_Nickname = (EditText) v.findViewById(R.id.editText_edit_vehicles_Nickname);
		textView_edit_vehicles_save = (TextView) v.findViewById(R.id.textView_edit_vehicles_save);
		layout_edit_vehicles_state = v.findViewById(R.id.layout_edit_vehicles_state);
		
		// Without state input the whole state row is hidden, and its text never reaches the
		// request.
		if(!pangoData.getPangoUser().getSysInfo().AskForStates){
			layout_edit_vehicles_state.setVisibility(View.GONE);
		} else {
			edit_vehicles_state.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showStateDialog();
					
				}
			});
		}

		
		textView_edit_vehicles_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyLicensePlateStateAndNickName();

			}
		});

	}
	/**
	 * verify if inputs are entered correctly
	 */
	private void verifyLicensePlateStateAndNickName() {
		// With states, the plate and the state are both required, and a state text equal to the
		// required placeholder counts as empty; without states only the plate is checked. The
		// nickname is never required.
		if ((pangoData.getPangoUser().getSysInfo().AskForStates) && (TextUtils.isEmpty(editText_edit_vehicles_license_plate.getText().toString()) || TextUtils.isEmpty(edit_vehicles_state.getText().toString()) || edit_vehicles_state.getText().toString().equals(getResources().getString(R.string.required)))  )
			DisplayEmptyfieldsDialog();
		else if ((!pangoData.getPangoUser().getSysInfo().AskForStates) && (TextUtils.isEmpty(editText_edit_vehicles_license_plate.getText().toString()))  )
			DisplayEmptyfieldsDialog();
		else  
			sendPangoRequest(Services.PUT_ADD_VEHICLE);


	}
	/**
	 * create and a display an empty field dialog 
	 */
	private void DisplayEmptyfieldsDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.empties_fields, true, R.string.retry).show();
	}

	private void sendPangoRequest(Services service) {
		// Stays null for GET_STATES, so that request goes out with no body.
		JSONObject jsonObject = null;
		showProgressBar();
		switch (service) {
		case GET_STATES:
			break;
		case PUT_ADD_VEHICLE:
			jsonObject = new JSONObject();
			try {
				// State is sent as an empty string when states are not asked for, so the key is
				// always present.
				if(!pangoData.getPangoUser().getSysInfo().AskForStates){
					jsonObject.put("State", "");
				} else {
					jsonObject.put("State", edit_vehicles_state.getText().toString());
				}
				
				// Any occurrence of the required placeholder text is removed from the plate before
				// it is sent.
				jsonObject.put("Vehicle", editText_edit_vehicles_license_plate.getText().toString().replaceAll(getResources().getString(R.string.required), ""));
				// A nickname that is empty or still equals the placeholder is sent as an empty
				// string.
				if(editText_edit_vehicles_Nickname.getText().toString().equals(getResources().getString(R.string.required)) || editText_edit_vehicles_Nickname.getText().toString().equals("")){
					jsonObject.put("NickName", "");
				} else {
					jsonObject.put("NickName", editText_edit_vehicles_Nickname.getText().toString().replaceAll(getResources().getString(R.string.required), ""));

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			// Services other than these two are not sent from here.
			return;
		}

		queue.add(VolleyService.createVolleyRequest(service, jsonObject, this));
	}
	/**
	 *  shows states dialog
	 */
	private void showStateDialog(){
		// A fresh dialog is built on each tap and lists whatever states PangoData holds at that
		// moment.
		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_states_list);
		selctionDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selctionDialog.setCancelable(true);

		ListView listViewStates = (ListView) selctionDialog.findViewById(R.id.listview_states);
		statesAdapter = new StatesAdapter(getActivity(), pangoData.getStates());
		ImageView close_state_dialog = (ImageView) selctionDialog.findViewById(R.id.close_states_dialog);
		close_state_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});
		listViewStates.setAdapter(statesAdapter);
		listViewStates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				  State state = (State) adapter.getItemAtPosition(position);
				  // The short name shown in the field is the value later checked against the
				  // placeholder and sent as State.
				  edit_vehicles_state.setText(state.getStateShortName());  
				  selctionDialog.dismiss();
			}
		});
		  
		selctionDialog.show();
	}

	public CarStatus getCarStatus() {
		return carStatus;
	}
	public void setCarStatus(CarStatus carStatus) {
		this.carStatus = carStatus;
	}

	private void removeProgressBar() {
		ProgressBar_Activation.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		ProgressBar_Activation.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceSuccess(Services service, String response) {
		removeProgressBar();
		switch (service) {
		case GET_STATES:
			// If the response does not parse as a JSON array, this empty list is what gets stored.
			ArrayList<State> states = new ArrayList<State>(); 
			
			Type collectionType = new TypeToken<ArrayList<State>>() {}.getType(); 
			try {
				
				JSONArray array = new JSONArray(response);
				// The JSONArray parse throws on a malformed response before Gson runs; Gson then
				// maps the array text into State objects.
				states = gson.fromJson(array.toString(), collectionType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			pangoData.setStates(states);
			break;
		case PUT_ADD_VEHICLE:
			try {
				// The response is a full user: it replaces the stored one, and its car status is
				// copied into PangoData. Parse failures are ignored, and the screen still goes
				// back.
				pangoData.setPangoUser(gson.fromJson(response, PangoUser.class));
				pangoData.setCarStatus(pangoData.getPangoUser().getCarsStatus());
			} catch (Exception e) {}
			
			// The callback can arrive after the fragment has left its activity, and in that case
			// navigation is skipped.
			if(getActivity() != null){
				getActivity().onBackPressed();
			}
				
			break;
		default:
			break;
		}

	}

	@Override
	public void onServiceError(Services service, VolleyError error) {
		removeProgressBar();
		// Both services share this path, and the service name is passed along with the Volley
		// error.
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
		restErrorHandler.handlePangoRestError(restError, false);

	}

}
