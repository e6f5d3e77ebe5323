/*
 * Lists the user's past parking sessions. onActivityCreated sets up dependencies, shows a spinner
 * and sends a GET_PARKING_HISTORY_SESSIONS request with no body. The success callback parses the
 * JSON array, stores it on the PangoData singleton and builds the list adapter from that stored
 * list. Tapping a row serializes that session to JSON and opens ParkingDetailsFragment with it as
 * an argument. Views are bound in onCreateView, which must run before onActivityCreated touches
 * the progress bar.
 */
package com.belnenor.pangousa.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.ParkingHistoryAdapter;
import com.belnenor.pangousa.models.ParkingHistory;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ParkingHistoryFragment extends SherlockFragment implements
		VolleyService.VolleyServiceListener {

	/**
	 * Used in log messages and as the tag passed to cancelAll.
	 */
	private static final String TAG = ParkingHistoryFragment.class
			.getSimpleName();

	private RestErrorHandler restErrorHandler;
	private RequestQueue queue;
	private PangoData pangoData;
	private Gson gson;

	private ProgressBar ProgressBar_parking_events;
	private ActionBar actionBar;
	private ListView listViewParkingEvents;

	private ParkingHistoryAdapter parkingHistoryAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_parking_history, container,
				false);

		ProgressBar_parking_events = (ProgressBar) v
				.findViewById(R.id.ProgressBar_parking_events);

		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();

		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.parking_events) + "</font>"));

		listViewParkingEvents = (ListView) v
				.findViewById(R.id.listView_parking_events);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// sliding menu: full-screen touch mode
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Dependencies are created here, after the views exist, and the callbacks below can only
		// fire once this method has queued the request.
		pangoData = PangoData.getInstance();
		gson = new Gson();
		queue = MainApplication.getRequestQueue();
		restErrorHandler = new RestErrorHandler(getActivity());

		showProgressBar();

		// No body is sent; the result comes back through this fragment's listener callbacks.
		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.GET_PARKING_HISTORY_SESSIONS, null,
				this));
	}

	private void initUI() {
		// Skipped when the response arrives after the fragment is detached, so no adapter is set
		// then.
		if (getActivity() != null) {
			parkingHistoryAdapter = new ParkingHistoryAdapter(getActivity(),
					pangoData.getUserParkingHistory());
			listViewParkingEvents.setAdapter(parkingHistoryAdapter);
			listViewParkingEvents
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> addapter,
								View view, int pos, long id) {
							addapter.addStatesFromChildren();

							// Reads the tapped session by position from the PangoData list the
							// adapter was built from.
							ParkingHistory parking = pangoData
									.getUserParkingHistory().get(pos);
							if (parking != null) {
								// pass object as argument to new fragment
								Bundle args = new Bundle();
								// Passed as a JSON string, which ParkingDetailsFragment parses
								// back in its onCreate.
								args.putString(
										ParkingDetailsFragment.PARKING_BUNDLE_KEY,
										gson.toJson(parking));

								ParkingDetailsFragment parkingDetailsFragment = new ParkingDetailsFragment();
								parkingDetailsFragment.setArguments(args);
								((MainActivity) getActivity())
										.switchContent(
												parkingDetailsFragment,
												ParkingDetailsFragment.class
														.getSimpleName(), true,
												false);
							}
						}
					});

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// When the views go away, cancels queued requests whose tag equals TAG.
		queue.cancelAll(TAG);
	}

	private void removeProgressBar() {
		ProgressBar_parking_events.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		ProgressBar_parking_events.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		Log.i(TAG, "TASK " + service.name() + " finished");

		// The TypeToken keeps the generic element type, so Gson builds ParkingHistory objects
		// rather than maps; an empty array gives an empty list.
		Type collectionType = new TypeToken<ArrayList<ParkingHistory>>() {
		}.getType();
		ArrayList<ParkingHistory> parkingHistory = gson.fromJson(response,
				collectionType);

		pangoData.setUserParkingHistory(parkingHistory);

		// Runs after the history is stored because the adapter takes its list from PangoData.
		initUI();
		removeProgressBar();
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		Log.e(TAG, service.name() + " failed: " + error.getCause() + " ** "
				+ error.getMessage());

		RestError restError = RestError.getRestErrorFromResponse(error,
				service.name());

		// The spinner is hidden before the error handler runs, and the list keeps whatever adapter
		// it had, none on a first load.
		removeProgressBar();
		restErrorHandler.handlePangoRestError(restError, false);
	}
}
