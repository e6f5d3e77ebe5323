/*
 * Serializable city, zone and space descriptor for a parking place. It can be built from explicit
 * values, a JSON object, defaults, or a copy of another instance.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingLocation implements Serializable{

	private static final long serialVersionUID = 1L;
	private int cityId;
	private String cityName;
	private int zoneId;
	private String zoneName;
	private String space_number;

	public ParkingLocation(int cityId, String cityName, int zoneId,	String zoneName, String space_number) {
		this.cityId = cityId;
		this.cityName = cityName;
		this.zoneId = zoneId;
		this.zoneName = zoneName;
		this.space_number = space_number;
	}
	
	/**
	 * Reads the keys in the order cityId, cityName, zoneId, zoneName. The first missing or
	 * mistyped key prints a stack trace and stops reading; fields already read are kept and later
	 * ones stay at 0 or null. space_number is never taken from JSON and stays null.
	 */
	public ParkingLocation(JSONObject j){
		try {
			this.cityId = j.getInt("cityId");
			this.cityName = j.getString("cityName");
			this.zoneId = j.getInt("zoneId");
			this.zoneName = j.getString("zoneName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets zero ids and empty names; space_number is left null.
	 */
	public ParkingLocation(){
		cityId = 0;
		zoneId = 0;
		zoneName = "";
		cityName = "";
	}

	/**
	 * Copies all five fields, so later setter calls on either object leave the other unchanged. A
	 * null argument throws NullPointerException.
	 */
	public ParkingLocation(ParkingLocation pl){
		this.cityId = pl.cityId;
		this.cityName = pl.cityName;
		this.zoneId = pl.zoneId;
		this.zoneName = pl.zoneName;
		this.space_number = pl.space_number;
	}

	public int getCityId() {
		return cityId;

	}

	public void setCityId(int cityId) {

		this.cityId = cityId;

	}

	public String getCityName() {

		return cityName;

	}

	public void setCityName(String cityName) {

		this.cityName = cityName;

	}

	public int getZoneId() {

		return zoneId;

	}

	public void setZoneId(int zoneId) {

		this.zoneId = zoneId;

	}

	public String getZoneName() {

		return zoneName;

	}

	public void setZoneName(String zoneName) {

		this.zoneName = zoneName;

	}

	public String getSpace_number() {
		return space_number;
	}

	public void setSpace_number(String sn) {
		this.space_number = sn;
	}

	@Override

	public String toString() {

		return "ParkingLocation [cityId=" + cityId + ", cityName=" + cityName

		+ ", zoneId=" + zoneId + ", zoneName=" + zoneName + ", space_number=" + space_number + "]";

	}

}
