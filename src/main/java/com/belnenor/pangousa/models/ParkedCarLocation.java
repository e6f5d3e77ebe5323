/*
 * Holds where a car was parked: map coordinates as a Google Maps LatLng, a note, a picture file
 * name and a phone number, all null until set. The phone number is read and written through
 * getUserPhoneNumber and setUserPhoneNumber.
 */
package com.belnenor.pangousa.models;

import com.google.android.gms.maps.model.LatLng;

public class ParkedCarLocation{

	private LatLng coordinates;
	private String note;
	private String pictureFile;
	private String phoneNumber;

	public LatLng getCoordinates() {
		return coordinates;
	}
	public void setCoordinates(LatLng coordinates) {
		this.coordinates = coordinates;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getPictureFile() {
		return pictureFile;
	}
	public void setPictureFile(String pictureFile) {
		this.pictureFile = pictureFile;
	}
	public String getUserPhoneNumber() {
		return phoneNumber;
	}
	public void setUserPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
}
