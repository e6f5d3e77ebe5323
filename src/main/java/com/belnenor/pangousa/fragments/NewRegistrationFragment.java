/*
 * Runs the sign-up screen. The Next button checks the e-mail, the two password fields and that the
 * passwords match. It then caches the credentials in preferences and sends a PUT_REGISTER request
 * through the shared Volley queue, with this fragment as listener. On success the reply becomes a
 * PangoUser stored on the PangoData singleton, and the phone-number step is shown; on failure the
 * error is reported and stored user data is cleared. Dependencies are built in onCreate, views in
 * onCreateView and the tracker in onResume, which the success callback relies on.
 */
package com.belnenor.pangousa.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.VolleyService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRegistrationFragment extends SherlockFragment implements
		VolleyService.VolleyServiceListener {

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	private Button nextbtn;
	private EditText editTextCreateUserName, editTextCreatePassword,
			editTextConfirmPassword;
	private ProgressBar ProgressBar_Activation;

	private MobileAppTracker mobileAppTracker;

	private ActionBar actionBar;

	private PangoData pangoData;
	private RestErrorHandler restErrorHandler;
	private RequestQueue queue;
	private Gson gson;
	private Pattern pattern;
	/**
	 * Holds the last match result; only verifyEmail writes or reads it.
	 */
	private Matcher matcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
		gson = new Gson();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_new_registration,
				container, false);

		initUI(v);

		// tutorial screen
		TutorialGenerator.getTutorialForScreen(v, TutorialGenerator.LOGIN_SIGNUP_FIELDS);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tracker is only obtained here, so onServiceSuccess depends on onResume having run
		// before the response arrives.
		mobileAppTracker = MobileAppTracker.getInstance();

		// Sets the install referrer value directly into the MobileAppTracker
		// class
		mobileAppTracker.setReferralSources(getActivity());

		mobileAppTracker.measureSession();

		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		// The action bar stays hidden while this screen is shown; nothing in this fragment shows
		// it again.
		actionBar.hide();
	}

	protected boolean verifyEmail(String userName) {
		// The pattern is recompiled on every call, and matches() needs the whole string to fit, so
		// a leading or trailing space fails.
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(userName);
		return matcher.matches();
	}

	private void initUI(View view) {
		// progressBar
		ProgressBar_Activation = (ProgressBar) view
				.findViewById(R.id.ProgressBar_Activation);

		editTextCreateUserName = (EditText) view
				.findViewById(R.id.EditText_create_userName);

		editTextCreatePassword = (EditText) view
				.findViewById(R.id.EditText_create_password);

		editTextConfirmPassword = (EditText) view
				.findViewById(R.id.EditText_confirm_password);

		nextbtn = (Button) view.findViewById(R.id.next_btn);

		// Every tap reruns the full validation; taps have no effect while a request is pending
		// because setProgressBarVisibility turns clicking off.
		nextbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyPasswordAndTermsOfUse();
			}
		});

	}

	private void verifyPasswordAndTermsOfUse() {

		// Checks run in this order and stop at the first failure; an empty user name never matches
		// the pattern, so it is reported here as a wrong e-mail.
		if (!verifyEmail(editTextCreateUserName.getText().toString())) {
			DisplayWrongEmailDialog();
		} else if (TextUtils.isEmpty(editTextCreateUserName.getText()
				.toString())
				|| TextUtils.isEmpty(editTextCreatePassword.getText()
						.toString())
				|| TextUtils.isEmpty(editTextConfirmPassword.getText()
						.toString())
				|| TextUtils.isEmpty(editTextCreateUserName.getText()
						.toString())) {
			DisplayRegistrationFailedDialog();
		} else if (!editTextCreatePassword
				.getText()
				.toString()
				.equals(editTextConfirmPassword.getText().toString())) {
			// Compared exactly, case-sensitive and untrimmed: "abc" against "abc " opens the
			// passwords dialog.
			DisplayPasswordsDialog();
		} else {
			// cache user details
			MainApplication.SavePreferences("auth_key", VolleyService.AuthenticationType.BASIC);
			MainApplication.SavePreferences("userName",
					editTextCreateUserName.getText().toString());
			MainApplication.SavePreferences("password",
					editTextConfirmPassword.getText().toString());
			createRequestRegister();

		}

	}

	private void DisplayWrongEmailDialog() {
		AlertUtil
				.createCustomDialog(getActivity(),
						R.string.invalid_email_title,
						R.string.invalid_email_msg, true, R.string.retry)
				.show();

	}

	private void DisplayRegistrationFailedDialog() {
		AlertUtil
				.createCustomDialog(getActivity(),
						R.string.registration_failed_title,
						R.string.login_failed_msg, true, R.string.retry)
				.show();

	}

	private void DisplayPasswordsDialog() {
		AlertUtil.createCustomDialog(getActivity(),
				R.string.registration_failed_title, R.string.password_msg,
				true, R.string.retry).show();

	}

	/**
	 * Does nothing when the fragment is detached or hosted by another activity, so a late response
	 * switches no content.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() != null
				&& getActivity() instanceof NewRegistrationActivity) {
			((NewRegistrationActivity) getActivity()).switchContent(fragment,
					tag, true);
		}
	}

	public void createRequestRegister() {
		setProgressBarVisibility(true);

		// The body carries login type, device id, app version and Android release; a JSONException
		// only prints a trace, and the request is still sent with the fields already put.
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("loginType",
					MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC));
			jsonObject.put("deviceId", pangoData.getDeviceID());
			jsonObject.put("appVer", pangoData.getVersionName());
			jsonObject.put("osVer", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.PUT_REGISTER, jsonObject, this));
	}

	private void setProgressBarVisibility(boolean visible) {
		// While pending, the Next button is disabled and the spinner shown; both service callbacks
		// reset this.
		nextbtn.setClickable(!visible);
		ProgressBar_Activation.setVisibility(visible ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		setProgressBarVisibility(false);

		mobileAppTracker.measureAction("Successful signup");

		try {
			// Any exception while parsing or storing the user is printed and swallowed, leaving
			// the user on this screen with the spinner already hidden.
			PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
			// The e-mail is set from the user name field, replacing any value parsed from the
			// reply.
			pangoUser.setEmail(editTextCreateUserName.getText().toString());
			pangoData.setPangoUser(pangoUser);

			PhoneNumberFragment phoneNumgerFragment = new PhoneNumberFragment();
			switchFragment(phoneNumgerFragment, PhoneNumberFragment.class
					.getSimpleName());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		setProgressBarVisibility(false);
		// The Volley error is wrapped with the service name and handed to the handler before
		// stored data is cleared.
		RestError restError = RestError.getRestErrorFromResponse(error,
				service.name());
		restErrorHandler.handlePangoRestError(restError, false);

		// registration failed, so clear all stored user data
		MainApplication.logout();
	}

}
