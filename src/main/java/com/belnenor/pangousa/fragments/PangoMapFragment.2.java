package com.belnenor.pangousa.fragments;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.DataSynchronizer;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.TwoSideChronometer;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

	/**
	 * These measurements are static so they outlive a single fragment instance. They are
	 * overwritten from saved state only when the "locationBtnSelectCar" key is present; otherwise
	 * the values from an earlier instance, or zero, remain.
	 */
	static int initialBUTTONWidth = 0;
	static PangoMapFragment instance = null;
	static int initiallayout_testWidth = 0;
	static int layout_menu_parko_width = 0;
	static int[] locationBtnSelectCar = new int[2];
	static int[] locationBtnSelectCity = new int[2];
	static int[] locationBtnSelectZone = new int[2];
	static int[] locationBtnSelectValidation = new int[2];
	static int[] locationBtnSelectRepark = new int[2];
	static int[] locationImgDummy = new int[2];

	private View view;
	private String strCarID;

	private ActionBar actionBar;
	private MainActivity mainActivity;
	private SupportMapFragment mapFragment;
	private Context appContext;
	private ImageView carImg, cityImg, zoneImg, validationImg, reparkImg,
			button_show_price_on_map, imgViewOpenCloseControls,
			imgView_open_start_selection_navigator_mode, stopParkingImg;
	private TextView textCarID, textCity, textZone, textValidation, textRepark,
			textView_show_parking_mode;
	private ViewAnimator viewAnimator;
	private RelativeLayout layoutSelectCar, layoutSelectCity, layoutSelectZone,
			layoutValidation, layoutRepark;

	private PangoData pangoData;
	private DataSynchronizer dataSynchronizer;
	private RestErrorHandler pangoRestErrorHandler;
	private RequestQueue queue;
	private boolean isCarReady, isCityReady, isZoneReady;
	private ImageView testCenterStartStop;
	private RelativeLayout legendParkoLines, LayoutStartStop,
			layout_progress_bar_map, layout_gradient,
			layout_navigator_mode;
	private LinearLayout layout_test;
	LocationManager locationManager;
	private Button btn_OpenCloseParkoLegend, btn_updateDetails;
	public boolean isInLegend;
	private boolean shouldOpenlegendParkoLines = false;
	private Gson gson;
	private TwoSideChronometer chronometerParking;

	private boolean isAddMarkersDirty;
	private boolean isControlsLayoutOpen;
	private boolean isFirstTimeLoadingAnimation;
	private boolean isFromParkingError;
	private boolean isFromSwitchLayout;
	private boolean isInitBestParkingFromServer;
	private boolean isLocationParamsInitialized;
	private boolean isParking;
	private boolean isValidationCodeEnteredSuccessfully;
	private boolean isButtonExpanded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference always points at the most recently created fragment.
		instance = PangoMapFragment.this;
		setHasOptionsMenu(true);
		// Both runnables post through this handler, so it must exist before onActivityCreated
		// posts runnableObtainMap.
		mHandler = new Handler();
		queue = MainApplication.getRequestQueue();
		gson = new Gson();

		isValidationCodeEnteredSuccessfully = false;
		isLocationParamsInitialized = false;
		isDrawUserLocationMarkerFirstTime = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Readiness flags are reset on every view creation, so car, city and zone are
		// re-established for the new view.
		isZoneReady = false;
		isCityReady = false;
		isCarReady = false;
		isFromSwitchLayout = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to false when the saved state lacks the key.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					"pendingPublishReauthorization", false);
		}
		isFirstTimeLoadingAnimation = true;
		isFromParkingError = false;

		view = (View) inflater.inflate(R.layout.fragment_map, container, false);

		// init map:
		setUpMapIfNeeded();

		viewAnimator = (ViewAnimator) view.findViewById(R.id.viewFlipper);
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		// The title colour is set to white through an HTML font tag.
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.map) + "</font>"));

		isInLegend = false;
		LayoutStartStop = (RelativeLayout) view
				.findViewById(R.id.LayoutStartStop);
		stopParkingImg = (ImageView) view.findViewById(R.id.stopParkingImg);
		isControlsLayoutOpen = true;

		chronometerParking = (TwoSideChronometer) view
				.findViewById(R.id.chronometerParking);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"DS-DIGI.TTF");
		chronometerParking.setTypeface(tf);

		layout_test = (LinearLayout) view.findViewById(R.id.layout_test);
		testCenterStartStop = (ImageView) view
				.findViewById(R.id.testCenterStartStop);

		legendParkoLines = (RelativeLayout) view
				.findViewById(R.id.legendParkoLines);
		btn_OpenCloseParkoLegend = (Button) view
				.findViewById(R.id.btn_OpenCloseParkoLegend);
		layout_progress_bar_map = (RelativeLayout) view
				.findViewById(R.id.layout_progress_bar);
		imgViewOpenCloseControls = (ImageView) view
				.findViewById(R.id.button_open_close_selection);
		textCarID = (TextView) view.findViewById(R.id.textCarID);
		textCity = (TextView) view.findViewById(R.id.textCity);
		textZone = (TextView) view.findViewById(R.id.textZone);
		textValidation = (TextView) view.findViewById(R.id.textValidation);
		textRepark = (TextView) view.findViewById(R.id.reparkText);
		layout_gradient = (RelativeLayout) view
				.findViewById(R.id.layout_gradient);
		layout_gradient.setBackgroundResource(R.drawable.gradient);

		carImg = (ImageView) view.findViewById(R.id.carImg);
		cityImg = (ImageView) view.findViewById(R.id.cityImg);
		validationImg = (ImageView) view.findViewById(R.id.validationImg);
		reparkImg = (ImageView) view.findViewById(R.id.reparkImg);
		testCenterStartStop = (ImageView) view
				.findViewById(R.id.testCenterStartStop);

		zoneImg = (ImageView) view.findViewById(R.id.zoneImg);

		layout_navigator_mode = (RelativeLayout) view
				.findViewById(R.id.layout_navigator_mode);
		imgView_open_start_selection_navigator_mode = (ImageView) view
				.findViewById(R.id.imgView_open_start_selection_navigator_mode);
		textView_show_parking_mode = (TextView) view
				.findViewById(R.id.textView_show_parking_mode);

		// With no stored preference, prices are shown on the map.
		showPriceOnMaplastSavedValue = prefs.getBoolean("showPriceOnMap", true);
		isAddMarkersDirty = false;
		showPriceOnMap = showPriceOnMaplastSavedValue;

		button_show_price_on_map = (ImageView) view
				.findViewById(R.id.button_show_price_on_map);
		// The checkbox image mirrors the stored preference when the view is built.
		isButtonShowPricesCheked = showPriceOnMaplastSavedValue;
		if (isButtonShowPricesCheked) {
			button_show_price_on_map
					.setBackgroundResource(R.drawable.show_price_checked);
		} else {
			button_show_price_on_map
					.setBackgroundResource(R.drawable.show_price_box);
		}

		button_show_price_on_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isButtonShowPricesCheked = !isButtonShowPricesCheked;
				if (isButtonShowPricesCheked) {
					button_show_price_on_map
							.setBackgroundResource(R.drawable.show_price_checked);
				} else {
					button_show_price_on_map
							.setBackgroundResource(R.drawable.show_price_box);
				}
				showPriceOnMap = isButtonShowPricesCheked;

				// Persists the choice and marks the markers for rebuilding, since the price labels
				// are part of them.
				if (showPriceOnMap != showPriceOnMaplastSavedValue) {
					showPriceOnMaplastSavedValue = showPriceOnMap;
					savePreferences("showPriceOnMap", showPriceOnMap);
					isAddMarkersDirty = true;
				}

			}
		});

		btn_updateDetails = (Button) view.findViewById(R.id.btn_updateDetails);

		layoutSelectCar = (RelativeLayout) view
				.findViewById(R.id.layout_select_car);
		layoutSelectCity = (RelativeLayout) view
				.findViewById(R.id.layout_select_city);
		layoutSelectZone = (RelativeLayout) view
				.findViewById(R.id.layout_select_zone);
		layoutValidation = (RelativeLayout) view
				.findViewById(R.id.layout_validation);
		layoutRepark = (RelativeLayout) view.findViewById(R.id.layout_stopPark);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("locationBtnSelectCar")) {
			initialBUTTONWidth = savedInstanceState
					.getInt("initialBUTTONWidth");
			initiallayout_testWidth = savedInstanceState
					.getInt("initiallayout_testWidth");
			layout_menu_parko_width = savedInstanceState
					.getInt("layout_menu_parko_width");

			locationBtnSelectCar = savedInstanceState
					.getIntArray("locationBtnSelectCar");
			locationBtnSelectCity = savedInstanceState
					.getIntArray("locationBtnSelectCity");
			locationBtnSelectZone = savedInstanceState
					.getIntArray("locationBtnSelectZone");
			locationBtnSelectValidation = savedInstanceState
					.getIntArray("locationBtnSelectValidation");
			locationBtnSelectRepark = savedInstanceState
					.getIntArray("locationBtnSelectRepark");
			locationImgDummy = savedInstanceState
					.getIntArray("locationImgDummy");
		}
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		mainActivity = (MainActivity) getActivity();
		mainActivity.getSlidingMenu().setTouchModeAbove(2);

		pangoRestErrorHandler = new RestErrorHandler(getActivity());

		appContext = getActivity().getApplicationContext();
		pangoData = PangoData.getInstance();
		dataSynchronizer = DataSynchronizer.getInstance(getActivity());

		// The Facebook helper receives the saved state so it can restore the session.
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// A missing or non-numeric stored coordinate throws in parseDouble. The location then
		// falls back to 0,0 instead of aborting setup.
		try {
			double lat = Double.parseDouble(pangoData.getUserLat());
			double lon = Double.parseDouble(pangoData.getUserLon());
			latLngUserUpdatedLocation = new LatLng(lat, lon);
		} catch (Exception e) {
			latLngUserUpdatedLocation = new LatLng(0.0, 0.0);
		}

		initParkingFlowDetails();
		initParkingControls();
		initLegendLayout(view);

		// A separate LatLng with the same coordinates; it starts equal to the user location.
		latLngLastCameraPosition = new LatLng(
				latLngUserUpdatedLocation.latitude,
				latLngUserUpdatedLocation.longitude);

		// With no cars, strCarID stays null, isCarReady stays false and the legend button gets no
		// click listener.
		if (pangoData.getCarStatus().size() > 0) {
			// show the current car (the parked one, or else the first one):
			CarStatus currentParking = null;
			// While parking, the parked car is shown; otherwise the first car in the list is
			// shown.
			if (isParking) {
				currentParking = pangoData.getUserCurrentParking();
				enableStartStopParking();
			} else {
				currentParking = (CarStatus) pangoData.getCarStatus().get(0);
			}
			strCarID = currentParking.getCar_no();
			if (TextUtils.isEmpty(currentParking.getNickName())) {
				textCarID.setText(strCarID);
			} else {
				textCarID.setText(currentParking.getNickName() + " (" + strCarID
						+ ")");
			}
			// save last car shared preferences
			saveLastCarSharedPreferences(strCarID);
			isCarReady = true;

			// 74 dp converted to pixels for the legend slide distance; at density 2.0 that is 148
			// px.
			final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
					getResources().getDisplayMetrics());

			btn_OpenCloseParkoLegend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// shouldOpenlegendParkoLines starts false, so the first click slides the
					// legend left by px and the next one brings it back to 0.
					if (shouldOpenlegendParkoLines) {
						ViewPropertyAnimator.animate(legendParkoLines).translationX(0)
								.translationY(0).setDuration(300);
					} else {
						ViewPropertyAnimator.animate(legendParkoLines).translationX(-px)
								.translationY(0).setDuration(300);
					}
					shouldOpenlegendParkoLines = !shouldOpenlegendParkoLines;
				}
			});
			switchLayoutStartStopMode();
		}

		// The map is obtained asynchronously through polling instead of being assumed ready here.
		mHandler.post(runnableObtainMap);

		if (pangoData.getPangoUser().getCanPark() == 0) {
			TutorialGenerator.getTutorialForScreen(view, 128);
		}
	}

	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private boolean pendingPublishReauthorization = false;

	private LatLng latLngUserUpdatedLocation, latLngLastCameraPosition;

	private boolean isDrawUserLocationMarkerFirstTime;

	// Share
	private SharedPreferences prefs;

	// Marker Show Price HIDE Show
	private boolean isButtonShowPricesCheked = true;
	private boolean showPriceOnMap;
	private boolean showPriceOnMaplastSavedValue;

	/**
	 * Preference key under which the last selected car is stored.
	 */
	private final String SHARED_PREFS_KEY_USER_LAST_CAR = "last car";

	// Start Stop Params
	private int pretimeDuration = 0, ZoneCode = 0;

	private int[] dateValues = new int[3];
	private int[] dateValuesDeparture = new int[3];
	private int[] timeValues = new int[2];
	private int[] timeValuesDeparture = new int[2];

	private String lastCar = "";
	private int lastCityID = 0, lastZoneID = 0;
	// map
	private GoogleMap map = null;
	private Handler mHandler;
	/**
	 * Polls every 20 ms until the map fragment yields a GoogleMap, with no retry limit. When the
	 * default city is already current and its zones are loaded, the run ends after setCity, before
	 * the camera move, the markers and the camera listener below.
	 */
	private Runnable runnableObtainMap = new Runnable() {
		public void run() {
			if (map == null) {
				map = mapFragment.getMap();
				if (map == null) {
					mHandler.postDelayed(this, 20);
					return;
				}
			}
			if (!isCityReady) {
				// set camera to default city
				for (City city : pangoData.getCities()) {
					// A city with isDeafult equal to 1 is the default; only the first such city is
					// used, because of the break or return.
					if (city.isDeafult == 1) {
						if (pangoData.getCurrentCity() != null
								&& pangoData.getCurrentCity().id == city.id
								&& pangoData.getCurrentZones() != null) {
							// It is not the first time entered the map
							setCity(city, false);
							return;
						} else {
							setCity(city, false);
							// get zones from server
							showProgressBarLoadingStartStopLayout(true);
							queue.add(VolleyService.createVolleyRequest(
									VolleyService.Services.GET_ZONES_ONLY,
									null, new VolleyService.VolleyServiceListener() {

										@Override
										public void onServiceSuccess(
												VolleyService.Services services,
												String response) {
											// save zones in pangodata
											Type zoneType = new TypeToken<ArrayList<Zone>>() {
											}.getType();
											ArrayList<Zone> zones = gson
													.fromJson(response,
															zoneType);
											// New zones invalidate any selected space, so both the
											// stored space and lastSpaceId are cleared.
											reduceSpacesZones(zones);
											pangoData.setCurrentZones(zones);
											pangoData.setCurrentSpace(null);
											lastSpaceId = null;
											// The progress bar is hidden on both success and
											// error, so the start/stop layout never stays blocked.
											showProgressBarLoadingStartStopLayout(false);
										}

										@Override
										public void onServiceError(
												VolleyService.Services services,
												VolleyError error) {
											showProgressBarLoadingStartStopLayout(false);
											RestError restError = RestError
													.getRestErrorFromResponse(
															error,
															services.name());
											pangoRestErrorHandler
													.handlePangoRestError(
															restError, false);
										}
									}));

						}
						break;
					}
				}
			}

			animateToUserLocation();

			// add markers of parking to map
			if (!isInitBestParkingFromServer
					&& pangoData.getPangoUser().getSysInfo()
							.isMapDataProvider()) {
				addMarkersToMap(false);
			}

			map.setOnCameraChangeListener(PangoMapFragment.this);

			map.getUiSettings().setZoomControlsEnabled(false);
		}
	};

	private String lastSpaceId = null;

	/**
	 * Reschedules itself every 60000 ms (1 * 60 * 1000). The chain stops only once the activity is
	 * gone or finishing, and each extra post starts a second chain.
	 */
	private Runnable runnableUpdateParkingStatus = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			sendPangoRequest(VolleyService.Services.GET_PARKING);
			// Run every minute
			mHandler.postDelayed(runnableUpdateParkingStatus, 1 * 60 * 1000);
		}
	};

	/**
	 * Asks for confirmation before stopping. One listener serves both buttons, so only the
	 * positive button stops parking, but either one dismisses the dialog.
	 */
	private View.OnClickListener layoutReparkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						stopParking();
					}
					dialog.dismiss();
				}
			};
			String strCarName;
			if (TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())) {
				strCarName = pangoData.getUserCurrentParking().getCar_no();
			} else {
				strCarName = pangoData.getUserCurrentParking().getNickName()
						+ " (" + strCarID + ")";
			}
			int zoneId = pangoData.getUserCurrentParking().getParkingLocation().getZoneId();
			ParkingLocation location = pangoData.getUserCurrentParking().getParkingLocation();
			String message;
			// zones 225, 229 and 233 are the CBD zones
			if (zoneId != 225 && zoneId != 229 && zoneId != 233) {
				// The template depends on whether a space number exists; the second argument is
				// the space number if present, otherwise the zone name.
				message = String.format(
						getResources().getString(
								TextUtils.isEmpty(location.getSpace_number()) ? R.string.pretime_stop_confirm
										: R.string.pretime_stop_confirm_space),
						strCarName,
						TextUtils.isEmpty(location.getSpace_number()) ? location.getZoneName()
								: location.getSpace_number(),
						location.getCityName());
			} else {
				// This message is built in code, not from a string resource.
				message = "THERE IS NO NEED TO START A NEW SESSION TO MOVE YOUR CAR WITHIN THE CBD ZONES.  Please confirm you would like to end your current parking session for vehicle "
						+ strCarName + " at " + location.getZoneName() + ", " + location.getCityName()
						+ " and start a new parking session OUTSIDE OF THE CBD ZONES.";
			}
			AlertUtil.showDecoratedDialog(getActivity(),
					Integer.valueOf(R.string.pretime_stop_popup_title), message,
					Integer.valueOf(R.string.ok), Integer.valueOf(R.string.cancel),
					listener, listener);
		}
	};

}
