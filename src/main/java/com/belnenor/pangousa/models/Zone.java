/*
 * Describes one zone as serializable public fields, including its position, parking limits and a
 * polygon of points, with a toString for logging.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Zone implements Serializable{
	private static final long serialVersionUID = 1L;
		public String name;
		public int code;
		/**
		 * parkingType and polygon start non-null (empty string, empty list) while barriers stays
		 * null until assigned, so callers must check barriers but can iterate polygon directly.
		 */
		public String parkingType = "";
		public double longtitude;
		public double latitude;
		public ArrayList<Barrier> barriers;
		public int parkingLimit;
		public int parkingLimitMin;
		public int parkingLimitStep;
		public int allowSelectMaximum;
		public ArrayList<Coordinates> polygon = new ArrayList<Coordinates>();
		public boolean isSpace;
		
		@Override
		public String toString() {
			return "Zone [name=" + name + ", code=" + code + ", parkingType=" + parkingType + ", longtitude=" + longtitude
					+ ", latitude=" + latitude + ", barriers=" + barriers
					+ ", parkingLimit=" + parkingLimit + ", parkingLimitMin=" + parkingLimitMin + ", parkingLimitStep="
					+ parkingLimitStep + ", polygon=" + polygon + ", isSpace=" + isSpace + "]";
		}
	

		
	}
