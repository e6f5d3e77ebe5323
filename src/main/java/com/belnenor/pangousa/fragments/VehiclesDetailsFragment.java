/*
 * Lists the user's vehicles from PangoData's car status and lets a contact person open
 * AddVehicleFragment. The host activity must implement PangoGlobalEventListener, which onAttach
 * checks, and it receives each tapped CarStatus. onResume sets up the action bar and rebuilds the
 * list every time the fragment is shown, with a plain blue header and no home controls when
 * NewRegistrationActivity is the host.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.VehiclesDetailsAdapter;
import com.belnenor.pangousa.interfaces.PangoGlobalEventListener;
import com.belnenor.pangousa.models.CarStatus;

public class VehiclesDetailsFragment extends SherlockFragment{

	/**
	 * Host activity, set in onAttach, that receives the selected vehicle.
	 */
	private PangoGlobalEventListener mCallback;

	// Fragment View parts
	private View layout_vehicles_details_add_vehicle;
	private ListView list_view_vehicles;


	// ActionBar
	private ActionBar actionBar;

	private VehiclesDetailsAdapter vehiclesDetailsAdapter;

	private PangoData pangoData;

	// Make sure that container activity implement the callback interface
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (PangoGlobalEventListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name and the interface's name, so a host without the
			// interface fails at attach time rather than at the first tap.
			throw new ClassCastException(activity.toString()
					+ " must implement " + PangoGlobalEventListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicles_details, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pangoData = PangoData.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Assumes the host is a SherlockFragmentActivity; show() brings the bar back, since a
		// screen such as WebViewFragment can leave it hidden.
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"+getString(R.string.vehicles_details)+"</font>"));

		// During registration the home and up controls are turned off.
		if (getActivity() instanceof NewRegistrationActivity) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
		}

		// Runs on every resume, so the adapter is rebuilt from PangoData's current car status each
		// time the fragment comes back.
		initUI(getView());
	}

	private void initUI(View v) {
		layout_vehicles_details_add_vehicle = v.findViewById(R.id.layout_vehicles_details_add_vehicle);
		// Only a contact person sees and can use the add-vehicle row.
		if (!pangoData.getPangoUser().isContactPerson()){
			layout_vehicles_details_add_vehicle.setVisibility(View.GONE);
		} else {
			layout_vehicles_details_add_vehicle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddVehicleFragment addVehicleFragment = new AddVehicleFragment();
					String tag = AddVehicleFragment.class.getSimpleName();

					switchFragment(addVehicleFragment, tag);
				}
			});
		}

		list_view_vehicles = (ListView) v.findViewById(R.id.list_view_vehicles);
		vehiclesDetailsAdapter = new VehiclesDetailsAdapter(getActivity(), pangoData.getCarStatus());
		list_view_vehicles.setAdapter(vehiclesDetailsAdapter);

		list_view_vehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				// The adapter's item at the tapped position is cast to CarStatus and handed to the
				// host.
				CarStatus carStatus = (CarStatus) adapter.getItemAtPosition(pos);
				mCallback.onVehicleSelected(carStatus);
			}
		});
	}

	/**
	 * Does nothing once the fragment is detached. Otherwise it pushes the fragment through the
	 * host's switchContent, passing true as the third argument in both cases, with MainActivity
	 * also taking a fourth argument of false.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NewRegistrationActivity){
			((NewRegistrationActivity) getActivity()).switchContent(fragment, tag, true);
		} else {
			((MainActivity)getActivity()).switchContent(fragment, tag, true, false);
		}
	}
}
