package com.belnenor.pangousa.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtil {

	/**
	 * Despite the names, these are durations in milliseconds: one minute is 60000, one hour
	 * 3600000, one second 1000.
	 */
	public static final int MINUTES_IN_MIL = 60 * 1000;
	public static final int HOURS_IN_MIL = MINUTES_IN_MIL * 60;
	public static final int SECONDS_IN_MIL = 1000;

	/**
	 * Create a String including the given date and time.
	 */
	public static String getFormatedBestParkingArrivalDeparture(int year, int month, int dayOfMonth, int hourOfday, int minuteOfHour){
		// Joda months run from 1 to 12. The value is built in the default time zone.
		DateTime dateTime = new DateTime(year, month, dayOfMonth, hourOfday, minuteOfHour);
		return dateTime.toString("yyyy-MM-dd'T'HH:mm");
	}

	/**
	 * Create a String including the date and time.
	 */
	public static String getFormatedBestParkingArrivalDeparture(DateTime dateTime){
		return dateTime.toString("yyyy-MM-dd'T'HH:mm");		
	}

	/*
	 * This function checks if the beginning date-time (String) is before the end date-time (String).
	 */
	public static boolean isBestParkingArrivalDepartureLegal(String beginningDateTimeString , String endDateTimeString){
		// Both strings must match this pattern exactly, or parse throws IllegalArgumentException.
		// Equal times return false.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm");
		DateTime beginningDateTime = DateTime.parse(beginningDateTimeString, fmt);
		DateTime endDateTime = DateTime.parse(endDateTimeString, fmt);
		return beginningDateTime.isBefore(endDateTime);
	}

	/*
	 * This function receives a time string in format HH:mm:ss or mm:ss and
	 * returns a long number representing the value in milliseconds.
	 */
	public static long parseLongFromStringFormat(String timeString){

		// Null or empty input yields 0 instead of an exception.
		if ((timeString == null) || (timeString!= null && timeString.length() == 0)) return 0L;

		String hoursParsedString; 
		String minutesParsedString;
		String secondsParsedString;
		String str = timeString;
		long hours = 0L;

		// Exactly two colons means HH:mm:ss. Anything else is read as mm:ss. With no colon,
		// substring(0, -1) throws, and with three or more, the seconds part fails Long.parseLong.
		int colonCount = countColons(timeString.toCharArray());
		if (colonCount == 2) {
			hoursParsedString = new String(str.substring(0, str.indexOf(":")));
			str = new String(str.substring(str.indexOf(":") + 1));
			hours = Long.parseLong(hoursParsedString);
		}

		minutesParsedString = new String(str.substring(0, str.indexOf(":")));
		secondsParsedString = new String(str.substring(str.indexOf(":") + 1));

		long minutes = Long.parseLong(minutesParsedString);
		long seconds = Long.parseLong(secondsParsedString);

		// The int constants are promoted to long, so large hours do not overflow. Example:
		// "01:02:03" gives 3600000 + 120000 + 3000 = 3723000.
		return hours * HOURS_IN_MIL + minutes *MINUTES_IN_MIL + seconds* SECONDS_IN_MIL;
	}

	/*
	 * This function receives a char array and return the number of ':' chars. 
	 */
	private static int countColons(char[] timeChars) {
		int counter = 0;
		for (int i = 0; i< timeChars.length;i++){
			if(timeChars[i] == ':' ){
				counter++;
			}
		}
		return counter;
	}

	/**
	 * This function calculates the difference between the current time
	 * and the time of the specified start parking time (in this case the
	 * parking start time is in epoch format).
	 * 
	 * @param parkingStartTime - is in epoch format and is considered as 
	 * the parking start time - in UTC format.
	 * @return - the difference between the right now and the parking start time.
	 */	
	public static long getValidLocalParkingTime(String parkingStartTime){

		// Must be decimal epoch milliseconds, or NumberFormatException is thrown.
		long startTime =  (Long.parseLong(parkingStartTime));

		DateTime parkingStartTimeUTC = new DateTime (startTime,DateTimeZone.UTC);
		
		final DateTime currentTimeLocal = new DateTime(DateTimeZone.UTC);
		
		long parkingStartTimeLocalMillis = parkingStartTimeUTC.getMillis();
		long currentTimeMillis = currentTimeLocal.getMillis();
		// This is the absolute difference, so a start time in the future also gives a positive
		// value.
		long timeDiff = currentTimeMillis >= parkingStartTimeLocalMillis ? currentTimeMillis - parkingStartTimeLocalMillis :
			parkingStartTimeLocalMillis - currentTimeMillis;

		return timeDiff;
	}	

	/**
	 * Getting a date already in epoch numbers (as long) 
	 * and parsing it to be essentially readable by the user.
	 * @param epochDate
	 * @return String
	 */
	public static String getStringLocalDateFromEpoch(long epochDate) {
		
		// A null locale makes Joda use the default locale. The date is printed in the default time
		// zone.
		DateTimeFormatter dtfWithLocale=DateTimeFormat.shortDate().withLocale(null);
		return dtfWithLocale.print(epochDate);
	}
}
