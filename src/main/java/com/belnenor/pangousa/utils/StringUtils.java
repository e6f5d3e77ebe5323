package com.belnenor.pangousa.utils;

import android.content.Context;
import android.util.Log;

import com.belnenor.pangousa.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {
	
	/**
	 * Form-encodes the string (a space becomes '+', other bytes become %XX from UTF-8); returns an
	 * empty string if the charset is unsupported.
	 */
	public static String encodeStringUTF8(String strParam){
		String strResult;
		try {
			strResult = URLEncoder.encode(strParam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			strResult = "";
			e.printStackTrace();
		}
		return strResult;
	}
	
	/**
	 * Returns the input unchanged if the charset is unsupported; a malformed % escape throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String decodeStringUTF8(String strParam){
		try {
			strParam = URLDecoder.decode(strParam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strParam;
	}
	
	/**
	 * Matching is case-sensitive; null and unrecognized names give 0, the same as ON_STREET, and 3
	 * is never returned.
	 */
	public static int getIntParkingType(String strParkingType){
		int intParkingType = 0;
		
		if(strParkingType == null)
			intParkingType = 0;
		else if(strParkingType.equals("ON_STREET")) 
			intParkingType = 0;
		else if(strParkingType.equals("OFF_STREET")) 
			intParkingType = 1;
		else if(strParkingType.equals("VALET")) 
			intParkingType = 2;
		else if(strParkingType.equals("PRETIME")) 
			intParkingType = 4;
		
		return intParkingType;
	}

	/**
	 * Codes 0, 4, 5 and 6 share one label, and any other code gives an empty string.
	 */
	public static String getStringParkingType(int intType, Context ctx){
		String sTypeName = "";
		switch (intType) {
		case 0:
		case 6:
			sTypeName = ctx.getResources().getString(R.string.street_and_open_lots);
			break;
		case 1:
			sTypeName = ctx.getResources().getString(R.string.gated_lots_and_garages);
			break;
		case 2:
			sTypeName = ctx.getResources().getString(R.string.valtes);
			break;
		case 4:
		case 5:
			sTypeName = ctx.getResources().getString(R.string.street_and_open_lots);
			break;
		}
		
		return sTypeName;
	}
	
	/**
	 * Input must be non-empty; a leading quote drops both the first and last characters without
	 * checking the last one.
	 */
	public static String stripQuotes(String str) {
        if (str.charAt(0) == '"') {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }
	
	/**
	 * Returns null if serialization fails, e.g. a non-serializable field.
	 */
	public static byte[] objectToByteArray(Serializable object) {
		Log.e("devlog", "objectToByteArray");
		byte[] b = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);
			so.writeObject(object);
			so.flush();
			b = bo.toByteArray();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Returns null on any read failure; the caller must cast the result.
	 */
	public static Object ByteArrayToObject(byte[] b) {
		Log.e("devlog", "ByteArrayToObject");
		Object retObject = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(b);
			ObjectInputStream si = new ObjectInputStream(bi);
			retObject = si.readObject();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return retObject;
	}
}
