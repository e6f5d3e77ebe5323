/*
 * Serializable record of a past parking session with Parking-like accessors over differently named
 * storage. The car id lives in car_no, the charge in actual_charge, and start and end times are
 * long seconds that the getters return as millisecond strings. It also carries a convenience fee,
 * a car nickname and a parked flag alongside isParking. Fields have package access, so classes in
 * this package can set them without the setters.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

public class ParkingHistory implements Serializable {

	private static final long serialVersionUID = 1L;

    String nickName;
	/**
	 * These defaults keep strings non-null, times and type at zero, and location a fresh empty
	 * ParkingLocation; nickName has no initializer and starts null.
	 */
	String currencySymbol = "";
	String parkingTime = "";
	String car_no = "";
	long end_time = 0;
	long start_time = 0;
	int parkingType = 0;
	ParkingLocation location = new ParkingLocation();
	double actual_charge;
	double convenienceFee;
	long lastModified;
	boolean isParking;
	boolean validationCodeEnabled;
	boolean valetRequestSent;
	/**
	 * Kept separate from isParking; each flag has its own accessors and neither is derived from
	 * the other.
	 */
	boolean parked;

	public String getCarId() {
		return this.car_no;
	}

	public void setCarId(String carId) {
		this.car_no = carId;
	}

	public boolean isParking() {
		return isParking;
	}

	public void setParking(boolean isParking) {
		this.isParking = isParking;
	}

	public void setParkingStartTime(long time) {
		this.start_time = time;
	}

	public String getParkingStartTime() {
		// start_time is a long, so the product is computed in long: 90 seconds gives "90000", and
		// the default 0 gives "0".
		long milis = start_time * 1000;
		return milis + "";
	}

	public String getParkingEndTime() {
		long milis = end_time * 1000;
		return milis + "";
	}

	public void setParkingEndTime(long time) {
		this.end_time = time;
	}

	public String getParkingTime() {
		return this.parkingTime;
	}

	public void setParkingTime(String parkingTime) {
		this.parkingTime = parkingTime;
	}

	public ParkingLocation getLocation() {
		return this.location;
	}

	public void setLocation(ParkingLocation location) {
		this.location = location;
	}

	public double getCharge() {
		return actual_charge;
	}

	public void setCharge(double charge) {
		this.actual_charge = charge;
	}

	public String getCurrencySymbol() {
		return this.currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public int getParkingType() {
		return this.parkingType;
	}

	public void setParkingType(int parkingType) {
		this.parkingType = parkingType;
	}

	public long getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isValidationCodeEnabled() {
		return this.validationCodeEnabled;
	}

	public void setValidationCodeEnabled(boolean validationCodeEnabled) {
		this.validationCodeEnabled = validationCodeEnabled;
	}

	public boolean isValetRequestSent() {
		return this.valetRequestSent;
	}

	public void setValetRequestSent(boolean valetRequestSent) {
		this.valetRequestSent = valetRequestSent;
	}

	public double getConvenienceFee() {
		return convenienceFee;
	}

	public void setConvenienceFee(double convenienceFee) {
		this.convenienceFee = convenienceFee;
	}

    public boolean isParked() {
        return this.parked;
    }

    public void setParked(boolean parked) {
        this.parked = parked;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
