/*
 * Exercises parking from the map screen: choosing car, city, zone and space, then starting and
 * stopping, pre-timed parking, gates, valet, validation and promotion codes. Before each test the
 * driver account is logged in, and its server-side Account is kept so tests can read and change
 * its sessions and user record directly. The helpers tap a view and then let the harness follow
 * the app, pick rows in dialogs, read a dialog's list rows and read the visible chronometer.
 * parked opens a session on the server without the app, which the app learns of only through a
 * later refresh or request.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.server.SessionRoutes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Parking on the map: car, city, zone and space, start and stop, and the controls around them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ParkingTest {

	/**
	 * Set by run and recreation; every helper reads it, so run must come before them.
	 */
	private Activity activity;
	/**
	 * The server's record of the logged-in account. Changes made to it here are what the app later
	 * reads from the server.
	 */
	private PangoServer.Account driver;

	@Before
	public void logIn() throws Exception {
		AppHarness.server();
		AppHarness.login("driver@example.com", "park1234");
		driver = PangoServer.accounts.get("driver@example.com");
	}

	/** Starts the app on the map; the promotion question is answered with the button given (or "Not now"). */
	private void run(int promotionButton) throws Exception {
		// The splash ends on the map with the promotion question on top, so every start answers
		// that question before anything else.
		activity = AppHarness.run(SplashActivity.class);
		click(AppHarness.dialog().findViewById(promotionButton));
	}

	private void run() throws Exception {
		// The default answer is the cancel button.
		run(R.id.dialog_cancel_button);
	}

	/** A session the server opens by itself (a valet, a gate, another phone). */
	private JsonObject parked(String car, int city, int zone) {
		// Gson's JsonParser reads leniently, which accepts the unquoted keys and single-quoted
		// strings. The body gives space '0' and Duration 0.
		JsonObject body = JsonParser.parseString("{carNo:'" + car + "',cityId:" + city + ",zoneId:" + zone + ",space:'0',Duration:0}").getAsJsonObject();
		// Returns the session the server opened, which tests compare with what remains after the
		// app acts.
		return SessionRoutes.open(driver, car, SessionRoutes.place(driver, body));
	}

	private void click(View view) throws Exception {
		view.performClick();
		// After each tap the harness follows whatever screen or dialog the tap produced, before
		// the next step.
		AppHarness.follow(activity);
	}

	private void click(int id) throws Exception {
		click(activity.findViewById(id));
	}

	/** The start/stop button, which takes one tap a second. */
	private void startStop() throws Exception {
		Thread.sleep(1000);
		click(R.id.LayoutStartStop);
	}

	private void ok() throws Exception {
		click(AppHarness.dialog().findViewById(R.id.dialog_ok_button));
	}

	private void type(int id, String text) throws Exception {
		((TextView) AppHarness.dialog().findViewById(id)).setText(text);
		AppHarness.follow(activity);
	}

	/** The rows the list of the dialog on top shows. */
	private List<String> rows(int list) {
		ListView view = AppHarness.dialog().findViewById(list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			rows.add(String.join(" ", AppHarness.texts(view.getAdapter().getView(i, null, view))));
		return rows;
	}

	private void city(String filter, String city, String zone) throws Exception {
		click(R.id.layout_select_city);
		type(R.id.city_list_edit_text, filter);
		// The filter must leave exactly this one city, so a second match also fails here.
		assertEquals(List.of(city), rows(R.id.listview_city));
		AppHarness.pick(activity, R.id.listview_city, city);
		AppHarness.pick(activity, R.id.listview_zone, zone);
	}

	private void car(String car) throws Exception {
		click(R.id.layout_select_car);
		AppHarness.pick(activity, R.id.listview_cars, car);
	}

	private boolean shows(String text) {
		return AppHarness.texts(activity).contains(text);
	}

	private String chronometer() {
		View view = activity.findViewById(R.id.chronometerParking);
		// Returns null while the view is hidden; tests read null as "no running session shown".
		return view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void parksInAZoneAndStopsWithTheServersFigures() throws Exception {
		run();
		car("Van (8XYZ789,CA)");
		city("san", "San Francisco", "Union Square");
		startStop();
		assertTrue(shows("Park Van (8XYZ789,CA) in Union Square, San Francisco at $3.50 an hour."));
		ok();
		JsonObject session = driver.sessions.get("8XYZ789,CA");
		// The new session is in zone 101, the zone picked as Union Square.
		assertEquals(101, session.getAsJsonObject("location").get("zoneId").getAsInt());
		assertTrue(chronometer().startsWith("00:0"));
		// Only the chosen car is parked; the default car has no session.
		assertFalse(driver.sessions.containsKey("7ABC123,CA"));

		// Moving start_time back 3600 (seconds, the same unit as the 900-second span in the
		// pre-timed test) makes the session one hour old at stop.
		session.addProperty("start_time", session.get("start_time").getAsLong() - 3600);
		startStop();
		assertTrue(shows("Vehicle Van (8XYZ789,CA), parked in San Francisco."));
		ok();
		// 21.44 is 25 less the 3.56 charge. 25 is the balance that becomes 30 after the $5
		// promotion in promotionCodeAddsToTheBalance.
		assertTrue(AppHarness.texts(activity).containsAll(List.of("Van (8XYZ789,CA)", "San Francisco ,Union Square", "$3.56", "$21.44")));
		// The hour shows as 1:00:0 plus one digit; the last seconds depend on how long the test
		// took.
		assertTrue(AppHarness.texts(activity).stream().anyMatch(text -> text.matches("1:00:0\\d")));
		assertTrue(driver.sessions.isEmpty());
		// The finished session keeps the server's charge, which is 3.56 and not the hourly rate.
		assertEquals(3.56, SessionRoutes.finished.get("driver@example.com").get(0).get("actual_charge").getAsDouble(), 0);
		assertNull(chronometer());
	}

	@Test
	public void parksOnASpaceByNumber() throws Exception {
		run();
		city("san", "San Francisco", "Downtown Spaces");
		// Two digits are refused on the phone with a toast, before any lookup.
		type(R.id.editText_parking_space_input, "12");
		click(AppHarness.dialog().findViewById(R.id.Button_parking_space_confirm));
		assertEquals("The space number is too short.", ShadowToast.getTextOfLatestToast());
		type(R.id.editText_parking_space_input, "999");
		click(AppHarness.dialog().findViewById(R.id.Button_parking_space_confirm));
		// 999 gets past the length check but is no space in this city, and the neutral button
		// closes that answer.
		assertTrue(shows("Space 999 is not a parking space in San Francisco."));
		((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		// The zone is chosen again, and its space prompt then takes a valid number.
		click(R.id.layout_select_zone);
		AppHarness.pick(activity, R.id.listview_zone, "Downtown Spaces");
		type(R.id.editText_parking_space_input, "105");
		click(AppHarness.dialog().findViewById(R.id.Button_parking_space_confirm));
		assertTrue(shows("105"));
		startStop();
		assertTrue(shows("Park Civic (7ABC123,CA) in Downtown Spaces, space 105, San Francisco at $3.00 an hour."));
		ok();
		assertEquals("105", driver.sessions.get("7ABC123,CA").getAsJsonObject("location").get("space_number").getAsString());
		// A space session has parkingType 6; the pre-timed one below has 4.
		assertEquals(6, driver.sessions.get("7ABC123,CA").get("parkingType").getAsInt());
	}

	@Test
	public void preTimedParkingCountsDownAndReparks() throws Exception {
		run();
		city("san", "San Francisco", "Fisherman's Wharf");
		startStop();
		DialogFragment picker = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Pretime Picker Dialog");
		// The picker offers 0, 15 and the maximum, and OK without a change gives 15 minutes.
		assertTrue(AppHarness.texts(picker.getDialog().getWindow().getDecorView()).containsAll(List.of("0", "15", "Maximum time")));
		click(picker.getDialog().findViewById(R.id.dialog_ok_button));
		// At $2.00 an hour, 15 minutes come to at most 2.00 × 15 / 60 = $0.50.
		assertTrue(shows("Park Civic (7ABC123,CA) in Fisherman's Wharf, San Francisco at $2.00 an hour for 15 minutes, at most $0.50."));
		ok();
		JsonObject session = driver.sessions.get("7ABC123,CA");
		assertEquals(4, session.get("parkingType").getAsInt());
		assertEquals(900, session.get("end_time").getAsLong() - session.get("start_time").getAsLong());
		// The display counts down from 15:00, so right after the start it reads 15: or 14: and two
		// digits.
		assertTrue(chronometer(), chronometer().matches("1[45]:\\d\\d"));

		// This button ends the session and offers to start a new one in the same place.
		click(R.id.layout_stopPark);
		assertTrue(shows("End the parking session of vehicle Civic (7ABC123,CA) at Fisherman's Wharf, San Francisco and start a new one?"));
		ok();
		assertTrue(driver.sessions.isEmpty());
		// The map still holds the same city and zone, ready for a new start.
		assertTrue(shows("San Francisco ,Fisherman's Wharf"));
	}

	@Test
	public void preTimePickerShownAgainAfterRecreation() throws Exception {
		run();
		city("san", "San Francisco", "Fisherman's Wharf");
		startStop();
		activity = AppHarness.recreate(activity);
		// The picker left open at recreation is found again by its tag, with the same choices.
		DialogFragment picker = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Pretime Picker Dialog");
		assertTrue(AppHarness.texts(picker.getDialog().getWindow().getDecorView()).containsAll(List.of("0", "15", "Maximum time")));
	}

	@Test
	public void offStreetGatesListEntriesBeforeStartAndExitsBeforeStop() throws Exception {
		// The van is parked in zone 103 before the app starts, so the first load already sees it.
		parked("8XYZ789,CA", 1, 103);
		run();
		car("Civic (7ABC123,CA)");
		city("san", "San Francisco", "Mission Garage");
		startStop();
		// For the unparked car, start lists the entry gates.
		assertEquals(List.of("Valencia St, Gate A"), rows(R.id.listview_barrier));
		click(AppHarness.dialog().findViewById(R.id.close_car_dialog));
		car("Van (8XYZ789,CA)");
		startStop();
		// For the parked van, the same button lists the exit gates instead.
		assertEquals(List.of("18th St, Gate B"), rows(R.id.listview_barrier));
	}

	@Test
	public void afterAGateSessionEndsTheLastZoneStartsAgain() throws Exception {
		run();
		city("san", "San Francisco", "Union Square");
		// Opened after the map is up, so the app only learns of it from its refresh.
		parked("7ABC123,CA", 1, 103);
		// Sixty seconds on the main looper reach the app's minute refresh, after which the session
		// shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppHarness.follow(activity);
		assertTrue(chronometer() != null);

		// Clearing the server's sessions ends the gate session for the next refresh.
		driver.sessions.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppHarness.follow(activity);
		assertNull(chronometer());
		startStop();
		assertTrue(shows("Park Civic (7ABC123,CA) in Union Square, San Francisco at $3.50 an hour."));
		ok();
		// The new session returns to zone 101, the last zone picked, not to the garage.
		assertEquals(101, driver.sessions.get("7ABC123,CA").getAsJsonObject("location").get("zoneId").getAsInt());
	}

	@Test
	public void validationCodeAndItsResult() throws Exception {
		// The session exists before the start so that validation applies to it.
		parked("7ABC123,CA", 1, 101);
		run();
		click(R.id.layout_validation);
		click(AppHarness.dialog().findViewById(R.id.Button_validation_code_positive));
		// An empty code is refused with a toast.
		assertEquals("Please enter a validation code.", ShadowToast.getTextOfLatestToast());
		validate("nope1", "The validation code NOPE1 is not valid in Union Square.");
		validate("BOOKS30", "Validation code BOOKS30 accepted: 30 minutes of this parking are free.");
		validate("CAFE60", "Validation code CAFE60 accepted: 60 minutes of this parking are free.");
		validate("BOOKS30", "The validation code BOOKS30 was already used for this parking.");
		// 30 + 60 = 90 minutes; the repeated BOOKS30 adds nothing.
		assertEquals(90, driver.sessions.get("7ABC123,CA").get("validatedMinutes").getAsInt());
	}

	@Test
	public void validationCodeTypedWithASpaceReachesTheServer() throws Exception {
		parked("7ABC123,CA", 1, 101);
		run();
		click(R.id.layout_validation);
		validate("books30 ", "Validation code BOOKS30 accepted: 30 minutes of this parking are free.");
		// The answer shows the code trimmed and in upper case, while the query carries it exactly
		// as typed, trailing space included.
		assertEquals("books30 ", PangoServer.last.get("validate").query.get("code"));
	}

	/** Enters the code in the open validation dialog, sees the answer, closes it and opens the dialog again. */
	private void validate(String code, String answer) throws Exception {
		type(R.id.editText_validation_code_input, code);
		click(AppHarness.dialog().findViewById(R.id.Button_validation_code_positive));
		assertTrue(shows(answer));
		((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		click(R.id.layout_validation);
	}

	@Test
	public void valetTellsTheValetThenGetsTheCarAfterTheMinuteRefresh() throws Exception {
		run();
		city("oak", "Oakland", "Jack London Valet");
		startStop();
		// In a valet zone, start only tells the driver to tell the valet; no session is created.
		assertTrue(shows(activity.getString(R.string.tell_your_valet)));
		ok();
		assertTrue(driver.sessions.isEmpty());

		// The server opens the session in city 2, zone 202, as a valet would.
		parked("7ABC123,CA", 2, 202);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppHarness.follow(activity);
		assertTrue(chronometer() != null);
		startStop();
		// Stop on a valet session lists minutes to wait plus Cancel.
		assertEquals(List.of("5", "10", "15", "20", "Cancel"), rows(R.id.listview_valet));
		AppHarness.pick(activity, R.id.listview_valet, "10");
		// The picked row goes out as the time query value. The session is then flagged and the
		// chronometer hidden.
		assertEquals("10", PangoServer.last.get("ValetGetMyCar").query.get("time"));
		assertTrue(driver.sessions.get("7ABC123,CA").get("get_my_car_request_sent").getAsBoolean());
		assertNull(chronometer());
	}

	@Test
	public void startAndStopRefreshQuietlyWhenAnotherPhoneParkedOrStopped() throws Exception {
		run();
		city("san", "San Francisco", "Union Square");
		startStop();
		// Opened between the start dialog and its OK, the way a session started on another phone
		// would appear.
		JsonObject other = parked("7ABC123,CA", 1, 101);
		ok();
		// The app still sent its own start request.
		assertTrue(PangoServer.last.containsKey("startParkingWithTimeSpace"));
		// The server's session stays as it was, and no error dialog appears, because the app
		// refreshes quietly.
		assertEquals(other, driver.sessions.get("7ABC123,CA"));
		assertNull(AppHarness.dialog());
		assertTrue(chronometer() != null);

		// Cleared in the same way, and stopping then also passes without a dialog.
		driver.sessions.clear();
		startStop();
		ok();
		assertNull(AppHarness.dialog());
		assertNull(chronometer());
	}

	@Test
	public void promotionCodeAddsToTheBalance() throws Exception {
		// Answering with OK opens the promotion code entry.
		run(R.id.dialog_ok_button);
		ok();
		assertEquals("Please enter a promotion code.", ShadowToast.getTextOfLatestToast());
		type(R.id.promotion_code, "welcome5");
		ok();
		// The code is shown in upper case in the answer.
		assertTrue(shows("Promotion code WELCOME5 accepted: $5.00 was added to your balance."));
		// 25 + 5 = 30.
		assertEquals(30.0, driver.user.get("balance").getAsDouble(), 0);
	}

	@Test
	public void userWhoCannotParkSeesTheMessageAndTheButtonToTheirDetails() throws Exception {
		// Both values are set before the app starts, so the first load already has them.
		driver.user.addProperty("canPark", 0);
		driver.user.addProperty("cannotParkMessage", "Add a payment method to park.");
		activity = AppHarness.run(SplashActivity.class);
		// The start/stop control is hidden, and the server's message is shown in its place.
		assertFalse(activity.findViewById(R.id.LayoutStartStop).isShown());
		assertTrue(shows("Add a payment method to park."));
		click(R.id.btn_updateDetails);
		// The details button opens the fragment tagged UserDetailsFragment.
		assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("UserDetailsFragment") != null);
	}
}
