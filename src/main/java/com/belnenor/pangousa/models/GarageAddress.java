/*
 * Mutable street and city pair. The copy constructor gives a separate object that an edit can
 * change without touching the original.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * Street and city of a garage. Both start as "".
 */
public class GarageAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String street = "";
	private String city = "";

	public GarageAddress() {
		super();
	}

	/**
	 * Copies both fields from other, which must not be null.
	 */
	public GarageAddress(GarageAddress other) {
		this.street = other.street;
		this.city = other.city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
