/*
 * Read-only record. The points are nested Double lists, so callers index each inner list and unbox
 * its two entries.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A street segment from the parko lines service. Each coordinate is a {latitude, longitude} pair
 * and probability is the chance, 0 to 100, of a free space.
 */
public class LineDraw implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int probability;
	private ArrayList<ArrayList<Double>> coordinates;

	public int getId() {
		return id;
	}

	public int getProbability() {
		return probability;
	}

	public ArrayList<ArrayList<Double>> getCoordinates() {
		return coordinates;
	}
}
