/*
 * Runs the map screen where the user picks a car, a city and a zone or space, and then starts or
 * stops parking. The picks fill the isCarReady, isCityReady and isZoneReady flags and the shared
 * PangoData current parking; sendPangoRequest sends them through Volley, and onServiceSuccess or
 * onServiceError folds each reply back in before switchLayoutStartStopMode redraws the controls.
 * Location updates move the camera and the user marker. Camera moves fetch the coloured
 * availability lines and start a best-parking sync whose result addMarkersToMap draws as garage
 * markers. The lifecycle order matters: onCreateView builds the views and adds the map child,
 * onActivityCreated loads data and starts polling for the GoogleMap, onStart connects location,
 * and onResume starts the parking-status poll.
 */
package com.belnenor.pangousa.fragments;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.Gson;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.DataSynchronizer;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.Barrier;
import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.DatePickerFragment;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TimePickerFragment;
import com.belnenor.pangousa.utils.TwoSideChronometer;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.TutorialGenerator;
import java.lang.reflect.Type;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.utils.DateTimeUtil;
import android.annotation.SuppressLint;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.belnenor.pangousa.dialogs.PretimePickerDialog;
import com.belnenor.pangousa.utils.AnimationFactory;
import com.belnenor.pangousa.utils.StringUtils;
import java.text.NumberFormat;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import android.content.Intent;
import android.graphics.Color;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.adapters.ParkingCarsAdapter;
import com.belnenor.pangousa.adapters.ValetGetMyCarAdapter;
import com.belnenor.pangousa.utils.RestUtil;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belnenor.pangousa.adapters.CitiesAdapter;
import com.belnenor.pangousa.adapters.ZonesAdapter;
import com.belnenor.pangousa.models.Coordinates;
import java.util.Locale;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnenor.pangousa.GarageDetailsActivity;
import com.belnenor.pangousa.adapters.GatesAdapter;
import com.belnenor.pangousa.models.LineDraw;
import com.belnenor.pangousa.models.ProgressUpdate;
import java.util.HashMap;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.DisplayMetrics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.json.JSONArray;

/**
 * The fragment itself is the listener for data sync, Play Services connection, location updates,
 * camera moves and Volley responses, so all of these callbacks share the state below.
 * Map screen that drives the start/stop parking flow. It observes data sync, location, camera and
 * Volley results, and keeps the selected city, zone and space between parking requests.
 * It also handles the best-parking arrival and departure legend and the expand, collapse and
 * slide animations of the control buttons.
 * This map fragment drives the parking controls: car, city and zone selection, start/stop,
 * validation and repark. It also receives location, camera, Play Services and Volley callbacks.
 * Map screen for choosing city, zone and car before starting or stopping parking. Start/stop is
 * enabled only once isCarReady, isCityReady and isZoneReady are all true.
 * Map screen showing garage markers, coloured availability lines and the user's location, with
 * dialogs for space, gate and validation code entry.
 */
public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

	/**
	 * Request code handed to the Play Services error dialog and to startResolutionForResult;
	 * onActivityResult only forwards results to the Facebook session.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL_PARKING_STATUS = 60000L;

	/**
	 * 1000 * 5 gives 5000 ms, and the fastest interval below works out to the same 5000 ms, so the
	 * location request asks for one fix about every five seconds.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	/**
	 * Checked in isLocationUpdateRequired on top of the 20 m smallest displacement that
	 * initLocationServices sets on the request itself.
	 */
	private static final int MIN_DISTANCE_TO_UPDATE_LOCATION_METERS = 10;

	// Fast ceiling of update intervals, used when app is visible
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;

	/**
	 * Tag used to find the child map fragment again, so a re-created view reuses the
	 * SupportMapFragment already in the child manager instead of adding a second one.
	 */
	private static final String MAP_TAG = "my map";
	/**
	 * Zoom level used by every camera animation in this class.
	 */
	static final int MAP_ZOOM = 16;

	/**
	 * The publish permission that publishStory checks for and that shareOnFacebook requests when
	 * it opens a session.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	/**
	 * Child fragment that hosts the map; runnableObtainMap polls it until getMap returns a
	 * GoogleMap.
	 */
	private SupportMapFragment mapFragment;

	/**
	 * Fetched again in every onResume; onStartParkingSuccess reports the start action through it.
	 */
	private MobileAppTracker mobileAppTracker;

	/**
	 * Bundle key that carries pendingPublishReauthorization across re-creation, written in
	 * onSaveInstanceState and read in onCreateView.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	// A request to connect to Location Services
	private LocationRequest mLocationRequest;
	/**
	 * Created once in initLocationServices, connected in each onStart and disconnected in each
	 * onStop; onConnected starts the updates with mLocationRequest.
	 */
	private LocationClient mLocationClient;

	/**
	 * Cyan marker for the user; every place that adds it first removes the old one, so at most one
	 * is on the map.
	 */
	private Marker myLocationMarker;

	public static final String TAG_ANIMATIONS = "ViewProperty";

	/**
	 * Static width kept only through the saved-instance bundle.
	 */
	static int layout_menu_parko_width = 0;

	/**
	 * Log tag, also the tag whose requests onPause cancels in the queue.
	 */
	private static final String TAG = PangoMapFragment.class
			.getSimpleName();

	private Button btnSearchBestParkings;
	private Button btn_updateDetails;

	private SharedPreferences prefs;

	private Gson gson;

	private PangoData pangoData;

	private RestErrorHandler pangoRestErrorHandler;

	/**
	 * Screen x,y of each control, filled by the one-shot layout listeners in
	 * getLocationOfButtonsOnScreen; static and saved in the bundle so the collapse slide in
	 * expandButtons still has them after the fragment is re-created.
	 */
	static int[] locationBtnSelectCar = new int[2];
	/**
	 * Same layout as locationBtnSelectCar: index 0 is x, index 1 is y.
	 */
	static int[] locationBtnSelectCity = new int[2];
	static int[] locationBtnSelectZone = new int[2];
	static int[] locationBtnSelectValidation = new int[2];
	static int[] locationBtnSelectRepark = new int[2];

	/**
	 * Expanded target width, the measured width of layout_test plus 50 px; every expandButtons
	 * call animates between this and initialBUTTONWidth.
	 */
	static int initiallayout_testWidth = 0;
	/**
	 * Collapsed width, measured from layoutSelectCar the first time it lays out and not changed
	 * after that.
	 */
	static int initialBUTTONWidth = 0;
	/**
	 * Screen position of testCenterStartStop, the point that collapsed buttons slide onto.
	 */
	static int[] locationImgDummy = new int[2];
	/**
	 * Static handle on the live fragment, set in onCreate and cleared in onDestroy.
	 */
	static PangoMapFragment instance = null;
	private TextView textCarID;
	private TextView textCity;
	private TextView textZone;
	private TextView textValidation;
	private TextView textRepark;

	private ImageView carImg;

	private ImageView cityImg;
	private ImageView zoneImg;
	private ImageView validationImg;
	private ImageView reparkImg;

	/**
	 * Outline of the selected zone; setZone removes it before drawing the next one.
	 */
	private Polygon polygon;

	/**
	 * Garage by marker id, read by the info-window click listener to open the garage details.
	 */
	private Map<String, BestParkingGarage> mapMarkerGarages;
	// The drawn garage markers by garage name, kept with mapMarkerGarages.
	private Map<String, Marker> garageMarkers;
	/**
	 * The latest garage list from pangoData, merged into allBestParkingGarages by name in
	 * addMarkersToMap.
	 */
	private ArrayList<BestParkingGarage> bestParkingGarages;
	/**
	 * Every garage known to the map; the isOnMap flag on each one tells addMarkersToMap whether it
	 * still needs a marker.
	 */
	private ArrayList<BestParkingGarage> allBestParkingGarages;
	/**
	 * True from initBestParkingTask until TASK_FINISHED; while it is set, runnableObtainMap leaves
	 * marker drawing to the sync result.
	 */
	private boolean isInitBestParkingFromServer;

	private LayoutInflater mInflater;

	private View view;
	private ViewAnimator viewAnimator;
	Animation fadeOut;

	/**
	 * Reset in onCreateView; onStartParkingSuccess, onStopParkingSuccess, setCity and a car change
	 * clear the city and zone flags again, so each new parking needs a fresh pick.
	 */
	private boolean isCarReady;
	private boolean isCityReady;
	private boolean isZoneReady;

	/**
	 * Car number shown on the car button; setCarStatus compares against it to detect a car change.
	 */
	private String strCarID;
	private String strCityName;
	private String strZoneName;
	/**
	 * Name of the gate picked in the gate dialog.
	 */
	private String strZoneGateName;

	/**
	 * Makes initLocationServices run once per fragment instance, because onStart runs again on
	 * every return to the screen.
	 */
	private boolean isLocationParamsInitialized;

	/** LatLng for the User's Last location **/
	private LatLng latLngUserUpdatedLocation;

	/**
	 * Title bar whose text flips between the map and best-rates titles.
	 */
	private ActionBar actionBar;

	private ImageView imgView_open_start_selection_navigator_mode;

	/**
	 * True while the view animator shows the legend side; the flip methods toggle it.
	 */
	public boolean isInLegend;

	/**
	 * Side panel that explains the line colours; addLineToMap shows it and the camera-change and
	 * camera-jump code hides it.
	 */
	private RelativeLayout legendParkoLines;
	private Button btn_OpenCloseParkoLegend;
	/**
	 * Toggled on each legend-button click; true means the next click slides the panel back to x =
	 * 0, false means it slides 74 dp to the left.
	 */
	private boolean shouldOpenlegendParkoLines = false;
	/**
	 * When true, location fixes still move the user marker but no longer pull the camera; it is
	 * set when the camera jumps to a far city or zone, and cleared by locate-me or by choosing a
	 * near one.
	 */
	private boolean disableOnLocationChanged = false;

	/**
	 * Forces the first fix to be accepted even within 10 m of the stored location, so the user
	 * marker appears at least once.
	 */
	private boolean isDrawUserLocationMarkerFirstTime;

	// Facebook SDK stuff
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Facebook lifecycle helper, created in onActivityCreated with statusCallback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Set by publishStory when it has to ask for the publish permission; statusCallback clears it
	 * and publishes after the token update.
	 */
	private boolean pendingPublishReauthorization = false;
	private Zone ZoneTest = null;
	private RelativeLayout LayoutStartStop;
	/**
	 * Gate read by the start/stop click listener: true runs the start or stop flow, false opens
	 * the first missing selection dialog; enable and disable change only this flag.
	 */
	private boolean isLayoutStartStopEnabled;

	// Layout animations
	private boolean isAddMarkersDirty;

	/**
	 * The first layout switch expands the buttons straight away; later switches first slide hidden
	 * buttons back from their collapsed spot.
	 */
	private boolean isFirstTimeLoadingAnimation;

	/**
	 * Car, city, zone, validation and repark buttons that expandButtons widens and narrows.
	 */
	private RelativeLayout layoutSelectCar;
	private RelativeLayout layoutSelectCity;
	private RelativeLayout layoutSelectZone;
	private RelativeLayout layoutValidation;
	private LinearLayout layout_test;
	private RelativeLayout layoutRepark;
	// a building that has gate for parking cars
	private boolean isOffStreetParkingWithGate;

	/**
	 * Application context used for the last-car preferences, so they do not depend on the
	 * activity.
	 */
	private Context appContext;
	/**
	 * Gates split by type in populateZoneBarriersByEntryExit; the gate dialog lists the exit ones
	 * while parked and the entry ones otherwise.
	 */
	private ArrayList<Barrier> zoneEntryBarriers;
	private ArrayList<Barrier> zoneExitBarriers;

	/**
	 * Fetched in onActivityCreated; fixes come from mLocationClient instead.
	 */
	LocationManager locationManager;

	// for progress bar on map
	private RelativeLayout layout_progress_bar_map;

	/**
	 * Cleared when the validation dialog is cancelled.
	 */
	private boolean isValidationCodeEnteredSuccessfully; // true if code
															// entering
															// succeeded

	// for the Dialog
	private Dialog selctionDialog;

	/**
	 * The application-wide Volley queue, taken in onCreate.
	 */
	private RequestQueue queue;

	// flag for car is parking
	private boolean isParking;

	/**
	 * Last camera target, written at the end of each onCameraChange.
	 */
	private LatLng latLngLastCameraPosition;

	private ImageView stopParkingImg;

	private RelativeLayout layout_navigator_mode;
	private TextView textView_show_parking_mode;

	private MainActivity mainActivity;

	private DataSynchronizer dataSynchronizer;

	/**
	 * Toggle for drawing prices on garage markers, backed by the showPriceOnMap preference.
	 */
	private ImageView button_show_price_on_map;
	private boolean showPriceOnMap;
	/**
	 * Value last written to the preference, compared on each click to decide whether to write
	 * again.
	 */
	private boolean showPriceOnMaplastSavedValue;
	/**
	 * Visible state of the price toggle; it starts from the stored preference.
	 */
	private boolean isButtonShowPricesCheked = true;

	/**
	 * Date and time buttons of the legend; initTime fills them and the picker fragments update
	 * them.
	 */
	private Button btn_time_arrival;// for arrival set time
	private Button btn_time_departure;
	private Button btn_date_arrival;
	private Button btn_date_departure;

	/**
	 * Set by updateParkingDataOnParkingError and consumed once by onUpdateParkingStatusSuccess,
	 * which then re-enables start/stop instead of restoring the last city and zone.
	 */
	private boolean isFromParkingError;// for re-check parking if this is update
										// current parking status after parking
										// error
	private boolean addLinesToMapfinish = true;// avoids handling the draw lines
												// command twice

	private TwoSideChronometer chronometerParking;

	/**
	 * Time of the last accepted start/stop tap, for the one-second tap filter.
	 */
	private long startClickedTime;
	/**
	 * Time of the last accepted pretime confirm, for the same one-second filter.
	 */
	private long confirmationClickedTime;
	/**
	 * Set by the space-check reply so the setZone that follows does not reopen the space dialog;
	 * setZone clears it again.
	 */
	private boolean notShowAgainPopUp;
	/**
	 * Round button that collapses and re-expands the control column.
	 */
	private ImageView imgViewOpenCloseControls;
	/**
	 * True while the control buttons are expanded; closeButtons and the fade listener clear it and
	 * openButtons sets it again.
	 */
	private boolean isControlsLayoutOpen;
	// progress dialog for finish loading share fb "settings" (Story and
	// parameters)
	private ProgressDialog progressDialogShareSettings;
	/**
	 * Gradient behind the controls while they are open, made transparent while they are closed.
	 */
	private RelativeLayout layout_gradient;
	/**
	 * Set by shareOnFacebook when the session was not open, so statusCallback publishes as soon as
	 * the session opens.
	 */
	private boolean isFromShareButton;
	private boolean isFromSwitchLayout;
	/**
	 * Handler created in onCreate on the main thread; all map polling, parking polling and delayed
	 * animations are posted through it.
	 */
	private Handler mHandler;

	/**
	 * Facebook StatusCallback class *
	 */

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Completes a share that publishStory paused to ask for the publish permission, once
			// the token update arrives.
			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
			}
			
			// Completes a share that was pressed while the session was closed, on the first opened
			// state.
			if(isFromShareButton
					&& state.isOpened()) {
				isFromShareButton = false;
				publishStory();
			}
		}
	}

	/**
	 * Invisible anchor whose screen position, stored in locationImgDummy, is the point where
	 * collapsed buttons end up.
	 */
	private ImageView testCenterStartStop;

	private boolean isButtonExpanded = false;

	/**
	 * Sets up what lasts for the whole fragment: the static instance, the options menu, the
	 * handler, the queue and Gson; the view flags are reset separately in onCreateView, which runs
	 * again for each new view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = PangoMapFragment.this;
		setHasOptionsMenu(true);
		mHandler = new Handler();
		queue = MainApplication.getRequestQueue();
		gson = new Gson();

		isValidationCodeEnteredSuccessfully = false;
		isLocationParamsInitialized = false;
		isDrawUserLocationMarkerFirstTime = true;
	}

	/**
	 * Inflates the layout, adds the map child and finds the views; nothing from pangoData is read
	 * yet, so the selection flags start false until onActivityCreated restores the car.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isZoneReady = false;
		isCityReady = false;
		isCarReady = false;
		isFromSwitchLayout = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A publish re-authorisation that was still pending survives re-creation.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}
		isFirstTimeLoadingAnimation = true;
		isFromParkingError = false;

		// The map child is placed into a container inside this view, so the view is inflated
		// before setUpMapIfNeeded runs.
		view = inflater.inflate(R.layout.fragment_map, container, false);

		// init map:
		setUpMapIfNeeded();

		viewAnimator = (ViewAnimator) view.findViewById(R.id.viewFlipper);
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.map) + "</font>"));

		isInLegend = false;
		LayoutStartStop = (RelativeLayout) view
				.findViewById(R.id.LayoutStartStop);
		stopParkingImg = (ImageView) view.findViewById(R.id.stopParkingImg);
		isControlsLayoutOpen = true;

		chronometerParking = (TwoSideChronometer) view
				.findViewById(R.id.chronometerParking);
		// The digital font comes from the app assets and is used only for the parking chronometer
		// digits.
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

		zoneImg = (ImageView) view.findViewById(R.id.zoneImg);

		layout_navigator_mode = (RelativeLayout) view
				.findViewById(R.id.layout_navigator_mode);
		imgView_open_start_selection_navigator_mode = (ImageView) view
				.findViewById(R.id.imgView_open_start_selection_navigator_mode);
		textView_show_parking_mode = (TextView) view
				.findViewById(R.id.textView_show_parking_mode);

		// The preference defaults to true, so prices show on markers until the user turns them
		// off.
		showPriceOnMaplastSavedValue = prefs.getBoolean("showPriceOnMap", true);
		isAddMarkersDirty = false;
		showPriceOnMap = showPriceOnMaplastSavedValue;

		button_show_price_on_map = (ImageView) view
				.findViewById(R.id.button_show_price_on_map);
		isButtonShowPricesCheked = showPriceOnMaplastSavedValue;
		if (isButtonShowPricesCheked) {
			button_show_price_on_map
					.setBackgroundResource(R.drawable.show_price_checked);
		} else {
			button_show_price_on_map
					.setBackgroundResource(R.drawable.show_price_box);
		}

		// Each click flips the toggle and its image; the markers are not redrawn here but marked
		// dirty for flipFromLegend or the next best-parking result.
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

				// Because each click flips the value, it always differs from the saved one, so
				// every click writes the preference and sets the dirty mark.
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

	/**
	 * Restores the static button measurements, loads the shared data, picks the current car, wires
	 * the controls and starts polling for the map; initParkingFlowDetails runs before the car
	 * display because it sets isParking and the current parking.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keys exist only when onSaveInstanceState ran, so a first start keeps the static
		// values as they are.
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

		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// The stored user position is kept as text; a missing or unreadable value falls back to
		// (0, 0).
		try {
			double lat = Double.parseDouble(pangoData.getUserLat());
			double lon = Double.parseDouble(pangoData.getUserLon());
			latLngUserUpdatedLocation = new LatLng(lat, lon);
		} catch (Exception e) {
			latLngUserUpdatedLocation = new LatLng(0.0, 0.0);
		}

		// Order matters: the parking flow sets isParking, the controls read it, and the legend
		// buttons must exist before initTime fills them.
		initParkingFlowDetails();
		initParkingControls();
		initLegendLayout(view);

		// The camera position starts as the user position until the first onCameraChange replaces
		// it.
		latLngLastCameraPosition = new LatLng(
				latLngUserUpdatedLocation.latitude,
				latLngUserUpdatedLocation.longitude);

		// Only users with at least one car get the car label, the legend toggle listener and the
		// start/stop layout; without cars these stay unset.
		if (pangoData.getCarStatus().size() > 0) {
			// show the current car (the parked one, or else the first one):
			CarStatus currentParking = null;
			// While parked, the parked car is shown and start/stop is enabled so the user can
			// stop; otherwise the first car in the list is shown.
			if (isParking) {
				currentParking = pangoData.getUserCurrentParking();
				enableStartStopParking();
			} else {
				currentParking = pangoData.getCarStatus().get(0);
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

			// 74 dp in pixels; the legend panel slides left by this much to tuck away.
			final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
					getResources().getDisplayMetrics());

			btn_OpenCloseParkoLegend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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
			// Redraws the controls in start or stop mode for the car chosen above.
			switchLayoutStartStopMode();
		}

		// Map polling is posted rather than run now, because the child map fragment is committed
		// asynchronously.
		mHandler.post(runnableObtainMap);

		// Users with canPark 0 get the tutorial; initParkingControls hides the controls for the
		// same users.
		if (pangoData.getPangoUser().getCanPark() == 0) {
			TutorialGenerator.getTutorialForScreen(view, TutorialGenerator.MAP_ACTIVITY);
		}
	}

	/**
	 * Preference key for the last chosen car; a missing value reads back as "NO_CAR".
	 */
	private final String SHARED_PREFS_KEY_USER_LAST_CAR = "last car";

	// Start Stop Params
	private int pretimeDuration = 0, ZoneCode = 0;

	/**
	 * Arrival date as [year, month, day] from initTime, used by searchBestParkings when no date
	 * picker was opened.
	 */
	private int[] dateValues = new int[3];
	/**
	 * Departure date in the same [year, month, day] layout, three hours after arrival.
	 */
	private int[] dateValuesDeparture = new int[3];
	/**
	 * Arrival time as [hour, minute].
	 */
	private int[] timeValues = new int[2];
	/**
	 * Departure time as [hour, minute].
	 */
	private int[] timeValuesDeparture = new int[2];

	/* info of last parking of user */
	private String lastCar = "";
	/**
	 * A value of 0 means no city or zone has been picked; onUpdateParkingStatusSuccess tests for 0
	 * before restoring them.
	 */
	private int lastCityID = 0, lastZoneID = 0;
	// map
	private GoogleMap map = null;
	/**
	 * Polls every 20 ms until the map fragment yields a GoogleMap, with no retry limit. When the
	 * default city is already current and its zones are loaded, only setCity runs for it; the
	 * camera move, the markers and the camera listener below follow either way.
	 */
	private Runnable runnableObtainMap = new Runnable() {
		public void run() {
			// The map is kept once found and nulled only in onDestroyView, so a new view polls
			// again.
			if (map == null) {
				map = mapFragment.getMap();
				if (map == null) {
					// getMap returns null until the child fragment has made its map, so the check
					// repeats every 20 ms.
					mHandler.postDelayed(this, 20);
					return;
				}
			}
			// Only without a chosen city is the default city applied; a restored or chosen city is
			// left alone.
			if (!isCityReady) {
				// set camera to default city
				for (City city : pangoData.getCities()) {
					// A value of 1 marks the default city, and the break below stops at the first
					// one.
					if (city.isDeafult == 1) {
						if (pangoData.getCurrentCity() != null
								&& pangoData.getCurrentCity().id == city.id
								&& pangoData.getCurrentZones() != null) {
							// It is not the first time entered the map
							setCity(city, false);
						} else {
							// First visit: the zones are fetched with a private listener, so
							// unlike onServiceSuccess no zone dialog opens and no single zone is
							// auto-picked.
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
											// Trimmed before storing, so the stored list keeps at
											// most one BY_SPACE zone.
											reduceSpacesZones(zones);
											pangoData.setCurrentZones(zones);
											// New zones make any earlier space pick meaningless,
											// so both the stored space and lastSpaceId are
											// cleared.
											pangoData.setCurrentSpace(null);
											lastSpaceId = null;
											showProgressBarLoadingStartStopLayout(false);
										}

										@Override
										public void onServiceError(
												VolleyService.Services services,
												VolleyError error) {
											// On failure the spinner is hidden and the error goes
											// to the shared REST error handler without further
											// retry.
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

			// Runs on every pass that reaches this point, including after a new view gets a new
			// map.
			animateToUserLocation();

			// add markers of parking to map
			if (!isInitBestParkingFromServer
					&& pangoData.getPangoUser().getSysInfo()
							.isMapDataProvider()) {
				// Garages already in pangoData are drawn only when the server is the map data
				// provider and no best-parking sync is running; otherwise the sync result draws
				// them.
				addMarkersToMap(false);
			}

			// Registered after the map exists, because onCameraChange reads the map projection.
			map.setOnCameraChangeListener(PangoMapFragment.this);

			map.getUiSettings().setZoomControlsEnabled(false);
		}
	};

	private String lastSpaceId = null;

	/**
	 * Reschedules itself every 60000 ms. The chain stops only once the activity is
	 * gone or finishing, and each extra post starts a second chain.
	 */
	private Runnable runnableUpdateParkingStatus = new Runnable() {
		@Override
		public void run() {
			// Ends the poll once the activity is gone or finishing; onPause also removes the
			// pending post.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// Refreshes every car's status; the reply runs onUpdateParkingStatusSuccess.
			sendPangoRequest(VolleyService.Services.GET_PARKING);
			// Run every minute
			mHandler.postDelayed(runnableUpdateParkingStatus, UPDATE_INTERVAL_PARKING_STATUS);
		}
	};

	/**
	 * Asks to end the current parking before a repark and calls stopParking only on the positive
	 * button; both buttons dismiss the dialog.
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
			// Shows the nickname with the car number in brackets, or only the number when there is
			// no nickname.
			if (TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())) {
				strCarName = pangoData.getUserCurrentParking().getCar_no();
			} else {
				strCarName = pangoData.getUserCurrentParking().getNickName()
						+ " (" + strCarID + ")";
			}
			// The zone id of the current parking chooses which of the two messages is shown.
			int zoneId = pangoData.getUserCurrentParking().getParkingLocation().getZoneId();
			ParkingLocation location = pangoData.getUserCurrentParking().getParkingLocation();
			String message;
			// zones 225, 229 and 233 are the CBD zones
			if (zoneId != 225 && zoneId != 229 && zoneId != 233) {
				// The format takes the car name, then the space number when there is one or else
				// the zone name, then the city; the string resource is picked to match.
				message = String.format(
						getResources().getString(
								TextUtils.isEmpty(location.getSpace_number()) ? R.string.pretime_stop_confirm
										: R.string.pretime_stop_confirm_space),
						strCarName,
						TextUtils.isEmpty(location.getSpace_number()) ? location.getZoneName()
								: location.getSpace_number(),
						location.getCityName());
			} else {
				message = "THERE IS NO NEED TO START A NEW SESSION TO MOVE YOUR CAR WITHIN THE CBD ZONES.  Please confirm you would like to end your current parking session for vehicle "
						+ strCarName + " at " + location.getZoneName() + ", " + location.getCityName()
						+ " and start a new parking session OUTSIDE OF THE CBD ZONES.";
			}
			// Both buttons share one listener, which tells them apart by the button id.
			AlertUtil.showDecoratedDialog(getActivity(),
					R.string.pretime_stop_popup_title, message,
					R.string.ok, R.string.cancel,
					listener, listener);
		}
	};

    /**
     * Keeps the map as a child of this fragment, so it lives and dies with it; the tag lookup
     * reuses a map already restored by the child manager.
     */
    private void setUpMapIfNeeded() {
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentByTag(MAP_TAG);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.frameLayout_map_container, mapFragment, MAP_TAG).commit();
        }
    }

    /**
     * Picks the current car and isParking: the first parked car if any, else the first non-parked
     * car when no car is stored, else the stored car looked up in the status list. With nothing
     * stored and no parked cars, the first non-parked car becomes current and is saved.
     */
    private void initParkingFlowDetails() {

        if (pangoData.getCarStatus() != null && pangoData.getCarStatus().size() > 0) {
            lastCar = getLastCarSharedPreferences();

            // A blank status is set first, so the current parking is never left from an earlier
            // screen.
            pangoData.setUserCurrentParking(new CarStatus());
            isParking = pangoData.getUserParkingCars().size() > 0;

            if (isParking) {

                pangoData.setUserCurrentParking(pangoData.getUserParkingCars().get(0));
                lastCar = pangoData.getUserCurrentParking().getCar_no();
                saveLastCarSharedPreferences(lastCar);

            } else if (lastCar.equals("NO_CAR")) {

                CarStatus carStatus = pangoData.getUserNonParkingCars().get(0);
                lastCar = carStatus.getCar_no();
                saveLastCarSharedPreferences(lastCar);
                pangoData.setUserCurrentParking(carStatus);

            } else {
                // The stored car may be gone from the account; then a blank status is used and the
                // user is treated as not parked.
                CarStatus parking = pangoData.getParkingByCarID(lastCar);

                if (parking != null) {
                    pangoData.setUserCurrentParking(parking);
                    isParking = parking.isParked();
                } else {
                    pangoData.setUserCurrentParking(new CarStatus());
                    isParking = false;
                }
            }
        }
    }


    /**
     * Connects location each time the screen starts and adds the Facebook callback; onStop undoes
     * both.
     */
    @Override
    public void onStart() {

        super.onStart();


        // The client and the request are made once; later starts only reconnect.
        if (!isLocationParamsInitialized) {
            isLocationParamsInitialized = true;
            initLocationServices();
        }

        // Without Play Services, servicesConnected shows its error dialog and the client is not
        // connected.
        if (isLocationParamsInitialized && servicesConnected()) {
            mLocationClient.connect();
        }

        Session.getActiveSession().addCallback(statusCallback);
    }

    /**
     * Starts the parking poll and fetches cities if none are loaded; the registration message
     * waits until cities exist.
     */
    @Override
    public void onResume() {
        super.onResume();

        mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setReferralSources(getActivity());

        mobileAppTracker.measureSession();


        // Restores the validation code text of the current parking.
        if (pangoData.getUserCurrentParking() != null)
            textValidation.setText(pangoData.getUserCurrentParking().getValidationCode());
        Log.i("LifeCycleTest", "MapFragment onResume");
        if (pangoData.getCarStatus().size() > 0) {
            // The first repeat waits 60 s while an immediate request refreshes now; onPause
            // removes the pending post.
            mHandler.postDelayed(runnableUpdateParkingStatus, UPDATE_INTERVAL_PARKING_STATUS);
            sendPangoRequest(VolleyService.Services.GET_PARKING);

        }
        // Cities arrive in onServiceSuccess GET_CITIES_ONLY, which then shows the messages.
        if (pangoData.getCities() == null || pangoData.getCities().size() == 0) {

            showProgressBarLoadingStartStopLayout(true);
            queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_CITIES_ONLY, null, this));
        } else {
            showMessages();
        }

    }


    /**
     * Shows the registration coupon dialog once: the preference is cleared before showing, so a
     * dismissed dialog does not come back.
     */
    private void showMessages() {

        if (MainApplication.getBooleanPref(Consts.SHOW_REGISTRATION_DIALOG_PREF, true)) {
            MainApplication.SavePreferences(Consts.SHOW_REGISTRATION_DIALOG_PREF, false);
            AlertUtil.showDecoratedDialog(getActivity(), R.string.coupon_title, R.string.registration_alert, R.string.registration_alert_positive, R.string.registration_alert_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCouponsDialog();
                            dialog.dismiss();
                        }
                    }, null);

        }

    }

    /**
     * The fragment is both the connection and the failure listener; the request is used later by
     * onConnected.
     */
    private void initLocationServices() {

        mLocationClient = new LocationClient(getActivity(), this, this);

        mLocationRequest = LocationRequest.create();
        // High accuracy with a 20 m smallest displacement, so moves under 20 m are filtered before
        // isLocationUpdateRequired checks its own 10 m.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Set the minimum displacement update interval
        mLocationRequest.setSmallestDisplacement(20.0F);
    }

    /**
     * Only flips the flag read by the start/stop click listener; the look of the button does not
     * change here.
     */
    private void enableStartStopParking() {
        isLayoutStartStopEnabled = true;
    }

    private void disableStartStopParking() {
        isLayoutStartStopEnabled = false;
    }


    /**
     * Sends the start request only for zones without a gate; with the gate flag set, nothing is
     * sent from here.
     */
    void startParking() {

        if (!isOffStreetParkingWithGate)
            sendPangoRequest(VolleyService.Services.PUT_START_PARKING_SPACE);

    }


    /**
     * Sends the stop request only for zones without a gate; with the gate flag set, nothing is
     * sent from here.
     */
    void stopParking() {

        if (!isOffStreetParkingWithGate)
            sendPangoRequest(VolleyService.Services.PUT_STOP_PARKING_SPACE);

    }


    /**
     * handler that switch between start and stop layout mode
     */
    private void switchLayoutStartStopMode() {

        // isParking alone picks the mode; both modes first apply setParkingDetails.
        if (isParking) {
            showStopParkingMode();

        } else {
            showStartParkingMode();


        }

        // Cleared after every switch.
        isFromSwitchLayout = false;

    }

    /**
     * Applies the start-mode button look and, while the controls are open, shows car, city and
     * zone expanded.
     */
    private void showStartParkingMode() {

        setParkingDetails(isParking);
        if (isControlsLayoutOpen) {
            // the layoutControls are there, and we aren't just on the start up mode
            // time to open them

            if (isFirstTimeLoadingAnimation) {
                // The first switch expands the three buttons after 300 ms, without sliding.
                isFirstTimeLoadingAnimation = false;
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        layoutSelectCar.clearAnimation();
                        layoutSelectCity.clearAnimation();
                        layoutSelectZone.clearAnimation();


                        // isExpanded false grows the width from initialBUTTONWidth to the target;
                        // collapse false leaves the view in place.
                        layoutSelectCar.startAnimation(expandButtons(
                                layoutSelectCar, initiallayout_testWidth, false, carImg, textCarID, false));
                        layoutSelectCity.startAnimation(expandButtons(
                                layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
                        layoutSelectZone.startAnimation(expandButtons(
                                layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));


                    }
                }, 300);


            } else {

                // Later switches wait 200 ms, retire the stop-mode buttons and bring city and zone
                // back.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        AnimatorListenerAdapter listenerlayoutCity = new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layoutSelectCity.clearAnimation();

                                layoutSelectCity.startAnimation(expandButtons(
                                        layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
                            }

                        };

                        AnimatorListenerAdapter listenerlayoutZone = new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layoutSelectZone.clearAnimation();

                                layoutSelectZone.startAnimation(expandButtons(
                                        layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));
                            }

                        };

                        // Validation and repark belong to stop mode; collapse true shrinks them
                        // and then slides and hides them.
                        if (layoutValidation.getVisibility() == View.VISIBLE) {
                            layoutValidation.clearAnimation();
                            layoutValidation.startAnimation(expandButtons(
                                    layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
                        }

                        if (layoutRepark.getVisibility() == View.VISIBLE) {
                            layoutRepark.clearAnimation();
                            layoutRepark.startAnimation(expandButtons(
                                    layoutRepark, initiallayout_testWidth, true, reparkImg, textRepark, true));
                        }

                        // A hidden city button was collapsed onto the anchor; enabling it and
                        // resetting the translation to 0 slides it home, and its listener then
                        // expands it.
                        if (layoutSelectCity.getVisibility() != View.VISIBLE) {
                            layoutSelectCity.clearAnimation();
                            enableView(layoutSelectCity);
                            ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0)
                                    .setDuration(300).setListener(listenerlayoutCity);
                        }

                        // Same return slide for the zone button.
                        if (layoutSelectZone.getVisibility() != View.VISIBLE) {
                            layoutSelectZone.clearAnimation();
                            enableView(layoutSelectZone);
                            ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0)
                                    .setDuration(300).setListener(listenerlayoutZone);
                        }

                    }
                }, 200);

            }
        }

    }

    /**
     * Sets the start/stop background, the chronometer, the stop icon and the gate flag from the
     * current parking. Parked: type 2 with a request sent shows request-received and disables the
     * button, other type 2 shows a running chronometer, type 4 runs it with start(true) against
     * the end time, and any other type runs it from the start time.
     */
    private void setParkingDetails(boolean isParking) {
        if (isParking) {

            // The parking type number from the current parking picks the branch below.
            int parkingType = pangoData.getUserCurrentParking().getParkingType();

            stopParkingImg.setVisibility(View.VISIBLE);
            // Type 2 shows the get-my-car image instead of the stop text.
            if (parkingType == 2) {

                // A get-my-car request already sent leaves nothing to press until the status
                // changes.
                if (pangoData.getUserCurrentParking().isGet_my_car_request_sent()) {
                    LayoutStartStop.setBackgroundResource(R.drawable.request_recieived);
                    stopParkingImg.setVisibility(View.GONE);
                    chronometerParking.stop();
                    chronometerParking.setVisibility(View.GONE);
                    disableStartStopParking();
                } else {

                    stopParkingImg.setBackgroundResource(R.drawable.get_my_car);
                    LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_stop);
                    String parkingStartTime = pangoData.getUserCurrentParking().getParkingStartTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingStartTime) ;
                    chronometerParking.setBase(SystemClock.elapsedRealtime() - baseForChronometer);
                    chronometerParking.setVisibility(View.VISIBLE);
                    chronometerParking.start();
                    enableStartStopParking();
                }
            } else {
                stopParkingImg.setVisibility(View.VISIBLE);
                stopParkingImg.setBackgroundResource(R.drawable.ic_stop_text);

                // Type 4 hides the stop image, adds the time to the base instead of subtracting
                // it, and starts with true.
                if (parkingType == 4) {
                    LayoutStartStop.setBackgroundResource(R.drawable.ic_stop);
                    stopParkingImg.setVisibility(View.INVISIBLE);
                    String parkingEndTime = pangoData.getUserCurrentParking().getParkingEndTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingEndTime) ;
                    chronometerParking.setBase(SystemClock.elapsedRealtime() + baseForChronometer);
                    chronometerParking.start(true);
                } else {
                    LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_stop);
                    String parkingStartTime = pangoData.getUserCurrentParking().getParkingStartTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingStartTime) ;
                    chronometerParking.setBase(SystemClock.elapsedRealtime() - baseForChronometer);
                    chronometerParking.start();
                }


                chronometerParking.setVisibility(View.VISIBLE);

                enableStartStopParking();
            }
            // Only type 1 loads the zone's exit gates from pangoData and turns on the gate flag;
            // every other parked type turns it off.
            if (parkingType == 1) { // get barriers

                int zoneID = pangoData.getUserCurrentParking().getParkingLocation().getZoneId();
                zoneExitBarriers = pangoData.getBarriersByZone(zoneID, false);
                isOffStreetParkingWithGate = true;
            } else {
                isOffStreetParkingWithGate = false;
            }
        } else {
            // The gate and a sent get-my-car request belonged to the parking that ended: the last
            // chosen zone sets the gate flag again as setZone does, and a complete choice can start.
            Zone lastZone = pangoData.getCurrentZones() != null ? pangoData.getZoneByID(lastZoneID) : null;
            isOffStreetParkingWithGate = lastZone != null && lastZone.parkingType.equals("OFF_STREET")
                    && lastZone.barriers != null && lastZone.barriers.size() > 0;
            // Enabled only when all three picks exist; after a fresh stop, city and zone were just
            // cleared, so it stays off.
            if (isCarReady && isCityReady && isZoneReady) {
                enableStartStopParking();
            }
            // Not parked: no chronometer and the start background.
            chronometerParking.stop();
            chronometerParking.setVisibility(View.GONE);
            stopParkingImg.setVisibility(View.INVISIBLE);
            LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_start);
        }
    }

    /**
     * Applies the stop-mode look and, while the controls are open, shows only the car button plus
     * validation and repark where they apply.
     */
    private void showStopParkingMode() {

        setParkingDetails(isParking);

        if (isControlsLayoutOpen) {
            // the layoutControls are there, and we aren't just on the start up mode
            // time to open them

            if (isFirstTimeLoadingAnimation) {
                // time to show the layout

                isFirstTimeLoadingAnimation = false;

                // First switch: city and zone are hidden outright and the car expands after 300
                // ms.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        disableView(layoutSelectCity);
                        disableView(layoutSelectZone);

                        layoutSelectCar.startAnimation(expandButtons(
                                layoutSelectCar, initiallayout_testWidth, false, carImg, textCarID, false));
                    }
                }, 300);

                // The validation button appears 50 ms after the car, only if the current parking
                // allows validation.
                if (pangoData.getUserCurrentParking().isValidation_enabled()) {

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            enableView(layoutValidation);
                            layoutValidation.startAnimation(expandButtons(
                                    layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
                        }
                    }, 350);

                }
                // The repark button appears only for parking type 4.
                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            enableView(layoutRepark);
                            layoutRepark.startAnimation(expandButtons(
                                    layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
                        }
                    }, 350);

                }

            } else {
                // Later switches collapse city and zone if they are still visible.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        if (layoutSelectCity.getVisibility() == View.VISIBLE) {
                            layoutSelectCity.clearAnimation();
                            layoutSelectCity.startAnimation(expandButtons(
                                    layoutSelectCity, initiallayout_testWidth, true, cityImg, textCity, true));
                        }

                        if (layoutSelectZone.getVisibility() == View.VISIBLE) {
                            layoutSelectZone.clearAnimation();
                            layoutSelectZone.startAnimation(expandButtons(
                                    layoutSelectZone, initiallayout_testWidth, true, zoneImg, textZone, true));
                        }

                    }
                }, 200);

                // Validation slides back from the anchor if hidden, then expands.
                if (pangoData.getUserCurrentParking().isValidation_enabled()) {

                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    layoutValidation.clearAnimation();
                                    layoutValidation.startAnimation(expandButtons(
                                            layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
                                }

                            };

                            if (layoutValidation.getVisibility() != View.VISIBLE) {

                                enableView(layoutValidation);
                                layoutValidation.clearAnimation();
                                ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0)
                                        .setDuration(300).setListener(listenerlayoutValidation);
                            }


                        }
                    }, 200);

                } else if (layoutValidation.getVisibility() == View.VISIBLE) {
                    layoutValidation.clearAnimation();
                    layoutValidation.startAnimation(expandButtons(
                            layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
                }


                // Repark follows the same rule for type 4.
                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    layoutRepark.clearAnimation();
                                    layoutRepark.startAnimation(expandButtons(
                                            layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
                                }

                            };

                            if (layoutRepark.getVisibility() != View.VISIBLE) {

                                enableView(layoutRepark);
                                layoutRepark.clearAnimation();
                                ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0)
                                        .setDuration(300).setListener(listenerlayoutRepark);

                            }


                        }
                    }, 200);

                } else if (layoutRepark.getVisibility() == View.VISIBLE) {
                    layoutRepark.clearAnimation();
                    layoutRepark.startAnimation(expandButtons(
                            layoutRepark, initiallayout_testWidth, true, reparkImg, textRepark, true));
                }


            }
        }

    }

	/**
	 * Sets the flag and then refreshes all car statuses, so the reply re-enables start/stop
	 * instead of showing an error.
	 */
	private void updateParkingDataOnParkingError(int errCode) {
		isFromParkingError = true;
		sendPangoRequest(VolleyService.Services.GET_PARKING);
	}

	/**
	 * Applies a fresh status list to the last chosen car. When not parked, the last city, zone and
	 * space picks are copied onto its location so the refresh keeps the user's selection;
	 * start/stop is disabled when the city, or both the zone and the space, are missing. With
	 * lastCityID 5, lastZoneID 0 and lastSpaceId "12", the location gets city 5 and space "12",
	 * and the button is left as it was.
	 */
	private synchronized void onUpdateParkingStatusSuccess() {

		// An empty or null list leaves the current parking and the layout untouched.
		if (pangoData.getCarStatus() != null
				&& pangoData.getCarStatus().size() > 0) {
			lastCar = getLastCarSharedPreferences();
			CarStatus parking = pangoData.getParkingByCarID(lastCar);
			if (parking != null) {
				isParking = parking.isParked();
				// Gives the car a location before any setter below is called on it.
				if (parking.getParkingLocation() == null) {
					parking.setParkingLocation(new ParkingLocation());
				}
				if (isFromParkingError) {
					isFromParkingError = false;
					enableStartStopParking();
				} else if (!isParking) {
					// Zero means never picked, so the server value is kept.
					if (lastCityID != 0) {
						parking.getParkingLocation().setCityId(lastCityID);
					}
					if (lastZoneID != 0) {
						parking.getParkingLocation().setZoneId(lastZoneID);
					}
					if (lastSpaceId != null) {
						parking.getParkingLocation().setSpace_number(
								lastSpaceId);
						// The space's parking type, when known, replaces the car's type.
						if (pangoData.getCurrentSpace() != null
								&& pangoData.getCurrentSpace().parkingType != null) {
							parking.setParkingType(StringUtils
									.getIntParkingType(pangoData
											.getCurrentSpace().parkingType));
						}
					}
					if (lastCityID == 0
							|| ((lastZoneID == 0) && lastSpaceId == null)) {
						disableStartStopParking();
					}
				}

				// A copy is stored, so later edits to the current parking do not reach the list
				// entry.
				pangoData.setUserCurrentParking(new CarStatus(parking));
			} else {
				pangoData.setUserCurrentParking(new CarStatus());
			}
			// Redraws the controls for whatever was chosen above.
			switchLayoutStartStopMode();
	
		}
	}

	/**
	 * The start reply already updated pangoData; city and zone are cleared so the next parking
	 * needs fresh picks, and the switch below re-enables start/stop for every parked type except
	 * type 2 with a sent request.
	 */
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

	/**
	 * Stops the chronometer, clears the picks, switches to start mode and shows the summary; with
	 * city and zone cleared, start/stop stays disabled.
	 */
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

	/**
	 * Stopping opens the confirmation at once. Starting uses the checked space, or else the last
	 * zone: a space without a known type is checked with the server first, a type 4 zone with a
	 * limit above 0 opens the pretime picker, and anything else asks the server for the
	 * confirmation text with duration 0.
	 */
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
			// The check reply goes through CHECK_PARKING_LOCATION and setZone, after which the
			// user taps again.
			if (zone.isSpace && TextUtils.isEmpty(zone.parkingType)) {
				checkSpaceParkingType(zone);
			} else if(StringUtils.getIntParkingType(zone.parkingType) == 4 && zone.parkingLimit > 0){
				// The picker gets the zone's limit, step, minimum and whether the maximum may be
				// chosen.
				final PretimePickerDialog pickerDialog = new  PretimePickerDialog(zone.parkingLimit, zone.parkingLimitStep, zone.parkingLimitMin,
						zone.allowSelectMaximum != 0);
				pickerDialog.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long pushedTime = System.currentTimeMillis();
						// ignore repeated clicks within one second
						if(pushedTime - confirmationClickedTime >= 1000){
							// The duration is read before sending, because sendPangoRequest puts
							// pretimeDuration in the body.
							confirmationClickedTime = pushedTime;
							showProgressBarLoadingStartStopLayout(true);
							pretimeDuration = pickerDialog.getDuration();
							sendPangoRequest(VolleyService.Services.PUT_START_PARKING_MESSAGE);
							pickerDialog.dismiss();
						}
					}
				});
				// Shown through the activity's support fragment manager.
				pickerDialog.show(getSherlockActivity().getSupportFragmentManager(), "Pretime Picker Dialog");
			} else {
				// Zero duration means no pretime was chosen.
				showProgressBarLoadingStartStopLayout(true);
				pretimeDuration = 0;
				sendPangoRequest(VolleyService.Services.PUT_START_PARKING_MESSAGE);
			}
		}
	}

	/**
	 * Asks the server how a space must be parked; the body carries zoneId 0 with the space name,
	 * the current city and the user position, and the reply is handled in CHECK_PARKING_LOCATION.
	 */
	private void checkSpaceParkingType(Zone zone) {
		showProgressBarLoadingStartStopLayout(true);
		JSONObject jsonObject = new JSONObject();
		CarStatus userCurrentParking = pangoData.getUserCurrentParking();
		try {
			jsonObject.put("carNo", userCurrentParking.getCar_no());
			jsonObject.put("zoneId", 0);
			jsonObject.put("space", zone.name);
			jsonObject.put("Duration", 0);
			jsonObject.put("cityId", pangoData.getCurrentCity().id);
			jsonObject.put("deviceType", "Android");
			jsonObject.put("lat", pangoData.getUserLat());
			jsonObject.put("lng", pangoData.getUserLon());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(VolleyService.Services.CHECK_PARKING_LOCATION, jsonObject, this));
		
	}
	/**
	 * Builds the start or stop confirmation. Stop fills the aaaa and bbbb placeholders of the
	 * string resource with the car name and city; start uses the server text and replaces <zone>
	 * and <vehicle>, so "Park <vehicle> in <zone>" with car ABC and zone Z1 reads "Park ABC in
	 * Z1".
	 */
	@SuppressLint("NewApi")
	private void showConfirmationDialog(final boolean isParking, String message) {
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
		// isParking is the parameter here, which shadows the field of the same name.
		if (isParking) {
			title.setText(R.string.dialog_confirmation_stop_title);
			textView_do_you_want_start_stop.setText(R.string.dialog_confirmation_start_stop_dialog_msg_stop);
			String strCarName;
			//set car name
			if(TextUtils.isEmpty(pangoData.getUserCurrentParking().getNickName())){
				strCarName = pangoData.getUserCurrentParking().getCar_no(); 
			} else {
				strCarName = pangoData.getUserCurrentParking().getNickName() + " (" + strCarID + ")";
			}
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

			// The zone is the checked space when there is one, otherwise the last zone.
			alertMessageStr = alertMessageStr.replace("<zone>", zone.name).replace("<vehicle>", strCarName);


			text_view_parking_details.setText(alertMessageStr);

 

		}


		dialog_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling re-enables start/stop.
				enableStartStopParking();
				selctionDialog.dismiss();
			}
		});

		dialog_ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner stays until the start or stop reply arrives.
				showProgressBarLoadingStartStopLayout(true);
				// The displayed car number is written into the current parking before sending, so
				// the request body uses it.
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

	/**
	 * Summary shown after a stop. The balance row appears only when the user balance is above 0,
	 * and amounts get exactly two decimals, so 3.5 shows as 3.50 with the locale's separator.
	 */
	private void showParkingDetailsDialog() {
		selctionDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_parking_details);

		RelativeLayout layout_convenience_fees = (RelativeLayout)  selctionDialog.findViewById(R.id.layout_fee);
		TextView  textView_convenience_fee = (TextView)  selctionDialog.findViewById(R.id.textView_convenience_fee);
		
		RelativeLayout layout_balance = (RelativeLayout)  selctionDialog.findViewById(R.id.layout_balance);
		TextView  textView_Balance = (TextView)  selctionDialog.findViewById(R.id.textView_Balance);
		// The row test uses the user's balance, while the text shows the current parking's
		// balance; PUT_STOP copies that balance onto the user first.
		if(pangoData.getPangoUser().getBalance() > 0){
			layout_balance.setVisibility(View.VISIBLE);
			double balance = pangoData.getUserCurrentParking().getBalance();
			NumberFormat normalFormat = NumberFormat.getInstance();
	        normalFormat.setMinimumFractionDigits(2);
	        normalFormat.setMaximumFractionDigits(2);
			textView_Balance.setText(pangoData.getUserCurrentParking().getCurrencySymbol() 
					+ normalFormat.format(balance));
		}
		
		// INVISIBLE keeps the fee row's space in the layout when the fee is 0.
		if (pangoData.getUserCurrentParking().getConvenienceFee() == 0) {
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
		// Shows "city ,zone" when there is no space number, else "city ,space".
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



	/**
	 * Information only; OK dismisses it.
	 */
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

	

	/**
	 * The info item that opens the legend is removed unless the user is in best-parking mode.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i("LifeCycleTest","mapFragment onCreateOptionsMenu");
		inflater.inflate(R.menu.menu_map, menu);
		pangoData = PangoData.getInstance();
		if(!pangoData.getPangoUser().getBestParkingMode()){
			menu.removeItem(R.id.action_info);
		}
	}

	/**
	 * Locate-me leaves the legend, lets the camera follow again and flies to the last fix; info
	 * toggles the legend and, on each press, resets the times to now and three hours later.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_locate_me: 
			flipFromLegend();
			if (map != null) {
				// Camera follow resumes even after a jump to a far city or zone had stopped it.
				disableOnLocationChanged = false;
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngZoom(
								latLngUserUpdatedLocation, MAP_ZOOM);
				map.animateCamera(cameraUpdate);
			}
			break;
		case R.id.action_info:
			if (isInLegend) {
				flipFromLegend();
				
			} else {
				flipToLegend();
			}
			initTime();
			
			
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled; 
	}

	/**
	 * Toggles without checking, so callers check isInLegend first.
	 */
	public void flipToLegend() {

		isInLegend = !isInLegend;
		AnimationFactory.flipTransition(viewAnimator,
				AnimationFactory.FlipDirection.LEFT_RIGHT);
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.search_for_best_rates) + "</font>"));
	}

	/**
	 * Runs only while the legend is showing; the picker references are dropped so the next search
	 * uses the initTime values, and dirty markers are redrawn from scratch.
	 */
	public void flipFromLegend() {
		
		if (isInLegend) {
			arrivalFragmentTimePicker = null;
			departurefragmentTimePicker = null;
			arrivalFragmentDatePicker = null;
			departurefragmentDatePicker = null;
			isInLegend = !isInLegend;
			AnimationFactory.flipTransition(viewAnimator,
					AnimationFactory.FlipDirection.LEFT_RIGHT);
			actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
					+ getString(R.string.map) + "</font>"));
			if(isAddMarkersDirty){
				isAddMarkersDirty = false;
				// True clears the whole map before drawing.
				addMarkersToMap(true);
			}

		}
	}

	/**
	 * Registers this fragment for the result and starts the sync;
	 * handleBestParkingGaragesTaskUpdate removes the observer when it finishes or fails. Every
	 * camera move in best-parking mode calls this again.
	 */
	private void initBestParkingTask() {
		isInitBestParkingFromServer = true;
		dataSynchronizer.registerDataSynchronizeObserver(this);
		dataSynchronizer.startSynchronizeBestParkingGragesFromServer();
	}

	/**
	 * With exactly one city, the camera jumps to that city only when the user is farther from it
	 * than its sensitivity, and following then stops; with any other count it flies to the user
	 * position.
	 */
	private void animateToUserLocation() {
		if (pangoData.getCities().size() == 1) {
			// position the map on the city
			LatLng latLngCity = new LatLng(pangoData.getCities().get(0).Latitude,
					pangoData.getCities().get(0).Longitude);
			// A city with a 0 latitude or longitude is skipped.
			if (latLngCity != null && latLngCity.latitude != 0
					&& latLngCity.longitude != 0) {
				// The compared value is the method's metre result times 1000: 2 km apart gives
				// about 2000, so 2,000,000 is compared with locationSensetivity.
				double distancebetweenThisCityAndMyLocation = (1000 * getDistanceinMetersBetweenTwoCoordinates(
						latLngCity.latitude,
						latLngCity.longitude,
						latLngUserUpdatedLocation.latitude,
						latLngUserUpdatedLocation.longitude));
				double cityLocationSensitivity = pangoData
						.getCities().get(0).locationSensetivity;
				// At or within the sensitivity the camera is not moved.
				if (distancebetweenThisCityAndMyLocation > cityLocationSensitivity) {
					// user is farther from the city than its sensitivity
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngZoom(latLngCity, MAP_ZOOM);
					map.animateCamera(cameraUpdate);
					if(legendParkoLines.getVisibility() == View.VISIBLE){
						legendParkoLines.setVisibility(View.GONE);	
						legendParkoLines.invalidate();

					}

					disableOnLocationChanged = true;// stop updating the location
				}
			}
		} else {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					latLngUserUpdatedLocation, MAP_ZOOM);
			map.animateCamera(cameraUpdate);
		}
	}

	/**
	 * Each picker is kept in a field; a non-null field tells searchBestParkings that the user
	 * changed that value.
	 */
	public void showDatePickerDialog(View v,boolean isArrival) {
		arrivalFragmentDatePicker = new DatePickerFragment();
		
		arrivalFragmentDatePicker.setButton((Button) v);
		arrivalFragmentDatePicker.setFromArrival(isArrival);
		arrivalFragmentDatePicker.show(getActivity().getSupportFragmentManager(),
				"datePicker");
		
	}
	
	/**
	 * Time picker for arrival, kept like the date picker.
	 */
	public void showTimePickerDialog(View v,boolean isArrival) {
		arrivalFragmentTimePicker = new TimePickerFragment();
		
		arrivalFragmentTimePicker.setButton((Button) v);
		arrivalFragmentTimePicker.setFromArrival(isArrival);
		arrivalFragmentTimePicker.show(getActivity().getSupportFragmentManager(),
				"TimePicker");
	}

	/**
	 * Departure date picker, same scheme.
	 */
	public void showDatedeparturePickerDialog(View v,boolean isArrival){
		departurefragmentDatePicker = new DatePickerFragment();
	
		departurefragmentDatePicker.setButton((Button) v);
		departurefragmentDatePicker.setFromArrival(isArrival);
		departurefragmentDatePicker.show(getActivity().getSupportFragmentManager(),
				"departuredatePicker");

	}
	
	/**
	 * Departure time picker, same scheme.
	 */
	public void showTimePickerdepatureDialog(View v,boolean isArrival){
		departurefragmentTimePicker = new TimePickerFragment();
		departurefragmentTimePicker.setButton((Button) v);
		departurefragmentTimePicker.setFromArrival(isArrival);
		departurefragmentTimePicker.show(getActivity().getSupportFragmentManager(),
				"departureTimePicker");

	}

    /**
     * Null until a picker opens; reset after a search and when leaving the legend.
     */
    private DatePickerFragment arrivalFragmentDatePicker = null, departurefragmentDatePicker = null;
    private TimePickerFragment arrivalFragmentTimePicker = null, departurefragmentTimePicker = null;

    /* BEST PARKING Legend Interaction Logic START*/
    private void initTime(){
        // A null locale gives the default locale to Joda's short date format. Arrival is now and
        // departure three hours later, so 22:30 gives a departure of 01:30 on the next day.
        DateTimeFormatter dtfWithLocale=DateTimeFormat.shortDate().withLocale(null);
        
        DateTime dateTimeArrival=DateTime.now();
        int hour=dateTimeArrival.getHourOfDay();
        int minute=dateTimeArrival.getMinuteOfHour();
        int year=dateTimeArrival.getYear();
        int month=dateTimeArrival.getMonthOfYear();
        int day=dateTimeArrival.getDayOfMonth();
        
        btn_time_arrival.setText(dateTimeArrival.toString("HH:mm"));
        
        // The departure date is read from the shifted time, so it can differ from the arrival
        // date.
        DateTime dateTimeDeparture=dateTimeArrival.plusHours(3);
        btn_time_departure.setText(dateTimeDeparture.toString("HH:mm"));
     
        btn_date_arrival.setText(dtfWithLocale.print(dateTimeArrival));
        btn_date_departure.setText(dtfWithLocale.print(dateTimeDeparture));

        dateValuesDeparture[0]=dateTimeDeparture.getYear();
        dateValuesDeparture[1]=dateTimeDeparture.getMonthOfYear();
        dateValuesDeparture[2]=dateTimeDeparture.getDayOfMonth();
        
        dateValues[0]=year;
        dateValues[1]=month;
        dateValues[2]=day;
        
        timeValuesDeparture[0]=dateTimeDeparture.getHourOfDay();
        timeValuesDeparture[1]=dateTimeDeparture.getMinuteOfHour();
        
        timeValues[0]=hour;
        timeValues[1]=minute;
    }
    
    private void searchBestParkings(){
        // Each of the four values comes from its picker if one was opened since the last reset,
        // otherwise from the initTime arrays; inside the else branches the local dateValues and
        // timeValues hide the fields.
        int departureyear;
        int departuremonth;
        int departuredayOfMonth;
        
        if (departurefragmentDatePicker==null){
            
            departureyear=dateValuesDeparture[0];
            departuremonth=dateValuesDeparture[1];
            departuredayOfMonth=dateValuesDeparture[2];
        }else{
            int[] dateValues=departurefragmentDatePicker.getDateValues();
            departureyear=dateValues[0];
            departuremonth=dateValues[1];
            departuredayOfMonth=dateValues[2];
        }
        int arrivalyear;
        int arrivalmonth;
        int arrivaldayOfMonth;
        if (arrivalFragmentDatePicker==null){
            arrivalyear=dateValues[0];
            arrivalmonth=dateValues[1];
            arrivaldayOfMonth=dateValues[2];
        }else{
            int[] dateValues=arrivalFragmentDatePicker.getDateValues();
            arrivalyear=dateValues[0];
            arrivalmonth=dateValues[1];
            arrivaldayOfMonth=dateValues[2];
        }
        
        int departurehourOfday;
        int departureminuteOfHour;
        if (departurefragmentTimePicker==null){
            departurehourOfday=timeValuesDeparture[0];
            departureminuteOfHour=timeValuesDeparture[1];
        }else{
            int[] timeValues=departurefragmentTimePicker.getTimeValues();
            departurehourOfday=timeValues[0];
            departureminuteOfHour=timeValues[1];
        }
        
        int arrivalhourOfday;
        int arrivalminuteOfHour;
        
        if (arrivalFragmentTimePicker==null){
            arrivalhourOfday=timeValues[0];
            arrivalminuteOfHour=timeValues[1];
        }else{
            int[] timeValues=arrivalFragmentTimePicker.getTimeValues();
            arrivalhourOfday=timeValues[0];
            arrivalminuteOfHour=timeValues[1];
        }
        
        String departure=DateTimeUtil.getFormatedBestParkingArrivalDeparture(departureyear, departuremonth, departuredayOfMonth, departurehourOfday, departureminuteOfHour);
        
        String arrival=DateTimeUtil.getFormatedBestParkingArrivalDeparture(arrivalyear, arrivalmonth, arrivaldayOfMonth, arrivalhourOfday, arrivalminuteOfHour);
        
        // An illegal range shows a toast and keeps the pickers, so the user can correct one value.
        boolean isLegalDate=DateTimeUtil.isBestParkingArrivalDepartureLegal(arrival, departure);
        
        // A legal range is stored, the legend closes and a new sync starts; its result redraws the
        // markers because they are marked dirty.
        if (isLegalDate){
            pangoData.setBestParkingArrival(arrival);
            pangoData.setBestParkingDeparture(departure);
            flipFromLegend();
            // The markers are drawn anew when the results for these times arrive.
            isAddMarkersDirty = true;
            initBestParkingTask();
            arrivalFragmentTimePicker=null;
            departurefragmentTimePicker=null;
            arrivalFragmentDatePicker=null;
            departurefragmentDatePicker =null;
        }else{
            Toast.makeText(getActivity(), R.string.err_departure_before_arrival, Toast.LENGTH_LONG).show();
        }
        
    }
    
    private void initLegendLayout(View v){
        // Wires the legend buttons; arrival pickers get true and departure pickers get false.
        btn_date_arrival=(Button) v.findViewById(R.id.btn_date_arrival);
        btn_time_arrival=(Button) v.findViewById(R.id.btn_time_arrival);
        
        btn_date_departure=(Button) v.findViewById(R.id.btn_date_departure);
        btn_time_departure=(Button) v.findViewById(R.id.btn_time_departure);
        
        btnSearchBestParkings=(Button) v.findViewById(R.id.btn_search);
        btnSearchBestParkings.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                searchBestParkings();
            }
            
        });
        
        btn_date_arrival.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDatePickerDialog(v, true);
            }
            
        });
        
        btn_time_arrival.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showTimePickerDialog(v, true);
            }
            
        });
        
        btn_date_departure.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDatedeparturePickerDialog(v, false);
            }
            
        });
        
        btn_time_departure.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showTimePickerdepatureDialog(v, false);
            }
            
        });
        
    }
    /* BEST PARKING Legend Interaction Logic END*/
    
    //obtain locations of buttons on screens solely for animation purpose

    private void getLocationOfButtonsOnScreen() {
    
      // Each listener fires on the next global layout, records one view's screen position and
      // removes itself; the removal method was renamed in Jelly Bean, hence the version check.
      logMsg("***getLocationOfButtonsOnScreen START***");
      
      ViewTreeObserver viewTreeObservertestCenterStartStop=testCenterStartStop.getViewTreeObserver();

      if (viewTreeObservertestCenterStartStop.isAlive()) {

          viewTreeObservertestCenterStartStop.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
              @SuppressLint("NewApi")
              @Override
              public void onGlobalLayout() {
              
                  // The anchor position is the slide target of every collapse.
                  testCenterStartStop.getLocationOnScreen(locationImgDummy);
                  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                      testCenterStartStop.getViewTreeObserver()
                              .removeGlobalOnLayoutListener(this);
                  } else {
                      testCenterStartStop.getViewTreeObserver().
                          removeOnGlobalLayoutListener(this);
                  }
            }
          });
      }
      ViewTreeObserver viewTreeObserverControlayout_test=layout_test.getViewTreeObserver();
      if (viewTreeObserverControlayout_test.isAlive()) {

          viewTreeObserverControlayout_test.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
              @SuppressLint("NewApi")
              @Override
              public void onGlobalLayout() {
                // The expanded width is the measured row plus 50 px.
                initiallayout_testWidth=layout_test.getMeasuredWidth()+50;
                  
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    layout_test.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                } else {
                    layout_test.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
                    }
                }
              });
           }
            
            
        //city
        ViewTreeObserver viewTreeObserverControLayoutlocationBtnSelectCity=layoutSelectCity.getViewTreeObserver();
        if (viewTreeObserverControLayoutlocationBtnSelectCity.isAlive()) {

            viewTreeObserverControLayoutlocationBtnSelectCity.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    layoutSelectCity.getLocationOnScreen(locationBtnSelectCity);
                    logMsg("locationBtnSelectCity: (" + locationBtnSelectCity[0] + " , " + locationBtnSelectCity[1] + ")");
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        layoutSelectCity.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    } else {
                        layoutSelectCity.getViewTreeObserver().
                            removeOnGlobalLayoutListener(this);

                    }
                }
            });
           }
        
         //validation
         ViewTreeObserver viewTreeObserverControllayoutValidation=layoutValidation.getViewTreeObserver();
         if (viewTreeObserverControllayoutValidation.isAlive()) {

             viewTreeObserverControllayoutValidation.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
                 @SuppressLint("NewApi")
                 @Override
                 public void onGlobalLayout() {
                     layoutValidation.getLocationOnScreen(locationBtnSelectValidation);

                     if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                         layoutValidation.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                     } else {
                         layoutValidation.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                      }
                }
            });
         }
        
         //repark
         ViewTreeObserver viewTreeObserverControllayoutRepark=layoutRepark.getViewTreeObserver();
         if (viewTreeObserverControllayoutRepark.isAlive()) {
             viewTreeObserverControllayoutRepark.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")   
                @Override
                public void onGlobalLayout() {

                   layoutRepark.getLocationOnScreen(locationBtnSelectRepark);

                   if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                   layoutRepark.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    } else {
                       layoutRepark.getViewTreeObserver().
                            removeOnGlobalLayoutListener(this);
                    }
                }
              });
            }
            
        //car
        ViewTreeObserver ViewTreeObserverControlLayoutButton_select_car = layoutSelectCar.getViewTreeObserver();

        if (ViewTreeObserverControlLayoutButton_select_car.isAlive()) {

            ViewTreeObserverControlLayoutButton_select_car.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    layoutSelectCar.getLocationOnScreen(locationBtnSelectCar);
          
                    // Measured only once, so later layouts at other widths do not change the
                    // collapsed width.
                    if(initialBUTTONWidth==0){
                      initialBUTTONWidth=layoutSelectCar.getMeasuredWidth();
                    }
                    logMsg("locationBtnSelectCar: (" + locationBtnSelectCar[0] + " , " + locationBtnSelectCar[1] + ")");

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
          
                        layoutSelectCar.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                        } else {
                            layoutSelectCar.getViewTreeObserver().
                                    removeOnGlobalLayoutListener(this);
                                }
                        }
                    });
                }

            //zone
            ViewTreeObserver ViewTreeObserverControlLayoutButton_select_zone = layoutSelectZone.getViewTreeObserver();

            if (ViewTreeObserverControlLayoutButton_select_zone.isAlive()) {

                ViewTreeObserverControlLayoutButton_select_zone.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        layoutSelectZone.getLocationOnScreen(locationBtnSelectZone);
                        logMsg("locationBtnSelectZone: (" + locationBtnSelectZone[0] + " , " + locationBtnSelectZone[1] + ")");
          
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            layoutSelectZone.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        } else {
                            layoutSelectZone.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                        }
                    }
                });
           }
        }

    //Related to Animation
    
    private synchronized Animation expandButtons(final View view, final int targetWidth, final boolean isExpanded, final ImageView imageView, final TextView textView, final boolean collapse) {
      // Animates the view width between initialBUTTONWidth and targetWidth. Expanding with 100 and
      // 400 at half time gives 100 + 300 * 0.5 = 250, and collapsing gives 400 - 150 = 250; it
      // ends at 400 or 100.
      Animation a;
      a = new Animation() {
          @SuppressWarnings("ResourceType")
          @Override
          protected void applyTransformation(float interpolatedTime, Transformation t) {

          if(!isExpanded){
            view.getLayoutParams().width =initialBUTTONWidth+(int)((targetWidth -initialBUTTONWidth)*interpolatedTime);
          }else{
            view.getLayoutParams().width=targetWidth-(int)((targetWidth -initialBUTTONWidth)*interpolatedTime);
          }
          // The new width applies only after a layout pass.
          view.requestLayout();
        }
          @Override
          public void initialize(int width, int height, int parentWidth,
              int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
          }
        @Override
          public boolean willChangeBounds() {
              return true;
          }
      };

      // Expanded buttons align the icon to the right with a 20 px right margin; collapsed ones
      // center it.
      final RelativeLayout.LayoutParams lImgparamsExpand = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lImgparamsExpand.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lImgparamsExpand.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lImgparamsExpand.setMargins(0, 7, 20, 0);

      final RelativeLayout.LayoutParams lImgparamsCollapse = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lImgparamsCollapse.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lImgparamsCollapse.setMargins(0, 7, 0, 0);
      lImgparamsCollapse.addRule(RelativeLayout.CENTER_HORIZONTAL);

      a.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            // Expanding moves the icon right and sets the hint for the button's text.
            if(!isExpanded)
            {
              imageView.setLayoutParams(lImgparamsExpand);

              switch (textView.getId()){
                  case R.id.textCarID:
                      textView.setHint(R.string.parking_control_car_hint);
                      break;

                  case R.id.textValidation:
                      textView.setHint(R.string.parking_control_validation_code_hint);
                      break;

                  case R.id.reparkText:
                      textView.setHint(R.string.pretime_stop_button_hint);
                      break;

                  case R.id.textCity:
                    // While parked, the city hint is left unchanged.
                    if(!isParking){
                      textView.setHint(R.string.parking_control_city_hint);  
                    }
                    break;

                  case R.id.textZone:
                      // An existing zone hint, such as one set by reduceSpacesZones, is kept.
                      if(!isParking && textView.getHint() == null){
                        ArrayList<Zone> zones = pangoData.getCurrentZones();
                        if(zones != null && zones.size()>0 && zones.get(0).parkingType.equals("BY_SPACE")) {
                              textView.setHint(R.string.parking_control_space_hint);
                        }
                        else{
                              textView.setHint(R.string.parking_control_zone_hint);
                        }
                      }
                      break;
                  default:
                      break;
              }
            }
          }
        @Override
        public void onAnimationRepeat(Animation animation) {

          }
        @Override
          public void onAnimationEnd(Animation animation) {
            // Only a finished collapse with collapse true centers the icon and slides the view
            // onto the anchor.
            if (isExpanded && collapse) {
                
                imageView.setLayoutParams(lImgparamsCollapse);
                
                String ViewID = "";

                int x=0;
                int y=0;

                // The repark layout has no case here, so its slide uses x = y = 0.
                switch (view.getId()){
                    case R.id.layout_select_car:
                        ViewID = "select_car";
                        x = locationBtnSelectCar[0];
                        y = locationBtnSelectCar[1];
                        break;
                    case R.id.layout_validation:
                        ViewID = "select_validation";
                        x = locationBtnSelectValidation[0];
                        y = locationBtnSelectValidation[1];
                        break;
                    case R.id.layout_select_city:
                        ViewID = "select_city";
                        x = locationBtnSelectCity[0];
                        y = locationBtnSelectCity[1];
                        break;
                    case R.id.layout_select_zone:
                        ViewID = "select_zone";
                        x = locationBtnSelectZone[0];
                        y = locationBtnSelectZone[1];
                        break;
                    default:
                        break;
                  }
                
                AnimatorListenerAdapter listener=new AnimatorListenerAdapter(){

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.clearAnimation();
                        // The view is hidden once it reaches the anchor.
                        disableView(view);
                    }
                };
              
                logMsg("Collapse end: view" + ViewID + " x,y to (" + x + ","+ y + ")");
                
                // The offset is the anchor minus the view's stored position: with the anchor at
                // (540, 1600) and the car at (40, 1500), the slide is (500, 100).
                ViewPropertyAnimator.animate(view).translationX(locationImgDummy[0] - x).translationY(locationImgDummy[1] - y).setDuration(300).setListener(listener);

            }
          }
        });
      // Fill-after keeps the last width after the animation ends.
      a.setFillAfter(true);
      a.setDuration(300);
      return a;
  }
  //END Expand BUTTONS

    private void initParkingControls() {

        // Without a user the app returns to the splash screen. Otherwise the positions are
        // measured once per process, canPark 0 hides the controls and offers a details button, and
        // any other user gets all the click listeners.
        if (pangoData.getPangoUser() == null) {
            Intent startIntent = new Intent(getActivity(), SplashActivity.class);
            getActivity().startActivity(startIntent);
            getActivity().finish();

        } else {
            // The static flag on MainActivity makes the measurement run only once.
            if (!MainActivity.isAnimationMeasurmentsTaken) {
                MainActivity.isAnimationMeasurmentsTaken = true;
                getLocationOfButtonsOnScreen();
            }
            if (pangoData.getPangoUser().getCanPark() == 0) {
                // Cannot park handling
                LayoutStartStop.setVisibility(View.GONE);
                layoutSelectCar.setVisibility(View.GONE);
                layoutSelectCity.setVisibility(View.GONE);
                layoutSelectZone.setVisibility(View.GONE);
                imgViewOpenCloseControls.setVisibility(View.GONE);
                LayoutStartStop.setEnabled(false);
                layoutSelectCar.setEnabled(false);
                layoutSelectCity.setEnabled(false);
                layoutSelectZone.setEnabled(false);
                imgViewOpenCloseControls.setEnabled(false);
                btn_updateDetails.setVisibility(View.VISIBLE);
                btn_updateDetails.setText(pangoData.getPangoUser().getCannotParkMessage());
                btn_updateDetails.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click Updating user details
                        UserDetailsFragment detailsFragment = new UserDetailsFragment();
                        String tagString = UserDetailsFragment.class.getSimpleName();
                        switchFragment(detailsFragment, tagString);
                    }
                });

            } else {
                // start stop layout click
                LayoutStartStop.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click start stop parking
                        long pressTime = System.currentTimeMillis();
                        // Taps within a second of the last accepted one are ignored.
                        if (pressTime - startClickedTime < 1000) {
                            return;
                        }
                        startClickedTime = pressTime;
                        // Users without cars get no reaction.
                        if (pangoData.getPangoUser().getCarsStatus() == null || pangoData.getPangoUser().getCarsStatus().size() == 0) {
                            return;
                        }
                        if (RestUtil.isInternetConnectionExists(getActivity())) {
                            // Enabled: a gate zone opens the gate dialog; type 2 opens get-my-car
                            // when parked or the tell-valet note when not; other types confirm,
                            // except type 4 while parked, which is stopped only through the repark
                            // button.
                            if (isLayoutStartStopEnabled) {
                                // START / STOP PARKING
                                if (isOffStreetParkingWithGate) {
                                    // Show Gate dialog
                                    showGateDialog();
                                } else {
                                    if (pangoData.getUserCurrentParking().getParkingType() == 2) {
                                        if (isParking) {
                                            // Show Get My Car dialog
                                            showValetGetMyCarDialog();
                                        } else {
                                            // Show Tell My Valet Dialog
                                            showTellToYourValetDialog();
                                        }
                                    } else if (pangoData.getUserCurrentParking().getParkingType() != 4 || !isParking) {
                                        showConfirmationStartStopDialog();
                                    }
                                }
                            } else {
                                // selection not complete: ask for the missing car, city or zone
                                if (pangoData.getUserCurrentParking().getParkingType() != 2) {
                                    // Disabled: the first missing pick, car then city then zone,
                                    // opens its dialog; type 2 opens nothing.
                                    if (!isCarReady) {
                                        showCarDialog();
                                    } else if (!isCityReady) {
                                        showCityDialog();
                                    } else if (!isZoneReady) {
                                        showZoneDialog();
                                    }
                                }
                            }

                        } else {
                            Toast.makeText(getActivity(), "No Network connection please connect and try again...", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                // Runs after the toggle button has faded out; it re-enables the button, then
                // collapses or re-expands the controls that fit the current mode.
                AnimatorListenerAdapter listenerimgViewOpenCloseControlsFadeOut = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // enbale OpenCloseControls button
                        imgViewOpenCloseControls.setClickable(true);
                        imgViewOpenCloseControls.setEnabled(true);
                        if (isControlsLayoutOpen) {
                            // close animation
                            isControlsLayoutOpen = false;
                            imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_open_controls);
                            layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth,
                                    true, carImg, textCarID, true));
                            // Parked: validation and repark collapse; not parked: city and zone
                            // collapse.
                            if (isParking) {
                                if (pangoData.getUserCurrentParking().isValidation_enabled()) {
                                    // collapse validation button
                                    layoutValidation.clearAnimation();
                                    layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, true,
                                            validationImg, textValidation, true));
                                }
                                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                                    // collapse repark button
                                    layoutRepark.clearAnimation();
                                    layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, true,
                                            reparkImg, textRepark, true));
                                }
                            } else {
                                layoutSelectCity.clearAnimation();
                                layoutSelectZone.clearAnimation();
                                layoutSelectCity.startAnimation(expandButtons(layoutSelectCity, initiallayout_testWidth, true,
                                        cityImg, textCity, true));
                                layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, true,
                                        zoneImg, textZone, true));
                            }
                            layout_gradient.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            // open animation
                            isControlsLayoutOpen = true;
                            imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_close_controls);
                            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    layoutSelectCar.clearAnimation();
                                    layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth, false,
                                            carImg, textCarID, false));
                                }
                            };
                            layoutSelectCar.clearAnimation();
                            enableView(layoutSelectCar);
                            // Opening slides each button back from the anchor and expands it when
                            // the slide ends.
                            ViewPropertyAnimator.animate(layoutSelectCar).translationX(0).translationY(0).setDuration(300)
                                    .setListener(listener);

                            if (isParking) {
                                if (pangoData.getUserCurrentParking().isValidation_enabled()) {
                                    // validation button showing animation
                                    AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            layoutValidation.clearAnimation();
                                            layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, false,
                                                    validationImg, textValidation, false));
                                        }
                                    };
                                    layoutValidation.clearAnimation();
                                    enableView(layoutValidation);
                                    ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0).setDuration(300)
                                            .setListener(listenerlayoutValidation);
                                }
                                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                                    // repark button showing animation
                                    AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            layoutRepark.clearAnimation();
                                            layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, false,
                                                    reparkImg, textRepark, false));
                                        }
                                    };
                                    layoutRepark.clearAnimation();
                                    enableView(layoutRepark);
                                    ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0).setDuration(300)
                                            .setListener(listenerlayoutRepark);
                                }
                            } else {
                                // city and zone showing animation
                                AnimatorListenerAdapter listenerlayouCity = new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layoutSelectCity.clearAnimation();
                                        layoutSelectCity.startAnimation(expandButtons(layoutSelectCity, initiallayout_testWidth, false,
                                                cityImg, textCity, false));
                                    }
                                };

                                AnimatorListenerAdapter listenerlayouZone = new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layoutSelectZone.clearAnimation();
                                        layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, false,
                                                zoneImg, textZone, false));
                                    }
                                };

                                layoutSelectCity.clearAnimation();
                                layoutSelectZone.clearAnimation();
                                enableView(layoutSelectCity);
                                enableView(layoutSelectZone);
                                ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0).setDuration(300)
                                        .setListener(listenerlayouCity);
                                ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0).setDuration(300)
                                        .setListener(listenerlayouZone);
                            }
                            layout_gradient.setBackgroundResource(R.drawable.gradient);
                        }
                        // The listener is cleared on the fade-in so this handler does not run
                        // again.
                        ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1).setDuration(100).setListener(null);
                    }
                };
                // Openclose button
                imgViewOpenCloseControls.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With INFO zones the controls switch to navigator mode instead of
                        // toggling.
                        if (pangoData.getCurrentZones() != null && pangoData.getCurrentZones().size() > 0
                                && pangoData.getCurrentZones().get(0).parkingType.equals("INFO")) {
                            // collapse buttons
                            closeButtons();
                        } else {
                            // always fading out the button.
                            imgViewOpenCloseControls.setClickable(false);
                            // The button stays disabled during the fade, so a second tap cannot
                            // start a second toggle.
                            imgViewOpenCloseControls.setEnabled(false);
                            ViewPropertyAnimator.animate(imgViewOpenCloseControls).setListener(listenerimgViewOpenCloseControlsFadeOut)
                                    .alpha(0).setDuration(100);
                        }
                    }
                });

                layoutSelectCar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click select car dialog
                        showCarDialog();
                    }
                });

                layoutSelectCity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click select city dialog
                        showCityDialog();

                    }
                });

                layoutSelectZone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // check for city ready
                        if (isCityReady) {
                            // on click select zone dialog
                            showZoneDialog();
                        } else {
                            // Zones come from the city, so a city is needed first.
                            Toast.makeText(getActivity(), "Must Choose City first", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                layoutValidation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click validation dialog
                        showValidationCodeDialog();
                    }
                });

                layoutRepark.setOnClickListener(layoutReparkListener);
            }
        }
    }

    /**
     * Pairs with disableView; visibility, clickability and enabled state change together.
     */
    private void enableView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
        view.setEnabled(true);

    }

    private void disableView(View view) {
        view.setVisibility(View.GONE);
        view.setClickable(false);
        view.setEnabled(false);
    }

    /**
     * Lists all cars from pangoData; a tapped row goes to setCarStatus and closes the dialog.
     */
    private void showCarDialog() {
        selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        selctionDialog.setContentView(R.layout.dialog_car_list);
        selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ListView listViewCar = (ListView) selctionDialog.findViewById(R.id.listview_cars);
        // all parking car adapter show car list
        ParkingCarsAdapter allparkingCarsAdapter = new ParkingCarsAdapter(getActivity(), pangoData.getCarStatus());
        // if cancel click
        ImageView close_car_dialog = (ImageView) selctionDialog.findViewById(R.id.close_car_dialog);
        close_car_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selctionDialog.dismiss();
            }
        });
        listViewCar.setAdapter(allparkingCarsAdapter);
        listViewCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                CarStatus parking = (CarStatus) adapter.getItemAtPosition(pos);
                setCarStatus(parking);
                selctionDialog.dismiss();
            }
        });
        selctionDialog.show();
    }

    /**
     * Makes the given car current. A different car clears city, zone and space and disables
     * start/stop; a parked car becomes the current parking as a copy, and a free car gets a new
     * status carrying the last picks.
     */
    void setCarStatus(CarStatus parking) {
        // strCarID must already hold a car number here.
        if (!strCarID.equals(parking.getCar_no())) {
            isCityReady = false;
            isZoneReady = false;
            lastSpaceId = null;
            textCity.setText("");
            textZone.setText("");
            disableStartStopParking();
        }
        strCarID = parking.getCar_no();
        // Validation and repark texts belong to the previous parking.
        textValidation.setText("");
        textRepark.setText("");

        lastCar = strCarID;
        saveLastCarSharedPreferences(strCarID);
        if (TextUtils.isEmpty(parking.getNickName())) {
            textCarID.setText(strCarID);
        } else {
            textCarID.setText(parking.getNickName() + " (" + strCarID + ")");
        }

        isCarReady = true;

        if (parking.isParked()) {
            pangoData.setUserCurrentParking(new CarStatus(parking));
            isParking = true;
            enableStartStopParking();
        } else {
            isParking = false;
            CarStatus parkingStatus = new CarStatus();
            if (!TextUtils.isEmpty(parking.getNickName())) {
                parkingStatus.setNickName(parking.getNickName());
            }
            parkingStatus.setCar_no(strCarID);
            // The location is built from the last picks, so a same-car reselect keeps them.
            parkingStatus.setParkingLocation(new ParkingLocation(lastCityID, strCityName, lastZoneID, strZoneName,
                    lastSpaceId));

            pangoData.setUserCurrentParking(parkingStatus);

            // After a car change both flags were just cleared, so only reselecting the same car
            // can enable start/stop here.
            if (isCityReady && isZoneReady) {
                enableStartStopParking();
            }
        }

        switchLayoutStartStopMode();
    }

    /**
     * Lists pickup delays from the system info; a footer row and the close icon only dismiss.
     */
    private void showValetGetMyCarDialog() {
        selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        selctionDialog.setContentView(R.layout.dialog_valet_list);

        selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ListView listViewValet = (ListView) selctionDialog.findViewById(R.id.listview_valet);

        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewFooter = mInflater.inflate(R.layout.list_item_footer_valet_get_my_car, null);

        listViewValet.addFooterView(viewFooter);

        viewFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if cancel click
                selctionDialog.dismiss();
            }
        });
        ImageView close_valet_dialog = (ImageView) selctionDialog.findViewById(R.id.close_valet_dialog);
        // if cancel click
        close_valet_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selctionDialog.dismiss();
            }
        });
        ValetGetMyCarAdapter getMyCarAdapter = new ValetGetMyCarAdapter(getActivity(), pangoData.getPangoUser().getSysInfo());
        listViewValet.setAdapter(getMyCarAdapter);
        listViewValet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // Delay = (row + 1) * step, so with a step of 5 the third row (pos 2) asks for 15.
                int timeToGetCar = (pos + 1) * pangoData.getPangoUser().getSysInfo().valetParkingStepsInterval;
                pangoData.setRequestedTimeValetGetMyCar(timeToGetCar);
                sendPangoRequest(VolleyService.Services.GET_VALET_GET_MY_CAR);
                selctionDialog.dismiss();
            }
        });
        selctionDialog.show();
    }

	/**
	 * Applies a zone or a checked space. A BY_SPACE zone first opens the space dialog unless a
	 * space check just ran; otherwise it draws the zone outline, writes zone, space, type and a
	 * cleared validation onto the current parking, sets the gate flag, marks the zone ready and
	 * may move the camera.
	 */
	void setZone(Zone zone) {
		// After the space-check reply, notShowAgainPopUp lets the same call go through once.
		if (zone.parkingType.equals("BY_SPACE") && !notShowAgainPopUp) {
			showParkingSpaceDialog();
		} else {
			notShowAgainPopUp = false;

			// A plain zone drops any stored space.
			if (!zone.isSpace) {
				pangoData.setCurrentSpace(null);
				lastSpaceId = null;
			}

			ZoneCode = zone.code;

			// Only the latest zone keeps an outline.
			if (polygon != null) {
				polygon.remove();
			}

			if (zone.polygon.size() > 0) {
				PolygonOptions polygonOptions = new PolygonOptions();

				for (Coordinates coords : zone.polygon) {
					polygonOptions.add(coords.getLatLng());
				}

				polygonOptions.strokeColor(Color.RED);
				// Translucent black fill, alpha 0x22.
				polygonOptions.fillColor(0x22000000);

				polygon = map.addPolygon(polygonOptions);
			}
			if (pangoData.getUserCurrentParking() != null) {
				pangoData.getUserCurrentParking().getParkingLocation()
						.setZoneId(ZoneCode);

				if (zone.isSpace) {
					pangoData.getUserCurrentParking().getParkingLocation()
							.setSpace_number("" + zone.name);
				} else {
					pangoData.getUserCurrentParking().getParkingLocation()
							.setSpace_number("");
				}

				pangoData.getUserCurrentParking().setValidationCode(null);
				pangoData.getUserCurrentParking().setParkingType(
						StringUtils.getIntParkingType(zone.parkingType));
			}

			lastZoneID = zone.code;
			strZoneName = zone.name;
			textZone.setText(strZoneName);

			// Only OFF_STREET zones with at least one gate use the gate flow, and their gates are
			// split here.
			if (zone.parkingType.equals("OFF_STREET")) {
				if (zone.barriers != null && zone.barriers.size() > 0) {
					isOffStreetParkingWithGate = true;
					populateZoneBarriersByEntryExit(zone.barriers);
				} else {
					isOffStreetParkingWithGate = false;
				}
			} else if (zone.parkingType.equals("INFO")) {
				// INFO zones switch to navigator mode.
				closeButtons();
				isOffStreetParkingWithGate = false;
			} else {
				isOffStreetParkingWithGate = false;
			}

			isZoneReady = true;

			// The zone completes the pick when car and city are already set.
			if (isCarReady && isCityReady) {
				enableStartStopParking();
			}

			if (zone != null && zone.latitude != 0 && zone.longtitude != 0) {
				// As in setCity, the metre result times 1000 is compared with the city's
				// sensitivity.
				double distancebetweenThisZoneAndMyLocation = (PangoMapFragment
						.getDistanceinMetersBetweenTwoCoordinates(zone.latitude,
								zone.longtitude,
								latLngUserUpdatedLocation.latitude,
								latLngUserUpdatedLocation.longitude)) * 1000;

				// The current city supplies the sensitivity, so a city must be set.
				double cityLocationSensitivity = pangoData.getCurrentCity().locationSensetivity;

				// if the zone is farther away than the city's sensitivity, move the camera to it
				if (distancebetweenThisZoneAndMyLocation > cityLocationSensitivity) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(zone.latitude, zone.longtitude), MAP_ZOOM);
					map.animateCamera(cameraUpdate);
					if (legendParkoLines.getVisibility() == View.VISIBLE) {
						legendParkoLines.setVisibility(View.GONE);
						legendParkoLines.invalidate();
					}
					disableOnLocationChanged = true;
				} else {
					disableOnLocationChanged = false;
				}

			}
		}
	}

	/**
	 * Navigator mode: the buttons collapse and are then hidden at once, the small open button
	 * appears, and the mode label shows for three seconds.
	 */
	private void closeButtons() {

		isControlsLayoutOpen = false;
		imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_open_controls);

		layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth, true, carImg, textCarID, true));

		if (isParking) {
			if (pangoData.getUserCurrentParking().isValidation_enabled()) {
				layoutValidation.clearAnimation();
				layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
			}
			if (pangoData.getUserCurrentParking().getParkingType() == 4) {
				layoutRepark.clearAnimation();
				layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, true, reparkImg,	textRepark, true));
			}
		} else {
			layoutSelectCity.clearAnimation();
			layoutSelectZone.clearAnimation();
			layoutSelectCity.startAnimation(expandButtons( layoutSelectCity, initiallayout_testWidth, true, cityImg, textCity, true));
			layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, true, zoneImg, textZone, true));
		}

		layout_gradient.setBackgroundColor(Color.TRANSPARENT);
		ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1.0f).setDuration(100l).setListener(null);

		// Hidden right after the collapse starts, so the slide may not be seen.
		LayoutStartStop.setVisibility(View.GONE);
		layoutSelectCar.setVisibility(View.GONE);
		layoutSelectCity.setVisibility(View.GONE);
		layoutSelectZone.setVisibility(View.GONE);
		imgViewOpenCloseControls.setVisibility(View.GONE);

		LayoutStartStop.setEnabled(false);
		layoutSelectCar.setEnabled(false);
		layoutSelectCity.setEnabled(false);
		layoutSelectZone.setEnabled(false);
		imgViewOpenCloseControls.setEnabled(false);

		imgView_open_start_selection_navigator_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openButtons();
			}
		});

		layout_navigator_mode.setVisibility(View.VISIBLE);
		textView_show_parking_mode.setVisibility(View.VISIBLE);
		// Posted on the label itself, so it runs on the UI thread after three seconds.
		textView_show_parking_mode.postDelayed(new Runnable() {

			@Override
			public void run() {
				textView_show_parking_mode.setVisibility(View.GONE);
			}
		}, 3000);

	}

	/**
	 * Leaves navigator mode: shows and enables the controls, then slides the mode's buttons back
	 * from the anchor and expands them.
	 */
	private void openButtons() {
		layout_navigator_mode.setVisibility(View.GONE);

		LayoutStartStop.setVisibility(View.VISIBLE);
		layoutSelectCar.setVisibility(View.VISIBLE);
		layoutSelectCity.setVisibility(View.VISIBLE);
		layoutSelectZone.setVisibility(View.VISIBLE);
		imgViewOpenCloseControls.setVisibility(View.VISIBLE);

		LayoutStartStop.setEnabled(true);
		layoutSelectCar.setEnabled(true);
		layoutSelectCity.setEnabled(true);
		layoutSelectZone.setEnabled(true);
		imgViewOpenCloseControls.setEnabled(true);

		isControlsLayoutOpen = true;
		imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_close_controls);

		final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				layoutSelectCar.clearAnimation();
				layoutSelectCar.startAnimation(expandButtons(
						layoutSelectCar, initiallayout_testWidth, false, carImg,
						textCarID, false));
			}
		};

		// now trigger the animation
		layoutSelectCar.clearAnimation();
		enableView(layoutSelectCar);
		ViewPropertyAnimator.animate(layoutSelectCar).translationX(0).translationY(0).setDuration(300L).setListener(listener);

		if (isParking) {
			if (pangoData.getUserCurrentParking().isValidation_enabled()) { // Means if parking has validation code
				final AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						layoutValidation.clearAnimation();
						layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
					}
				};

				layoutValidation.clearAnimation();
				enableView(layoutValidation);
				ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayoutValidation);
			}
			if (pangoData.getUserCurrentParking().getParkingType() == 4) {
				final AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						layoutRepark.clearAnimation();
						layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
					}
				};
				layoutRepark.clearAnimation();
				enableView(layoutRepark);
				ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayoutRepark);
			}
		} else {
			final AnimatorListenerAdapter listenerlayouCity = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					layoutSelectCity.clearAnimation();
					layoutSelectCity.startAnimation(expandButtons( layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
				}
			};
			final AnimatorListenerAdapter listenerlayouZone = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {

					layoutSelectZone.clearAnimation();
					layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));

				}
			};

			layoutSelectCity.clearAnimation();
			layoutSelectZone.clearAnimation();
			enableView(layoutSelectCity);
			enableView(layoutSelectZone);

			ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayouCity);
			ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayouZone);

		}

		layout_gradient.setBackgroundResource(R.drawable.gradient);
		ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1.0f).setDuration(100l).setListener(null);
	}

	/**
	 * Lists cities with a filter box; the typed text is lowercased in the default locale before
	 * filtering.
	 */
	private void showCityDialog() {

		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_city_list);

		selctionDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		final EditText editText = (EditText) selctionDialog .findViewById(R.id.city_list_edit_text);
		final ListView listViewCities = (ListView) selctionDialog.findViewById(R.id.listview_city);
		ImageView close_city_dialog = (ImageView) selctionDialog.findViewById(R.id.close_city_dialog);
		close_city_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});

		final CitiesAdapter citiesAdapter = new CitiesAdapter(getActivity(),pangoData.getCities());

		listViewCities.setAdapter(citiesAdapter);
		listViewCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
					long arg3) {

				City city = (City) adapter.getItemAtPosition(pos);

				// select city in city list page
				setCity(city);

				// dismiss city dialog
				selctionDialog.dismiss();

			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = editText.getText().toString()
						.toLowerCase(Locale.getDefault());
				citiesAdapter.filter(text);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

		});
		selctionDialog.show();
	}

	/**
	 * A city picked by the user also loads its zones and opens the zone dialog.
	 */
	private void setCity(City city) {
		setCity(city, true);
	}

	/**
	 * Makes the city current, clears the zone and disables start/stop. The current parking gets a
	 * new location holding only the city id; with showZoneDialog true the zones are fetched and
	 * the reply opens the dialog or auto-picks a single zone. The camera may jump, and a default
	 * user position is replaced by the city's.
	 */
	private void setCity(City city, boolean showZoneDialog) {
		isZoneReady = false;

		textZone.setText("");
		strZoneName = "";

		// disable start stop button
		disableStartStopParking();

		strCityName = city.name;
		pangoData.setCurrentCity(city);
		textCity.setText(strCityName);
		lastCityID = city.id;

		// Replacing the location drops any zone or space from an earlier city.
		ParkingLocation location = new ParkingLocation();
		if (pangoData.getUserCurrentParking() != null) {
			pangoData.getUserCurrentParking().setParkingLocation(location);
			pangoData.getUserCurrentParking().getParkingLocation()
					.setCityId(city.id);
		}

		if (showZoneDialog) {
			showProgressBarLoadingStartStopLayout(true);

			queue.add(VolleyService.createVolleyRequest( VolleyService.Services.GET_ZONES_ONLY, null, this));
		}

		isCityReady = true;

		LatLng latLngCity = new LatLng(city.Latitude, city.Longitude);

		if (latLngCity != null && latLngCity.latitude != 0.0
				&& latLngCity.longitude != 0.0) {
			// The metre result times 1000 is compared with the city's sensitivity.
			double distancebetweenThisCityAndMyLocation = (PangoMapFragment
					.getDistanceinMetersBetweenTwoCoordinates(
							latLngCity.latitude, latLngCity.longitude,
							latLngUserUpdatedLocation.latitude,
							latLngUserUpdatedLocation.longitude)) * 1000;

			double cityLocationSensitivity = city.locationSensetivity;

			// if the city is farther away than its sensitivity, move the camera to it
			if (distancebetweenThisCityAndMyLocation > cityLocationSensitivity) {

				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( latLngCity, MAP_ZOOM);
				map.animateCamera(cameraUpdate);
				if (legendParkoLines.getVisibility() == View.VISIBLE) {
					legendParkoLines.setVisibility(View.GONE);
					legendParkoLines.invalidate();
				}
				disableOnLocationChanged = true;

			} else {
				disableOnLocationChanged = false;
			}

		}

		// Without a real fix, the city centre becomes the user position.
		if (pangoData.isDefaultLocation()) {
			pangoData.setUserLat("" + city.Latitude);
			pangoData.setUserLon("" + city.Longitude);
			latLngUserUpdatedLocation = new LatLng( city.Latitude, city.Longitude);
		}

	}

	/**
	 * One BY_SPACE zone skips the list and opens the space entry; otherwise a filtered list of the
	 * current zones is shown.
	 */
	private void showZoneDialog() {
		if (pangoData.getCurrentZones().size() == 1
				&& pangoData.getCurrentZones().get(0).parkingType.equals("BY_SPACE")) {
			showParkingSpaceDialog();
		} else {
			selctionDialog = new Dialog( getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			selctionDialog.setContentView(R.layout.dialog_zone_list);

			selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			final EditText editText = (EditText) selctionDialog.findViewById(R.id.zone_list_edit_text);
			final ListView listViewZones = (ListView) selctionDialog.findViewById(R.id.listview_zone);
			ImageView close_zone_dialog = (ImageView) selctionDialog.findViewById(R.id.close_zone_dialog);
			close_zone_dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selctionDialog.dismiss();
				}
			});
			final ZonesAdapter zonesAdapter = new ZonesAdapter(getActivity(), pangoData.getCurrentZones());

			listViewZones.setAdapter(zonesAdapter);
			listViewZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View arg1,
						int pos, long arg3) {
					Zone zone = (Zone) adapter.getItemAtPosition(pos);
					setZone(zone);
					selctionDialog.dismiss();
				}
			});
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					String text = editText.getText().toString().toLowerCase(Locale.getDefault());
					zonesAdapter.filter(text);
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,  int arg2, int arg3) {
				}

			});
			selctionDialog.show();
		}
	}

	/**
	 * Stores the typed code on the current parking and requests GET_VALIDATION_CODE; the reply
	 * message is shown in a dialog. A search button opens the coupons screen instead.
	 */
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
				isValidationCodeEnteredSuccessfully = false;
				dialog.dismiss();
			}
		});
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String validationCode = editTextValidation.getText().toString();
				// An empty code shows a toast and keeps the dialog open.
				if (validationCode.length() == 0) {
					Toast.makeText(getActivity(), R.string.dialog_validation_err_empty_input_code, Toast.LENGTH_SHORT).show();
				} else {
					textValidation.setText(validationCode);
					pangoData.getUserCurrentParking().setValidationCode(validationCode);
					queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_VALIDATION_CODE, null,
							PangoMapFragment.this));
					dialog.dismiss();
					showProgressBarLoadingStartStopLayout(true);
				}
			}
		});
		dialog.show();
		// Set after show, so the keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Reads a space number between the city's minimum and maximum lengths and sends it for a space
	 * check; with a minimum of 3, "12" only shows a toast.
	 */
	private void showParkingSpaceDialog() {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_space, null);
		final EditText editTextparkingSpace = (EditText) v.findViewById(R.id.editText_parking_space_input);
		Button btnPositive = (Button) v.findViewById(R.id.Button_parking_space_confirm);
		ImageView imageViewCancel = (ImageView) v.findViewById(R.id.ImageView_close_dialog);
		// The length filter blocks typing past the maximum, so only the minimum is checked on
		// confirm.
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
					// Kept in lastSpaceId so the check reply can name the space.
					lastSpaceId = parkingSpace;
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

	/**
	 * Replaces both gate lists; types must be exactly "Exit" or "Entry", and gates of any other
	 * type are dropped.
	 */
	private void populateZoneBarriersByEntryExit(ArrayList<Barrier> barriers) {
		zoneEntryBarriers = new ArrayList<Barrier>();
		zoneExitBarriers = new ArrayList<Barrier>();
		for (Barrier barrier : barriers) {
			if (barrier.getType().equals("Exit")) {
				zoneExitBarriers.add(barrier);
			} else if (barrier.getType().equals("Entry")) {
				zoneEntryBarriers.add(barrier);
			}
		}
	}

	/**
	 * Not cancellable by back; the picked gate name is stored and the start or stop confirmation
	 * follows.
	 */
	private void showGateDialog() {
		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_barrier_list);
		selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		ListView listViewGate = (ListView) selctionDialog.findViewById(R.id.listview_barrier);
		selctionDialog.setCancelable(false);
		GatesAdapter gatesAdapter = null;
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
				isOffStreetParkingWithGate = true;
				showConfirmationStartStopDialog();
			}
		});
		selctionDialog.show();
	}

	/**
	 * Draws the garage markers. From the legend it first clears the map and every on-map flag.
	 * Server garages replace known ones of the same name whose available count changed, new names
	 * are added, and any garage not yet on the map gets a marker: a priced graph icon, an N/A icon
	 * for a rate of "0", or a plain pin with prices off.
	 */
	private synchronized void addMarkersToMap(boolean isFromLegend) {
		if (isFromLegend) {
			// GoogleMap.clear removes every marker, line and polygon, including the user marker
			// and the zone outline.
			map.clear();
			Log.i(TAG, "Camera map cleared");
			for (BestParkingGarage garageOnMap : allBestParkingGarages) {
				if (garageOnMap.isOnMap) {
					garageOnMap.isOnMap = false;
				}
			}
			// map.clear() removed every marker, so their ids are stale: the garages are drawn anew
			// from the latest results.
			mapMarkerGarages = null;
			List<Polyline> polylines = pangoData.getPolylines();
			if (polylines == null || polylines.size() == 0) {
				// No lines to clear; the markers are still drawn again.
				addMarkersToMap(false);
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
			garageMarkers = new HashMap<String, Marker>();
		}
		if (allBestParkingGarages == null) {
			allBestParkingGarages = new ArrayList<BestParkingGarage>();
		}
		// The garage list is read from pangoData on each call.
		this.bestParkingGarages = pangoData.getBestParkingGarages();

		// Rebuilt from the drawn markers, so only drawn garages start the merge.
		allBestParkingGarages = new ArrayList<BestParkingGarage>(mapMarkerGarages.values());
		// Replace known garages whose availability changed with the fresh server data; the old
		// marker and its entry go, so the fresh garage is drawn once below
		for (int i = 0; i < bestParkingGarages.size(); i++) {
			for (int j = 0; j < allBestParkingGarages.size(); j++) {
				if (bestParkingGarages.get(i).getName().equals(allBestParkingGarages.get(j).getName())
						&& bestParkingGarages.get(i).getGaragePlaces().getAvailable() != allBestParkingGarages.get(j).getGaragePlaces()
								.getAvailable()) {
					Marker oldMarker = garageMarkers.remove(allBestParkingGarages.get(j).getName());
					if (oldMarker != null) {
						mapMarkerGarages.remove(oldMarker.getId());
						oldMarker.remove();
					}
					allBestParkingGarages.set(j, bestParkingGarages.get(i));
				}
			}
		}
		// Names not yet known are added.
		for (BestParkingGarage garageFromServer : bestParkingGarages) {
			if (!isContainedOnAllGarages(garageFromServer)) {
				allBestParkingGarages.add(garageFromServer);
			}
		}
		// Only garages without a marker are drawn, so repeated calls do not stack markers.
		for (int i = 0; i < allBestParkingGarages.size(); i++) {
			if (!allBestParkingGarages.get(i).isOnMap) {
				LatLng ll = new LatLng(allBestParkingGarages.get(i).getLatitude(), allBestParkingGarages.get(i).getLongitude());
				BitmapDescriptor bitmapDescriptor;
				if (showPriceOnMap) {
					// A rate of "0" shows the N/A icon.
					if (allBestParkingGarages.get(i).getTotalRate().equals("0")) {
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_na);
					} else {
						String currency = getActivity().getResources().getString(R.string.best_parking_currency);
						bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(
								getPlacesIcon(allBestParkingGarages.get(i).getGaragePlaces().getCapacity(), allBestParkingGarages.get(i)
										.getGaragePlaces().getSpaces(), allBestParkingGarages.get(i).getGaragePlaces().getAvailable()),
								currency + allBestParkingGarages.get(i).getTotalRate()));
					}
				} else {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.non_price_pin);
				}

				Marker marker = map.addMarker(new MarkerOptions().position(ll).title(allBestParkingGarages.get(i).getName())
						.snippet(allBestParkingGarages.get(i).getAddress().getCity() + allBestParkingGarages.get(i).getAddress().getStreet())
						.icon(bitmapDescriptor));
				// The marker id is recorded once, with the garage marked as on the map.
				if (!mapMarkerGarages.containsKey(marker.getId())) {
					allBestParkingGarages.get(i).isOnMap = true;
					mapMarkerGarages.put(marker.getId(), allBestParkingGarages.get(i));
					garageMarkers.put(allBestParkingGarages.get(i).getName(), marker);
				}
			}

		}

		if (myLocationMarker != null) {
			myLocationMarker.remove();
		}
		// No user marker while the position is only a default.
		if (!pangoData.isDefaultLocation()) {
			myLocationMarker = map.addMarker(new MarkerOptions().position(latLngUserUpdatedLocation).icon(
					BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));
		}

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Clicks on the user marker are ignored.
				if (myLocationMarker == null || !marker.getId().equals(myLocationMarker.getId())) {
					BestParkingGarage garage = mapMarkerGarages.get(marker.getId());
					if (garage != null) {
						String detailsURL = garage.getDetailsURL();
						String garagePhotoURL = garage.getImgURL();
						// A null or empty photo link is passed as an empty string.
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

		// A custom window shows the marker title and snippet.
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
				return null;
			}

		}

		);

	}

	/**
	 * Draws the availability lines when a map exists. The first batch draws all of them; later
	 * batches draw only ids not already in lineDraws. Each coordinate is a [lat, lng] pair, the
	 * line is 8 px wide and geodesic, and the legend is shown afterward.
	 */
	private void addLineToMap() {
		if (map != null) {
			List<Polyline> polylines = pangoData.getPolylines();
			if (polylines == null) {
				polylines = new ArrayList<Polyline>();
				pangoData.setPolylines(polylines);
			}
			if (pangoData.getLineDraws() == null) {
				pangoData.setLineDraws(new ArrayList<LineDraw>());
			}
			// An empty lineDraws means nothing is on the map yet.
			if (pangoData.getLineDraws().size() != 0) {
				// Only draw the lines that are not on the map yet
				for (int i = 0; i < pangoData.getLineDrawsFromServer().size(); i++) {
					if (!pangoData.getLineDraws().containsKey(pangoData.getLineDrawsFromServer().get(i).getId())) {
						ArrayList<LatLng> polylinesLatLng = new ArrayList<LatLng>();
						for (int y = 0; y < pangoData.getLineDrawsFromServer().get(i).getCoordinates().size(); y++) {
							LatLng polLatLng = new LatLng(pangoData.getLineDrawsFromServer().get(i).getCoordinates().get(y).get(0),
									pangoData.getLineDrawsFromServer().get(i).getCoordinates().get(y).get(1));
							polylinesLatLng.add(polLatLng);
						}
						pangoData
								.getPolylines()
								.add(map.addPolyline(
										new PolylineOptions().addAll(polylinesLatLng).width(8)
												.color(getResources().getColor(getLineColor(pangoData.getLineDrawsFromServer().get(i))))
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
											.color(getResources().getColor(getLineColor(drawfromServer))).geodesic(true)));
					pangoData.getLineDraws().put(drawfromServer.getId(), drawfromServer);
				}
			}

			legendParkoLines.setVisibility(View.VISIBLE);
			legendParkoLines.invalidate();
			// Lets the next camera move request lines again.
			addLinesToMapfinish = true;
		}
	}

	/**
	 * The first matching range wins, so 30 is red, 50 yellow, 85 green, and a negative value
	 * green.
	 */
	private int getLineColor(LineDraw drawFromServer) {
		int colorID = 0;
		if (drawFromServer.getProbability() >= 0 && drawFromServer.getProbability() <= 30) {
			colorID = R.color.Red;
		} else if (drawFromServer.getProbability() >= 30 && drawFromServer.getProbability() <= 70) {
			colorID = R.color.yellow_line;
		} else {
			colorID = R.color.green;
		}
		return colorID;
	}

	/**
	 * Garages match by name only.
	 */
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

	/**
	 * Stops the parking poll and cancels the queue's requests tagged with TAG; failures while
	 * doing so are ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			appContext = getActivity().getApplicationContext();
			pangoData = PangoData.getInstance();
			if (pangoData != null && pangoData.getCarStatus() != null && pangoData.getCarStatus().size() > 0) {
				mHandler.removeCallbacks(runnableUpdateParkingStatus);
			}
		} catch (Exception e) {
		}
		queue.cancelAll(TAG);
	}

	/**
	 * Stops the updates before disconnecting and removes the Facebook callback that onStart added.
	 */
	@Override
	public void onStop() {
		if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		mLocationClient.disconnect();
		Session.getActiveSession().removeCallback(statusCallback);
		super.onStop();
	}

	/**
	 * Clears the on-map flags so a new view redraws every garage, removes the lines and drops the
	 * map, so runnableObtainMap fetches a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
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
		map = null;

	}

	/**
	 * Clears the static instance that onCreate set.
	 */
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Only the best-parking task is handled; other task updates are ignored.
	 */
	@Override
	public void onUpdate(ProgressUpdate progressUpdate) {
		switch (progressUpdate.id) {
		case TASK_GET_BEST_PARKING_GARAGES:
			handleBestParkingGaragesTaskUpdate(progressUpdate);
			break;
		default:
			break;
		}
	}

	/**
	 * On error the observer is just removed; on finish markers are drawn if a map exists and the
	 * side menu is closed, the dirty mark deciding a full redraw. A skipped draw leaves the dirty
	 * mark set.
	 */
	private void handleBestParkingGaragesTaskUpdate(ProgressUpdate progressUpdate) {
		switch (progressUpdate.status) {
		case TASK_ERROR:
			Log.e(TAG, " best parking TASK_error " + progressUpdate.errorMsg);
			dataSynchronizer.removeDataSynchronizeObserver(this);
			break;

		// The observer is removed on both TASK_ERROR and TASK_FINISHED, so each registration gets a single
		// result.
		case TASK_FINISHED:
			dataSynchronizer.removeDataSynchronizeObserver(this);
			if (map != null && !mainActivity.getSlidingMenu().isMenuShowing()) {
				// A legend search or a price toggle left the markers dirty: they are drawn anew.
				addMarkersToMap(isAddMarkersDirty);
				isAddMarkersDirty = false;
			}
			isInitBestParkingFromServer = false;
			break;

		default:
			break;
		}
	}

    /*
     * Google Play Services connectivity
     */

    private boolean servicesConnected() {
        // Returns true only when Play Services report SUCCESS; otherwise it shows the resolution
        // dialog when one exists and returns false.
        Dialog errorDialog;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates",
                    "Google Play services is available.");
            return true;
        } else {
            errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                SplashActivity.ErrorDialogFragment errorFragment = new SplashActivity.ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getActivity().getSupportFragmentManager(), "Location Updates");
            }
        }
        return false;
    }

    /**
     * Accepts a fix 10 m or more from the stored one, or the very first fix, so an 8 m move is
     * dropped and a 15 m move is taken. The fix is stored in pangoData as text, the
     * default-location flag is cleared, and the marker is redrawn, with the camera following
     * unless disabled.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            LatLng curLatLng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            if (isLocationUpdateRequired(curLatLng, latLngUserUpdatedLocation) || isDrawUserLocationMarkerFirstTime) {
                if (isDrawUserLocationMarkerFirstTime) {
                    isDrawUserLocationMarkerFirstTime = false;
                }
                latLngUserUpdatedLocation = new LatLng(location.getLatitude(),
                        location.getLongitude());
                String msg = "Updated Location: " +
                		 Double.toString(location.getLatitude()) + "," +
                		 Double.toString(location.getLongitude());
                Log.i(TAG, "Location updated: " + msg);
                pangoData.setUserLat(location.getLatitude() + "");
                pangoData.setUserLon(location.getLongitude() + "");
                pangoData.setDefaultLocation(false);
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                }
                if (map != null) {
                    if (!disableOnLocationChanged) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngUserUpdatedLocation, MAP_ZOOM);
                        map.animateCamera(cameraUpdate);
                    }


                    // The marker is added only when a map exists, but the position is stored
                    // either way.
                    myLocationMarker = map.addMarker(new MarkerOptions()
                            .position(latLngUserUpdatedLocation)
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));

                }

            }
        }

    }

    /**
     * Truncates the distance to whole metres, so 9.9 m becomes 9 and returns false.
     */
    private boolean isLocationUpdateRequired(LatLng curLocation, LatLng lastLocation) {
        float results[] = new float[5];
        Location.distanceBetween(curLocation.latitude, curLocation.longitude, lastLocation.latitude, lastLocation.longitude, results);
        int distanceMeters = (int) results[0];
        Log.i(TAG, "isLocationUpdateRequired: " + distanceMeters);
        if (distanceMeters >= MIN_DISTANCE_TO_UPDATE_LOCATION_METERS) {
            return true;
        }
        return false;
    }

    /**
     * A resolvable failure opens Play Services' own fix-up screen; otherwise the error dialog is
     * shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }

    }

    /*
     * Shows the Google Play services error dialog for the given error code.
     */
    private void showErrorDialog(int errorCode) {

        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
                CONNECTION_FAILURE_RESOLUTION_REQUEST);

        if (errorDialog != null) {
            SplashActivity.ErrorDialogFragment errorFragment = new SplashActivity.ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getActivity().getSupportFragmentManager(), "Location Updates");
        }

    }

    /**
     * Updates begin only after the client connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Play Services Connected");
        mLocationClient.requestLocationUpdates(mLocationRequest, this);

    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "Google Play Services Disconnected. Please re-connect.");
    }


    /**
     * Requests a Pango service
     *
     * @param service the service to request
     */
    private void sendPangoRequest(VolleyService.Services service) {
        // Builds and queues a request. GET_PARKING, GET_VALET_GET_MY_CAR and GET_LINE_TO_DRAW go
        // with a null body. Start bodies carry zoneId with space "0", or zoneId 0 with the space,
        // plus pretimeDuration and the city; stop bodies carry only the car, the device and the
        // position.
        JSONObject data = null;
        // Only the services handled here are sent; any other service is ignored
        switch (service) {
            // These three send the request with data left null.
            case GET_PARKING:
            case GET_VALET_GET_MY_CAR:
            case GET_LINE_TO_DRAW:
                break;
            case PUT_START_PARKING_MESSAGE:
            case PUT_START_PARKING_SPACE:
            case PUT_STOP_PARKING_SPACE:
                // The spinner is shown for every start or stop request, whichever path led here.
                showProgressBarLoadingStartStopLayout(true);
			    CarStatus currentParking = pangoData.getUserCurrentParking();
                data = new JSONObject();
                try {
                    data.put("carNo", currentParking.getCar_no());
                    if (service != VolleyService.Services.PUT_STOP_PARKING_SPACE) {
                        Log.e("dana", "ParkingLocation:" + currentParking.getParkingLocation().toString());
                        // With an empty space number the zone id is sent with space "0"; with
                        // "A12", zoneId 0 is sent with space "A12".
                        if (TextUtils.isEmpty(currentParking.getParkingLocation().getSpace_number())) {
                            data.put("zoneId", currentParking.getParkingLocation().getZoneId());
                            data.put("space", "0");
                            data.put("Duration", pretimeDuration);
                        } else {
                            data.put("zoneId", 0);
                            data.put("space", currentParking.getParkingLocation().getSpace_number());
                            data.put("Duration", pretimeDuration);
                        }
                        data.put("cityId", pangoData.getCurrentCity().id);
                    }
                    data.put("deviceType", "Android");
                    data.put("lat", pangoData.getUserLat());
                    data.put("lng", pangoData.getUserLon());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }

        queue.add(VolleyService.createVolleyRequest(service, data, this));

    }

    /**
     * Reads last car id from shared preferences
     *
     * @return last car id
     */
    private String getLastCarSharedPreferences() {
        // Returns "NO_CAR" when no car was ever saved.
        SharedPreferences settings = appContext.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String carID = settings.getString(SHARED_PREFS_KEY_USER_LAST_CAR, "NO_CAR");
        return carID;
    }

    /**
     * Saves preference for last selected car
     *
     * @param carID
     */
    private void saveLastCarSharedPreferences(String carID) {
        // commit writes synchronously before returning.
        SharedPreferences settings = appContext.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Commit the edits!
        editor.putString(SHARED_PREFS_KEY_USER_LAST_CAR, carID);
        editor.commit();
    }

    private void logMsg(String msg) {
        Log.i(TAG_ANIMATIONS, msg);

    }


    /**
     * One spinner for every request on this screen.
     */
    private void showProgressBarLoadingStartStopLayout(boolean isStart) {
        if (isStart) {
            layout_progress_bar_map.setVisibility(View.VISIBLE);
        } else {
            layout_progress_bar_map.setVisibility(View.GONE);
        }
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371000 m; two points 0.01 degree of
     * latitude apart give about 1112 m.
     */
    public static double getDistanceinMetersBetweenTwoCoordinates(double lat1, double lon1, double lat2, double lon2) {
        int R = 6371000; // radius of earth in meter
        double dLat = Math.toRadians((lat2 - lat1));
        double dLon = Math.toRadians((lon2 - lon1));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * With parking availability on, it stores a 1500 m box around the screen centre in pangoData,
     * requests lines when the top edge spans under 2250 m and no line request is running, and
     * otherwise removes the lines. The camera target is then stored as the best-parking point, and
     * a sync starts in best-parking mode.
     */
    @Override
    public void onCameraChange(CameraPosition pos) {
        Log.i(TAG, "Camera new pos: " + pos.target.toString());

        if (pangoData.getPangoUser().getParkingAvailability()) {
            LatLng cornerRightUpper = map.getProjection().getVisibleRegion().latLngBounds.northeast;
            LatLng cornerleftBottom = map.getProjection().getVisibleRegion().latLngBounds.southwest;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int heightSreen = displaymetrics.heightPixels;
            int widthScreen = displaymetrics.widthPixels;
            Point pointCenterTr = new Point(widthScreen / 2, heightSreen / 2);
            Point pointCenterBl = new Point(widthScreen / 2, heightSreen / 2);
            LatLng latLngUppercornerLeft = map.getProjection().getVisibleRegion().farLeft;
            LatLng latLngUppercornerRight = map.getProjection().getVisibleRegion().farRight;
            // Width in metres across the top of the visible area.
            double dist = getDistanceinMetersBetweenTwoCoordinates(latLngUppercornerLeft.latitude, latLngUppercornerLeft.longitude,
                    latLngUppercornerRight.latitude, latLngUppercornerRight.longitude);
            // With 1080 px across 2000 m, this gives 0.54 px per metre, so half of 1500 m is 405
            // px around the centre.
            double pixelPerMeters = widthScreen / dist;
            double halfWidthPixels = (1500 * pixelPerMeters) / 2;
            pointCenterTr.x += halfWidthPixels;
            pointCenterTr.y -= halfWidthPixels;
            pointCenterBl.x -= halfWidthPixels;
            pointCenterBl.y += halfWidthPixels;

            LatLng LatLngTr = map.getProjection().fromScreenLocation(pointCenterTr);
            LatLng LatLngBl = map.getProjection().fromScreenLocation(pointCenterBl);
            pangoData.setLatLngNortHeast(LatLngTr.latitude + "," + LatLngTr.longitude);
            pangoData.setLatLngSouthWest(LatLngBl.latitude + "," + LatLngBl.longitude);

            VisibleRegion vr = map.getProjection().getVisibleRegion();

            if (dist < 2250) {


                // Only one line request runs at a time; every reply path clears this flag again.
                if (addLinesToMapfinish) {
                    addLinesToMapfinish = false;
                    if (vr.latLngBounds.getCenter().latitude >= cornerleftBottom.latitude
                            && vr.latLngBounds.getCenter().longitude >= cornerleftBottom.longitude
                            &&
                            vr.latLngBounds.getCenter().latitude <= cornerRightUpper.latitude
                            && vr.latLngBounds.getCenter().longitude <= cornerRightUpper.longitude
                            ) {
                        //request the line, if needed
                        sendPangoRequest(VolleyService.Services.GET_LINE_TO_DRAW);
                    }
                }

            } else {
                List<Polyline> polylines = pangoData.getPolylines();
                // Lines are cleared only when some are drawn; either way the camera move is
                // recorded below as the best-parking point.
                if (polylines != null && polylines.size() > 0) {
                    for (Polyline polyline : polylines) {
                        polyline.remove();
                    }
                    polylines.clear();
                    pangoData.getLineDraws().clear();
                    pangoData.getLineDrawsFromServer().clear();
                    legendParkoLines.setVisibility(View.GONE);
                    legendParkoLines.invalidate();
                }
            }

        }

        // Recorded on every move, whichever features are on.
        pangoData.setBestParkingLat(pos.target.latitude + "");
        pangoData.setBestParkingLon(pos.target.longitude + "");

        if(pangoData.getPangoUser().getBestParkingMode()) {
            initBestParkingTask();
        }

        latLngLastCameraPosition = new LatLng(pos.target.latitude, pos.target.longitude);


    }

    /**
     * Saves boolean parameters into shared preferences
     *
     * @param key   the key
     * @param value the value
     */
    private void savePreferences(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Switches to new fragment and shows it
     * @param newContent the new fragment
     * @param tag the fragment tag
     */
    private void switchFragment(Fragment newContent, String tag) {
        // The host activity decides how the fragment swap is made.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof NewRegistrationActivity)	{
            NewRegistrationActivity newRegistrationActivity = (NewRegistrationActivity) getActivity();
            newRegistrationActivity.switchContent(newContent, tag, true);
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(newContent, tag, true, false);
        }
    }

    //set place icon on map
    private int getPlacesIcon(int maxSpace, int freeSpace, int parkingAvailability) {

        // Availability 9 gets its own icon; otherwise free/max picks one of nine graph images,
        // with inclusive bounds and the first match winning. 30 of 100 gives 0.3 and graph7; 0.125
        // gives graph9; a max of 0 yields Infinity or NaN and falls to ic_price_test.
        int resID;

        if (parkingAvailability == 9) {
            resID = R.drawable.ic_price_test;
        } else {
            double d = (double) freeSpace / (double) maxSpace;


            if (0 <= d && d <= 0.125) {

                resID = R.drawable.graph9;


            } else if (0.125 <= d && d <= 0.250) {

                resID = R.drawable.graph8;

            } else if (0.250 <= d && d <= 0.375) {

                resID = R.drawable.graph7;

            } else if (0.375 <= d && d <= 0.5) {

                resID = R.drawable.graph6;

            } else if (0.5 <= d && d <= 0.625) {

                resID = R.drawable.graph5;

            } else if (0.625 <= d && d <= 0.75) {

                resID = R.drawable.graph4;

            } else if (0.75 <= d && d <= 0.875) {

                resID = R.drawable.graph3;

            } else if (0.875 <= d && d <= 1) {

                resID = R.drawable.graph2;

            } else if (1 <= d && d <= 1.125) {

                resID = R.drawable.graph1;

            } else {

                resID = R.drawable.ic_price_test;

            }
        }

        return resID;
    }

    private Bitmap writeTextOnDrawable(int drawableId, String text) {

        // A mutable copy is needed, because a Canvas can only draw on a mutable bitmap.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text starts at 11 dp and drops to 7 dp when it is wider than the icon minus 4 px.
        paint.setTextSize(convertToPixels(getActivity(), 11));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - 4))    //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(convertToPixels(getActivity(), 7));        //Scaling needs to be used for different dpi's

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset


        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(text, xPos, yPos, paint);

        return bm;

    }

    public static int convertToPixels(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // The dp value times the density, rounded; 11 dp at density 2.0 gives 22.5, cut to 22.
        return (int) ((nDP * conversionScale) + 0.5f);

    }

    /**
     * Results go to the Facebook session, which completes logins and permission requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, resultCode, data);
    }


    /**
     * Saves the static measurements so onActivityCreated can restore them after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        outState.putInt("initialBUTTONWidth", initialBUTTONWidth);
        outState.putInt("initiallayout_testWidth", initiallayout_testWidth);
        outState.putInt("layout_menu_parko_width", layout_menu_parko_width);
        outState.putIntArray("locationBtnSelectCar", locationBtnSelectCar);
        outState.putIntArray("locationBtnSelectCity", locationBtnSelectCity);
        outState.putIntArray("locationBtnSelectZone", locationBtnSelectZone);
        outState.putIntArray("locationBtnSelectValidation", locationBtnSelectValidation);
        outState.putIntArray("locationBtnSelectRepark", locationBtnSelectRepark);
        outState.putIntArray("locationImgDummy", locationImgDummy);

        if (uiHelper != null)
            uiHelper.onSaveInstanceState(outState);
    }

    private void DisplayShareDialogSuccess() {

        AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.fb_post_success, true, R.string.ok).show();
    }

    /**
     * Only a non-empty code is sent, and only then is the dialog dismissed by this listener.
     */
    private void showCouponsDialog() {
        final ViewGroup nullParent = null;
        View content = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_promotion, nullParent);
        final EditText promotionCode = (EditText) content
                .findViewById(R.id.promotion_code);
        DialogInterface.OnClickListener promotionDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(promotionCode.getText())) {
                    Toast.makeText(getActivity(), R.string.empty_coupon_code,
                            Toast.LENGTH_SHORT).show();
                } else {
                    sendPromotionRequest(promotionCode.getText().toString());
                    dialog.dismiss();
                }
            }
        };

        AlertUtil.showDecoratedDialog(getActivity(),
                getString(R.string.coupon_title),
                content, getString(R.string.ok),
                getString(R.string.cancel), promotionDialogListener, null);
    }



    /**
     * Sends the promotion code with the user position; the reply text is shown in a dialog.
     */
    private void sendPromotionRequest(String text) {
        showProgressBarLoadingStartStopLayout(true);
        JSONObject data = new JSONObject();
        try {
            data.put("lat", pangoData.getUserLat());
            data.put("lng", pangoData.getUserLon());
            data.put("code", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.SEND_PROMOTION, data, this));
    }

	/**
	 * Posts the parking share to the user's feed. Without the publish permission it asks for it
	 * and marks the share pending, so statusCallback publishes again; with it, the message gets
	 * the city in place of "locationName" and the result shows a toast or a success dialog.
	 */
	private void publishStory() {
		Session session = Session.getActiveSession();
		progressDialogShareSettings = new ProgressDialog(getActivity());
		progressDialogShareSettings.setMessage("Sending");
		try {
			// A failure to show the spinner is ignored, so the share still runs.
			progressDialogShareSettings.show();
		} catch (Exception e) {
		}
		progressDialogShareSettings.setCancelable(false);
		if (session != null) {

			List<String> permissions = session.getPermissions();
			if (!permissions.containsAll(PERMISSIONS)) {
				progressDialogShareSettings.dismiss();
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			} else {

				Bundle postParams = new Bundle();
				postParams.putString("name", "Pango");
				String msg = getString(R.string.fb_share_msg_parking_details);
				msg = msg.replace("locationName", pangoData.getUserCurrentParking().getParkingLocation().getCityName());
				postParams.putString("message", msg);
				postParams.putString("link", getResources().getString(R.string.fb_share_pango_url));

				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {

						try {
							progressDialogShareSettings.dismiss();
						} catch (Exception e) {
						}
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {

							DisplayShareDialogSuccess();
						}
					}
				};
				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}

		}

	}

	/**
	 * Publishes at once if the session is open; otherwise it remembers the share, then opens a
	 * session for publishing or opens the active session.
	 */
	public void shareOnFacebook() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			publishStory();
		} else {
			this.isFromShareButton = true;
			if (!session.isOpened() && !session.isClosed()) {
				session.openForPublish(new Session.OpenRequest(this).setPermissions(PERMISSIONS).setCallback(statusCallback));
			} else {
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		}
	}

	/**
	 * Starts a parking for a given car, city and zone or space once the map exists, retrying every
	 * 200 ms. A String as the first zone parameter is a space to check; an Integer is a zone id,
	 * which is set and then confirmed.
	 */
	void startParkingWithParams(final CarStatus status, final int cityID, final Object... zoneParams) {
		Runnable startParking = new Runnable() {
			@Override
			public void run() {
				if (map == null) {
					mHandler.postDelayed(this, 200);
				} else {
					// A filter that always returns true cancels every queued request, including
					// the parking poll.
					queue.cancelAll(new RequestQueue.RequestFilter() {

						@Override
						public boolean apply(com.android.volley.Request<?> request) {
							return true;
						}
					});
					// Car first, then the city without its zone dialog, because the zones are
					// loaded below with their own listener.
					setCarStatus(status);
					City city = pangoData.getCityByID(cityID);
					setCity(city, false);
					showProgressBarLoadingStartStopLayout(true);
					queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_ZONES_ONLY, null,
							new VolleyService.VolleyServiceListener() {
						@Override
						public void onServiceSuccess(VolleyService.Services service, String response) {
							Type collectionType = new TypeToken<ArrayList<Zone>>() {
							}.getType();
							ArrayList<Zone> zones = gson.fromJson(response, collectionType);
							pangoData.setCurrentZones(zones);
							if (zoneParams[0] instanceof String) {
								Zone space = new Zone();
								space.name = zoneParams[0].toString();
								space.isSpace = true;
								lastSpaceId = space.name;
								checkSpaceParkingType(space);
							} else {
								setZone(pangoData.getZoneByID((Integer) zoneParams[0]));
								isParking = status.isParked();
								showConfirmationStartStopDialog();
							}

						}

						@Override
						public void onServiceError(VolleyService.Services service, VolleyError error) {
							showProgressBarLoadingStartStopLayout(false);
							RestError restError = RestError.getRestErrorFromResponse(error, service.name());
							pangoRestErrorHandler.handlePangoRestError(restError, false);
						}
					}));
				}
			}
		};
		mHandler.postDelayed(startParking, 200);
	}

	/**
	 * Stops the given car's parking once the map exists; types 4 and 5 go through the repark
	 * dialog, and others through the confirmation.
	 */
	void stopCurrentParking(final CarStatus status) {
		Runnable stopParking = new Runnable() {
			@Override
			public void run() {
				if (map == null) {
					mHandler.postDelayed(this, 200);
				} else {
					setCarStatus(status);
					isParking = status.isParked();
					if (status.getParkingType() != 4 && status.getParkingType() != 5)
						showConfirmationStartStopDialog();
					else
						layoutReparkListener.onClick(null);
				}
			}
		};
		mHandler.postDelayed(stopParking, 200);
	}

	/**
	 * Replies are dropped once the fragment is detached.
	 */
	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		if (getActivity() == null)
			return;

		Log.i(TAG, service.name() + " finished successfully");
		switch (service) {
		case PUT_START_PARKING_MESSAGE:
			showProgressBarLoadingStartStopLayout(false);
			// The reply text, with its quotes stripped, is the start confirmation message.
			showConfirmationDialog(false, StringUtils.stripQuotes(response));
			break;

		// Marks the get-my-car request as sent on both the list entry and the current parking,
		// then redraws the controls in the request-received state.
		case GET_VALET_GET_MY_CAR:
			CarStatus carStatus = new CarStatus(pangoData.getUserCurrentParking());
			carStatus.setGet_my_car_request_sent(true);
			pangoData.updateUserParkingStatusList(carStatus);
			pangoData.getUserCurrentParking().setGet_my_car_request_sent(true);
			disableStartStopParking();
			switchLayoutStartStopMode();
			break;

		// Reads getParkingInfoResult.carsStatus; on a JSONException the list stays empty and is
		// stored as is.
		case GET_PARKING:
			ArrayList<CarStatus> parkings = new ArrayList<CarStatus>();
			Type collectionType = new TypeToken<ArrayList<CarStatus>>() {
			}.getType();
			try {
				JSONObject jsonObject = new JSONObject(response);
				jsonObject = jsonObject.getJSONObject("getParkingInfoResult");
				JSONArray array = jsonObject.getJSONArray("carsStatus");
				parkings = gson.fromJson(array.toString(), collectionType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pangoData.setCarStatus(parkings);
			onUpdateParkingStatusSuccess();
			break;

		case GET_LINE_TO_DRAW:
			// Plain-text error replies only release the line request flag.
			if (response.contains("Please submit valid GET request") || response.equals("Error processing request")
					|| response.equals("No closest city found")) {
				addLinesToMapfinish = true;
				return;
			}
			ArrayList<LineDraw> lineDraws = new ArrayList<LineDraw>();
			try {
				JsonParser parser = new JsonParser();
				JsonArray jArray = parser.parse(response).getAsJsonArray();
				// An empty array means no lines, and the flag is released.
				if (jArray.size() == 0) {
					addLinesToMapfinish = true;
					return;
				}
				for (JsonElement obj : jArray) {
					LineDraw lineDraw = gson.fromJson(obj, LineDraw.class);
					lineDraws.add(lineDraw);
				}
				pangoData.setLineDrawsFromServer(lineDraws);
				addLineToMap();
			} catch (Exception e) {
				addLinesToMapfinish = true;
				return;
			}

			break;

		// An unreadable city list is reported through onServiceError.
		case GET_CITIES_ONLY:
			try {
				showProgressBarLoadingStartStopLayout(false);
				collectionType = new TypeToken<ArrayList<City>>() {
				}.getType();
				ArrayList<City> cities = gson.fromJson(response, collectionType);
				pangoData.setCities(cities);
				showMessages();
			} catch (Exception e) {
				// An unreadable reply is reported as a failed request.
				onServiceError(service, new ParseError(e));
			}
			break;

		// Two or more zones open the dialog, one is picked automatically, and zero does nothing.
		case GET_ZONES_ONLY:
			ArrayList<Zone> zones;
			try {
				collectionType = new TypeToken<ArrayList<Zone>>() {
				}.getType();
				zones = gson.fromJson(response, collectionType);
			} catch (Exception e) {
				onServiceError(service, new ParseError(e));
				return;
			}
			reduceSpacesZones(zones);
			pangoData.setCurrentZones(zones);
			pangoData.setCurrentSpace(null);
			lastSpaceId = null;
			showProgressBarLoadingStartStopLayout(false);
			if (zones.size() > 1) {
				showZoneDialog();
			} else if (zones.size() == 1) {
				setZone(zones.get(0));
			}

			break;

		// The flag is set first, so the setZone below skips the space dialog; the reply is stored
		// as the current space, and a new space zone named after lastSpaceId is applied.
		case CHECK_PARKING_LOCATION:
			notShowAgainPopUp = true;
			showProgressBarLoadingStartStopLayout(false);
			Zone multiSpaceParkedZone = null;
			try {
				multiSpaceParkedZone = gson.fromJson(response, Zone.class);
			} catch (Exception e) {
				return;
			}
			Zone currentZone = new Zone();
			currentZone.parkingType = multiSpaceParkedZone.parkingType;
			currentZone.name = lastSpaceId;
			currentZone.isSpace = true;
			pangoData.setCurrentSpace(multiSpaceParkedZone);
			// Type 4 also takes the limit, minimum and step for the pretime picker.
			if (StringUtils.getIntParkingType(currentZone.parkingType) == 4) {
				currentZone.parkingLimit = multiSpaceParkedZone.parkingLimit;
				currentZone.parkingLimitMin = multiSpaceParkedZone.parkingLimitMin;
				currentZone.parkingLimitStep = multiSpaceParkedZone.parkingLimitStep;
			}
			setZone(currentZone);
			break;

		case GET_VALIDATION_CODE:
			showProgressBarLoadingStartStopLayout(false);
			String validationMessage = StringUtils.stripQuotes(response);
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name, validationMessage, true, R.string.ok).show();
			break;

		case SEND_PROMOTION:
			showProgressBarLoadingStartStopLayout(false);
			String promotionMessage = StringUtils.stripQuotes(response);
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name, promotionMessage, true, R.string.ok).show();
			break;

		// The reply becomes the current parking and updates the status list before the layout
		// switches.
		case PUT_START_PARKING_SPACE:
			try {
				carStatus = gson.fromJson(response, CarStatus.class);
				pangoData.setUserCurrentParking(new CarStatus(carStatus));
				pangoData.updateUserParkingStatusList(carStatus);
				onStartParkingSuccess();
			} catch (Exception e) {
				// An unreadable reply or a failed step is reported as a failed request.
				onServiceError(service, new ParseError(e));
			}
			break;

		case PUT_STOP_PARKING_SPACE:
			try {
				carStatus = gson.fromJson(response, CarStatus.class);
				pangoData.setUserCurrentParking(new CarStatus(carStatus));
				// The user's balance is updated here, so the summary dialog sees the new value.
				pangoData.getPangoUser().setBalance(carStatus.getBalance());
				pangoData.updateUserParkingStatusList(carStatus);
				onStopParkingSuccess();
			} catch (Exception e) {
				onServiceError(service, new ParseError(e));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Walks backward so removals do not shift unvisited entries, keeping only the last BY_SPACE
	 * zone: [A(space), B, C(space)] becomes [B, C(space)]. The zone hint follows whether any space
	 * remains.
	 */
	private void reduceSpacesZones(ArrayList<Zone> zones) {
		// keep only one space zone (the last one in the list), remove the other space zones
		boolean spaceFind = false;
		for (int i = zones.size() - 1; i >= 0; i--) {
			if (zones.get(i).parkingType.equals("BY_SPACE")) {
				if (spaceFind)
					zones.remove(i);
				else
					spaceFind = true;
			}
		}

		textZone.setHint(spaceFind ? R.string.parking_control_space_hint : R.string.parking_control_zone_hint);
	}

	/**
	 * Codes 233 on start and 232 on stop refresh the status instead of showing an error; other
	 * start or stop failures show the handler and re-enable the button. GET_PARKING only logs, and
	 * GET_LINE_TO_DRAW only releases its flag.
	 */
	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
		switch (service) {
		case GET_PARKING:
			Log.e(TAG, "GET_PARKING error: " + error.getMessage());
			break;
		case PUT_START_PARKING_MESSAGE:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;
		case GET_ZONES_ONLY:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;
		case GET_CITIES_ONLY:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;
		case CHECK_PARKING_LOCATION:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;

		case GET_VALET_GET_MY_CAR:
			// Valet failures show the raw error as a short toast.
			Toast.makeText(getActivity(), " VALET_GET_MY_CAR error: " + error, Toast.LENGTH_SHORT).show();
			break;

		case PUT_START_PARKING_SPACE:
			if (restError.getErrorCode() == 233)
				updateParkingDataOnParkingError(233);
			else {
				pangoRestErrorHandler.handlePangoRestError(restError, false);
				enableStartStopParking();
			}
			showProgressBarLoadingStartStopLayout(false);
			break;
		case PUT_STOP_PARKING_SPACE:
			if (restError.getErrorCode() == 232)
				updateParkingDataOnParkingError(232);
			else {
				pangoRestErrorHandler.handlePangoRestError(restError, false);
				enableStartStopParking();
			}
			showProgressBarLoadingStartStopLayout(false);
			break;

		case GET_VALIDATION_CODE:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;

		case SEND_PROMOTION:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(restError, false);
			break;
		case GET_LINE_TO_DRAW:
			addLinesToMapfinish = true;
			break;

		default:
			break;
		}

	}
}
