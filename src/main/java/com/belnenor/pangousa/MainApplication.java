/*
 * Runs once per process before any activity, and sets up what the rest of the app reaches
 * statically: the instance used as a context, the base URL constant and the single Volley request
 * queue. Every preference helper opens the default SharedPreferences of that instance, so none of
 * them may run before onCreate. isLoggedIn uses the stored auth type to decide which other stored
 * values must be non-empty. logout removes those same keys in one commit and then clears the user
 * and cars held in PangoData.
 */
package com.belnenor.pangousa;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belnenor.pangousa.utils.VolleyService;

/**
 * The application: holds the one Volley queue and reads and writes the preferences in the
 * default SharedPreferences, the same store LogInFragment and ChangePasswordFragment read.
 */
public class MainApplication extends Application {

	/**
	 * Null until onCreate runs; every preference helper passes it as the context.
	 */
	public static MainApplication instance;

	private static RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, since PangoData and VolleyService take their context from it.
		instance = this;
		// Copied from a string resource into the shared constant at start, before the queue or any
		// request exists.
		Consts.URL_MOBYDOM_BASE = getString(R.string.url_mobydom_base);
		requestQueue = Volley.newRequestQueue(this);
		// The parking reminder listens for driving from the app's start on (a boot starts the app too).
		startService(new Intent(this, ActivityRecognitionService.class));
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * All three setters use commit, which writes synchronously, so a read right after the call
	 * already sees the value.
	 */
	public static void SavePreferences(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putString(key, value).commit();
	}

	public static void SavePreferences(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean(key, value).commit();
	}

	public static void SavePreferences(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putInt(key, value).commit();
	}

	public static int getIntPref(String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(instance).getInt(key, defValue);
	}

	public static String getStringPref(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(instance).getString(key, defValue);
	}

	public static boolean getBooleanPref(String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean(key, defValue);
	}

	/**
	 * True when the stored credentials can sign a request: a Facebook token, or a user name and
	 * password for Basic.
	 */
	public static boolean isLoggedIn() {
		// A missing auth type reads as NONE and falls to the default branch, giving false.
		// Example: type BASIC with a stored user name but an empty password also gives false.
		switch (getIntPref(Consts.AUTH_TYPE_PREF_KEY, VolleyService.AuthenticationType.NONE)) {
		case VolleyService.AuthenticationType.FACEBOOK:
			return !TextUtils.isEmpty(getStringPref(Consts.AUTH_TOKEN_PREF_KEY, ""));
		case VolleyService.AuthenticationType.BASIC:
			return !TextUtils.isEmpty(getStringPref(Consts.USER_PREF_KEY, ""))
					&& !TextUtils.isEmpty(getStringPref(Consts.PASSWORD_PREF_KEY, ""));
		default:
			return false;
		}
	}

	/**
	 * Drops the credentials and the registration state, and the user held in PangoData. The
	 * "remember_*" values stay, as they only prefill the login form.
	 */
	public static void logout() {
		// All keys go through one editor and one commit, so they are removed together.
		PreferenceManager.getDefaultSharedPreferences(instance).edit()
				.remove(Consts.AUTH_TYPE_PREF_KEY)
				.remove(Consts.AUTH_TOKEN_PREF_KEY)
				.remove(Consts.USER_PREF_KEY)
				.remove(Consts.PASSWORD_PREF_KEY)
				.remove("newPassword")
				.remove(Consts.ACTIVATED_PREF_KEY)
				.remove(Consts.SMS_SENT_PREF_KEY)
				.commit();
		PangoData pangoData = PangoData.getInstance();
		pangoData.setPangoUser(null);
		pangoData.setCarStatus(null);
	}
}
