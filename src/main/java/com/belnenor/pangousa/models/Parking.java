/*
 * Models one parking session, either parsed from a server JSON object or built empty and filled
 * through setters. The JSON constructor requires every key it reads, converts the textual parking
 * type to an int through StringUtils, and parses the nested location into a ParkingLocation. Start
 * and end times are kept as strings of seconds and returned as strings of milliseconds.
 */
package com.belnenor.pangousa.models;

import com.belnenor.pangousa.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking {

    /**
     * Named values for the int parkingType field.
     */
    public static final int ON_STREET = 0;
    public static final int OFF_STREET = 1;
    public static final int VALET = 2;
    public static final int PRETIME = 4;
    public static final int SPACE_PRETIME = 5;
    public static final int SPACE_ON_STREET = 6;
    private String carId;
    private boolean isParking;
    private String parkingStartTime;
    private String parkingEndTime;
    private String parkingTime;
    private ParkingLocation location;
    private double charge;
    private String currencySymbol;
    private int parkingType;
    private long lastModified;
    private String informationDescription;
    private String informationImageUrl;
    private boolean validationCodeEnabled;
    private boolean valetRequestSent;
    
    /**
     * Each getX call throws JSONException when its key is missing or cannot be converted, so one
     * absent field aborts the whole construction. valetRequestSent is not read here and stays
     * false.
     */
    public Parking(JSONObject j) throws JSONException{
    	carId = j.getString("carId");
    	isParking = j.getBoolean("isParking");
    	parkingStartTime = j.getString("parkingStartTime");
    	parkingEndTime = j.getString("parkingEndTime");
    	parkingTime = j.getString("parkingTime");
    	// The cast throws ClassCastException if "location" is not a JSON object. ParkingLocation
    	// handles its own missing keys by leaving those fields at defaults, and it never reads a
    	// space number.
    	location = new ParkingLocation((JSONObject)j.get("location"));
    	charge = j.getDouble("charge");
    	currencySymbol = j.getString("currencySymbol");
    	parkingType = StringUtils.getIntParkingType(j.getString("parkingType"));
    	lastModified = j.getLong("lastModified");
    	informationDescription = j.getString("informationDescription");
    	informationImageUrl = j.getString("informationImageUrl");
    	validationCodeEnabled = j.getBoolean("validationCodeEnabled");
    }
    
    /**
     * Creates an empty location so getLocation returns non-null. The time strings stay null, so
     * the time getters throw NumberFormatException until setters supply numeric text.
     */
    public Parking(){
    	location = new ParkingLocation();
    }
    
	public String getCarId() {
		return carId;
	}
	public void setCarId(String carId) {
		this.carId = carId;
	}
	public boolean isParking() {
		return isParking;
	}
	public void setParking(boolean isParking) {
		this.isParking = isParking;
	}

	public String getParkingStartTime() {
        // Converts seconds to milliseconds, so a stored "90" yields "90000". The multiplication is
        // done in long, so second counts beyond the int range do not overflow.
        long milis = Long.parseLong(parkingStartTime) * 1000L;
		return milis + "";
	}
	public void setParkingStartTime(String parkingStartTime) {
		this.parkingStartTime = parkingStartTime;
	}
	public String getParkingEndTime() {
        long milis = Long.parseLong(parkingEndTime) * 1000L;
		return milis + "";
	}
	public void setParkingEndTime(String parkingEndTime) {
		this.parkingEndTime = parkingEndTime;
	}
	public String getParkingTime() {
		return parkingTime;
	}
	public void setParkingTime(String parkingTime) {
		this.parkingTime = parkingTime;
	}
	public ParkingLocation getLocation() {
		return location;
	}
	public void setLocation(ParkingLocation location) {
		this.location = location;
	}
	public double getCharge() {
		return charge;
	}
	public void setCharge(double charge) {
		this.charge = charge;
	}
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public int getParkingType() {
		return parkingType;
	}
	public void setParkingType(int parkingType) {
		this.parkingType = parkingType;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public String getInformationDescription() {
		return informationDescription;
	}
	public void setInformationDescription(String informationDescription) {
		this.informationDescription = informationDescription;
	}

	public String getInformationImageUrl() {
		return informationImageUrl;
	}
	public void setInformationImageUrl(String informationImageUrl) {
		this.informationImageUrl = informationImageUrl;
	}
	public boolean isValidationCodeEnabled() {
		return validationCodeEnabled;
	}
	public void setValidationCodeEnabled(boolean validationCodeEnabled) {
		this.validationCodeEnabled = validationCodeEnabled;
	}
	public boolean isValetRequestSent() {
		return valetRequestSent;
	}
	public void setValetRequestSent(boolean valetRequestSent) {
		this.valetRequestSent = valetRequestSent;
	}

}
