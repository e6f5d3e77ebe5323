/*
 * Static helpers that URL-encode and URL-decode text as UTF-8, convert parking types between
 * names, integer codes and localized labels, trim surrounding quotes, and turn Serializable
 * objects into bytes and back with Java serialization. The methods share no state. The encoding
 * and serialization helpers print failures and return a fallback value instead of throwing.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.util.Log;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.Parking;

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
	 * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". If the charset is rejected, the
	 * caller gets an empty string, not null.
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
	 * If the charset is rejected, the input comes back unchanged, so callers cannot tell a failure
	 * from text that needed no decoding.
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
	 * Null and any unrecognised name, including one in a different letter case, fall back to
	 * ON_STREET.
	 */
	public static int getIntParkingType(String strParkingType){
		int intParkingType = Parking.ON_STREET;
		
		if(strParkingType == null)
			intParkingType = Parking.ON_STREET;
		else if(strParkingType.equals("ON_STREET")) 
			intParkingType = Parking.ON_STREET;
		else if(strParkingType.equals("OFF_STREET")) 
			intParkingType = Parking.OFF_STREET;
		else if(strParkingType.equals("VALET")) 
			intParkingType = Parking.VALET;
		else if(strParkingType.equals("PRETIME")) 
			intParkingType = Parking.PRETIME;
		
		return intParkingType;
	}

	/**
	 * Both ON_STREET codes and both PRETIME codes map to the same street-and-open-lots label. Any
	 * other code yields an empty string.
	 */
	public static String getStringParkingType(int intType, Context ctx){
		String sTypeName = "";
		switch (intType) {
		case Parking.ON_STREET:
		case Parking.SPACE_ON_STREET:
			sTypeName = ctx.getResources().getString(R.string.street_and_open_lots);
			break;
		case Parking.OFF_STREET:
			sTypeName = ctx.getResources().getString(R.string.gated_lots_and_garages);
			break;
		case Parking.VALET:
			sTypeName = ctx.getResources().getString(R.string.valtes);
			break;
		case Parking.PRETIME:
		case Parking.SPACE_PRETIME:
			sTypeName = ctx.getResources().getString(R.string.street_and_open_lots);
			break;
		}
		
		return sTypeName;
	}
	
	/**
	 * Only the first character is checked. When it is a quote, the last character is dropped as
	 * well, whatever it is, so "\"abc\"" gives abc.
	 */
	public static String stripQuotes(String str) {
        if (str.charAt(0) == '"') {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }
	
	/**
	 * Returns null if writing fails, for example when an object in the graph is not serializable.
	 * The flush pushes the stream's buffered data into bo before the bytes are copied.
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
	 * Returns null on any failure, such as bad bytes or an unknown class, so a null result can
	 * also mean that a null object was stored.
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
