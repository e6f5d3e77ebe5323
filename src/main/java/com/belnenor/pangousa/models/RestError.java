/*
 * Converts a failed Volley request into an app error. The error holds either a server code plus
 * decoded message, or an Android string resource for a generic network error. Only an HTTP 500
 * response reads the Error-Code and Error-Message headers; every other case gets the network error
 * resource.
 */
package com.belnenor.pangousa.models;

import android.util.Log;

import com.android.volley.VolleyError;
import com.belnenor.pangousa.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RestError {

	private static final String TAG = RestError.class.getSimpleName();
	private int errorCode;
	private String errorMsg;
	private int errorMsgResID;

	public RestError(String erroCode, String errorMessage) {

        // A null or non-numeric code becomes -1: "42" gives 42, while "abc" or "99999999999"
        // (beyond int range) gives -1.
        errorCode = erroCode != null && isInteger(erroCode)  ? Integer.parseInt(erroCode) : -1;
        if (errorMessage != null && errorMessage.length() > 0) {
            String msg = "";

            try {

                // The message bytes are taken in ISO-8859-15, rebuilt with the platform default
                // charset, then URL-decoded as UTF-8, so "%20" and "+" become spaces. If a charset
                // is unsupported, msg stays "".
                msg = URLDecoder.decode(new String(errorMessage.getBytes("ISO-8859-15")), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();

            }
            errorMsg = msg;
            errorMsgResID = -1;
        } else {
            errorMsg = "";
            errorMsgResID = R.string.network_error_msg;
        }
	}
	
	public RestError(int errorMsgRID){
		errorCode = -1;
		errorMsg = "";
		errorMsgResID = errorMsgRID;
	}

	public static RestError getRestErrorFromResponse(VolleyError error, String requestTag){
		RestError restError;

		if(error != null && error.networkResponse != null){
			int httpStatusCode = error.networkResponse.statusCode;

			// A missing header reaches the constructor as null, which gives code -1 or the generic
			// message.
			if(httpStatusCode == 500) {
				String erroCode = error.networkResponse.headers.get("Error-Code");
				String errorMessage = error.networkResponse.headers.get("Error-Message");
				restError = new RestError(erroCode, errorMessage);
				Log.e(TAG, "Error on " + requestTag + " *** HTTP status code: " + httpStatusCode + " Error Code:" + erroCode + "Error Msg: " + errorMessage);
			}else{
				restError = new RestError(R.string.network_error_msg);				
				Log.e(TAG, requestTag + " error : " + "HTTP status code: " + httpStatusCode+
					"\n\r" + "msg is:"+ error.getMessage());
			}
		}else{
			Log.e(TAG, requestTag + " error is null or response is null");
			restError = new RestError(R.string.network_error_msg);
		}

		return restError;
	}

	private boolean isInteger(String s) {
		boolean isValidInt;
		try{
			Integer.parseInt(s);
			isValidInt = true;
		}catch(NumberFormatException e){
			isValidInt = false;
		}
		return isValidInt;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getErrorMsgResID() {
		return errorMsgResID;
	}

	public void setErrorMsgResID(int errorMsgResID) {
		this.errorMsgResID = errorMsgResID;
	}
}
