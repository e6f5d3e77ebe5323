/*
 * Read-only record: the fields have no setters, so values come only from deserialization, and
 * Serializable lets it travel in an Intent or Bundle.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * A gate of an off-street zone, filled by Gson from a zone's barriers list. type is "Entry" or
 * "Exit".
 */
public class Barrier implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String description;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
