/*
 * Holds system-level settings as public fields, mostly numbers, strings and URLs, that callers
 * read and write directly; it is Serializable so it can be stored and restored as a whole. Several
 * switches are kept as int flags: the boolean methods convert them by treating any nonzero value
 * as on, and the one setter converts back to 1 or 0.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.util.Arrays;

public class SysInfo implements Serializable{
	
	/**
	 * With the version fixed at 1, Java serialization keeps reading older stored objects after
	 * fields are added; fields absent from the stream come back as 0, false or null.
	 */
	private static final long serialVersionUID = 1L;
	public int mapDataProvider;
	public int permitsMode; //0 - permits are not activated, 1 - permits are activated.
	public int receiveNotifications; //int boolean var which indicates if we need to receive notifications.

	public boolean AskForStates;
	public int Code;
	public String FAQUrl;
	public String TermsOfServiceURL;
	public String currencySymbol;
	public String CountryCode;
	public String Message;
	public String infoWebsiteUrl;
	public String servicePhoneNumber;
	public String helpDeskPhoneNumber;
	public String couponsUrl;
	public String valetParkingInfoUrl;
	public int valetParkingStepsInterval;
	public int valetParkingStepsCount;
	public String supportEmailAddress;
	public String defaultCountryPrefix;
	public int useNumericKeypad;
	public int[] valetParkingSteps;
	public int parkoMode;
	public int payGarageMode;
	public String paymentURL;
	public int reminderServiceMode;
	public double reminderServicePrice;
	public String reminderServiceURL;
	public double minPrepaidAmount;
	public double maxPrepaidAmount;
	public double stepPrepaid;
	
	public boolean isPermitsMode() {
		// Any nonzero value counts as active, so 2 or -1 return true just like 1.
		return permitsMode != 0;
	}

	public boolean isMapDataProvider() {
		return mapDataProvider != 0;
	}

	public void setMapDataProvider(boolean mapDataProvider) {
		// Writes exactly 1 for true and 0 for false, so isMapDataProvider then returns what was
		// passed in.
		this.mapDataProvider = (mapDataProvider == true ? 1 : 0);
	}
	
	public boolean isReceiveNotifications(){
		return receiveNotifications != 0;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the step values, for example [5, 10], instead of the array's
		// identity hash, and prints null when the array is unset.
		return "SysInfo [mapDataProvider=" + mapDataProvider + ", AskForStates=" + AskForStates + ", Code=" + Code + ", FAQUrl=" + FAQUrl
				+ ", TermsOfServiceURL=" + TermsOfServiceURL + ", currencySymbol=" + currencySymbol + ", CountryCode="
				+ CountryCode + ", Message=" + Message + ", infoWebsiteUrl=" + infoWebsiteUrl + ", servicePhoneNumber="
				+ servicePhoneNumber + ", helpDeskPhoneNumber=" + helpDeskPhoneNumber + ", couponsUrl=" + couponsUrl
				+ ", valetParkingInfoUrl=" + valetParkingInfoUrl + ", valetParkingStepsInterval="
				+ valetParkingStepsInterval + ", valetParkingStepsCount=" + valetParkingStepsCount
				+ ", supportEmailAddress=" + supportEmailAddress + ", defaultCountryPrefix=" + defaultCountryPrefix
				+ ", useNumericKeypad=" + useNumericKeypad + ", valetParkingSteps=" + Arrays.toString(valetParkingSteps) + ", parkoMode=" + parkoMode
				+ ", payGarageMode=" + payGarageMode + ", paymentURL=" + paymentURL + ", reminderServiceMode="
				+ reminderServiceMode + ", reminderServicePrice=" + reminderServicePrice + ", reminderServiceURL=" + reminderServiceURL
				+ ", minPrepaidAmount=" + minPrepaidAmount + ", maxPrepaidAmount=" + maxPrepaidAmount
				+ ", stepPrepaid=" + stepPrepaid + ", receiveNotifications=" + receiveNotifications + "]";
	}
	
}
