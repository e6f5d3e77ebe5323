/*
 * Exercises the main map's garage pins, legend-page search, info windows and street segment lines
 * in a running app. It reads the requests the replacement server recorded in PangoServer.last, and
 * the markers and polylines on the map. Each test starts logged in after resetting the shared
 * synchronizer. pan moves the camera and lets the app react, which is what triggers the fetches.
 * search opens the legend page, optionally shifts the departure date, and taps search. garages()
 * maps each garage pin to its price or its icon resource id, so one string comparison checks the
 * whole map.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.belnenor.pangousa.fragments.PangoMapFragment;
import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.utils.StringUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Best-parking garages, their details and photo, and parko lines, from the map as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class GarageMapTest {

	/**
	 * Used as the map centre around which the server's garages and segments appear in these tests.
	 */
	static final LatLng UNION_SQUARE = new LatLng(37.7880, -122.4075);
	/**
	 * Replaced when a test recreates the activity, so later lookups reach the live fragment.
	 */
	Activity activity;

	@Before
	public void start() throws Exception {
		// The process-wide DataSynchronizer would keep an earlier test's application and its unfinished task.
		java.lang.reflect.Field synchronizer = DataSynchronizer.class.getDeclaredField("theInstance");
		synchronizer.setAccessible(true);
		synchronizer.set(null, null);
		// Logging in only after the reset gives the new activity a fresh synchronizer.
		activity = AppHarness.start("driver@example.com");
	}

	PangoMapFragment mapFragment() {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (f instanceof PangoMapFragment)
				return (PangoMapFragment) f;
		// A failed assertion rather than null, so a missing map fails the test at the lookup.
		throw new AssertionError("no map");
	}

	GoogleMap map() {
		// The inner map fragment is found by its tag inside the map fragment's child manager.
		return ((SupportMapFragment) mapFragment().getChildFragmentManager().findFragmentByTag("my map")).getMap();
	}

	/** The user moves the map. */
	void pan(LatLng to, float zoom) throws Exception {
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(to, zoom));
		// Moving the camera alone does nothing until follow lets the app handle the camera change,
		// which is when it asks the server for garages and segments.
		AppHarness.follow(activity);
	}

	View view(int id) {
		return mapFragment().getView().findViewById(id);
	}

	/** The search on the legend page; the departure date moved by the given days first, if any. */
	void search(int departureDays) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_info);
		// The info menu item flips the view animator to child 1, the legend page; child 0 is the
		// map.
		assertEquals(1, ((ViewAnimator) view(R.id.viewFlipper)).getDisplayedChild());
		if (departureDays != 0) {
			view(R.id.btn_date_departure).performClick();
			AppHarness.follow(activity);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The default departure is three hours ahead, so the date is taken from now plus 3
			// hours plus the shift; that stays on the right day when those three hours cross
			// midnight.
			DateTime day = DateTime.now().plusHours(3).plusDays(departureDays);
			// DatePickerDialog months are zero-based, hence the minus one on Joda's one-based
			// month.
			picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the positive button's handler run before the search button is tapped.
			shadowOf(Looper.getMainLooper()).idle();
		}
		view(R.id.btn_search).performClick();
		AppHarness.follow(activity);
	}

	/** Garage marker title -> the price it shows (the app's garage), or what its icon is drawn from. */
	Map<String, String> garages() {
		Map<String, String> shown = new TreeMap<>();
		for (Marker marker : map().getMarkers())
			if (marker.getTitle() != null)
				for (BestParkingGarage garage : PangoData.getInstance().getBestParkingGarages())
					if (garage.getName().equals(marker.getTitle()))
						shown.put(marker.getTitle(), marker.getIcon().toString().contains("resource")
								? marker.getIcon().toString().replaceAll("\\D", "") : garage.getTotalRate());
		return shown;
	}

	@Test
	public void searchesForTwoSpansShowTheServersPricesAndThePriceToggleSwitchesIcons() throws Exception {
		pan(UNION_SQUARE, 16);
		search(0);
		PangoServer.Request asked = PangoServer.last.get("GetData");
		DateTime arr = DateTime.parse(asked.query.get("arr")), dep = DateTime.parse(asked.query.get("dep"));
		// An unshifted search asks for a three-hour span between arrival and departure.
		assertEquals(3, Hours.hoursBetween(arr, dep).getHours());
		String na = String.valueOf(R.drawable.ic_na);
		assertEquals("{Civic Center Garage=10.5, Fifth & Mission Garage=" + na + ", Sutter Stockton Garage=12, Union Square Garage=13.5}",
				garages().toString());
		List<Marker> before = map().getMarkers();

		search(1);
		// One day later gives 3 + 24 = 27 hours.
		assertEquals(27, Hours.hoursBetween(DateTime.parse(PangoServer.last.get("GetData").query.get("arr")),
				DateTime.parse(PangoServer.last.get("GetData").query.get("dep"))).getHours());
		assertEquals("{Civic Center Garage=38.5, Fifth & Mission Garage=" + na + ", Sutter Stockton Garage=44, Union Square Garage=49.5}",
				garages().toString());
		// No marker from the first search survives; the second search replaced every pin.
		assertTrue(Collections.disjoint(before, map().getMarkers()));

		shadowOf(activity).clickMenuItem(R.id.action_info);
		view(R.id.button_show_price_on_map).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_info);
		assertEquals(0, ((ViewAnimator) view(R.id.viewFlipper)).getDisplayedChild());
		// After the price toggle every pin's icon is the plain pin resource, four of them.
		assertEquals(Collections.nCopies(4, String.valueOf(R.drawable.non_price_pin)), new ArrayList<>(garages().values()));
	}

	@Test
	public void aGarageWhoseAvailabilityChangedKeepsOnePin() throws Exception {
		pan(UNION_SQUARE, 16);
		java.lang.reflect.Field held = Class.forName("com.belnenor.pangousa.server.GarageRoutes").getDeclaredField("HELD");
		held.setAccessible(true);
		// The server's held garage list is changed in place through reflection, so the next fetch
		// reports a different availability for Union Square.
		JsonObject unionSquare = ((JsonObject) held.get(null)).getAsJsonArray("garages").get(0).getAsJsonObject();
		unionSquare.addProperty("available", 9);
		try {
			// A small pan north triggers a fresh fetch with the changed data.
			pan(new LatLng(UNION_SQUARE.latitude + 0.001, UNION_SQUARE.longitude), 16);
		} finally {
			// Put back even if the pan fails, because the held list is shared with the other
			// tests.
			unionSquare.addProperty("available", 1);
		}
		List<Marker> pins = new ArrayList<>();
		for (Marker marker : map().getMarkers())
			if ("Union Square Garage".equals(marker.getTitle()))
				pins.add(marker);
		// The changed garage must replace its old pin, not add a second one.
		assertEquals(1, pins.size());
		map().getOnInfoWindowClickListener().onInfoWindowClick(pins.get(0));
		assertEquals(GarageDetailsActivity.class, AppHarness.follow(activity).getClass());
	}

	@Test
	public void backOnTheMapTheCameraReturnsToTheUser() throws Exception {
		pan(UNION_SQUARE, 12);
		AppHarness.menu(activity, R.string.parking_events);
		activity.onBackPressed();
		AppHarness.settle();
		PangoData data = PangoData.getInstance();
		assertEquals(Double.parseDouble(data.getUserLat()), map().getCameraPosition().target.latitude, 1e-6);
		assertEquals(Double.parseDouble(data.getUserLon()), map().getCameraPosition().target.longitude, 1e-6);
		// Returning from parking events moves the camera back to the user's position at zoom 16,
		// although the test left it at zoom 12.
		assertEquals(16, map().getCameraPosition().zoom, 0);
	}

	@Test
	public void aTimePickedAfterRecreationClosesThePicker() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_info);
		view(R.id.btn_time_arrival).performClick();
		AppHarness.follow(activity);
		activity = AppHarness.recreate(activity);
		((TimePickerDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		// The picker opened before recreation must still close on OK afterwards, leaving no
		// dialog.
		assertNull(AppHarness.dialog());
	}

	@Test
	public void aSearchAfterAWidePanAsksForTheNewPlace() throws Exception {
		LatLng oakland = new LatLng(37.8044, -122.2712);
		pan(oakland, 12);
		search(0);
		PangoServer.Request asked = PangoServer.last.get("GetData");
		// The search uses the panned camera position, not the user's location.
		assertEquals(oakland.latitude, asked.number("lat"), 1e-6);
		assertEquals(oakland.longitude, asked.number("lon"), 1e-6);
	}

	@Test
	public void departureBeforeArrivalIsRefusedWithTheCodesMessage() throws Exception {
		pan(UNION_SQUARE, 16);
		// The request recorded before the refused search, compared by identity below.
		PangoServer.Request asked = PangoServer.last.get("GetData");
		search(-1);
		assertEquals(activity.getString(R.string.err_departure_before_arrival), ShadowToast.getTextOfLatestToast());
		// The refused search stays on the legend page.
		assertEquals(1, ((ViewAnimator) view(R.id.viewFlipper)).getDisplayedChild());
		// The same object means no new GetData request was recorded.
		assertTrue(asked == PangoServer.last.get("GetData"));
	}

	@Test
	public void aDownloadErrorReachesTheMap() throws Exception {
		// The free port is closed when this block ends, so HTTP traffic sent through a proxy on
		// that port is refused and the garage download fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		pan(UNION_SQUARE, 16);
		PangoServer.start();
		assertTrue(ShadowLog.getLogsForTag(PangoMapFragment.class.getSimpleName()).stream()
				.anyMatch(log -> log.msg.startsWith(" best parking TASK_error ") && log.msg.length() > 25));
		// After the failed download no garage pins are on the map.
		assertTrue(garages().isEmpty());
	}

	@Test
	public void aGaragesInfoWindowOpensItsDetailsPhotoAndDirections() throws Exception {
		pan(UNION_SQUARE, 16);
		Marker garage = null;
		for (Marker marker : map().getMarkers())
			if ("Union Square Garage".equals(marker.getTitle()))
				garage = marker;
		View window = map().getInfoWindowAdapter().getInfoWindow(garage);
		assertEquals("Union Square Garage", ((TextView) window.findViewById(R.id.textViewtitle)).getText().toString());
		assertTrue(((TextView) window.findViewById(R.id.textViewSnippet)).getText().toString().contains("333 Post St"));

		map().getOnInfoWindowClickListener().onInfoWindowClick(garage);
		Activity details = AppHarness.follow(activity);
		WebView page = (WebView) details.findViewById(R.id.WebView_fragment_main);
		// The details page loads the garage-details address for garage id 1.
		assertEquals("http://garages.parking-app.example/garagesapi/garageDetails?id=1", shadowOf(page).getLastLoadedUrl());

		shadowOf(details).clickMenuItem(R.id.action_show_photo);
		Activity photo = AppHarness.follow(details);
		assertEquals(GaragePhotoActivity.class, photo.getClass());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.ImageView_garage_photo)).getDrawable();
		assertEquals(320, image.getBitmap().getWidth());
		// The photo request asked for id=1; the braces are stripped from the map's toString.
		assertEquals("id=1", PangoServer.last.get("garagePhoto").query.toString().replaceAll("[{}]", ""));

		shadowOf(details).clickMenuItem(R.id.action_get_directions);
		Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The directions intent ends at the garage, 37.788,-122.4075, which is UNION_SQUARE
		// printed without its trailing zero.
		assertTrue(route.getDataString(), route.getDataString().endsWith("&daddr=37.788,-122.4075"));
	}

	@Test
	public void movingTheCameraOverStreetsDrawsTheirSegmentsInTheirColours() throws Exception {
		View legend = view(R.id.legendParkoLines);
		assertEquals(View.GONE, legend.getVisibility());
		pan(UNION_SQUARE, 16);
		String[] ne = PangoServer.last.get("segments").query.get("right-upper-corner").split(",");
		// The segment request's north-east corner lies north and east of the centre, so it covers
		// the view.
		assertTrue(Double.parseDouble(ne[0]) > UNION_SQUARE.latitude && Double.parseDouble(ne[1]) > UNION_SQUARE.longitude);
		List<String> lines = new ArrayList<>();
		for (Polyline line : map().getPolylines())
			lines.add(line.getPoints().get(0).latitude + " " + Integer.toHexString(line.getColor()));
		Collections.sort(lines);
		int red = activity.getResources().getColor(R.color.Red), yellow = activity.getResources().getColor(R.color.yellow_line),
				green = activity.getResources().getColor(R.color.green);
		assertEquals(List.of("37.7873 " + Integer.toHexString(yellow), "37.7885 " + Integer.toHexString(red),
				"37.7889 " + Integer.toHexString(green)), lines);
		// The lines legend is shown only while segments are drawn.
		assertEquals(View.VISIBLE, legend.getVisibility());

		pan(UNION_SQUARE, 12);
		// At zoom 12 the segments are cleared and the legend hidden again.
		assertTrue(map().getPolylines().isEmpty());
		assertEquals(View.GONE, legend.getVisibility());
	}

	@Test
	public void savingTheStateKeepsTheDrawnSegmentsAndSavesTheData() throws Exception {
		pan(UNION_SQUARE, 16);
		Bundle state = new Bundle();
		((MainActivity) activity).onSaveInstanceState(state);
		assertEquals(3, PangoData.getInstance().getPolylines().size());
		assertEquals(3, PangoData.getInstance().getLineDraws().size());
		byte[] saved = state.getByteArray("pangoDataSerialized");
		assertNotNull(saved);
		// The saved bytes deserialize back to PangoData that still holds the logged-in user.
		assertEquals("driver@example.com", ((PangoData) StringUtils.ByteArrayToObject(saved)).getPangoUser().getEmail());
	}
}
