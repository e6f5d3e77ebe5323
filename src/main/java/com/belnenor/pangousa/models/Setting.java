/*
 * Read-only string pair with no setters or constructor, so both values come only from
 * deserialization.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * One user setting as the server sends it: key k and value v ("1" on, "0" off).
 */
public class Setting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String k;
	private String v;

	public String getK() {
		return k;
	}

	public String getV() {
		return v;
	}
}
