/*
 * Drives the find my car screen of a running app through its side menu. A helper moves the
 * simulated GPS fix, clicks go through a helper that captures any intent they start, and the
 * assertions read the map markers and the saved preferences. In the assertions marker 0 is the
 * user and marker 1 is the car. Every test keeps the current activity in one field, so the @After
 * step closes whichever activity a recreation left in front; each test must assign that field
 * before anything else.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belnenor.pangousa.fragments.FindMyCarFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Find my car from the side menu, at locations the run sets. */
@RunWith(RobolectricTestRunner.class)
public class FindMyCarTest {

	/**
	 * Reassigned after every recreation, because close() has to tear down the activity that is in
	 * front at the end, not the first one.
	 */
	private Activity activity;

	/** Closes the app, so that no find my car screen outlives the test. */
	@After
	public void close() {
		AppHarness.controller(activity).pause().stop().destroy();
	}

	/** The device's location (GPS) moves there. */
	private void at(double lat, double lng) throws Exception {
		// The fix carries the current time along with the position, and simulateLocation hands it
		// to the app's LocationManager as if the GPS had reported it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// follow lets the app react to the new fix before the test reads the map.
		AppHarness.follow(activity);
	}

	/** Clicks the view (a dialog's or the screen's); returns the activity the click started, if any. */
	private Intent click(View view) throws Exception {
		view.performClick();
		// getNextStartedActivity takes the next started intent off the queue, so a later call
		// won't see it again; it is null when the click started nothing.
		Intent started = shadowOf(activity).getNextStartedActivity();
		AppHarness.follow(activity);
		return started;
	}

	private Fragment findMyCar() {
		// The find my car screen is whatever fragment the menu put in content_frame, so this only
		// makes sense after the menu has opened it.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private GoogleMap map() {
		Fragment findMyCar = findMyCar();
		// The map lives in a child fragment of the find my car fragment, so it has to be looked up
		// through that fragment's child manager.
		return ((SupportMapFragment) findMyCar.getChildFragmentManager().findFragmentById(R.id.find_my_car_map)).getMap();
	}

	/**
	 * 1e-5 degrees is about a metre, which leaves room for float rounding in stored positions.
	 */
	private static void assertAt(double lat, double lng, LatLng position) {
		assertEquals(lat, position.latitude, 1e-5);
		assertEquals(lng, position.longitude, 1e-5);
	}

	@Test
	public void findMyCarKeepsCarNotePictureAndNavigates() throws Exception {
		activity = AppHarness.start("driver@example.com");
		// Only the default location: the app asks for GPS and stays on the map.
		AppHarness.menu(activity, "Find my car");
		// No GPS fix has been simulated yet, so the screen shows the enable-GPS prompt, which is
		// dismissed before a fix is set.
		assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.enable_gps_for_this_feature)));
		AppHarness.dialog().dismiss();

		at(37.7880, -122.4075);
		AppHarness.menu(activity, "Find my car");
		// Two markers, user and car; with no car saved yet, the car marker starts at the user's
		// position.
		assertEquals(2, map().getMarkers().size());
		assertAt(37.7880, -122.4075, map().getMarkers().get(1).getPosition());

		click(activity.findViewById(R.id.action_note));
		((EditText) AppHarness.dialog().findViewById(R.id.fmc_note)).setText("Level 2, row F");
		click(((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));

		click(activity.findViewById(R.id.action_picture));
		Intent camera = click(AppHarness.dialog().findViewById(R.id.takePicture));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A camera result has no data; the picture is at the EXTRA_OUTPUT URI that the capture
		// intent carried, which is why viewing it must open that URI.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		click(activity.findViewById(R.id.action_picture));
		Intent view = click(AppHarness.dialog().findViewById(R.id.viewSelectedPicture));
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), view.getData());

		click(activity.findViewById(R.id.action_picture));
		Intent gallery = click(AppHarness.dialog().findViewById(R.id.choosePicture));
		assertEquals(Intent.ACTION_PICK + " image/*", gallery.getAction() + " " + gallery.getType());
		Uri photo = Uri.parse("content://media/external/images/media/42");
		// A gallery pick replaces the camera picture, so the URI saved below is the gallery one.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

		click(activity.findViewById(R.id.saveButton));
		assertEquals(photo.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString(FindMyCarFragment.FMC_PICTURE_KEY, ""));

		// The user walks away; find my car shows both, and the saved note read-only.
		AppHarness.menu(activity, "Map");
		at(37.7900, -122.4000);
		AppHarness.menu(activity, "Find my car");
		assertAt(37.7900, -122.4000, map().getMarkers().get(0).getPosition());
		assertAt(37.7880, -122.4075, map().getMarkers().get(1).getPosition());
		// The camera centres between user and car: the latitudes (37.7900 + 37.7880) / 2 = 37.7890
		// and the longitudes (-122.4000 + -122.4075) / 2 = -122.40375.
		assertAt(37.7890, -122.40375, map().getCameraPosition().target);
		click(activity.findViewById(R.id.action_note));
		assertTrue(AppHarness.texts(activity).contains("Level 2, row F"));
		AppHarness.dialog().dismiss();
		Intent maps = click(activity.findViewById(R.id.getDirectionButton));
		// The user position prints as 37.79,-122.4 once trailing zeros are dropped. The car
		// position may carry extra float rounding digits, since it is stored as a float, hence the
		// \d* after 37.78 and -122.407.
		assertTrue(maps.getDataString(), maps.getDataString().matches(".*saddr=37\\.79,-122\\.4&daddr=37\\.78\\d*,-122\\.407\\d*"));
	}

	/** Opens find my car from the menu and runs the step as it comes on screen, before its map is ready. */
	private void beforeTheMapIsReady(Runnable step) throws Exception {
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		// The listener fires when the menu's fragment transaction changes the back stack, and
		// postAtFrontOfQueue puts the step ahead of anything already queued on the main looper.
		FragmentManager.OnBackStackChangedListener shown = () -> new Handler(Looper.getMainLooper()).postAtFrontOfQueue(step);
		fragments.addOnBackStackChangedListener(shown);
		AppHarness.menu(activity, "Find my car");
		// Removed right away, so later menu navigation does not run the step again.
		fragments.removeOnBackStackChangedListener(shown);
	}

	@Test
	public void saveTappedBeforeTheMapIsReadySavesNothing() throws Exception {
		activity = AppHarness.start("driver@example.com");
		at(37.7880, -122.4075);
		beforeTheMapIsReady(() -> activity.findViewById(R.id.saveButton).performClick());
		// No latitude is saved, and the button still reads save, so the early tap was ignored
		// rather than recorded.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(FindMyCarFragment.FMC_LAT_KEY));
		assertEquals(activity.getString(R.string.save), ((Button) activity.findViewById(R.id.saveButton)).getText().toString());
		// Once the map is ready the car marker still follows the current fix.
		assertAt(37.7880, -122.4075, map().getMarkers().get(1).getPosition());
	}

	@Test
	public void rotationBeforeTheMapIsReadyKeepsFindMyCar() throws Exception {
		activity = AppHarness.start("driver@example.com");
		at(37.7880, -122.4075);
		ActivityController<?> rotation = AppHarness.controller(activity);
		// The activity is recreated before the new screen's map is ready.
		beforeTheMapIsReady(rotation::recreate);
		// The controller now holds the recreated activity, which must replace the field so close()
		// and the menu act on it.
		activity = rotation.get();
		AppHarness.menu(activity, "Find my car");
		// After reopening, the user marker is at the fix, showing the screen survived the early
		// recreation.
		assertAt(37.7880, -122.4075, map().getMarkers().get(0).getPosition());
	}

	@Test
	public void noteDialogOutlivesARotation() throws Exception {
		activity = AppHarness.start("driver@example.com");
		at(37.7880, -122.4075);
		AppHarness.menu(activity, "Find my car");
		click(activity.findViewById(R.id.action_note));
		// The note dialog opened on the old activity must be found again, and still work, on the
		// recreated one.
		activity = AppHarness.recreate(activity);
		((EditText) AppHarness.dialog().findViewById(R.id.fmc_note)).setText("Level 2, row F");
		click(((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppHarness.menu(activity, "Find my car");
		click(activity.findViewById(R.id.action_note));
		// The note typed after recreation was saved and comes back when the screen is reopened.
		assertTrue(AppHarness.texts(activity).contains("Level 2, row F"));
	}

	@Test
	public void draggedCarStaysThroughATripToTheCamera() throws Exception {
		activity = AppHarness.start("driver@example.com");
		at(37.7880, -122.4075);
		AppHarness.menu(activity, "Find my car");
		// The user drags the car marker (the map reports the drag's end), then takes a picture.
		Marker car = map().getMarkers().get(1);
		car.setPosition(new LatLng(37.7870, -122.4080));
		((FindMyCarFragment) findMyCar()).onMarkerDragEnd(car);
		click(activity.findViewById(R.id.action_picture));
		Intent camera = click(AppHarness.dialog().findViewById(R.id.takePicture));
		ActivityController<?> app = AppHarness.controller(activity);
		// This is the order of a trip to the camera: stopped while away, the fix moves meanwhile,
		// then restart, then the result, then resume.
		app.pause().stop();
		at(37.7882, -122.4071);
		app.restart();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		app.resume();
		AppHarness.settle();
		// The user marker follows the new fix, while the car keeps the dragged spot instead of
		// jumping back to the old one.
		assertAt(37.7882, -122.4071, map().getMarkers().get(0).getPosition());
		assertAt(37.7870, -122.4080, map().getMarkers().get(1).getPosition());
		click(activity.findViewById(R.id.saveButton));
		// The saved latitude is the dragged one, stored as a float, hence the 1e-4 tolerance.
		assertEquals(37.7870, PreferenceManager.getDefaultSharedPreferences(activity).getFloat(FindMyCarFragment.FMC_LAT_KEY, 0), 1e-4);
	}
}
