/*
 * Walks the flows that start from the login start screen: sign up by e-mail, phone and code, sign
 * in, forgotten password, log out and Facebook. Before each test the server is started and the
 * splash runs with no login stored by the test. Helpers store the activity the harness follows to
 * after each step, because a step can move the app to another screen and later lookups must use
 * the current one. typeCode fills the four one-digit verification fields. sendPhone repeats the
 * sign-up path up to a sent phone number for the tests that start from there.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.server.RegistrationRoutes;
import com.belnenor.pangousa.utils.VolleyService;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 6, each job from the login start screen: sign up, sign in, forgot password, log out, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Reassigned after steps that can change the screen.
	 */
	private Activity activity;

	@Before
	public void start() throws Exception {
		AppHarness.server();
		activity = AppHarness.run(SplashActivity.class);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Keeps the activity from follow, so that a move to another screen is tracked.
		activity = AppHarness.follow(activity);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private boolean shows(String text) {
		return AppHarness.texts(activity).contains(text);
	}

	private void ok() throws Exception {
		((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity = AppHarness.follow(activity);
	}

	private void typeCode(String code) throws Exception {
		// The fields are filled in order, one character each. A code shorter than four characters
		// makes substring throw.
		int[] fields = {R.id.editText_validationCode1, R.id.editText_validationCode2, R.id.editText_validationCode3, R.id.editText_validationCode4};
		for (int i = 0; i < 4; i++)
			type(fields[i], code.substring(i, i + 1));
		// Followed once, after all four fields are set, the point where the full code is in.
		activity = AppHarness.follow(activity);
	}

	private void openForm(int chooser) throws Exception {
		// The chooser button is tapped first, then the e-mail option.
		click(chooser);
		click(R.id.btn_sign_with_mail);
	}

	@Test
	public void signUpWithEmailPhoneAndCodeEndsOnMainScreen() throws Exception {
		// Where the app stands before a location fix: the map's default city.
		PangoData.getInstance().setUserLat("34.0522");
		PangoData.getInstance().setUserLon("-118.2437");
		openForm(R.id.sign_up_button);
		type(R.id.EditText_create_userName, "new@example.com");
		type(R.id.EditText_create_password, "secret1");
		type(R.id.EditText_confirm_password, "secret1");
		click(R.id.next_btn);
		// The phone prefix starts at "+1".
		assertEquals("+1", ((TextView) activity.findViewById(R.id.button_stateNumber)).getText().toString());
		click(R.id.button_stateNumber);
		((ListView) AppHarness.dialog().findViewById(R.id.listview_countries)).performItemClick(null, 1, 1);
		// The second country row, at position 1, sets "+52".
		assertEquals("+52", ((TextView) activity.findViewById(R.id.button_stateNumber)).getText().toString());
		type(R.id.editText_phoneNumber, "5512345678");
		click(R.id.btn_send_phoneNumber);
		ok();
		((CheckBox) activity.findViewById(R.id.CheckBox_terms_of_use)).setChecked(true);
		// Codes are kept under the prefix and the number joined with nothing between them.
		String code = RegistrationRoutes.codes.get("+525512345678");
		// Makes a wrong code: the first digit goes up by one, 9 wrapping to 0, and the rest is
		// kept. For example, "4821" becomes "5821".
		typeCode((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		assertTrue(shows("The verification code is wrong"));
		// A wrong code clears the last field.
		assertEquals("", ((EditText) activity.findViewById(R.id.editText_validationCode4)).getText().toString());
		ok();
		typeCode(code);
		click(R.id.layout_user_details_vehicles_details);
		click(R.id.layout_vehicles_details_add_vehicle);
		// The plate is typed in lower case.
		type(R.id.editText_edit_vehicles_license_late, "2new345");
		click(R.id.edit_vehicles_state);
		AppHarness.pick(activity, R.id.listview_states, "Nevada");
		click(R.id.textView_edit_vehicles_save);
		// Back returns from the vehicle screen to the user details.
		activity.onBackPressed();
		activity = AppHarness.follow(activity);
		type(R.id.editText_user_details_firstName, "Nora");
		type(R.id.editText_user_details_lastName, "New");
		click(R.id.textView_next);

		assertEquals(MainActivity.class, activity.getClass());
		PangoServer.Account account = PangoServer.accounts.get("new@example.com");
		assertEquals("secret1", account.password);
		JsonObject user = account.user;
		assertEquals("+52 5512345678 Nora New", user.get("prefix").getAsString() + " " + user.get("phoneNumber").getAsString()
				+ " " + user.get("first_name").getAsString() + " " + user.get("last_name").getAsString());
		// Stored as "2NEW345,NV": the plate in upper case, then the state's code after a comma.
		assertEquals("2NEW345,NV", user.getAsJsonArray("carsStatus").get(0).getAsJsonObject().get("car_no").getAsString());
		// The last login used this same account object, so sign-up ended logged in as the new
		// account.
		assertTrue(PangoServer.last.get("login").account == account);
	}

	/** Signs up to the phone screen and sends the number +52 5512345678, the terms accepted. */
	private void sendPhone() throws Exception {
		openForm(R.id.sign_up_button);
		type(R.id.EditText_create_userName, "new@example.com");
		type(R.id.EditText_create_password, "secret1");
		type(R.id.EditText_confirm_password, "secret1");
		click(R.id.next_btn);
		click(R.id.button_stateNumber);
		((ListView) AppHarness.dialog().findViewById(R.id.listview_countries)).performItemClick(null, 1, 1);
		type(R.id.editText_phoneNumber, "5512345678");
		click(R.id.btn_send_phoneNumber);
		ok();
		((CheckBox) activity.findViewById(R.id.CheckBox_terms_of_use)).setChecked(true);
	}

	@Test
	public void aPhoneNumberSentAgainValidatesItsCodeOnce() throws Exception {
		sendPhone();
		// After a second send, the code the server now holds for the number is accepted.
		click(R.id.btn_send_phoneNumber);
		ok();
		typeCode(RegistrationRoutes.codes.get("+525512345678"));
		assertFalse(shows("The verification code is wrong"));
	}

	@Test
	public void theCodeStepAfterTheScreenIsRecreatedKeepsTheChosenPrefix() throws Exception {
		sendPhone();
		Bundle state = new Bundle();
		// Saves the state the way the system does before recreation, and the new activity is built
		// from that bundle.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		activity = AppHarness.follow(Robolectric.buildActivity(NewRegistrationActivity.class).setup(state).get());
		// The chosen prefix survives, so the code is checked against the right number.
		assertEquals("+52", ((TextView) activity.findViewById(R.id.button_stateNumber)).getText().toString());
		typeCode(RegistrationRoutes.codes.get("+525512345678"));
		assertFalse(shows("The verification code is wrong"));
	}

	@Test
	public void signUpRefusesEmptyFieldAndTakenEmail() throws Exception {
		openForm(R.id.sign_up_button);
		type(R.id.EditText_create_userName, "driver@example.com");
		type(R.id.EditText_create_password, "other");
		click(R.id.next_btn);
		// With the confirm password missing, sign-up stops on the phone and no register request
		// reaches the server.
		assertTrue(shows(activity.getString(R.string.login_failed_msg)));
		assertNull(PangoServer.last.get("register"));
		ok();
		type(R.id.EditText_confirm_password, "other");
		click(R.id.next_btn);
		assertTrue(shows("An account with this e-mail already exists"));
		// The taken e-mail leaves the existing account's password as it was, and no one is logged
		// in.
		assertEquals("park1234", PangoServer.accounts.get("driver@example.com").password);
		assertFalse(MainApplication.isLoggedIn());
	}

	@Test
	public void signInRefusesEmptyAndWrongPasswordThenEndsOnMainScreen() throws Exception {
		openForm(R.id.sign_in_button);
		type(R.id.EditText_userName, "driver@example.com");
		click(R.id.sign_in_btn);
		// An empty password is refused on the phone.
		assertTrue(shows(activity.getString(R.string.login_failed_msg)));
		ok();
		type(R.id.EditText_password, "wrong");
		click(R.id.sign_in_btn);
		assertTrue(shows("Wrong e-mail or password"));
		assertFalse(MainApplication.isLoggedIn());
		ok();
		type(R.id.EditText_password, "park1234");
		((CheckBox) activity.findViewById(R.id.checkbox_remember_me)).setChecked(true);
		// With remember me checked, a successful sign-in saves the password in the preferences.
		click(R.id.sign_in_btn);

		assertEquals(MainActivity.class, activity.getClass());
		assertEquals("Dana", PangoData.getInstance().getPangoUser().getFirst_name());
		assertEquals("park1234", MainApplication.getStringPref("remember_password", ""));
	}

	@Test
	public void signInLeftBeforeTheAnswerHoldsForTheNextStart() throws Exception {
		openForm(R.id.sign_in_button);
		type(R.id.EditText_userName, "driver@example.com");
		type(R.id.EditText_password, "park1234");
		// Tapped without following, then back at once, so the sign-in answer arrives after the
		// form is left.
		activity.findViewById(R.id.sign_in_btn).performClick();
		activity.onBackPressed();
		activity = AppHarness.follow(activity);
		assertEquals(NewRegistrationActivity.class, activity.getClass());
		// The next start goes straight to the main screen, so the late answer still stored the
		// login.
		assertEquals(MainActivity.class, AppHarness.run(SplashActivity.class).getClass());
	}

	@Test
	public void forgotPasswordShowsServerRefusalOrMailSent() throws Exception {
		openForm(R.id.sign_in_button);
		type(R.id.EditText_userName, "nobody@example.com");
		// The server's refusal text is shown as it is.
		click(R.id.TV_forgot_password);
		assertTrue(shows("No account with this e-mail"));
		ok();
		type(R.id.EditText_userName, "driver@example.com");
		click(R.id.TV_forgot_password);
		assertTrue(shows(activity.getString(R.string.forgot_password_msg)));
		// The request body is exactly one JSON field holding the typed e-mail.
		assertEquals("{\"email\":\"driver@example.com\"}", PangoServer.last.get("forgotPassword").body);
	}

	@Test
	public void logOutFromAccountScreenLeadsToLoginStart() throws Exception {
		activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.account);
		// On the account screen this button logs out after its dialog is confirmed.
		click(R.id.textView_next);
		ok();

		assertEquals(NewRegistrationActivity.class, activity.getClass());
		// Both the login flag and the activated preference are cleared, and the user is gone.
		assertFalse(MainApplication.isLoggedIn() || MainApplication.getBooleanPref(Consts.ACTIVATED_PREF_KEY, false));
		assertNull(PangoData.getInstance().getPangoUser());
		// The next start shows the login start screen again.
		activity = AppHarness.run(SplashActivity.class);
		assertEquals(NewRegistrationActivity.class, activity.getClass());
		assertTrue(shows("Sign up"));
	}

	@Test
	public void facebookButtonOpensSdkLoginActivity() throws Exception {
		click(R.id.sign_up_button);
		activity.findViewById(R.id.btn_sign_with_facebook).performClick();
		AppHarness.facebookLogin(activity);
		// The auth type is stored as FACEBOOK.
		assertEquals(VolleyService.AuthenticationType.FACEBOOK, MainApplication.getIntPref(Consts.AUTH_TYPE_PREF_KEY, -1));
	}
}
