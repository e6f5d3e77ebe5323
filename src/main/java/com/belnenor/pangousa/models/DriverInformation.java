/*
 * Read-only record of a driver's name and phone, with the country prefix held apart from the
 * number; NewRegistrationActivity hands it to EditDriverFragment in onDriverSelected.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * A driver on the user's account. The phone is kept without its country prefix.
 */
public class DriverInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String phone;
	private String prefix;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getPrefix() {
		return prefix;
	}
}
