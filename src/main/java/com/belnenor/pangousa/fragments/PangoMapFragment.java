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

/**
 * The fragment itself is the listener for data sync, Play Services connection, location updates,
 * camera moves and Volley responses, so all of these callbacks share the state below.
 */
public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL_PARKING_STATUS = 60000L;

	/**
	 * int product widened to long: 1000 * 5 = 5000 ms. The fastest interval below uses the same
	 * factors, so both are 5000 ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int MIN_DISTANCE_TO_UPDATE_LOCATION_METERS = 10;

	// Fast ceiling of update intervals, used when app is visible
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;

	private static final String MAP_TAG = "my map";
	static final int MAP_ZOOM = 16;

	/**
	 * Arrays.asList gives a fixed-size list; adding a permission means editing this literal, since
	 * add() throws UnsupportedOperationException.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	private SupportMapFragment mapFragment;

	private MobileAppTracker mobileAppTracker;

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	// A request to connect to Location Services
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;

	private Marker myLocationMarker;

	public static final String TAG_ANIMATIONS = "ViewProperty";

	/**
	 * Static and starting at 0, so it keeps its last value across fragment instances until
	 * reassigned.
	 */
	static int layout_menu_parko_width = 0;

	private static final String TAG = PangoMapFragment.class
			.getSimpleName();

	private Button btnSearchBestParkings;
	private Button btn_updateDetails;

	private SharedPreferences prefs;
	/**
	 * Final with no initializer here, so every constructor must assign it exactly once or the
	 * class does not compile.
	 */
	private final String SHARED_PREFS_KEY_USER_LAST_CAR;

	private Gson gson;

	private PangoData pangoData;

	private RestErrorHandler pangoRestErrorHandler;

	/**
	 * Each array holds two ints. These are static, so all instances of the fragment read and
	 * overwrite the same arrays.
	 */
	static int[] locationBtnSelectCar = new int[2];
	static int[] locationBtnSelectCity = new int[2];
	static int[] locationBtnSelectZone = new int[2];
	static int[] locationBtnSelectValidation = new int[2];
	static int[] locationBtnSelectRepark = new int[2];

	/**
	 * Static like the arrays above; 0 until assigned.
	 */
	static int initiallayout_testWidth = 0;
	static int initialBUTTONWidth = 0;
	static int[] locationImgDummy = new int[2];
	/**
	 * Static reference shared by the whole class; it stays null until assigned and keeps pointing
	 * at the last assigned fragment.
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
	private int lastCityID;
	private int lastZoneID;
	private String lastCar;

	private Polygon polygon;

	private Map<String, BestParkingGarage> mapMarkerGarages;
	private ArrayList<BestParkingGarage> bestParkingGarages;
	private ArrayList<BestParkingGarage> allBestParkingGarages;
	private boolean isInitBestParkingFromServer;

	private LayoutInflater mInflater;

	private View view;
	private ViewAnimator viewAnimator;
	Animation fadeOut;

	private boolean isCarReady;
	private boolean isCityReady;
	private boolean isZoneReady;

	private GoogleMap map;

	private int ZoneCode;

	private String strCarID;
	private String strCityName;
	private String strZoneName;
	private String strZoneGateName;

	private boolean isLocationParamsInitialized;

	private LatLng latLngUserUpdatedLocation;

	private ActionBar actionBar;

	private ImageView imgView_open_start_selection_navigator_mode;

	public boolean isInLegend;

	private RelativeLayout legendParkoLines;
	private Button btn_OpenCloseParkoLegend;
	private boolean shouldOpenlegendParkoLines = false;
	private boolean disableOnLocationChanged = false;

	private boolean isDrawUserLocationMarkerFirstTime;

	// Facebook SDK stuff
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private UiLifecycleHelper uiHelper;
	private boolean pendingPublishReauthorization = false;
	private Zone ZoneTest = null;
	private RelativeLayout LayoutStartStop;
	private boolean isLayoutStartStopEnabled;

	// Layout animations
	private boolean isButtonExpanded;
	private boolean isAddMarkersDirty;

	private boolean isFirstTimeLoadingAnimation;

	private RelativeLayout layoutSelectCar;
	private RelativeLayout layoutSelectCity;
	private RelativeLayout layoutSelectZone;
	private RelativeLayout layoutValidation;
	private LinearLayout layout_test;
	private RelativeLayout layoutRepark;
	// a building that has gate for parking cars
	private boolean isOffStreetParkingWithGate;

	private Context appContext;
	private ArrayList<Barrier> zoneEntryBarriers;
	private ArrayList<Barrier> zoneExitBarriers;

	LocationManager locationManager;

	// for progress bar on map
	private RelativeLayout layout_progress_bar_map;

	private boolean isValidationCodeEnteredSuccessfully; // true if code
															// entering
															// succeeded
	private String lastSpaceId;

	// for the Dialog
	private Dialog selctionDialog;

	private RequestQueue queue;

	// flag for car is parking
	private boolean isParking;

	private LatLng latLngLastCameraPosition;

	private ImageView stopParkingImg;

	private RelativeLayout layout_navigator_mode;
	private TextView textView_show_parking_mode;

	private MainActivity mainActivity;

	private DataSynchronizer dataSynchronizer;

	private ImageView button_show_price_on_map;
	private boolean showPriceOnMap;
	private boolean showPriceOnMaplastSavedValue;
	/**
	 * Starts true, unlike the other flags here, which default to false.
	 */
	private boolean isButtonShowPricesCheked = true;

	private Button btn_time_arrival;// for arrival set time
	private Button btn_time_departure;
	private Button btn_date_arrival;
	private Button btn_date_departure;

	private TimePickerFragment arrivalFragmentTimePicker;
	private TimePickerFragment departurefragmentTimePicker;
	private DatePickerFragment arrivalFragmentDatePicker;// for arrival set
	// date
	private DatePickerFragment departurefragmentDatePicker;

	private int[] dateValues;
	private int[] dateValuesDeparture;
	private int[] timeValues;
	private int[] timeValuesDeparture;

	private boolean isFromParkingError;// for re-check parking if this is update
										// current parking status after parking
										// error
	private boolean addLinesToMapfinish = true;// avoids handling the draw lines
												// command twice

	private TwoSideChronometer chronometerParking;

	private long startClickedTime;
	private long confirmationClickedTime;
	private boolean notShowAgainPopUp;
	private ImageView imgViewOpenCloseControls;
	private boolean isControlsLayoutOpen;
	// progress dialog for finish loading share fb "settings" (Story and
	// parameters)
	private ProgressDialog progressDialogShareSettings;
	private RelativeLayout layout_gradient;
	private boolean isFromShareButton;
	private boolean isFromSwitchLayout;
	private View.OnClickListener layoutReparkListener;
	private Handler mHandler;
	private int pretimeDuration;

	/**
	 * Facebook StatusCallback class *
	 */

	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Facebook session state changes land here; the story is published only when one of the
		 * two request flags is set.
		 */
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Cleared before publishing so a later status callback does not publish again for the
			// same pending request; this branch only runs on a token update, not on a plain open.
			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
			}
			
			// Checked independently of the block above, so any opened state publishes once for a
			// share-button request and then clears the flag.
			if(isFromShareButton
					&& state.isOpened()) {
				isFromShareButton = false;
				publishStory();
			}
		}
	}

	private Runnable runnableObtainMap;
	 
	private Runnable runnableUpdateParkingStatus;

	private ImageView testCenterStartStop;

}
