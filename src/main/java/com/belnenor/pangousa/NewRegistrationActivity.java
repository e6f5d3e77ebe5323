/*
 * Shows the login and registration screens one at a time in a single frame, and runs Facebook
 * sign-in for them. switchContent swaps the frame's fragment and tags it with its simple class
 * name, so it can be found again; the vehicle and driver callbacks push edit screens on the back
 * stack. A Facebook attempt opens the active session, and onActivityResult hands the login
 * screen's result back to it. statusCallback then stores the token, fetches the user and calls
 * into the LoginChooserFragment it finds by tag.
 */
package com.belnenor.pangousa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belnenor.pangousa.fragments.EditDriverFragment;
import com.belnenor.pangousa.fragments.EditVehiclesFragment;
import com.belnenor.pangousa.fragments.LoginChooserFragment;
import com.belnenor.pangousa.fragments.LoginStartFragment;
import com.belnenor.pangousa.interfaces.PangoGlobalEventListener;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.DriverInformation;
import com.belnenor.pangousa.utils.AlertUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the login and registration fragments, starting on LoginStartFragment, and signs in with
 * Facebook for LoginChooserFragment.
 */
public class NewRegistrationActivity extends SherlockFragmentActivity implements PangoGlobalEventListener {

	/**
	 * Asked for on both sign-up and sign-in; statusCallback reads the user's email property.
	 */
	private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_registration);
		// Only on a fresh start: after a recreation the fragment manager restores the fragment
		// that was shown, and replacing it here would drop that state.
		if (savedInstanceState == null) {
			switchContent(new LoginStartFragment(), LoginStartFragment.class.getSimpleName(), false);
		}
	}

	/**
	 * Callers pass the fragment's simple class name as the tag, and statusCallback relies on this
	 * to find LoginChooserFragment. With addToBackStack, Back returns to the fragment being
	 * replaced.
	 */
	public void switchContent(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.registration_content_frame, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook session finish its login screen.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Sign up and sign in open the same session. Which request follows is read from the sign-up
	 * argument of the LoginChooserFragment that asked.
	 */
	@Override
	public void onAttemptRegisterFacebook() {
		// The true argument lets the SDK show its own login screen, whose result comes back
		// through onActivityResult.
		Session.openActiveSession(this, true, FACEBOOK_PERMISSIONS, statusCallback);
	}

	@Override
	public void onAttemptLoginFacebook() {
		Session.openActiveSession(this, true, FACEBOOK_PERMISSIONS, statusCallback);
	}

	@Override
	public void onVehicleSelected(CarStatus carStatus) {
		EditVehiclesFragment editVehicleFragment = new EditVehiclesFragment();
		editVehicleFragment.setCarStatus(carStatus);
		switchContent(editVehicleFragment, EditVehiclesFragment.class.getSimpleName(), true);
	}

	@Override
	public void onDriverSelected(DriverInformation driverInformation) {
		EditDriverFragment editDriverFragment = new EditDriverFragment();
		editDriverFragment.setDriverInformation(driverInformation);
		switchContent(editDriverFragment, EditDriverFragment.class.getSimpleName(), true);
	}

	/**
	 * Once the session opens, its token becomes the "auth_token" preference, the user's names and
	 * e-mail go into PangoData, and LoginChooserFragment sends the register or login request.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback runs on every state change; only OPENED continues, so the opening,
			// closed and failed states, and any exception, end here.
			if (state != SessionState.OPENED) {
				return;
			}
			// The token is stored before the me request, so it is already in the preferences when
			// LoginChooserFragment builds its request.
			MainApplication.SavePreferences(Consts.AUTH_TOKEN_PREF_KEY, session.getAccessToken());
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					// A null user means the Graph request gave no user; the token saved above
					// stays stored.
					if (user == null) {
						AlertUtil.createCustomDialog(NewRegistrationActivity.this, R.string.login_failed_title,
								R.string.facebook_login_failed, true, R.string.ok).show();
						return;
					}
					PangoData pangoData = PangoData.getInstance();
					pangoData.setFirstNameFB(user.getFirstName());
					pangoData.setLastNameFB(user.getLastName());
					pangoData.setEmailFB((String) user.getProperty("email"));

					// If no fragment has this tag, the names are still stored but no request is
					// sent.
					LoginChooserFragment loginChooserFragment = (LoginChooserFragment) getSupportFragmentManager()
							.findFragmentByTag(LoginChooserFragment.class.getSimpleName());
					if (loginChooserFragment != null) {
						// A missing SIGN_UP_EXTRA reads as false and leads to the login request.
						if (loginChooserFragment.getArguments().getBoolean(LoginChooserFragment.SIGN_UP_EXTRA)) {
							loginChooserFragment.createRequestRegister();
						} else {
							loginChooserFragment.createRequestLogIn();
						}
					}
				}
			}).executeAsync();
		}
	};
}
