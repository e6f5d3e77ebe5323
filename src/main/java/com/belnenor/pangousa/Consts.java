/*
 * Holds shared preference keys, service URL templates and fixed request settings used across the
 * app.
 */
package com.belnenor.pangousa;

public class Consts {

	/**
	 * Not final, so other code may reassign the preferences file name.
	 */
	public static String SHARED_PREFERENCES_NAME = "pangoPrefs";

	public static final String SHARED_PREFS_KEY_USER_PHONE_NUMBER = "user_phone_key";

	public static final String AUTH_TOKEN_PREF_KEY = "auth_token";
	public static final String AUTH_TYPE_PREF_KEY = "auth_key";
	public static final String MOCK_BESTPARKING_WITH_ARR_DEP = "http://www.bestparking.com/data_api/xmlgarages_simplified_v2.php?lon=-122.4167&lat=37.7833&num=200&arr=2013-05-22T08:00&dep=2013-05-22T19:00";
	/**
	 * The <LON> and <LAT> tokens are filled by plain string substitution in DataSynchronizer, and
	 * BEST_PARKING_ARR_DEP_ADDITION is then appended.
	 */
	public static final String URL_BEST_PARKING_BASE = "http://garages.parking-app.example/garagesapi/api/BestParking/GetData?lon=<LON>&lat=<LAT>";
	/**
	 * Asks for a fixed count of 50 garages.
	 */
	public static final String BEST_PARKING_ARR_DEP_ADDITION = "&arr=<ARR>&dep=<DEP>&num=50";
	public static final String BEST_PARKING_USER_NAME = "BEST_PARKING_USER";
	public static final String BEST_PARKING_PASSWORD = "BEST_PARKING_PASSWORD";
	/**
	 * SimpleDateFormat pattern with minute precision and a literal T between date and time.
	 */
	public static final String BEST_PARKING_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm";
	private static final int GARAGE_NUM = 50;

	/**
	 * Has no initializer, so it is null until assigned.
	 */
	public static String URL_MOBYDOM_BASE;

	public static final String URL_PUSH_BASE = "http://www.appmaker.example/Apps/basics/Registration/";

	public static final String USER_PREF_KEY = "userName";
	public static final String PASSWORD_PREF_KEY = "password";

	public static final String ACTIVATED_PREF_KEY = "isActivated";
	public static final String PAYPAL_CONFIRMATION_PREF_KEY = "paypal_conf";
	public static final String SMS_SENT_PREF_KEY = "isSmsSent";
	public static final String GCM_SENDER_ID = "GCM_SENDER_ID";

	public static final String APPLICATION_ID_FOR_FB = "FACEBOOK_APP_ID";
	public static String SHOW_REGISTRATION_DIALOG_PREF = "showRegistrationDialog";

}
