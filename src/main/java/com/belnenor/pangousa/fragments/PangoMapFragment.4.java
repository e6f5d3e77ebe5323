package com.belnenor.pangousa.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.DataSynchronizer;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.dialogs.PretimePickerDialog;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.AnimationFactory;
import com.belnenor.pangousa.utils.DatePickerFragment;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.TimePickerFragment;
import com.belnenor.pangousa.utils.TwoSideChronometer;
import com.belnenor.pangousa.utils.VolleyService;
import java.text.NumberFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that drives the start/stop parking flow. It observes data sync, location, camera and
 * Volley results, and keeps the selected city, zone and space between parking requests.
 */
public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver, GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener{
	/** App data **/
	private PangoData pangoData;
	/** Google Map **/
	private GoogleMap map;
	private RequestQueue queue;
	/** Parking Status **/
	private boolean isFromParkingError;
	private TwoSideChronometer chronometerParking;
	/* info of last parking of user */
	private String lastCar;
	private String lastSpaceId;

	private String strCarID;
	private int lastCityID;
	private int lastZoneID;
	/** Dialogs **/
	private Dialog selctionDialog;
	/** Action Bar **/
	private ActionBar actionBar;
	/** LatLng for the User's Last location **/
	private LatLng latLngUserUpdatedLocation;
	/** Disable the GPS OnLocationChanged listener **/
	private boolean disableOnLocationChanged = false;
	/** Layouts **/
	private ViewAnimator viewAnimator;
	private boolean isParking;
	private DataSynchronizer dataSynchronizer;

	private RelativeLayout legendParkoLines;
	
	/**
	 * Time in milliseconds of the last accepted confirm click in the duration picker. Later clicks
	 * are measured against it.
	 */
	private long confirmationClickedTime;
	private boolean isAddMarkersDirty;

	private MobileAppTracker mobileAppTracker;

	/**
	 * Both flags are reset to false after every successful start or stop, together with the city
	 * and zone text.
	 */
	private boolean isCityReady, isZoneReady;

	/**
	 * Refetches parking status. The flag tells the next status update to re-enable the start/stop
	 * button and skip restoring the last city, zone and space.
	 */
	private void updateParkingDataOnParkingError(int errCode) {
		isFromParkingError = true;
		sendPangoRequest(VolleyService.Services.GET_PARKING);
	}

	private synchronized void onUpdateParkingStatusSuccess() {

		// With no car statuses, nothing changes, including the start/stop layout.
		if (pangoData.getCarStatus() != null
				&& pangoData.getCarStatus().size() > 0) {
			lastCar = getLastCarSharedPreferences();
			CarStatus parking = pangoData.getParkingByCarID(lastCar);
			if (parking != null) {
				isParking = parking.isParked();
				if (parking.getParkingLocation() == null) {
					parking.setParkingLocation(new ParkingLocation());
				}
				// The error path only re-enables the button. The last city, zone and space are not
				// reapplied here.
				if (isFromParkingError) {
					isFromParkingError = false;
					enableStartStopParking();
				} else if (!isParking) {
					// Zero means no city or zone was chosen, so those values are left as the
					// server returned them.
					if (lastCityID != 0) {
						parking.getParkingLocation().setCityId(lastCityID);
					}
					if (lastZoneID != 0) {
						parking.getParkingLocation().setZoneId(lastZoneID);
					}
					if (lastSpaceId != null) {
						parking.getParkingLocation().setSpace_number(
								lastSpaceId);
						if (pangoData.getCurrentSpace() != null
								&& pangoData.getCurrentSpace().parkingType != null) {
							parking.setParkingType(StringUtils
									.getIntParkingType(pangoData
											.getCurrentSpace().parkingType));
						}
					}
					// Starting needs a city and either a zone or a space. For example, city 5 with
					// zone 0 and no space disables the button.
					if (lastCityID == 0
							|| ((lastZoneID == 0) && lastSpaceId == null)) {
						disableStartStopParking();
					}
				}

				// The current parking is always replaced when statuses exist: built from the
				// matched entry, or empty when the last car has no entry.
				pangoData.setUserCurrentParking(new CarStatus(parking));
			} else {
				pangoData.setUserCurrentParking(new CarStatus());
			}
			switchLayoutStartStopMode();
	
		}
	}

	private void onStartParkingSuccess() {

		enableStartStopParking();
		mobileAppTracker.measureAction("Start parking");
		isParking = true;
		isCityReady = false;
		isZoneReady = false;
		textCity.setText("");
		textZone.setText("");
		disableStartStopParking();
		switchLayoutStartStopMode();
		showProgressBarLoadingStartStopLayout(false);
	}

	private void onStopParkingSuccess() {

		enableStartStopParking();
		chronometerParking.stop();
		isParking = false;
		isCityReady = false;
		isZoneReady = false;
		textCity.setText("");
		textZone.setText("");
		disableStartStopParking();
		switchLayoutStartStopMode();
		showParkingDetailsDialog();
		showProgressBarLoadingStartStopLayout(false);
		
	}

	void showConfirmationStartStopDialog() {
		if (isParking) {
			showConfirmationDialog(isParking,null);
		} else {
			Zone zone;
			if(pangoData.getCurrentSpace() != null){
				zone = pangoData.getCurrentSpace();				
			} else {
				zone = pangoData.getZoneByID(lastZoneID);
			}
			// A space with no parking type is checked on the server first instead of starting
			// parking directly.
			if (zone.isSpace && TextUtils.isEmpty(zone.parkingType)) {
				checkSpaceParkingType(zone);
			} else if(StringUtils.getIntParkingType(zone.parkingType) == 4 && zone.parkingLimit > 0){
				final PretimePickerDialog pickerDialog = new  PretimePickerDialog(zone.parkingLimit, zone.parkingLimitStep, zone.parkingLimitMin,
						zone.allowSelectMaximum != 0);
				pickerDialog.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long pushedTime = System.currentTimeMillis();
						// ignore repeated clicks within one second
						if(pushedTime - confirmationClickedTime >= 1000){
							// Only accepted clicks move the timestamp. With clicks at 0, 600 and
							// 1100 ms, the 600 ms click is ignored and the 1100 ms click is sent.
							confirmationClickedTime = pushedTime;
							showProgressBarLoadingStartStopLayout(true);
							pretimeDuration = pickerDialog.getDuration();
							sendPangoRequest(VolleyService.Services.PUT_START_PARKING_MESSAGE);
							pickerDialog.dismiss();
						}
					}
				});
				pickerDialog.show(getSherlockActivity().getSupportFragmentManager(), "Pretime Picker Dialog");
			} else {
				showProgressBarLoadingStartStopLayout(true);
				// Set on every start path, so a duration from an earlier picker is not carried
				// into this request.
				pretimeDuration = 0;
				sendPangoRequest(VolleyService.Services.PUT_START_PARKING_MESSAGE);
			}
		}
	}

	private void checkSpaceParkingType(Zone zone) {
		showProgressBarLoadingStartStopLayout(true);
		JSONObject jsonObject = new JSONObject();
		CarStatus userCurrentParking = pangoData.getUserCurrentParking();
		try {
			jsonObject.put("carNo", userCurrentParking.getCar_no());
			// The space is looked up by its name, so zone and duration are sent as 0.
			jsonObject.put("zoneId", 0);
			jsonObject.put("space", zone.name);
			jsonObject.put("Duration", 0);
			jsonObject.put("cityId", pangoData.getCurrentCity().id);
			jsonObject.put("deviceType", "Android");
			jsonObject.put("lat", pangoData.getUserLat());
			jsonObject.put("lng", pangoData.getUserLon());
		} catch (JSONException e) {
			// On a JSON error the request is still queued with the fields put so far.
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(VolleyService.Services.CHECK_PARKING_LOCATION, jsonObject, this));
		
	}
	private int pretimeDuration;
	@SuppressLint("NewApi")
	private void showConfirmationDialog(final boolean isParking, String message) {
		// Every dialog method overwrites selctionDialog. The dismiss handlers act on whichever
		// dialog was shown last.
		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_start_stop_parking);

		TextView title = (TextView) selctionDialog
				.findViewById(R.id.titleParking);

		TextView  textView_do_you_want_start_stop = (TextView)  selctionDialog.findViewById(R.id.textView_do_you_want_start_stop);
		TextView  text_view_parking_details = (TextView)  selctionDialog.findViewById(R.id.text_view_parking_details);
		TextView  dialog_cancel_button = (TextView)  selctionDialog.findViewById(R.id.dialog_cancel_button);
		TextView  dialog_ok_button = (TextView)  selctionDialog.findViewById(R.id.dialog_ok_button);

		String parkingdetailsString = getString(R.string.dialog_confirmation_start_stop_dialog_details_starts);
		if (isParking) {
			title.setText(R.string.dialog_confirmation_stop_title);
			textView_do_you_want_start_stop.setText(R.string.dialog_confirmation_start_stop_dialog_msg_stop);
			String strCarName;
			//set car name
			if(TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())){
				strCarName = pangoData.getUserCurrentParking().getCar_no(); 
			} else {
				// The nickname is followed by strCarID here, while the details dialog uses the
				// parking's car number.
				strCarName = pangoData.getUserCurrentParking().getNickName() + " (" + strCarID + ")";
			}
			// aaaa and bbbb are placeholders in the string resource for the car name and the city
			// name.
			parkingdetailsString = parkingdetailsString.replace("aaaa", strCarName);
			//set city name
			parkingdetailsString = parkingdetailsString.replace("bbbb", pangoData.getUserCurrentParking().getParkingLocation().getCityName());

			text_view_parking_details.setText(parkingdetailsString);
			
			
		
		} else {
			title.setText(R.string.dialog_confirmation_start_title);			
			textView_do_you_want_start_stop.setText(R.string.dialog_confirmation_start_confirm_details);


			Zone zone;
			if(pangoData.getCurrentSpace() != null){
				zone = pangoData.getCurrentSpace();				
			} else {
				zone = pangoData.getZoneByID(lastZoneID);
			}

			String alertMessageStr = message;
			String  strCarName;
			if(TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())){
				strCarName = pangoData.getUserCurrentParking().getCar_no(); 
			} else {
				strCarName = pangoData.getUserCurrentParking().getNickName() + " (" + strCarID + ")";
			}

			alertMessageStr = alertMessageStr.replace("<zone>", zone.name).replace("<vehicle>", strCarName);


			text_view_parking_details.setText(alertMessageStr);

 

		}


		dialog_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enableStartStopParking();
				selctionDialog.dismiss();
			}
		});

		dialog_ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressBarLoadingStartStopLayout(true);
				// The car number is set from strCarID before the start or stop request is made.
				pangoData.getUserCurrentParking().setCar_no(strCarID);
				if (isParking) {
					stopParking();
				} else {
					startParking();
				}
				selctionDialog.dismiss();
			}
		});
		selctionDialog.show();


	}

	private void showParkingDetailsDialog() {
		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_parking_details);

		RelativeLayout layout_convenience_fees = (RelativeLayout)  selctionDialog.findViewById(R.id.layout_fee);
		TextView  textView_convenience_fee = (TextView)  selctionDialog.findViewById(R.id.textView_convenience_fee);
		
		RelativeLayout layout_balance = (RelativeLayout)  selctionDialog.findViewById(R.id.layout_balance);
		TextView  textView_Balance = (TextView)  selctionDialog.findViewById(R.id.textView_Balance);
		// Whether the row is shown depends on the user's balance, but the amount shown is the
		// current parking's balance.
		if(pangoData.getPangoUser().getBalance() > 0){
			layout_balance.setVisibility(View.VISIBLE);
			double balance = pangoData.getUserCurrentParking().getBalance();
			// Uses the default locale with exactly two decimals. For example, 3.5 shows as 3.50
			// after the currency symbol.
			NumberFormat normalFormat = NumberFormat.getInstance();
	        normalFormat.setMinimumFractionDigits(2);
	        normalFormat.setMaximumFractionDigits(2);
			textView_Balance.setText(pangoData.getUserCurrentParking().getCurrencySymbol() 
					+ normalFormat.format(balance));
		}
		
		if (pangoData.getUserCurrentParking().getConvenienceFee() == 0) {
			// INVISIBLE keeps the row's space in the layout, unlike GONE.
			layout_convenience_fees.setVisibility(View.INVISIBLE);
		} else {
			double  fee = pangoData.getUserCurrentParking().getConvenienceFee();
			NumberFormat normalFormat = NumberFormat.getInstance();
	        normalFormat.setMinimumFractionDigits(2);
	        normalFormat.setMaximumFractionDigits(2);
			textView_convenience_fee.setText(pangoData.getUserCurrentParking().getCurrencySymbol() + normalFormat.format(fee));
		}

		ImageView  facebook_share_btn_parking_details = (ImageView)  selctionDialog.findViewById(R.id.facebook_share_btn_parking_details);
		facebook_share_btn_parking_details.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareOnFacebook();

			}

		});
		TextView  textViewCarID = (TextView)  selctionDialog.findViewById(R.id.textViewCarID);
		TextView  textViewType = (TextView)  selctionDialog.findViewById(R.id.textViewType);
		TextView  textViewLocation = (TextView)  selctionDialog.findViewById(R.id.textViewLocation);
		TextView  textView_duration = (TextView)  selctionDialog.findViewById(R.id.textView_duration);
		TextView  textViewPrice = (TextView)  selctionDialog.findViewById(R.id.textViewPrice);
		if(TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())){	
			textViewCarID.setText(pangoData.getUserCurrentParking().getCar_no());
		} else {
			textViewCarID.setText(pangoData.getUserCurrentParking().getNickName() +
					" (" + pangoData.getUserCurrentParking().getCar_no() + ")");
		}


		textViewType.setText(StringUtils.getStringParkingType(pangoData.getUserCurrentParking().getParkingType(),
				getActivity()));
		ParkingLocation location = pangoData.getUserCurrentParking().getParkingLocation();
		// A space number, when present, is shown instead of the zone name.
		if(TextUtils.isEmpty(location.getSpace_number())){
			textViewLocation.setText(location.getCityName() + " ," + location.getZoneName());
		} else {
			textViewLocation.setText(location.getCityName() + " ," + location.getSpace_number());
		}
		

		textView_duration.setText(pangoData.getUserCurrentParking().getParkingTime());

		double  charge = pangoData.getUserCurrentParking().getActual_charge();
		NumberFormat normalFormat = NumberFormat.getInstance();
        normalFormat.setMinimumFractionDigits(2);
        normalFormat.setMaximumFractionDigits(2);
		textViewPrice.setText(pangoData.getUserCurrentParking().getCurrencySymbol() + normalFormat.format( charge));
		ImageView  button_dialog_small_parking_details_ok = (ImageView)  selctionDialog.findViewById(R.id.button_dialog_small_parking_details_ok);
		button_dialog_small_parking_details_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});

		selctionDialog.show();

	}



	private TextView textCity;
	private TextView textZone;
	
	private void showTellToYourValetDialog() {
		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_tell_to_valet_get_my_car);

		TextView  dialog_ok_button = (TextView)  selctionDialog.findViewById(R.id.dialog_ok_button);
		dialog_ok_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});

		selctionDialog.show();

	}

	

	public  boolean isInLegend;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i("LifeCycleTest","mapFragment onCreateOptionsMenu");
		inflater.inflate(R.menu.menu_map, menu);
		pangoData = PangoData.getInstance();
		// The info item, which opens the best rates legend, exists only in best parking mode.
		if(!pangoData.getPangoUser().getBestParkingMode()){
			menu.removeItem(R.id.action_info);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_locate_me: 
			flipFromLegend();
			if (map != null) {
				// Re-enables location updates that animateToUserLocation may have turned off.
				disableOnLocationChanged = false;
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngZoom(
								latLngUserUpdatedLocation, 16);
				map.animateCamera(cameraUpdate);
			}
			break;
		case R.id.action_info:
			if (isInLegend) {
				flipFromLegend();
				
			} else {
				flipToLegend();
			}
			// Runs after every legend toggle, in either direction.
			initTime();
			
			
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled; 
	}

	public void flipToLegend() {

		// Toggles without checking the current state. Callers must only use it when the map side
		// is showing.
		isInLegend = !isInLegend;
		AnimationFactory.flipTransition(viewAnimator,
				AnimationFactory.FlipDirection.LEFT_RIGHT);
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.search_for_best_rates) + "</font>"));
	}

	public void flipFromLegend() {
		
		// Does nothing when the map side is already showing, so it can be called before any map
		// action.
		if (isInLegend) {
			// The picker fragments are dropped so that the next legend visit creates new ones.
			arrivalFragmentTimePicker = null;
			departurefragmentTimePicker = null;
			arrivalFragmentDatePicker = null;
			departurefragmentDatePicker = null;
			isInLegend = !isInLegend;
			AnimationFactory.flipTransition(viewAnimator,
					AnimationFactory.FlipDirection.LEFT_RIGHT);
			actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
					+ getString(R.string.map) + "</font>"));
			// Marker updates deferred while the legend was showing are applied once on return.
			if(isAddMarkersDirty){
				isAddMarkersDirty = false;
				addMarkersToMap(true);
			}

		}
	}

	private DatePickerFragment arrivalFragmentDatePicker;
	private TimePickerFragment arrivalFragmentTimePicker;
	private DatePickerFragment departurefragmentDatePicker;
	private TimePickerFragment departurefragmentTimePicker;
	private boolean isInitBestParkingFromServer;

	private void initBestParkingTask() {
		// Registered before the sync starts so that its callbacks reach this observer. The flag
		// marks them as best parking results.
		isInitBestParkingFromServer = true;
		dataSynchronizer.registerDataSynchronizeObserver(this);
		dataSynchronizer.startSynchronizeBestParkingGragesFromServer();
	}

	/**
	 * Requires latLngUserUpdatedLocation to be set. With several cities the camera always goes to
	 * the user. With one city it moves only when the user is outside the city's range.
	 */
	private void animateToUserLocation() {
		if (pangoData.getCities().size() == 1) {
			// position the map on the city
			LatLng latLngCity = new LatLng(pangoData.getCities().get(0).Latitude,
					pangoData.getCities().get(0).Longitude);
			// A city with a 0 latitude or longitude is treated as having no position, and the
			// camera is not moved.
			if (latLngCity != null && latLngCity.latitude != 0
					&& latLngCity.longitude != 0) {
				// The returned distance is multiplied by 1000 before it is compared with the
				// city's locationSensetivity.
				double distancebetweenThisCityAndMyLocation = (1000 * getDistanceinMetersBetweenTwoCoordinates(
						latLngCity.latitude,
						latLngCity.longitude,
						latLngUserUpdatedLocation.latitude,
						latLngUserUpdatedLocation.longitude));
				double cityLocationSensitivity = pangoData
						.getCities().get(0).locationSensetivity;
				if (distancebetweenThisCityAndMyLocation > cityLocationSensitivity) {
					// user is farther from the city than its sensitivity
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngZoom(latLngCity, 16);
					map.animateCamera(cameraUpdate);
					if(legendParkoLines.getVisibility() == View.VISIBLE){
						legendParkoLines.setVisibility(View.GONE);	
						legendParkoLines.invalidate();

					}

					// After centring on the city, later GPS fixes must not pull the camera back to
					// the user.
					disableOnLocationChanged = true;// stop updating the location
				}
			}
		} else {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					latLngUserUpdatedLocation, 16);
			map.animateCamera(cameraUpdate);
		}
	}

	/**
	 * The picker is kept in a field so flipFromLegend can release it. Arrival and departure
	 * pickers use separate fields and fragment tags.
	 */
	public void showDatePickerDialog(View v,boolean isArrival) {
		arrivalFragmentDatePicker = new DatePickerFragment();
		
		arrivalFragmentDatePicker.setButton((Button) v);
		arrivalFragmentDatePicker.setFromArrival(isArrival);
		arrivalFragmentDatePicker.show(getActivity().getSupportFragmentManager(),
				"datePicker");
		
	}
	
	public void showTimePickerDialog(View v,boolean isArrival) {
		arrivalFragmentTimePicker = new TimePickerFragment();
		
		arrivalFragmentTimePicker.setButton((Button) v);
		arrivalFragmentTimePicker.setFromArrival(isArrival);
		arrivalFragmentTimePicker.show(getActivity().getSupportFragmentManager(),
				"TimePicker");
	}

	public void showDatedeparturePickerDialog(View v,boolean isArrival){
		departurefragmentDatePicker = new DatePickerFragment();
	
		departurefragmentDatePicker.setButton((Button) v);
		departurefragmentDatePicker.setFromArrival(isArrival);
		departurefragmentDatePicker.show(getActivity().getSupportFragmentManager(),
				"departuredatePicker");

	}
	
	public void showTimePickerdepatureDialog(View v,boolean isArrival){
		departurefragmentTimePicker = new TimePickerFragment();
		departurefragmentTimePicker.setButton((Button) v);
		departurefragmentTimePicker.setFromArrival(isArrival);
		departurefragmentTimePicker.show(getActivity().getSupportFragmentManager(),
				"departureTimePicker");

	}
	
}
