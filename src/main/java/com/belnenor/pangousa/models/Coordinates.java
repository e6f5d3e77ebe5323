/*
 * Holds one latitude and longitude pair as plain doubles, set only by deserialization, and makes a
 * fresh map LatLng on request.
 */
package com.belnenor.pangousa.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One corner of a zone polygon. The LatLng is built on each call, since LatLng is not
 * Serializable.
 */
public class Coordinates implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
}
