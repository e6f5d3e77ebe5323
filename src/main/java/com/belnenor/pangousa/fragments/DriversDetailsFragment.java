/*
 * Lists the user's drivers and passes a tapped driver to the host activity. onAttach requires the
 * host to implement PangoGlobalEventListener, and item taps forward the selected DriverInformation
 * to it. onResume sets up the action bar and rebuilds the list from PangoData each time, so
 * returning to this screen shows current data. The add-driver row appears only for a contact
 * person and swaps in AddDriverFragment through whichever host activity type is present.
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
import com.belnenor.pangousa.adapters.DriversDetailsAdapter;
import com.belnenor.pangousa.interfaces.PangoGlobalEventListener;
import com.belnenor.pangousa.models.DriverInformation;

public class DriversDetailsFragment extends SherlockFragment {

	private ActionBar actionBar;
	private PangoData pangoData;
	private ListView list_view_drivers;
	private DriversDetailsAdapter driversDetailsAdapter;
	private View layout_drivers_details_add_driver;
	private View rootView;

	private PangoGlobalEventListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the missing interface, so a wrong
			// host fails as soon as it attaches.
			mCallback = (PangoGlobalEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement "
					+ PangoGlobalEventListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_drivers_details,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// pangoData is fetched here, before the initUI call in onResume uses it.
		pangoData = PangoData.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.drivers_details) + "</font>"));
		// In the registration flow, home and up navigation are removed and the header gets its own
		// colour.
		if (getActivity() instanceof NewRegistrationActivity) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
		}
		// initUI runs on every resume, so the adapter and listeners are recreated each time.
		initUI(rootView);
	}

	private void initUI(View v) {

		layout_drivers_details_add_driver = v
				.findViewById(R.id.layout_drivers_details_add_driver);
		// For users who are not the contact person, the add-driver row is hidden and gets no
		// listener.
		if (!pangoData.getPangoUser().isContactPerson()) {
			layout_drivers_details_add_driver.setVisibility(View.GONE);
		} else {
			layout_drivers_details_add_driver
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AddDriverFragment addDriverFragment = new AddDriverFragment();
							String tag = AddDriverFragment.class
									.getSimpleName();
							switchFragment(addDriverFragment, tag);
						}
					});
		}

		list_view_drivers = (ListView) v.findViewById(R.id.list_view_drivers);
		driversDetailsAdapter = new DriversDetailsAdapter(getActivity(),
				pangoData.getPangoUser().getDriverInformation());
		list_view_drivers.setAdapter(driversDetailsAdapter);
		list_view_drivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position,
					long arg3) {
				DriverInformation driverInformation = (DriverInformation) adapter
						.getItemAtPosition(position);
				mCallback.onDriverSelected(driverInformation);
			}
		});
		
	}

	/**
	 * Returns quietly when detached; any host that is not a NewRegistrationActivity is cast to
	 * MainActivity, and the extra boolean arguments are passed as is.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NewRegistrationActivity) {
			((NewRegistrationActivity) getActivity()).switchContent(fragment, tag, true);
		} else {
			((MainActivity) getActivity()).switchContent(fragment, tag, true, false);
		}
	}
}
