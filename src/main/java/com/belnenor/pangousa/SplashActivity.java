/*
 * Decides at launch where the user goes and, for a returning user, reloads the server state before
 * the map opens. A logged-in, activated user triggers a PUT_LOGIN request. Its success stores the
 * user and cars, then a GET_CITIES_ONLY request follows, and that success opens MainActivity. One
 * listener gets both replies, told apart by service, and any error goes to RestErrorHandler.
 */
package com.belnenor.pangousa;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher, where every restart path goes. A user who has not finished logging in or
 * registering goes on to NewRegistrationActivity. A logged-in one is logged in again with the
 * stored credentials; the reply's user and cars, then the cities, go into PangoData before MainActivity opens.
 */
public class SplashActivity extends FragmentActivity implements VolleyService.VolleyServiceListener {

	private PangoData pangoData;
	private RestErrorHandler restErrorHandler;
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(this);
		gson = new Gson();

		// Both must hold, since credentials alone are not enough until the account is activated.
		// Example: a stored user and password with activated false goes to registration.
		if (MainApplication.isLoggedIn() && MainApplication.getBooleanPref(Consts.ACTIVATED_PREF_KEY, false)) {
			createRequestLogIn();
		} else {
			startActivity(new Intent(this, NewRegistrationActivity.class));
			// finish keeps the splash out of the back stack, so Back from the next screen does not
			// return here.
			finish();
		}
	}

	/**
	 * The same body LogInFragment sends.
	 */
	private void createRequestLogIn() {
		JSONObject jsonObject = new JSONObject();
		try {
			// The BASIC default is never used on this path, because isLoggedIn is true only when a
			// FACEBOOK or BASIC type is stored.
			jsonObject.put("loginType", MainApplication.getIntPref(Consts.AUTH_TYPE_PREF_KEY, VolleyService.AuthenticationType.BASIC));
			jsonObject.put("deviceId", pangoData.getDeviceID());
			jsonObject.put("appVer", pangoData.getVersionName());
			jsonObject.put("lat", pangoData.getUserLat());
			jsonObject.put("lng", pangoData.getUserLon());
			jsonObject.put("osVer", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			// A failed put is only logged; the request still goes out without that field.
			e.printStackTrace();
		}
		MainApplication.getRequestQueue().add(
				VolleyService.createVolleyRequest(VolleyService.Services.PUT_LOGIN, jsonObject, this));
	}

	/**
	 * After the login the cities are loaded too, since the map takes its default city from them as
	 * soon as it has the map.
	 */
	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		// The cities reply ends the sequence; a reply from any other service is taken as the login
		// reply.
		if (service == VolleyService.Services.GET_CITIES_ONLY) {
			ArrayList<City> cities = gson.fromJson(response, new TypeToken<ArrayList<City>>() {
			}.getType());
			pangoData.setCities(cities);
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// A parse failure is only logged; the cities are requested anyway, so the user still
		// reaches MainActivity.
		try {
			PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
			pangoData.setPangoUser(pangoUser);
			pangoData.setCarStatus(pangoUser.getCarsStatus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainApplication.getRequestQueue().add(
				VolleyService.createVolleyRequest(VolleyService.Services.GET_CITIES_ONLY, null, this));
	}

	/**
	 * Nothing is left to do here after a failed login, so the handler leaves this screen after its
	 * message.
	 */
	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
		restErrorHandler.handlePangoRestError(restError, true);
	}

	/**
	 * Shows a dialog made elsewhere (the location services error) as a support DialogFragment.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * Held only in memory and returned as is by onCreateDialog; it is not saved with the
		 * fragment's state.
		 */
		private Dialog mDialog;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}
}
