/*
 * Parks two cars through the map's own controls, stops one, then checks the parking history list
 * and the details screen against the sessions the replacement server holds. Clicks go through a
 * helper that lets the app follow up, and the list is read row by row through its adapter, so
 * headers and session rows come back as lists of their texts in order.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.server.SessionRoutes;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.joda.time.format.DateTimeFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Parking history and parking details from the side menu, after parking through the map. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Set by parkTwoStopOneAndOpenHistory, which every test calls first.
	 */
	private Activity activity;

	private void click(View view) throws Exception {
		view.performClick();
		AppHarness.follow(activity);
	}

	/** The clickable TextView showing the text (the details' start/stop action). */
	private static View find(View view, String text) {
		// Only a clickable TextView whose text matches exactly counts, so a label with the same
		// text but no click handler is skipped.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners())
			return view;
		// Depth-first in child order; the first match wins, and null means nothing matched.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Parks the car in the zone through the map's controls, as a user does. */
	private void park(String car, String city, String zone) throws Exception {
		click(activity.findViewById(R.id.layout_select_car));
		// Car, city and zone are picked from lists opened by the select controls; the zone list
		// only appears after a city is chosen.
		AppHarness.pick(activity, R.id.listview_cars, car);
		click(activity.findViewById(R.id.layout_select_city));
		AppHarness.pick(activity, R.id.listview_city, city);
		AppHarness.pick(activity, R.id.listview_zone, zone);
		startStop();
	}

	/** Taps start/stop on the map (a second after the last tap, as the map wants) and confirms. */
	private void startStop() throws Exception {
		Thread.sleep(1000);
		click(activity.findViewById(R.id.LayoutStartStop));
		// Start and stop both ask for confirmation; without the OK nothing is sent to the server.
		click(AppHarness.dialog().findViewById(R.id.dialog_ok_button));
	}

	/** Parks the Civic and stops it, then parks the Van; opens the parking history. */
	private void parkTwoStopOneAndOpenHistory() throws Exception {
		activity = AppHarness.start("driver@example.com");
		park("Civic (7ABC123,CA)", "San Francisco", "Union Square");
		// The second start/stop tap stops the Civic, which makes it the finished session.
		startStop();
		// Closes the dialog that stays up after stopping, so the next park starts from the map.
		AppHarness.dialog().dismiss();
		park("Van (8XYZ789,CA)", "Oakland", "Lake Merritt");
		AppHarness.menu(activity, "Parking history");
	}

	/** The texts of each row of the history list. */
	private List<List<String>> rows() {
		ListView list = activity.findViewById(R.id.listView_parking_events);
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(AppHarness.texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	@Test
	public void historyListsActiveSessionsThenFinished() throws Exception {
		parkTwoStopOneAndOpenHistory();
		// The server keys sessions by plate and state, so the active Van is under "8XYZ789,CA".
		JsonObject active = PangoServer.accounts.get("driver@example.com").sessions.get("8XYZ789,CA");
		JsonObject finished = SessionRoutes.finished.get("driver@example.com").get(0);
		List<List<String>> rows = rows();
		// Two headers, each with one session under it.
		assertEquals(4, rows.size());
		assertEquals(List.of("Active sessions"), rows.get(0));
		assertEquals(List.of("Van (8XYZ789,CA)", "Active", time(active, "start_time"), "$" + active.get("actual_charge").getAsString()), rows.get(1));
		assertEquals(List.of("Parking history"), rows.get(2));
		assertEquals(List.of("Civic (7ABC123,CA)", time(finished, "start_time") + " - " + time(finished, "end_time"),
				"$" + new DecimalFormat("#.##").format(finished.get("actual_charge").getAsDouble())), rows.get(3));
		assertTrue(finished.get("actual_charge").getAsDouble() > 0);
	}

	private static String time(JsonObject session, String key) {
		// Session times are in seconds; times 1000 gives the milliseconds that Joda prints.
		return DateTimeFormat.shortDateTime().print(session.get(key).getAsLong() * 1000);
	}

	@Test
	public void detailsStopTheActiveSessionAndStartTheFinishedAgain() throws Exception {
		parkTwoStopOneAndOpenHistory();
		AppHarness.pick(activity, R.id.listView_parking_events, "Van (8XYZ789,CA)");
		assertTrue(AppHarness.texts(activity).containsAll(List.of("8XYZ789,CA", "Oakland ,Lake Merritt", "Stop")));
		click(find(activity.getWindow().getDecorView(), "Stop"));
		click(AppHarness.dialog().findViewById(R.id.dialog_ok_button));
		AppHarness.dialog().dismiss();
		// After stopping the Van the account holds no active session.
		assertEquals(List.of(), List.copyOf(PangoServer.accounts.get("driver@example.com").sessions.keySet()));

		AppHarness.menu(activity, "Parking history");
		AppHarness.pick(activity, R.id.listView_parking_events, "Civic (7ABC123,CA)");
		assertTrue(AppHarness.texts(activity).containsAll(List.of("7ABC123,CA", "San Francisco ,Union Square", "Start")));
		click(find(activity.getWindow().getDecorView(), "Start"));
		click(AppHarness.dialog().findViewById(R.id.dialog_ok_button));
		JsonObject session = PangoServer.accounts.get("driver@example.com").sessions.get("7ABC123,CA");
		// Starting again from the finished session's details creates a new active Civic session on
		// the server, placed in zone 101.
		assertEquals(101, session.getAsJsonObject("location").get("zoneId").getAsInt());

		AppHarness.menu(activity, "Parking history");
		List<List<String>> rows = rows();
		// Only each row's first text is compared: the Civic is active again, and the history now
		// lists the Van and the earlier Civic.
		assertEquals(List.of("Active sessions", "Civic (7ABC123,CA)", "Parking history", "Van (8XYZ789,CA)", "Civic (7ABC123,CA)"),
				List.of(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0), rows.get(3).get(0), rows.get(4).get(0)));
	}
}
