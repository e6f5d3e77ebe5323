/*
 * Shows one vehicle for viewing, editing or deletion; setCarStatus must supply that vehicle before
 * the fragment's activity is created. onActivityCreated loads the shared PangoData and the user's
 * permits, fills the form from the CarStatus in initUI, and in states mode fetches the state list.
 * Save and delete go through sendPangoRequest, which shows a progress bar and queues a Volley
 * request. Its reply comes back in onServiceSuccess or onServiceError, and a successful update or
 * delete replaces the stored user and car list, then leaves the screen. Only contact persons get
 * working edit controls; other users see read-only fields.
 */
package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.StatesAdapter;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.Permit;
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

/**
 * Acts as the Volley listener for every request it sends, so both callbacks switch on the Services
 * value to tell the replies apart.
 */
public class EditVehiclesFragment extends SherlockFragment implements
		VolleyServiceListener {

	private EditText editText_edit_vehicles_license_plate;
	private EditText editText_edit_vehicles_Nickname;

	private TextView textView_edit_vehicles_save, edit_vehicles_permit;
	private TextView edit_vehicles_state;
	/**
	 * Permits of the current user, never null after onActivityCreated; an empty list hides the
	 * permit row, and the permits dialog lists these same objects.
	 */
	private ArrayList<Permit> permits;
	private PangoData pangoData;
	private View rootView;
	private View layout_edit_vehicles_state, layout_edit_vehicles_permit;
	private ActionBar actionBar;
	private Gson gson;
	/**
	 * Plate and state split from the original car number, filled only in states mode; the update
	 * request sends them as the old vehicle and old state.
	 */
	private String[] strings;

	private CarStatus carStatus;
	private ProgressBar ProgressBar_Activation;
	private RequestQueue queue;
	private StatesAdapter statesAdapter;
	/**
	 * One field serves both the state and the permit dialog, so the close and item handlers
	 * dismiss whichever dialog was opened last.
	 */
	private Dialog selctionDialog;
	private RestErrorHandler restErrorHandler;
	private CheckBox reminder_service_checkbox;
	/**
	 * Selected permit id, where 0 means none and shows as an empty field; it is sent as permitID
	 * on update.
	 */
	private int permit;
	private final String SHARED_PREFS_KEY_USER_LAST_CAR = "last car";
	/**
	 * Last-car id read back from preferences when an update or delete reply arrives.
	 */
	String lastCarID = "";

	public EditVehiclesFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_edit_vehicles, container,
				false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// pangoData and permits are assigned before initUI, which reads both; carStatus must
		// already be set through setCarStatus, because initUI reads it at once.
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
		gson = new Gson();
		//initialize the permits
		permits = pangoData.getPangoUser().getPermits() == null ? new ArrayList<Permit>()
				: pangoData.getPangoUser().getPermits();

		initUI(rootView);

		// The state list is fetched only in states mode; the reply is stored in PangoData, which
		// is where showStateDialog reads it.
		if (pangoData.getPangoUser().getSysInfo().AskForStates) {
			sendPangoRequest(Services.GET_STATES);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_eddit_vehicle_fragment, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Delete stays visible only for contact persons; the null checks cover a menu prepared
		// before onActivityCreated has loaded pangoData.
		if (pangoData != null && pangoData.getPangoUser() != null) {
			if (!pangoData.getPangoUser().isContactPerson()) {
				menu.findItem(R.id.action_delete).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_delete:
			// A parked car cannot be deleted, so only a dialog is shown and no request goes out;
			// otherwise the delete reply is handled in onServiceSuccess.
			if (carStatus.isParked()) {
				DisplayFailedDeleteDialog();
			} else {
				sendPangoRequest(Services.PUT_DELETE_VEHICLE);

			}

			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Title text and header color are reapplied each time the fragment returns to the
		// foreground.
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.show();
		actionBar
				.setTitle(Html.fromHtml("<font color='#ffffff'>"
						+ getString(R.string.edit_vehicle) + "</font>"));
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.blue_header)));

	}

	private void initUI(View v) {
		ProgressBar_Activation = (ProgressBar) v
				.findViewById(R.id.ProgressBar_Activation);
		editText_edit_vehicles_license_plate = (EditText) v
				.findViewById(R.id.editText_edit_vehicles_license_late);
		editText_edit_vehicles_Nickname = (EditText) v
				.findViewById(R.id.editText_edit_vehicles_Nickname);

		textView_edit_vehicles_save = (TextView) v
				.findViewById(R.id.textView_edit_vehicles_save);

		editText_edit_vehicles_Nickname.setText(carStatus.getNickName());
		layout_edit_vehicles_state = v
				.findViewById(R.id.layout_edit_vehicles_state);
		layout_edit_vehicles_permit = v
				.findViewById(R.id.layout_edit_vehicles_permit);
		edit_vehicles_state = (TextView) v
				.findViewById(R.id.edit_vehicles_state);
		edit_vehicles_permit = (TextView) v
				.findViewById(R.id.edit_vehicles_permit);

		// The reminder row is hidden when the system's reminder mode is 0 or the user has the
		// service off; the checkbox value is still read and sent on save.
		if (pangoData.getPangoUser().getSysInfo().reminderServiceMode == 0
				|| !pangoData.getPangoUser().isReminderServiceOn()) {
			v.findViewById(R.id.layout_edit_vehicles_Reminder_Service)
					.setVisibility(View.GONE);

		} else {
			v.findViewById(R.id.layout_edit_vehicles_Reminder_Service)
					.setVisibility(View.VISIBLE);
		}
		
		//check for permits only if we have permits and permits mode is enabled
		if (pangoData.getPangoUser().getSysInfo().isPermitsMode() && permits.size() > 0) {
			layout_edit_vehicles_permit.setVisibility(View.VISIBLE);
			// The permit row appears only in permits mode with at least one permit; a car with
			// permit_id 42 shows "42", and a car without a permit shows an empty field and keeps
			// permit at 0.
			permit = (carStatus.getPermit() != null) ? carStatus.getPermit().permit_id : 0;
			edit_vehicles_permit.setText("" + (permit != 0 ? permit : ""));
		} else {
			layout_edit_vehicles_permit.setVisibility(View.GONE);
		}
		reminder_service_checkbox = (CheckBox) v.findViewById(R.id.reminder_service_checkbox);
		reminder_service_checkbox.setChecked(carStatus.isReminderServiceOn());
		
		
		

		if (pangoData.getPangoUser().getSysInfo().AskForStates) {
			// car no has the following format : car,state
			strings = TextUtils.split(carStatus.getCar_no(), ",");
			editText_edit_vehicles_license_plate.setText(strings[0]);
			edit_vehicles_state.setText(strings[1]);
		} else {
			layout_edit_vehicles_state.setVisibility(View.GONE);

			editText_edit_vehicles_license_plate.setText(carStatus.getCar_no());
		}

		// Only contact persons get the save, state and permit handlers; for others the save button
		// is hidden and the text fields cannot take focus, so the screen is read-only.
		if (pangoData.getPangoUser().isContactPerson()) {
			textView_edit_vehicles_save
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The parked check runs at click time against carStatus, so a parked
							// car shows the update-failed dialog and nothing is sent.
							if (carStatus.isParked()) {
								DisplayFailedUpdateDialog();
							} else {

								editVehicleSaveChangements(strings);
							}

						}
					});
			edit_vehicles_state.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showStateDialog();
				}
			});
			edit_vehicles_permit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showPermitsDialog();
				}
			});
		} else {
			textView_edit_vehicles_save.setVisibility(View.GONE);

			editText_edit_vehicles_license_plate.setFocusable(false);
			editText_edit_vehicles_Nickname.setFocusable(false);
		}

	}

	/**
	 * In states mode the plate must be non-empty and the state field must be neither empty nor
	 * still showing the state or required placeholder text; otherwise only the plate is checked.
	 * Any failure shows the empty-fields dialog and sends nothing.
	 */
	private void editVehicleSaveChangements(String[] strings) {
		
		if (pangoData.getPangoUser().getSysInfo().AskForStates) {
			if (TextUtils.isEmpty(editText_edit_vehicles_license_plate
					.getText().toString())
					|| TextUtils.isEmpty(edit_vehicles_state.getText()
							.toString())
					|| edit_vehicles_state.getText().toString()
							.equals(getResources().getString(R.string.state))
					|| edit_vehicles_state
							.getText()
							.toString()
							.equals(getResources()
									.getString(R.string.required))) {
				DisplayEmptyfieldsDialog();

				return;
			}
		} else {
			if (TextUtils.isEmpty(editText_edit_vehicles_license_plate
					.getText().toString())) {
				DisplayEmptyfieldsDialog();

				return;
			}

		}
		
			sendPangoRequest(Services.PUT_UPDATE_VEHICLE_WITH_PERMIT);
		
		

	}

	private void DisplayEmptyfieldsDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name,
				R.string.empties_fields, true, R.string.retry).show();
	}

	private void DisplayFailedUpdateDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.update_failed,
				R.string.cannot_update_parked_car, true, R.string.ok).show();
	}

	private void DisplayFailedDeleteDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.delete_failed,
				R.string.cannot_delete_parked_car, true, R.string.ok).show();
	}

	/**
	 * Builds the body for the chosen service and queues it, with GET_STATES going out with a null
	 * body. The progress bar is shown first and hidden again in either callback. A JSONException
	 * while filling the body is printed, and the partly filled body is still sent.
	 */
	private void sendPangoRequest(Services services) {
		JSONObject requestBody = null;

		showProgressBar();
		switch (services) {
		case GET_STATES:
			break;

		case PUT_DELETE_VEHICLE:
			requestBody = new JSONObject();
			try {
				// The stored car number is trimmed and sent otherwise unchanged, so in states mode
				// it keeps its plate,state form.
				requestBody.put("Vehicle", carStatus.getCar_no().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case PUT_UPDATE_VEHICLE_WITH_PERMIT:
			requestBody = new JSONObject();
			try {

				requestBody.put("newVehicle", editText_edit_vehicles_license_plate
						.getText().toString());
				// A nickname left as the required placeholder, or left empty, is sent as an empty
				// string.
				if (editText_edit_vehicles_Nickname.getText().toString()
						.equals(getResources().getString(R.string.required))
						|| editText_edit_vehicles_Nickname.getText().toString().equals("")) {
					requestBody.put("NickName", "");
				} else {
					requestBody.put("NickName", editText_edit_vehicles_Nickname
							.getText().toString());

				}
				// In states mode the old plate and state come from the split original car number,
				// so edits in the form don't change them; otherwise the whole car number is the
				// old vehicle and both states are empty strings.
				if (pangoData.getPangoUser().getSysInfo().AskForStates) {
					requestBody.put("oldVehicle", strings[0]);
					requestBody.put("oldState", strings[1]);
					requestBody.put("newState", edit_vehicles_state.getText()
							.toString());

				} else {
					requestBody.put("oldVehicle", carStatus.getCar_no());
					requestBody.put("oldState", ("") );

					requestBody.put("newState", "");

				}
				// The checkbox is sent as 1 when checked and 0 when not.
				requestBody.put("reminderService", reminder_service_checkbox.isChecked() ? 1 : 0);

				requestBody.put("permitID", permit);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		default:
			return;
		}
		queue.add(VolleyService.createVolleyRequest(services, requestBody, this));

	}

	/**
	 * Lists the states held in PangoData, which are filled only after the GET_STATES reply;
	 * picking one writes its short name into the state field and closes the dialog.
	 */
	private void showStateDialog() {

		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);

		selctionDialog.setContentView(R.layout.dialog_states_list);
		selctionDialog.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selctionDialog.setCancelable(true);

		ListView listViewStates = (ListView) selctionDialog
				.findViewById(R.id.listview_states);
		statesAdapter = new StatesAdapter(getActivity(), pangoData.getStates());

		ImageView close_state_dialog = (ImageView) selctionDialog
				.findViewById(R.id.close_states_dialog);

		close_state_dialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();

			}
		});

		listViewStates.setAdapter(statesAdapter);
		listViewStates.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				State state = (State) adapter.getItemAtPosition(position);

				edit_vehicles_state.setText(state.getStateShortName());

				selctionDialog.dismiss();

			}
		});

		selctionDialog.show();

	}

	private void showPermitsDialog() {
		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);

		selctionDialog.setContentView(R.layout.dialog_states_list);
		selctionDialog.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selctionDialog.setCancelable(true);

		ListView listViewStates = (ListView) selctionDialog
				.findViewById(R.id.listview_states);
		// Reuses the states dialog layout with an adapter over permits; the resource id is 0
		// because getView builds every row itself.
		ArrayAdapter<Permit> permitAdapter = new ArrayAdapter<Permit>(getActivity(), 0, permits) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new TextView is built on each call, and convertView is not reused.
				TextView permit = new TextView(getContext());
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// 16 sp of padding in px, for example 32 px at a scaledDensity of 2.0; setTextSize
				// takes sp itself.
				int paddingLeft = (int) (metrics.scaledDensity * 16);
				permit.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
				permit.setTextSize(16);
				permit.setText(permits.get(position).permit_id + "");
				return permit;
			}
		};

		ImageView close_state_dialog = (ImageView) selctionDialog
				.findViewById(R.id.close_states_dialog);

		close_state_dialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();

			}
		});

		listViewStates.setAdapter(permitAdapter);
		listViewStates.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// Picking a row sets both the permit sent on save and the shown text, for example
				// 42 and "42".
				permit = permits.get(position).permit_id;

				edit_vehicles_permit.setText(permit + "");

				selctionDialog.dismiss();

			}
		});

		selctionDialog.show();
	}

	/**
	 * @return the carStatus
	 */
	public CarStatus getCarStatus() {
		return carStatus;
	}

	/**
	 * @param carStatus
	 *            the carStatus to set
	 */
	public void setCarStatus(CarStatus carStatus) {
		this.carStatus = carStatus;
	}

	/**
	 * commit writes synchronously, so the value is stored before this method returns.
	 */
	private void saveLastCarSharedPreferences(String carID) {
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SHARED_PREFS_KEY_USER_LAST_CAR, carID);

		editor.commit();
	}

	/**
	 * Returns null when there is no activity and "NO_CAR" when nothing was saved; onServiceSuccess
	 * calls it only with an activity present, so its equals call gets a non-null string.
	 */
	private String getLastCarSharedPreferences() {
		String lastCar = null;
		if (getActivity() != null) {
			lastCar = getActivity()
					.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME,
							Context.MODE_PRIVATE).getString(
							SHARED_PREFS_KEY_USER_LAST_CAR, "NO_CAR");
		}

		return lastCar;
	}

	private void removeProgressBar() {
		ProgressBar_Activation.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		ProgressBar_Activation.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceSuccess(Services service, String response) {

		// Replies that arrive after the fragment has left its activity are dropped, and the
		// progress bar is not touched.
		if (getActivity() != null) {
			removeProgressBar();
			ArrayList<State> states;
			PangoUser pangoUser;

			switch (service) {
			case GET_STATES:
				states = new ArrayList<State>();
				// TypeToken keeps the generic element type, so Gson builds State objects; a
				// JSONException while reading the array leaves states as an empty list, and that
				// empty list is still stored.
				Type collectionType = new TypeToken<ArrayList<State>>() {
				}.getType();
				JSONArray jar;
				try {
					jar = new JSONArray(response);
					states = gson.fromJson(jar.toString(), collectionType);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				pangoData.setStates(states);

				break;
			case PUT_UPDATE_VEHICLE_WITH_PERMIT:
			case PUT_DELETE_VEHICLE:
				// If the edited or deleted car was remembered as the last car, that entry is
				// cleared by saving an empty string, since the old car number may no longer be
				// valid after this request.
				lastCarID = getLastCarSharedPreferences();
				
				if (lastCarID.equals(carStatus.getCar_no())) {
					saveLastCarSharedPreferences("");
				}

				try {
					pangoUser = gson.fromJson(response, PangoUser.class);
					// An empty response yields no user, which is not stored either.
					if (pangoUser != null)
						pangoData.setPangoUser(pangoUser);

					// A reply without a cars list stores an empty list, so readers of PangoData
					// get a list rather than null.
					if (pangoUser.getCarsStatus() == null) {
						pangoData.setCarStatus(new ArrayList<CarStatus>());
					} else {
						pangoData.setCarStatus(pangoUser.getCarsStatus());
					}
				} catch (Exception e) {
					// an unparsable response leaves the stored user unchanged
				}
				
				if (getActivity() != null) {
					// Leaves the edit screen once the new user and car data are stored.
					getActivity().onBackPressed();

				}

				break;

			default:
				break;

			}
		}

	}

	@Override
	public void onServiceError(Services service, VolleyError error) {

		if (getActivity() != null) {
			removeProgressBar();
			// The Volley error is wrapped in a RestError tagged with the service name and passed
			// to RestErrorHandler.
			RestError restError = RestError.getRestErrorFromResponse(error,
					service.name());
			restErrorHandler.handlePangoRestError(restError, false);

		}

	}
}
