/*
 * Robolectric tests of the account, settings, payment and prepaid screens. They are driven through
 * the side menu and checked both on screen and in the server's stored user JSON. Each test begins
 * with AppHarness.start, which resets the server, so tests never see each other's changes. restart
 * then relaunches the app with only the server's state kept, which shows that a change was saved
 * and not only displayed. The tap and pick helpers end in AppHarness.follow, so every assertion
 * sees the screen after the server has answered.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenor.pangousa.fragments.DriversDetailsFragment;
import com.belnenor.pangousa.fragments.PangoMapFragment;
import com.belnenor.pangousa.fragments.UserDetailsFragment;
import com.belnenor.pangousa.fragments.WebViewFragment;
import com.belnenor.pangousa.server.PangoServer;
import com.example.billing.BillingService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account screens, opened from the side menu as a user does, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The account used when a test names none.
	 */
	private static final String USER = "driver@example.com";
	/**
	 * The activity on screen; start and restart replace it.
	 */
	private Activity activity;

	@After
	public void unpaid() {
		// The billing answer is static, so a test that sets it to paid would otherwise carry that
		// answer into later tests.
		BillingService.setAnswerPaid(false);
	}

	/** Starts the app anew (new app data, the server keeps its own) with the stored credentials; closes the map's prompt. */
	private void restart() throws Exception {
		// With the app's data singleton cleared, the splash has to load the user from the server
		// again.
		PangoData.setInstance(null);
		activity = AppHarness.run(SplashActivity.class);
		// The stored credentials have to log in again and land on the main screen.
		assertEquals(MainActivity.class, activity.getClass());
		if (AppHarness.dialog() != null)
			AppHarness.dialog().dismiss();
	}

	private JsonObject start(int item) throws Exception {
		return start(USER, item);
	}

	private JsonObject start(String user, int item) throws Exception {
		activity = AppHarness.start(user);
		AppHarness.menu(activity, item);
		// The server's user object for the account; tests read it after acting to see what the app
		// posted.
		return PangoServer.accounts.get(user).user;
	}

	private Fragment screen() {
		// The fragment in the main content frame, that is, the screen being shown.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Following after the tap lets the server's reply reach the screen before the test checks
		// it.
		AppHarness.follow(activity);
	}

	private void action(int id) throws Exception {
		// Action bar items are clicked through the activity's shadow, as a menu selection.
		shadowOf(activity).clickMenuItem(id);
		AppHarness.follow(activity);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void row(int list, int position) throws Exception {
		((ListView) activity.findViewById(list)).performItemClick(null, position, position);
		AppHarness.follow(activity);
	}

	/** Clicks the positive button of the dialog on top. */
	private void ok() throws Exception {
		// AlertDialogs are confirmed with their positive button; the app's own dialogs are
		// confirmed with the view dialog_ok_button.
		Dialog dialog = AppHarness.dialog();
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: dialog.findViewById(R.id.dialog_ok_button)).performClick();
		AppHarness.follow(activity);
	}

	private List<String> texts() {
		return AppHarness.texts(activity);
	}

	private void assertShown(String... texts) {
		// The whole text list is the failure message, so a miss shows what was on screen.
		assertTrue(texts().toString(), texts().containsAll(List.of(texts)));
	}

	/** Taps the view and goes back before the server answers; the answer then reaches the screen left. */
	private void clickAndLeave(int id) throws Exception {
		activity.findViewById(id).performClick();
		// The back press comes before follow, so the reply arrives after the screen has changed;
		// executePendingTransactions makes the back stack pop happen first.
		activity.onBackPressed();
		((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
		AppHarness.follow(activity);
	}

	/** The empty-fields message, closed. */
	private void assertEmptyFieldsMessage() {
		assertShown(activity.getString(R.string.empties_fields));
		// Dismissed so that the next dialog() call finds the following dialog, not this one.
		AppHarness.dialog().dismiss();
	}

	@Test
	public void detailsAndReminderServiceSaveAndStay() throws Exception {
		// The returned user object is read after each save to check what reached the server.
		JsonObject user = start(R.string.account);
		// An emptied first name has to be refused locally with the empty-fields message.
		type(R.id.editText_user_details_firstName, "");
		action(R.id.action_save);
		assertEmptyFieldsMessage();
		type(R.id.editText_user_details_firstName, "Danielle");
		action(R.id.action_save);
		// Ticking the reminder box first shows its cost; confirming it saves hasReminderService as
		// 1 on the server.
		click(R.id.reminder_service_checkbox);
		assertShown("The reminder service costs 0.99$ per session. Details: http://www.parking-app.example/reminder");
		ok();
		assertEquals("Danielle", user.get("first_name").getAsString());
		assertEquals(1, user.get("hasReminderService").getAsInt());
		// Confirming the promotion dialog with no code gives a toast and leaves the dialog open
		// for a code.
		click(R.id.layout_user_details_promotion_code);
		ok();
		assertEquals(activity.getString(R.string.empty_coupon_code), ShadowToast.getTextOfLatestToast());
		((EditText) AppHarness.dialog().findViewById(R.id.promotion_code)).setText("WELCOME5");
		ok();
		assertShown("Promotion code WELCOME5 accepted: $5.00 was added to your balance.");
		AppHarness.dialog().dismiss();
		restart();
		AppHarness.menu(activity, R.string.account);
		// After the restart the screen reads everything back from the server; the balance is the
		// shipped 25 plus the 5 from the promotion, shown as 30.0.
		assertShown("Danielle", "Driver", "2", "1", "30.0 $");
		assertTrue(((CheckBox) activity.findViewById(R.id.reminder_service_checkbox)).isChecked());
	}

	@Test
	public void passwordChangeOnlyTheNewOneLogsIn() throws Exception {
		start(R.string.account);
		click(R.id.layout_user_details_change_password);
		// A wrong current password is refused before the new fields are checked.
		type(R.id.editText_currentPassword, "wrong");
		click(R.id.TextView_change_password_save);
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		type(R.id.editText_currentPassword, "park1234");
		click(R.id.TextView_change_password_save);
		// With the right current password but empty new fields, the empty-fields message shows.
		assertEmptyFieldsMessage();
		type(R.id.editText_newPassword, "drive5678");
		// A confirmation that differs from the new password gives the password message and changes
		// nothing.
		type(R.id.editText_confirmPassword, "drive5679");
		click(R.id.TextView_change_password_save);
		assertShown(activity.getString(R.string.password_msg));
		AppHarness.dialog().dismiss();
		type(R.id.editText_confirmPassword, "drive5678");
		click(R.id.TextView_change_password_save);
		assertShown(activity.getString(R.string.password_change_success));
		ok();
		// Confirming the success message goes back to the account screen.
		assertTrue(screen() instanceof UserDetailsFragment);
		assertEquals("drive5678", PangoServer.accounts.get(USER).password);
		restart();
		// With the old password stored again and the app data cleared, a fresh launch must not
		// reach the main screen.
		AppHarness.login(USER, "park1234");
		PangoData.setInstance(null);
		assertNotEquals(MainActivity.class, AppHarness.run(SplashActivity.class).getClass());
	}

	@Test
	public void passwordChangedAfterLeavingTheScreenStays() throws Exception {
		start(R.string.account);
		click(R.id.layout_user_details_change_password);
		type(R.id.editText_currentPassword, "park1234");
		type(R.id.editText_newPassword, "drive5678");
		type(R.id.editText_confirmPassword, "drive5678");
		// The reply comes back after the change screen has been left.
		clickAndLeave(R.id.TextView_change_password_save);
		assertTrue(screen() instanceof UserDetailsFragment);
		// The stored password has to follow the change even though its reply reached a screen no
		// longer shown; otherwise the next launch's login would fail.
		assertEquals("drive5678", MainApplication.getStringPref(Consts.PASSWORD_PREF_KEY, ""));
	}

	@Test
	public void vehiclesAddEditDeleteAndStay() throws Exception {
		start(R.string.account);
		click(R.id.layout_user_details_vehicles_details);
		click(R.id.layout_vehicles_details_add_vehicle);
		// An empty plate is refused, and a plate with no state is refused too.
		click(R.id.textView_edit_vehicles_save);
		assertEmptyFieldsMessage();
		type(R.id.editText_edit_vehicles_license_late, "7abc123");
		click(R.id.textView_edit_vehicles_save);
		assertEmptyFieldsMessage();
		click(R.id.edit_vehicles_state);
		// Picks the state from the list the state field opens.
		AppHarness.pick(activity, R.id.listview_states, "California");
		click(R.id.textView_edit_vehicles_save);
		// The plate is upper-cased and joined with the state code; it matches a vehicle already on
		// the account, so it is refused.
		assertShown("The vehicle 7ABC123,CA is already on the account");
		AppHarness.dialog().dismiss();
		type(R.id.editText_edit_vehicles_license_late, "6abc777");
		type(R.id.editText_edit_vehicles_Nickname, "Truck");
		click(R.id.textView_edit_vehicles_save);
		// Rows read nickname (plate,state): two shipped vehicles plus the new one.
		assertShown("Civic (7ABC123,CA)", "Van (8XYZ789,CA)", "Truck (6ABC777,CA)");
		row(R.id.list_view_vehicles, 0);
		type(R.id.editText_edit_vehicles_Nickname, "Blue Civic");
		click(R.id.textView_edit_vehicles_save);
		// Row 1 is the second shipped vehicle, which is then deleted from its edit screen.
		row(R.id.list_view_vehicles, 1);
		action(R.id.action_delete);
		assertShown("Blue Civic (7ABC123,CA)", "Truck (6ABC777,CA)");
		restart();
		AppHarness.menu(activity, R.string.account);
		// One vehicle added and one deleted leaves the count at 2.
		assertShown("2");
		click(R.id.layout_user_details_vehicles_details);
		assertShown("Blue Civic (7ABC123,CA)", "Truck (6ABC777,CA)");
		assertTrue(!texts().contains("Van (8XYZ789,CA)"));
	}

	@Test
	public void driversAddEditDeleteAndStay() throws Exception {
		start(R.string.account);
		click(R.id.layout_user_details_drivers_details);
		click(R.id.layout_drivers_details_add_driver);
		click(R.id.textView_add_driver_save);
		assertEmptyFieldsMessage();
		// The first add screen is already open from above, so only the second driver opens it
		// again.
		for (String[] driver : new String[][] {{"4155550177", "Sam", "Smith"}, {"4155550188", "Alex", "Brown"}}) {
			if (driver[1].equals("Alex"))
				click(R.id.layout_drivers_details_add_driver);
			// Each add screen starts with the +1 prefix.
			assertEquals("+1", ((TextView) activity.findViewById(R.id.button_stateNumber)).getText().toString());
			type(R.id.editText_add_driver_phone, driver[0]);
			type(R.id.editText_add_driver_firstName, driver[1]);
			type(R.id.editText_add_driver_lastName, driver[2]);
			click(R.id.textView_add_driver_save);
		}
		// Rows show the driver's name and the phone with its prefix.
		assertShown("Dana Driver", "Sam Smith", "+1 4155550177", "Alex Brown", "+1 4155550188");
		// Row 0 is the account's own driver, so row 1 is the first one added and row 2 the second,
		// which is deleted.
		row(R.id.list_view_drivers, 1);
		type(R.id.editText_edit_driver_lastName, "Smythe");
		click(R.id.textView_edit_driver_save);
		row(R.id.list_view_drivers, 2);
		action(R.id.action_delete);
		restart();
		AppHarness.menu(activity, R.string.account);
		click(R.id.layout_user_details_drivers_details);
		assertShown("Dana Driver", "Sam Smythe", "+1 4155550177");
		assertTrue(!texts().contains("Alex Brown"));
	}

	@Test
	public void driverAddedAfterLeavingTheScreenStays() throws Exception {
		JsonObject user = start(R.string.account);
		click(R.id.layout_user_details_drivers_details);
		click(R.id.layout_drivers_details_add_driver);
		type(R.id.editText_add_driver_phone, "4155550177");
		type(R.id.editText_add_driver_firstName, "Sam");
		type(R.id.editText_add_driver_lastName, "Smith");
		clickAndLeave(R.id.textView_add_driver_save);
		// Back from the add screen leads to the drivers list, and the late reply leaves the app
		// there.
		assertTrue(screen() instanceof DriversDetailsFragment);
		// The added driver has to reach the server even though its screen was left.
		assertTrue(user.toString().contains("Sam"));
	}

	@Test
	public void aPermitAccountChangesAVehiclesPermit() throws Exception {
		JsonObject user = start("permit@example.com", R.string.account);
		click(R.id.layout_user_details_vehicles_details);
		row(R.id.list_view_vehicles, 0);
		// The vehicle's plate, state and current permit are shown.
		assertShown("4LMN321", "CA", "501");
		click(R.id.edit_vehicles_permit);
		// The permit list reuses the list view that the state picker uses.
		AppHarness.pick(activity, R.id.listview_states, "502");
		click(R.id.textView_edit_vehicles_save);
		JsonObject car = user.getAsJsonArray("carsStatus").get(0).getAsJsonObject();
		// car_no joins plate and state; the permit id sits in the car's nested permit object.
		assertEquals("4LMN321,CA 502", car.get("car_no").getAsString() + " " + car.getAsJsonObject("permit").get("permit_id").getAsString());
	}

	@Test
	public void aUserWhoIsNotTheContactPersonSeesVehiclesAndDriversReadOnly() throws Exception {
		start("member@example.com", R.string.account);
		click(R.id.layout_user_details_vehicles_details);
		// Another member of the account sees no add row, no save button and fields that can't take
		// focus.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_vehicles_details_add_vehicle).getVisibility());
		row(R.id.list_view_vehicles, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.textView_edit_vehicles_save).getVisibility());
		assertFalse(activity.findViewById(R.id.editText_edit_vehicles_license_late).isFocusable());
		// The menu is opened again to go back to the account screen and reach the drivers.
		AppHarness.menu(activity, R.string.account);
		click(R.id.layout_user_details_drivers_details);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_drivers_details_add_driver).getVisibility());
		row(R.id.list_view_drivers, 1);
		assertShown("Casey");
		assertEquals(View.GONE, activity.findViewById(R.id.textView_edit_driver_save).getVisibility());
		assertFalse(activity.findViewById(R.id.editText_edit_driver_firstName).isFocusable());
	}

	/** The page as the WebView gets it: loaded with the app's headers, the form posted, the result link handed to the app. */
	@Test
	public void paymentPageSavesTheCardAndRefreshesTheUser() throws Exception {
		JsonObject user = start(R.string.account);
		click(R.id.layout_user_details_payment_details);
		WebView webView = ((WebViewFragment) screen()).webView;
		assertEquals(activity.getString(R.string.payment_details), ((MainActivity) activity).getSupportActionBar().getTitle().toString());
		// Fetches the page over HTTP with the URL and extra headers the app gave the WebView, as
		// the WebView would.
		String page = fetch(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastAdditionalHttpHeaders(), null);
		// The form's hidden session value has to be sent back with the post.
		Matcher session = Pattern.compile("name=\"session\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page, session.find());
		// First a number that fails the check, then a valid one typed with spaces; in the form
		// encoding the spaces become +.
		for (String card : new String[] {"4111111111111112", "4111 1111 1111 1111"}) {
			// The form is posted to paymentSave, resolved against the loaded page's URL, and the
			// result page's first link is taken.
			Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(new URL(new URL(shadowOf(webView).getLastLoadedUrl()), "paymentSave").toString(),
					Map.of(), "session=" + session.group(1) + "&cardNumber=" + card.replace(" ", "+") + "&expiry=12%2F99"));
			assertTrue(link.find());
			// The app's WebViewClient has to claim the link (return true) instead of letting the
			// WebView load it.
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
			AppHarness.follow(activity);
			assertShown(card.contains(" ") ? "Your payment details were saved." : "The card number is not valid.");
			ok();
		}
		// Only the valid card is kept, as its last four digits on the server and in the app's
		// data.
		assertEquals("1111", user.get("last_4_digits").getAsString());
		assertEquals("1111", PangoData.getInstance().getPangoUser().getLast_4_digits());
		assertTrue(screen() instanceof UserDetailsFragment);
	}

	private static String fetch(String url, Map<String, String> headers, String form) throws Exception {
		// A GET when form is null, otherwise a POST of the already encoded form as UTF-8 bytes. An
		// error status makes getInputStream throw, which fails the test.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		headers.forEach(connection::setRequestProperty);
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void prepaidUnpaidInARunPaidWhenTheTestSaysSo() throws Exception {
		JsonObject user = start(R.string.account);
		click(R.id.layout_user_details_prepaid_details);
		// The starting balance is 25 and the amount starts at the 10 minimum.
		assertShown("Balance: 25 $", "From 10 to 100 $", "10 $");
		((SeekBar) activity.findViewById(R.id.seekBar_prepaid_amount)).setProgress(1);
		click(R.id.button_prepaid_pay);
		// Billing answers unpaid by default, so the payment isn't completed and the server's
		// balance stays at 25.
		assertShown("15 $", activity.getString(R.string.prepaid_payment_not_completed));
		ok();
		assertEquals(25.0, user.get("balance").getAsDouble(), 0);
		// Once billing answers paid, the same 15 reaches the server: 25 + 15 = 40.
		BillingService.setAnswerPaid(true);
		click(R.id.button_prepaid_pay);
		assertShown("Balance: 40 $", activity.getString(R.string.prepaid_payment_confirmed));
		assertEquals(40.0, user.get("balance").getAsDouble(), 0);
		restart();
		AppHarness.menu(activity, R.string.account);
		assertShown("40.0 $");
	}

	@Test
	public void settingsPostEachChangeAndStay() throws Exception {
		JsonObject user = start(R.string.settings_title);
		CheckBox bestParking = (CheckBox) activity.findViewById(R.id.best_parking_checkbox);
		// Best parking is on by default.
		assertTrue(bestParking.isChecked());
		click(R.id.best_parking_checkbox);
		click(R.id.notifications_checkbox);
		// Each click posts at once: bestParkingMode becomes 0 and receiveNotifications 1, and
		// parkingAvailability stays 1.
		assertEquals("[{\"k\":\"bestParkingMode\",\"v\":\"0\"},{\"k\":\"parkingAvailability\",\"v\":\"1\"},{\"k\":\"receiveNotifications\",\"v\":\"1\"}]",
				user.get("settings").toString());
		restart();
		AppHarness.menu(activity, R.string.settings_title);
		assertTrue(!((CheckBox) activity.findViewById(R.id.best_parking_checkbox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.notifications_checkbox)).isChecked());
	}

	@Test
	public void settingChangedAfterLeavingTheScreenStays() throws Exception {
		JsonObject user = start(R.string.settings_title);
		clickAndLeave(R.id.best_parking_checkbox);
		// Leaving the settings goes back to the map, and the setting's post still reaches the
		// server.
		assertTrue(screen() instanceof PangoMapFragment);
		assertEquals("0", user.getAsJsonArray("settings").get(0).getAsJsonObject().get("v").getAsString());
	}
}
