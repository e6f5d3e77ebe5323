package com.belnenor.pangousa.fragments;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnenor.pangousa.DataSynchronizer;
import com.belnenor.pangousa.GarageDetailsActivity;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.GatesAdapter;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.Barrier;
import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.models.LineDraw;
import com.belnenor.pangousa.models.ProgressUpdate;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map screen showing garage markers, coloured availability lines and the user's location, with
 * dialogs for space, gate and validation code entry.
 */
public class PangoMapFragment extends SherlockFragment
		implements DataSynchronizeObserver, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener,
		VolleyService.VolleyServiceListener {

	private static final String TAG = PangoMapFragment.class.getSimpleName();

	private Context appContext;
	private PangoData pangoData;

	private DataSynchronizer dataSynchronizer;

	static PangoMapFragment instance = null;

	private GoogleMap map;

	private boolean isParking;

	private MainActivity mainActivity;

	private Dialog selctionDialog;

	private ArrayList<Barrier> zoneExitBarriers;
	private ArrayList<Barrier> zoneEntryBarriers;
	private String strZoneGateName;
	private TextView textValidation;

	private boolean isValidationCodeEnteredSuccessfully;
	
	private String lastSpaceId;

	private Runnable runnableUpdateParkingStatus;
	private Handler mHandler;

	private ArrayList<BestParkingGarage> bestParkingGarages;

	private ArrayList<BestParkingGarage> allBestParkingGarages;

	private Map<String, BestParkingGarage> mapMarkerGarages;

	private boolean showPriceOnMap;

	private boolean isInitBestParkingFromServer;
	private RelativeLayout legendParkoLines;
	private boolean addLinesToMapfinish = true;

	private RequestQueue queue;

	private Marker myLocationMarker;

	private boolean isOffStreetParkingWithGate;

	private LatLng latLngUserUpdatedLocation;

	private LocationClient mLocationClient;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();


	private void showValidationCodeDialog() {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_validation, null);
		final EditText editTextValidation = (EditText) v.findViewById(R.id.editText_validation_code_input);
		Button btnPositive = (Button) v.findViewById(R.id.Button_validation_code_positive);
		ImageView imageViewCancel = (ImageView) v.findViewById(R.id.ImageView_close_validation_dialog);
		dialog.setContentView(v);
		Button TextView_validation_search_button = (Button) v.findViewById(R.id.TextView_validation_search_button);
		TextView_validation_search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null && getActivity() instanceof MainActivity) {
					Fragment newFragment = new CouponsFragment();
					String newFragmentTAG = CouponsFragment.class.getSimpleName();
					MainActivity ma = (MainActivity) getActivity();
					dialog.dismiss();
					ma.switchContent(newFragment, newFragmentTAG, true, false);
				}
			}
		});
		imageViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the dialog marks the code as not entered.
				isValidationCodeEnteredSuccessfully = false;
				dialog.dismiss();
			}
		});
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String validationCode = editTextValidation.getText().toString();
				// An empty code is rejected with a toast, and the dialog stays open.
				if (validationCode.length() == 0) {
					Toast.makeText(getActivity(), R.string.dialog_validation_err_empty_input_code, Toast.LENGTH_SHORT).show();
				} else {
					textValidation.setText(validationCode);
					// The code is stored on the current parking before the request is queued. The
					// progress layout stays shown until a response arrives.
					pangoData.getUserCurrentParking().setValidationCode(validationCode);
					queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_VALIDATION_CODE, null,
							PangoMapFragment.this));
					dialog.dismiss();
					showProgressBarLoadingStartStopLayout(true);
				}
			}
		});
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void showParkingSpaceDialog() {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_space, null);
		final EditText editTextparkingSpace = (EditText) v.findViewById(R.id.editText_parking_space_input);
		Button btnPositive = (Button) v.findViewById(R.id.Button_parking_space_confirm);
		ImageView imageViewCancel = (ImageView) v.findViewById(R.id.ImageView_close_dialog);
		// The filter caps typing at the city's maximum length, and the minimum is checked on
		// confirm. For example, with min 3 and max 6, "12" is rejected and a seventh digit cannot
		// be typed.
		editTextparkingSpace.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pangoData.getCurrentCity().maxSpaceLength) });
		dialog.setContentView(v);
		imageViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String parkingSpace = editTextparkingSpace.getText().toString();
				if (parkingSpace.length() < pangoData.getCurrentCity().minSpaceLength) {
					Toast.makeText(getActivity(), R.string.space_too_short, Toast.LENGTH_SHORT).show();
				} else {
					lastSpaceId = parkingSpace;
					// A Zone with only its name set carries the typed space id.
					Zone space = new Zone();
					space.name = lastSpaceId;
					checkSpaceParkingType(space);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void populateZoneBarriersByEntryExit(ArrayList<Barrier> zonegateName) {
		zoneEntryBarriers = new ArrayList<Barrier>();
		zoneExitBarriers = new ArrayList<Barrier>();
		for (Barrier barrier : zonegateName) {
			// The type is matched exactly and case-sensitively. Barriers with any other type end
			// up in neither list, and both lists are replaced on each call.
			if (barrier.getType().equals("Exit")) {
				zoneExitBarriers.add(barrier);
			} else if (barrier.getType().equals("Entry")) {
				zoneEntryBarriers.add(barrier);
			}
		}
	}

	private void showGateDialog() {
		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_barrier_list);
		selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		ListView listViewGate = (ListView) selctionDialog.findViewById(R.id.listview_barrier);
		// Back cannot dismiss the dialog; only the close icon or a gate choice does.
		selctionDialog.setCancelable(false);
		GatesAdapter gatesAdapter = null;
		// While parking, the exit gates are listed. Otherwise the entry gates are listed.
		if (isParking) {
			gatesAdapter = new GatesAdapter(getActivity(), zoneExitBarriers);
		} else {
			gatesAdapter = new GatesAdapter(getActivity(), zoneEntryBarriers);
		}
		ImageView close_car_dialog = (ImageView) selctionDialog.findViewById(R.id.close_car_dialog);
		close_car_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});
		listViewGate.setAdapter(gatesAdapter);
		listViewGate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Barrier barrier = (Barrier) adapter.getItemAtPosition(pos);
				strZoneGateName = barrier.getName();
				selctionDialog.dismiss();
				// A chosen gate marks this as gated off-street parking before the start/stop
				// confirmation is shown.
				isOffStreetParkingWithGate = true;
				showConfirmationStartStopDialog();
			}
		});
		selctionDialog.show();
	}

	/**
	 * With isFromLegend, the map, the isOnMap flags and all drawn lines are cleared first, so
	 * everything is drawn from scratch.
	 */
	private synchronized void addMarkersToMap(boolean isFromLegend) {
		if (isFromLegend) {
			map.clear();
			Log.i(TAG, "Camera map cleared");
			for (BestParkingGarage garageOnMap : allBestParkingGarages) {
				if (garageOnMap.isOnMap) {
					garageOnMap.isOnMap = false;
				}
			}
			List<Polyline> polylines = pangoData.getPolylines();
			if (polylines == null || polylines.size() == 0) {
				return;
			}
			for (Polyline line : polylines) {
				line.remove();
			}
			polylines.clear();
			pangoData.getLineDraws().clear();
			pangoData.getLineDrawsFromServer().clear();
		}
		if (mapMarkerGarages == null) {
			mapMarkerGarages = new HashMap<String, BestParkingGarage>();
		}
		if (allBestParkingGarages == null) {
			allBestParkingGarages = new ArrayList<BestParkingGarage>();
		}
		this.bestParkingGarages = pangoData.getBestParkingGarages();

		// The list is rebuilt from the garages that already have a marker, so it holds only what
		// was drawn before; the steps below merge the new server list into it.
		allBestParkingGarages = new ArrayList<BestParkingGarage>(mapMarkerGarages.values());
		// Replace known garages whose availability changed with the fresh server data
		for (int i = 0; i < bestParkingGarages.size(); i++) {
			for (int j = 0; j < allBestParkingGarages.size(); j++) {
				if (bestParkingGarages.get(i).getName().equals(allBestParkingGarages.get(j).getName())
						&& bestParkingGarages.get(i).getGaragePlaces().getAvailable() != allBestParkingGarages.get(j).getGaragePlaces()
								.getAvailable()) {
					allBestParkingGarages.set(j, bestParkingGarages.get(i));
				}
			}
		}
		for (BestParkingGarage garageFromServer : bestParkingGarages) {
			if (!isContainedOnAllGarages(garageFromServer)) {
				allBestParkingGarages.add(garageFromServer);
			}
		}
		for (int i = 0; i < allBestParkingGarages.size(); i++) {
			if (!allBestParkingGarages.get(i).isOnMap) {
				LatLng ll = new LatLng(allBestParkingGarages.get(i).getLatitude(), allBestParkingGarages.get(i).getLongitude());
				BitmapDescriptor bitmapDescriptor;
				if (showPriceOnMap) {
					// A total rate of "0" shows the N/A pin instead of a price label.
					if (allBestParkingGarages.get(i).getTotalRate().equals("0")) {
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_na);
					} else {
						String currency = getActivity().getResources().getString(R.string.best_parking_currency);
						bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(
								setPlacesIcon(allBestParkingGarages.get(i).getGaragePlaces().getCapacity(), allBestParkingGarages.get(i)
										.getGaragePlaces().getSpaces(), allBestParkingGarages.get(i).getGaragePlaces().getAvailable()),
								currency + allBestParkingGarages.get(i).getTotalRate()));
					}
				} else {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.non_price_pin);
				}

				Marker marker = map.addMarker(new MarkerOptions().position(ll).title(allBestParkingGarages.get(i).getName())
						.snippet(allBestParkingGarages.get(i).getAddress().getCity() + allBestParkingGarages.get(i).getAddress().getStreet())
						.icon(bitmapDescriptor));
				// Records marker id to garage. The info window click handler looks garages up by
				// this id, and isOnMap stops the garage from being drawn again on the next call.
				if (!mapMarkerGarages.containsKey(marker.getId())) {
					allBestParkingGarages.get(i).isOnMap = true;
					mapMarkerGarages.put(marker.getId(), allBestParkingGarages.get(i));
				}
			}

		}

		// The user's marker is removed and added again on every call, so at most one exists. It is
		// skipped while the location is still the default one. Hue 180 is cyan.
		if (myLocationMarker != null) {
			myLocationMarker.remove();
		}
		if (!pangoData.isDefaultLocation()) {
			myLocationMarker = map.addMarker(new MarkerOptions().position(latLngUserUpdatedLocation).icon(
					BitmapDescriptorFactory.defaultMarker(180)));
		}

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Clicks on the user's own location marker are ignored. A marker with no entry in
				// mapMarkerGarages opens nothing.
				if (myLocationMarker == null || !marker.getId().equals(myLocationMarker.getId())) {
					BestParkingGarage garage = mapMarkerGarages.get(marker.getId());
					if (garage != null) {
						String detailsURL = garage.getDetailsURL();
						String garagePhotoURL = garage.getImgURL();
						// A null or empty photo URL is passed on as "".
						if (garagePhotoURL == null || (garagePhotoURL != null && garagePhotoURL.length() == 0)) {
							garagePhotoURL = "";
						}
						String latSTR = garage.getLatitude() + "";
						String lonSTR = garage.getLongitude() + "";
						Intent intent = new Intent(getActivity(), GarageDetailsActivity.class);
						intent.putExtra("garage details activity url garage", detailsURL);
						intent.putExtra("garage lat", latSTR);
						intent.putExtra("garage lon", lonSTR);
						intent.putExtra("garage photo", garagePhotoURL);
						startActivity(intent);
					}
				}
			}
		});

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				View v = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window, null);
				TextView textViewtitle = (TextView) v.findViewById(R.id.textViewtitle);
				TextView textViewSnippet = (TextView) v.findViewById(R.id.textViewSnippet);
				textViewtitle.setText(marker.getTitle());
				textViewSnippet.setText(marker.getSnippet());
				return v;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// Returning null here is fine because getInfoWindow already supplies the whole
				// window.
				return null;
			}

		}

		);

	}

	private void addLineToMap() {
		if (map != null) {
			List<Polyline> polylines = pangoData.getPolylines();
			if (polylines == null) {
				polylines = new ArrayList<Polyline>();
				pangoData.setPolylines(polylines);
			}
			if (pangoData.getLineDraws() == null) {
				pangoData.setLineDraws(new HashMap<String, LineDraw>());
			}
			// If no line is on record, every server line is drawn. Otherwise only server lines
			// whose id is not yet a key in getLineDraws are drawn, so redrawing never doubles a
			// line.
			if (pangoData.getLineDraws().size() != 0) {
				// Only draw the lines that are not on the map yet
				for (int i = 0; i < pangoData.getLineDrawsFromServer().size(); i++) {
					if (!pangoData.getLineDraws().containsKey(pangoData.getLineDrawsFromServer().get(i).getId())) {
						ArrayList<LatLng> polylinesLatLng = new ArrayList<LatLng>();
						for (int y = 0; y < pangoData.getLineDrawsFromServer().get(i).getCoordinates().size(); y++) {
							// Each coordinate entry is a list read as index 0 for latitude and
							// index 1 for longitude.
							LatLng polLatLng = new LatLng(pangoData.getLineDrawsFromServer().get(i).getCoordinates().get(y).get(0),
									pangoData.getLineDrawsFromServer().get(i).getCoordinates().get(y).get(1));
							polylinesLatLng.add(polLatLng);
						}
						pangoData
								.getPolylines()
								.add(map.addPolyline(
										new PolylineOptions().addAll(polylinesLatLng).width(8)
												.color(getResources().getColor(setLineColor(pangoData.getLineDrawsFromServer().get(i))))
												.geodesic(true)));
						pangoData.getLineDraws().put(pangoData.getLineDrawsFromServer().get(i).getId(),
								pangoData.getLineDrawsFromServer().get(i));
					}
				}
			} else {
				for (LineDraw drawfromServer : pangoData.getLineDrawsFromServer()) {
					ArrayList<LatLng> polylinesLatLng = new ArrayList<LatLng>();
					for (int i = 0; i < drawfromServer.getCoordinates().size(); i++) {
						LatLng polLatLng = new LatLng(drawfromServer.getCoordinates().get(i).get(0), drawfromServer.getCoordinates().get(i)
								.get(1));
						polylinesLatLng.add(polLatLng);
					}

					pangoData
							.getPolylines()
							.add(map.addPolyline(
									new PolylineOptions().addAll(polylinesLatLng).width(8)
											.color(getResources().getColor(setLineColor(drawfromServer))).geodesic(true)));
					pangoData.getLineDraws().put(drawfromServer.getId(), drawfromServer);
				}
			}

			legendParkoLines.setVisibility(View.VISIBLE);
			legendParkoLines.invalidate();
			// Drawing is done, so the legend is shown and the flag is set back to true.
			addLinesToMapfinish = true;
		}
	}

	private int setLineColor(LineDraw drawFromServer) {
		int colorID = 0;
		// Both ranges include 30, so a probability of exactly 30 matches the first branch and is
		// red. For example, 50 is yellow, 85 is green, and a negative value also falls through to
		// green.
		if (drawFromServer.getProbability() >= 0 && drawFromServer.getProbability() <= 30) {
			colorID = R.color.Red;
		} else if (drawFromServer.getProbability() >= 30 && drawFromServer.getProbability() <= 70) {
			colorID = R.color.yellow_line;
		} else {
			colorID = R.color.green;
		}
		return colorID;
	}

	private boolean isContainedOnAllGarages(BestParkingGarage garageFromServer) {
		boolean isContained = false;
		for (BestParkingGarage garage : allBestParkingGarages) {
			if (garage.getName().equals(garageFromServer.getName())) {
				isContained = true;
				break;
			}
		}
		return isContained;
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			appContext = getActivity().getApplicationContext();
			pangoData = PangoData.getInstance();
			if (pangoData != null && pangoData.getCarStatus() != null && pangoData.getCarStatus().size() > 0) {
				// The status callback is removed only when there is car status to poll. Any
				// exception here is swallowed so that the queue is still cancelled.
				mHandler.removeCallbacks(runnableUpdateParkingStatus);
			}
		} catch (Exception e) {
		}
		// Cancels every request in the queue whose tag equals TAG.
		queue.cancelAll(TAG);
	}

	@Override
	public void onStop() {
		// Location updates can only be removed while connected, but disconnect is always called.
		if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		mLocationClient.disconnect();
		Session.getActiveSession().removeCallback(statusCallback);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing isOnMap and the line caches makes the next view draw every garage and line
		// again.
		if (allBestParkingGarages != null) {
			for (BestParkingGarage garageOnMap : allBestParkingGarages) {
				if (garageOnMap.isOnMap) {
					garageOnMap.isOnMap = false;
				}
			}
		}
		List<Polyline> polylines = pangoData.getPolylines();
		if (polylines != null && polylines.size() != 0) {
			for (Polyline line : polylines) {
				line.remove();
			}
			polylines.clear();
			pangoData.getLineDraws().clear();
			pangoData.getLineDrawsFromServer().clear();
		}
		// A null map tells later updates to skip drawing.
		map = null;

	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onUpdate(ProgressUpdate progressUpdate) {
		switch (progressUpdate.id) {
		case BEST_PARKING_GARAGES_TASK_UPDATE:
			handleBestParkingGaragesTaskUpdate(progressUpdate);
			break;
		default:
			break;
		}
	}

	private void handleBestParkingGaragesTaskUpdate(ProgressUpdate progressUpdate) {
		switch (progressUpdate.status) {
		case ERROR:
			Log.e(TAG, " best parking TASK_error " + progressUpdate.errorMsg);
			dataSynchronizer.removeDataSynchronizeObserver(this);
			break;

		// The observer is removed on both ERROR and COMPLETED, so each registration gets a single
		// result.
		case COMPLETED:
			dataSynchronizer.removeDataSynchronizeObserver(this);
			// Markers are drawn only while a map exists (onDestroyView sets it to null) and the
			// sliding menu is closed.
			if (map != null && !mainActivity.getSlidingMenu().isMenuShowing()) {
				addMarkersToMap(false);
			}
			isInitBestParkingFromServer = false;
			break;

		default:
			break;
		}
	}
}
