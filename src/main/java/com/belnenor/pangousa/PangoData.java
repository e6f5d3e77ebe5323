/*
 * Holds the app's process-wide state in one lazily created instance. That state covers device and
 * version details read from the platform at construction, server results such as cities, zones,
 * cars and garages, and values the user chose. Callers get it through getInstance or replace it
 * with setInstance. Because it is Serializable, a stored copy can be restored that way, with the
 * map polylines and line draws left null because they are transient. Setting the car status list
 * re-splits it into parked and non-parked lists, and the zone, city and car lookups scan whichever
 * lists were last set.
 */
package com.belnenor.pangousa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.Polyline;
import com.belnenor.pangousa.models.Barrier;
import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.Country;
import com.belnenor.pangousa.models.DriverInfo;
import com.belnenor.pangousa.models.InboxItem;
import com.belnenor.pangousa.models.LineDraw;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.ParkingHistory;
import com.belnenor.pangousa.models.PushMessage;
import com.belnenor.pangousa.models.State;
import com.belnenor.pangousa.models.SysInfo;
import com.belnenor.pangousa.models.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 
 * Helper class contains all result(s) from API functions and data stored by the
 * user
 * 
 */
public class PangoData implements Serializable {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private final String TAG = PangoData.class.getSimpleName();

	/**
	 * The single shared instance; it stays null until the first getInstance call creates it or
	 * setInstance assigns one.
	 */
	private static PangoData theInstance = null;

	private int registrationStatus;
	private String deviceID; // Device's id
	private transient List<Polyline> polylines; // drawn on the map: not saved, nor are the line draws below
	private String versionName; // app version name
	private String registrationID; // Push registration id for this device
	private ArrayList<PushMessage> pushMessages;

	/**
	 * Coordinates are kept as strings; these "0" defaults go together with isDefaultLocation
	 * starting as true.
	 */
	private String userLon = "0", userLat = "0"; // user's location LatLng
	private String bestParkingLon = "0", bestParkingLat = "0"; // best parking location

	private ArrayList<CarStatus> userParkingStatus; // User parking cars

	private CarStatus userCurrentParking; // User current parking
	private ArrayList<ParkingHistory> userParkingHistory; // User parking
															// history
	private SysInfo sysInfo; // system info retrieved
	private DriverInfo driverInfo; // User's driver information
	/**
	 * Null or empty means unset; the getters then compute defaults instead of returning these
	 * fields.
	 */
	private String bestParkingArrival, bestParkingDeparture; // user in time and
																// user out time
																// yyyy-mm-ddThh:mm
	private ArrayList<BestParkingGarage> bestParkingGarages = new ArrayList<BestParkingGarage>(); // Facilities
																									// from
																									// best
																									// Parking


	private ArrayList<City> cities = new ArrayList<City>(); // Cities
	private String validationCode;

	private ArrayList<InboxItem> inboxItems; // inbox items

	private int requestedTimeValetGetMyCar; // Requested time to get user car
	
	
	private ArrayList<Country> countries; // list of countries retrieved
	private ArrayList<State> states;
	/**
	 * The master car list behind both getUserParkingStatus and getCarStatus; the setters re-split
	 * it into the parked and non-parked lists below, so those two are derived and rebuilt from
	 * this one.
	 */
	private ArrayList<CarStatus> carStatus = new ArrayList<CarStatus>();
	

	private ArrayList<CarStatus> userParkingCarStatus; // list of parking cars filtered from user Parking Status
	private ArrayList<CarStatus> userNonParkingcarStatus; // list of non parking cars filtered from user Parking Status
	
	private PangoUser pangoUser;
	
	/* facebook related data */
	private String firstNameFB;
	private String lastNameFB;
	private String emailFB;
	
	private String latLngNortHeast;
	private String latLngSouthWest;

	/**
	 * Keyed by LineDraw id; null until setLineDraws runs and again after deserialization, so
	 * addLineDraw must only be called after setLineDraws.
	 */
	private transient HashMap<Integer,LineDraw> lineDraws;
	private transient ArrayList<LineDraw> lineDrawsFromServer;

	private City currentCity;
	private ArrayList<Zone> currentZones = new ArrayList<Zone>();

	private boolean isDefaultLocation = true; // until the first real fix replaces the "0" coordinates
	private Zone currentSpace;

	/**
	 * Reads the application context from MainApplication.instance, which must already be set when
	 * getInstance first runs. The device id is the telephony id when that is non-null, otherwise
	 * the secure ANDROID_ID setting.
	 */
	private PangoData() {
		Context context = MainApplication.instance.getApplicationContext();
		bestParkingGarages = new ArrayList<BestParkingGarage>();
		// retrieve device id
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager.getDeviceId() != null) {
			deviceID = tManager.getDeviceId();
		} else {
			deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// If the package lookup fails, the error is only logged and versionName stays null.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error NameNotFoundException @ PangoData(Context context)");
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls return
	 * that same object until setInstance replaces it.
	 */
	public synchronized static PangoData getInstance() {
		if (theInstance == null) {
			theInstance = new PangoData();
		}
		return theInstance;
	}

	/**
	 * Replaces the shared instance, for example with a deserialized copy; in that case its
	 * transient map fields are null until they are set again.
	 */
	public static void setInstance(PangoData pango) {
		theInstance = pango;
	}

	

	/**
	 * Rebuilds both derived lists from scratch on each call, putting each entry into the parked or
	 * non-parked list according to isParked. Each added entry is a new CarStatus built from the
	 * original, not the same reference. Example: three cars with two parked give lists of size 2
	 * and 1.
	 */
	private void sortParkingCarsStatus() {

		userParkingCarStatus = new ArrayList<CarStatus>();
		userNonParkingcarStatus = new ArrayList<CarStatus>();
		
		for (CarStatus carStatus : this.carStatus) {
			if (carStatus.isParked())
				userParkingCarStatus.add(new CarStatus(carStatus));
			else
				userNonParkingcarStatus.add(new CarStatus(carStatus));
		}
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public ArrayList<BestParkingGarage> getBestParkingGarages() {
		return bestParkingGarages;
	}

	public void setBestParkingGarages(ArrayList<BestParkingGarage> bestParkingGarages) {
		this.bestParkingGarages = bestParkingGarages;
	}

	public String getUserLon() {
		return userLon;
	}

	public void setUserLon(String userLon) {
		this.userLon = userLon;
	}

	public String getUserLat() {
		return userLat;
	}

	public void setUserLat(String userLat) {
		this.userLat = userLat;
	}

	/**
	 * An unset arrival is not stored. Each call formats the current local time to the minute, so
	 * two calls can return different values across a minute boundary.
	 */
	public String getBestParkingArrival() {

		/*
		 * default arrival date time format is yyyy-mm-ddThh:mm 
		 * without seconds
		 */

		if (this.bestParkingArrival == null
				|| this.bestParkingArrival != null && this.bestParkingArrival.length() == 0)
			return new DateTime().toString("yyyy-MM-dd'T'HH:mm");
		

		
		return this.bestParkingArrival;
	}

	public void setBestParkingArrival(String bestParkingArrival) {
		this.bestParkingArrival = bestParkingArrival;
	}

	/**
	 * Adds three hours to getBestParkingArrival, so when the arrival is also unset the default is
	 * three hours from now. For example, an arrival of 22:30 gives 01:30, with DateTime rolling
	 * the date over to the next day.
	 */
	public String getBestParkingDeparture() {

		/*
		 * default departure date time format is
		 * yyyy-mm-ddThh:mm. departure date is by default 3 hours after arrival
		 */

		// return the default date if it is null
		
		if (this.bestParkingDeparture == null || this.bestParkingDeparture != null
				&& this.bestParkingDeparture.length() == 0){			
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm"); 
			// dateTime is 3 hours after arrival date
			DateTime dateTime =  DateTime.parse(getBestParkingArrival(),formatter).plusHours(3);
			
			// return dateTime
			return dateTime.toString("yyyy-MM-dd'T'HH:mm");
		}else{
			return this.bestParkingDeparture;
		}		
	}

	public void setBestParkingDeparture(String bestParkingDeparture) {
		this.bestParkingDeparture = bestParkingDeparture;
	}



	public int getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(int registrationStatus) {
		this.registrationStatus = registrationStatus;
	}

	public ArrayList<City> getCities() {
		return cities;
	}

	public void setCities(ArrayList<City> cities) {
		this.cities = cities;
	}

	/**
	 * Returns carStatus itself, the same list that getCarStatus returns.
	 */
	public ArrayList<CarStatus> getUserParkingStatus() {
		return carStatus;
	}

	/**
	 * Unlike setCarStatus, this does not turn a null argument into an empty list, so the split
	 * that follows needs a non-null list.
	 */
	public void setUserParkingStatus(ArrayList<CarStatus> userParkingStatus) {

		this.carStatus = userParkingStatus;
		sortParkingCarsStatus();
	}

	public ArrayList<ParkingHistory> getUserParkingHistory() {
		return userParkingHistory;
	}

	public void setUserParkingHistory(ArrayList<ParkingHistory> userParkingHistory) {
		this.userParkingHistory = userParkingHistory;
	}

	public SysInfo getSysInfo() {
		return sysInfo;
	}

	public void setSysInfo(SysInfo sysInfo) {
		this.sysInfo = sysInfo;
	}

	public DriverInfo getDriverInfo() {
		return driverInfo;
	}

	public void setDriverInfo(DriverInfo driverInfo) {
		this.driverInfo = driverInfo;
	}

	public ArrayList<CarStatus> getUserParkingCars() {
		return userParkingCarStatus;
	}

	/**
	 * Overwrites the derived parked list directly. The next setCarStatus, setUserParkingStatus or
	 * updateUserParkingStatusList call rebuilds it from carStatus and drops this value; the same
	 * holds for the non-parked setter below.
	 */
	public void setUserParkingCars(ArrayList<CarStatus> userParkingCars) {
		this.userParkingCarStatus = userParkingCars;
	}

	public ArrayList<CarStatus> getUserNonParkingCars() {
		return userNonParkingcarStatus;
	}

	public void setUserNonParkingCars(ArrayList<CarStatus> userNonParkingCars) {
		this.userNonParkingcarStatus = userNonParkingCars;
	}

	public CarStatus getUserCurrentParking() {
		return userCurrentParking;
	}

	public void setUserCurrentParking(CarStatus currentParking) {
		this.userCurrentParking = currentParking;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getRegistrationID() {
		return registrationID;
	}

	public void setRegistrationID(String registrationID) {
		this.registrationID = registrationID;
	}

	public ArrayList<PushMessage> getPushMessages() {
		return pushMessages;
	}

	public void setPushMessages(ArrayList<PushMessage> pushMessages) {
		this.pushMessages = pushMessages;
	}

	public ArrayList<InboxItem> getInboxItems() {
		return inboxItems;
	}

	public void setInboxItems(ArrayList<InboxItem> inboxItems) {
		this.inboxItems = inboxItems;
	}

	public String getBestParkingLon() {
		return bestParkingLon;
	}

	public void setBestParkingLon(String bestParkingLon) {
		this.bestParkingLon = bestParkingLon;
	}

	public String getBestParkingLat() {
		return bestParkingLat;
	}

	public void setBestParkingLat(String bestParkingLat) {
		this.bestParkingLat = bestParkingLat;
	}

	/**
	 * Searches only currentZones and uses the first zone whose code matches. With no match, both
	 * lists stay empty and an empty list is returned. Example: a zone with barriers of types Exit,
	 * Entry and Main yields one exit and two entries.
	 */
	public ArrayList<Barrier> getBarriersByZone(int zoneID, boolean isEntry) {
		ArrayList<Barrier> entryBarriers = new ArrayList<Barrier>(), exitsBarriers = new ArrayList<Barrier>();

		for (Zone zone : currentZones) {
			if (zone.code == zoneID) {
				sortBarriers(entryBarriers, exitsBarriers, zone.barriers);
				break;
			}
		}

		return isEntry ? entryBarriers : exitsBarriers;
	}

	/**
	 * Only an exact, case-sensitive "Exit" counts as an exit; every other type goes into the entry
	 * list.
	 */
	private void sortBarriers(ArrayList<Barrier> entryBarriers, ArrayList<Barrier> exitsBarriers,
			ArrayList<Barrier> barriers) {
		for (Barrier barrier : barriers) {
			if (barrier.getType().equals("Exit"))
				exitsBarriers.add(barrier);
			else
				entryBarriers.add(barrier);
		}

	}

	/**
	 * Linear search of carStatus for the first matching car number; returns null when none
	 * matches.
	 */
	public CarStatus getParkingByCarID(String carID) {
		CarStatus result = null;
		for (CarStatus carStatus : carStatus) {
			if (carStatus.getCar_no().equals(carID)) {
				result = carStatus;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first zone in currentZones with this code, or null when there is none.
	 */
	public Zone getZoneByID(int zoneID) {
		Zone zone = null;
		for (Zone z : currentZones) {
			if (zoneID == z.code) {
				zone = z;
				break;
			}
		}
		return zone;
	}

	/**
	 * Same first-match scan, over cities by id; returns null when absent.
	 */
	public City getCityByID(int id) {

		City city = null;
		for (City ci : cities) {
			if (ci.id == id) {
				city = ci;
				break;
			}
		}
		return city;
	}

	/**
	 * Replaces the first entry whose car number matches. A car with no match is not appended, so
	 * the list keeps its size. The split is redone either way so the parked and non-parked lists
	 * reflect the current list.
	 */
	public void updateUserParkingStatusList(CarStatus car) {

		boolean found = false;
		
		CarStatus tempCar;
		for (int i = 0; i < carStatus.size() && !found; i++) {
			tempCar = carStatus.get(i);
			if (tempCar.getCar_no().equals(car.getCar_no())){
				found = true;
				this.carStatus.set(i, car);
			}				
		}
		
		sortParkingCarsStatus();
		
	}
	
	/**
	 * Reports empty when either the system info or the city list is null. cities starts as an
	 * empty list, so an empty but non-null list still counts as loaded.
	 */
	public boolean isEmpty() {

		if (sysInfo == null || cities == null)
			return true;
		
		return false;
	}

	public int getRequestedTimeValetGetMyCar() {
		return requestedTimeValetGetMyCar;
	}

	public void setRequestedTimeValetGetMyCar(int requestedTimeValetGetMyCar) {
		this.requestedTimeValetGetMyCar = requestedTimeValetGetMyCar;
	}

	public ArrayList<Country> getCountries() {
		return countries;
	}

	public void setCountries(ArrayList<Country> countries) {
		this.countries = countries;
	}

	public ArrayList<State> getStates() {
		return states;
	}

	public void setStates(ArrayList<State> states) {
		this.states = states;
	}

	public PangoUser getPangoUser() {
		return pangoUser;
	}

	public void setPangoUser(PangoUser pangoUser) {
		this.pangoUser = pangoUser;
	}

	public ArrayList<CarStatus> getCarStatus() {
		return carStatus;
	}

	/**
	 * A null argument becomes an empty list, so the split that follows and later lookups always
	 * have a list to iterate.
	 */
	public void setCarStatus(ArrayList<CarStatus> carStatus) {

		if (carStatus == null)
			this.carStatus = new ArrayList<CarStatus>();
		else
			this.carStatus = carStatus;
		
		sortParkingCarsStatus();
	}

	public String getFirstNameFB() {
		return firstNameFB;
	}

	public void setFirstNameFB(String firstNameFB) {
		this.firstNameFB = firstNameFB;
	}

	public String getLastNameFB() {
		return lastNameFB;
	}

	public void setLastNameFB(String lastNameFB) {
		this.lastNameFB = lastNameFB;
	}

	public String getEmailFB() {
		return emailFB;
	}

	public void setEmailFB(String emailFB) {
		this.emailFB = emailFB;
	}

	public String getLatLngNortHeast() {
		return latLngNortHeast;
	}

	public void setLatLngNortHeast(String latLngNortHeast) {
		this.latLngNortHeast = latLngNortHeast;
	}

	public String getLatLngSouthWest() {
		return latLngSouthWest;
	}

	public void setLatLngSouthWest(String latLngSouthWest) {
		this.latLngSouthWest = latLngSouthWest;
	}

	public HashMap<Integer, LineDraw> getLineDraws() {
		return lineDraws;
	}

	/**
	 * Builds a fresh map and discards earlier entries. When ids repeat in the input, addLineDraw
	 * keeps the first LineDraw with that id.
	 */
	public void setLineDraws(ArrayList<LineDraw> lineDrawsTemp) {
		this.lineDraws = new HashMap<Integer,LineDraw>();
		for (int i = 0; i < lineDrawsTemp.size(); i++) {
			addLineDraw(lineDrawsTemp.get(i));
		}
	}

	/**
	 * Ignores a LineDraw whose id is already present instead of overwriting it.
	 */
	public void addLineDraw(LineDraw l) {
		if(!lineDraws.containsKey(l.getId()))
			lineDraws.put(l.getId(), l);
	}
	
	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void setPolylines(List<Polyline> polylines) {
		this.polylines = polylines;
	}

	public ArrayList<LineDraw> getLineDrawsFromServer() {
		return lineDrawsFromServer;
	}

	public void setLineDrawsFromServer(ArrayList<LineDraw> lineDrawsFromServer) {
		this.lineDrawsFromServer = lineDrawsFromServer; 
	}

	public City getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(City currentCity) {
		this.currentCity = currentCity;
	}

	public ArrayList<Zone> getCurrentZones() {
		return currentZones;
	}

	/**
	 * Replaces the list that getBarriersByZone and getZoneByID scan; those scans need a non-null
	 * list.
	 */
	public void setCurrentZones(ArrayList<Zone> currentZones) {
		this.currentZones = currentZones;
	}

	/**
	 * Prints raw fields rather than the getters' defaults, so an unset arrival shows as null.
	 * currentCity, currentZones, currentSpace and isDefaultLocation are left out.
	 */
	@Override
	public String toString() {
		return "PangoData [TAG=" + TAG + ", registrationStatus=" + registrationStatus + ", deviceID=" + deviceID
				+ ", polylines=" + polylines + ", versionName=" + versionName + ", registrationID=" + registrationID
				+ ", pushMessages=" + pushMessages + ", userLon=" + userLon + ", userLat=" + userLat
				+ ", bestParkingLon=" + bestParkingLon + ", bestParkingLat=" + bestParkingLat + ", userParkingStatus="
				+ userParkingStatus + ", userCurrentParking=" + userCurrentParking + ", userParkingHistory="
				+ userParkingHistory + ", sysInfo=" + sysInfo + ", driverInfo=" + driverInfo + ", bestParkingArrival="
				+ bestParkingArrival + ", bestParkingDeparture=" + bestParkingDeparture + ", bestParkingGarages="
				+ bestParkingGarages + ", cities=" + cities + ", validationCode=" + validationCode + ", inboxItems="
				+ inboxItems + ", requestedTimeValetGetMyCar=" + requestedTimeValetGetMyCar + ", countries=" + countries
				+ ", states=" + states + ", carStatus=" + carStatus + ", userParkingCarStatus=" + userParkingCarStatus
				+ ", userNonParkingcarStatus=" + userNonParkingcarStatus + ", pangoUser=" + pangoUser + ", firstNameFB="
				+ firstNameFB + ", lastNameFB=" + lastNameFB + ", emailFB=" + emailFB + ", latLngNortHeast="
				+ latLngNortHeast + ", latLngSouthWest=" + latLngSouthWest + ", lineDraws=" + lineDraws
				+ ", lineDrawsFromServer=" + lineDrawsFromServer + "]";
	}

	public Zone getCurrentSpace() {
		return currentSpace;
	}

	public void setCurrentSpace(Zone currentSpace) {
		this.currentSpace = currentSpace;
	}

	/**
	 * Nothing in setUserLat or setUserLon changes this flag; callers must call setDefaultLocation
	 * themselves.
	 */
	public boolean isDefaultLocation() {
		return isDefaultLocation;
	}

	public void setDefaultLocation(boolean isDefaultLocation) {
		this.isDefaultLocation = isDefaultLocation;
	}

}
