/*
 * Shows a map with the user's position and a car marker, and lets the user place the car by
 * dragging, save it with an optional note and picture, clear it, or ask for directions to it.
 * onActivityCreated builds the location client and adds a child map fragment. onStart posts
 * initMap and connects the client, which requests one location fix. Each fix is written to
 * PangoData and reposts initMap, which waits for the map, reloads both positions, refreshes the
 * buttons and redraws the markers. The isCarPositionSaved flag drives the button labels, menu
 * icons, marker dragging and dialog modes. The two static dialogs reach this fragment through
 * their target fragment, and picture results come back through onActivityResult.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;

public class FindMyCarFragment extends SherlockFragment implements
		GoogleMap.OnMarkerDragListener, View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live fragment only between
	 * those two calls.
	 */
	static FindMyCarFragment instance = null;

	private PangoData pangoData;
	private GoogleMap map;

	/**
	 * These four keys name entries both in the saved-instance Bundle and in the default shared
	 * preferences.
	 */
	public static final String FMC_LAT_KEY = "fmc_lat";
	public static final String FMC_LON_KEY = "fmc_lon";
	public static final String FMC_NOTE_KEY = "fmc_note";
	public static final String FMC_PICTURE_KEY = "fmc_pic";

	/**
	 * carLocation is where the car marker sits. It comes from preferences when a car is saved,
	 * copies userLocation while the car follows the user, or takes the dropped position after a
	 * drag.
	 */
	private LatLng userLocation, carLocation;
	/**
	 * pictureLocation holds a URI string. setUserAndCarLocation may set it to null when a car is
	 * saved without a picture entry.
	 */
	private String userNote = "", pictureLocation = "";
	private Button saveButton, getDirection;
	private SharedPreferences prefs;
	private DialogFragment dialog;
	private Resources resources;
	private SupportMapFragment mapFragment;
	private Marker carMarker;
	private DisplayMetrics metrics;

	/**
	 * True after the save button stores a car, or when preferences hold a car latitude below 999.
	 * The save button flips it.
	 */
	private boolean isCarPositionSaved;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// onSaveInstanceState always writes the note and picture keys, and the position keys only
		// once the user location is known.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(FMC_NOTE_KEY)) {
			// user location needs to be saved here since it might not be saved
			// in pango data, user note & picture location might not be saved in
			// shared preferences.
			if (savedInstanceState.containsKey(FMC_LAT_KEY))
				userLocation = new LatLng(savedInstanceState.getDouble(FMC_LAT_KEY),
						savedInstanceState.getDouble(FMC_LON_KEY));
			userNote = savedInstanceState.getString(FMC_NOTE_KEY);
			pictureLocation = savedInstanceState.getString(FMC_PICTURE_KEY);
		}

		// The saved car, note and picture are kept here across launches; the Bundle only covers
		// re-creation.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		resources = getActivity().getResources();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_findmycar_main,
				container, false);

		saveButton = (Button) root.findViewById(R.id.saveButton);
		getDirection = (Button) root.findViewById(R.id.getDirectionButton);
		// Both buttons go to onClick, which tells them apart by view id.
		saveButton.setOnClickListener(this);
		getDirection.setOnClickListener(this);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pangoData = PangoData.getInstance();
		// Filled from the default display; zoomToMarkers reads scaledDensity from it to size the
		// map padding.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// The fragment is its own connection and failure callback, so onConnected starts the
		// location request.
		mLocationClient = new LocationClient(getActivity(), this, this);
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Both intervals are 5000 ms. Because of setNumUpdates(1), each connection delivers at
		// most one fix.
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		// no need to get continuous location update
		mLocationRequest.setNumUpdates(1);

		// tell fragment manager to add menu item.
		setHasOptionsMenu(true);

		// The child manager nests the map inside this fragment's R.id.find_my_car_map container.
		FragmentManager fm = getChildFragmentManager();

		// Add map fragment to default container
		FragmentTransaction fragTransaction = fm.beginTransaction();
		// The map fragment's map is not usable straight after commit, which is why initMap polls
		// for it.
		mapFragment = SupportMapFragment.newInstance();
		fragTransaction.add(R.id.find_my_car_map, mapFragment);
		fragTransaction.commit();
	}

	private void updateUI() {
		// update buttons names
		saveButton.setText(isCarPositionSaved ? R.string.clear_data
				: R.string.save);

		getDirection.setVisibility(isCarPositionSaved ? View.VISIBLE
				: View.GONE);

		// update menu item's icon and it's enable status
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	// needs to save user's location as well as current pictureLocation.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// userLocation is set by initMap or by a restore in onCreate; before either it is null.
		if (userLocation != null) {
			outState.putDouble(FMC_LAT_KEY, userLocation.latitude);
			outState.putDouble(FMC_LON_KEY, userLocation.longitude);
		}
		outState.putString(FMC_NOTE_KEY, userNote);
		outState.putString(FMC_PICTURE_KEY, pictureLocation);
	}

	/**
	 * Re-reads the user position from PangoData and the car state from preferences. It runs on
	 * every initMap pass.
	 */
	private void setUserAndCarLocation() {
		// Remembers the previous user position, so a car that was still sitting on the user can be
		// told apart from one the user dragged.
		LatLng lastUserLocation = userLocation;
		try {
			double lat = Double.parseDouble(pangoData.getUserLat());
			double lon = Double.parseDouble(pangoData.getUserLon());
			userLocation = new LatLng(lat, lon);
		} catch (Exception e) {
			// A missing or non-numeric value in PangoData falls back to 0,0 instead of stopping
			// the map setup.
			userLocation = new LatLng(0, 0);
		}

		// 1000 marks "no saved car": it is both the default here and the value the clear button
		// writes. Latitudes stay within ±90, so a stored 32.1 passes this test and a stored 1000
		// does not.
		if (prefs.getFloat(FMC_LAT_KEY, 1000.0f) < 999.0f) {
			isCarPositionSaved = true;
			// Preferences hold floats, so a restored car position has float precision rather than
			// the double precision of LatLng.
			carLocation = new LatLng(prefs.getFloat(FMC_LAT_KEY, 0.0f),
					prefs.getFloat(FMC_LON_KEY, 0.0f));
			userNote = prefs.getString(FMC_NOTE_KEY, "");
			pictureLocation = prefs.getString(FMC_PICTURE_KEY, null);
		} else if (carLocation == null || carLocation.equals(lastUserLocation)) {
			// make them the same, unless the user dragged the car elsewhere
			carLocation = new LatLng(userLocation.latitude,
					userLocation.longitude);
		}
	}

	/**
	 * Created in onStart on the main looper. initMap and onLocationChanged post to it, so map work
	 * runs on that thread.
	 */
	private Handler mHandler;

	@Override
	public void onStart() {
		super.onStart();

		// set title
		ActionBar bar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		bar.show();
		bar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.find_my_car) + "</font>"));

		mHandler = new Handler(getActivity().getMainLooper());
		// The first draw uses whatever location PangoData already has; a fresh fix posts initMap
		// again later.
		mHandler.post(initMap);

		// ask for location update
		mLocationClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart posts it again.
		mHandler.removeCallbacks(initMap);
		// Updates can only be removed while connected; disconnect is called either way.
		if (mLocationClient.isConnected())
			mLocationClient.removeLocationUpdates(this);
		mLocationClient.disconnect();
	}

	@Override
	public void onDestroy() {
		Log.e("pat", "FMC onCreate");
		instance = null;
		super.onDestroy();
	}

	/**
	 * map.clear removes every marker, so both markers are rebuilt from userLocation and
	 * carLocation on each call.
	 */
	private void showAndGoToUserLocation() {
		map.clear();

		// set user's location first
		map.addMarker(new MarkerOptions().position(userLocation).icon(
				BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));

		// The car marker is centred on its position and can be dragged only while no car is saved;
		// its icon also shows the saved state.
		carMarker = map.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(carLocation)
				.draggable(!isCarPositionSaved)
				.icon(BitmapDescriptorFactory
						.fromResource(isCarPositionSaved ? R.drawable.clicked
								: R.drawable.click_blue)));

		zoomToMarkers();
	}

	/**
	 * If both points are equal, it zooms to 16 on the user. Otherwise it fits both points with 60
	 * scaled pixels of padding, which is 120 px when scaledDensity is 2.0.
	 */
	private void zoomToMarkers() {
		if (carLocation.equals(userLocation)) {
			map.moveCamera(CameraUpdateFactory
					.newLatLngZoom(userLocation, 16.0f));
		} else {
			LatLng southwest = new LatLng(Math.min(userLocation.latitude,
					carLocation.latitude), Math.min(userLocation.longitude,
					carLocation.longitude));
			LatLng northeast = new LatLng(Math.max(userLocation.latitude,
					carLocation.latitude), Math.max(userLocation.longitude,
					carLocation.longitude));
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					(int) (60 * metrics.scaledDensity)));
			// Two points very close together would make the fit zoom past 16, so the view is
			// re-centred on the bounds at zoom 16.
			if (map.getCameraPosition().zoom > 16.0f) {
				// keep the zoom level at 16 or below
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						bounds.getCenter(), 16.0f));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A note or picture that is present gets the glow icon. If absent, the disabled icon is
		// used while a car is saved, since there is then nothing to add or view; otherwise the
		// normal icon.
		inflater.inflate(R.menu.menu_find_my_car, menu);

		menu.findItem(R.id.action_note).setIcon(
				userNote == null || userNote.length() == 0 ? resources
						.getDrawable(
								isCarPositionSaved ? R.drawable.note_icon_disable
										: R.drawable.note_icon) : resources
						.getDrawable(R.drawable.glow_note_icon));

		menu.findItem(R.id.action_picture).setIcon(
				pictureLocation == null || pictureLocation.length() == 0 ? resources
						.getDrawable(isCarPositionSaved ? R.drawable.photo_icon_disable
								: R.drawable.photo_icon)
						: resources.getDrawable(R.drawable.glow_photo_icon));

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// picture menu item is hidden below API level 14
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			menu.findItem(R.id.action_picture).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {

		case R.id.action_note:
			// The note dialog opens for editing while no car is saved. Once saved, it opens
			// read-only and only if a note exists.
			if (!isCarPositionSaved || userNote.length() != 0) {
				Bundle args = new Bundle();
				args.putString(FMC_NOTE_KEY, userNote);

				dialog = new NoteDialogFragment();
				dialog.setArguments(args);
				dialog.setTargetFragment(this, 0);
				dialog.show(getActivity().getSupportFragmentManager(),
						"AddFmcNote");
			}
			break;

		case R.id.action_picture:
			// Before saving, the picture item opens the selection dialog. After saving, it opens
			// the stored picture in a viewer if there is one, and otherwise does nothing.
			if (!isCarPositionSaved) {
				dialog = new PictureDialogFragment();
				dialog.setTargetFragment(this, 0);
				dialog.show(getActivity().getSupportFragmentManager(),
						"AddFmcPicture");
			} else if (pictureLocation.length() != 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(pictureLocation)));
			}
			break;

		case R.id.action_locate_me:
			// Re-frames the camera on the current markers without fetching a new location.
			zoomToMarkers();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Request codes passed by PictureDialogFragment through this fragment and matched in
	 * onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int TAKE_PICTURE = 101;
	/**
	 * Static so the static PictureDialogFragment can set it before a capture and onActivityResult
	 * can read it afterwards.
	 */
	private static Uri uri;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive here because the dialog starts its intents through this fragment.
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// Image captured and saved to the uri specified in the Intent
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (uri != null)
						pictureLocation = uri.toString();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (data != null && data.getData() != null) {
						pictureLocation = data.getData().toString();
					}
				}
				getSherlockActivity().supportInvalidateOptionsMenu();

			} else {
				// Image capture cancelled or failed
				// need to remove the uri entry in MediaStore if version >= 4.4
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uri != null)
					getActivity().getContentResolver().delete(uri, null, null);

			}
		} else if (requestCode == SELECT_PHOTO
				&& resultCode == Activity.RESULT_OK) {

			// The picked image's content URI is stored as the picture.
			pictureLocation = data.getData().toString();
			getSherlockActivity().supportInvalidateOptionsMenu();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Picture selection dialog fragment; static, so that the framework can re-create it. It works
	// on its target fragment.
	public static class PictureDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog assumes its target fragment is a FindMyCarFragment and reads and changes
			// that fragment's fields directly.
			final FindMyCarFragment fragment = (FindMyCarFragment) getTargetFragment();

			Resources resources = getActivity().getResources();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View dialogView = inflater.inflate(
					R.layout.dialog_findmycar_picture, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Not cancelable, so the dialog closes only through its buttons. Each of them
			// dismisses it first in the shared listener.
			builder.setCancelable(false)
					.setTitle(resources.getString(R.string.picture_selection))
					.setView(dialogView);

			final Dialog dialog = builder.create();

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel has no case below; dismissing here is all it does.
					dialog.dismiss();
					Intent intent;
					switch (v.getId()) {
					case R.id.viewSelectedPicture:
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(fragment.pictureLocation)));
						break;
					case R.id.takePicture:

						// The empty MediaStore entry is created first so the camera has a URI to
						// write into; onActivityResult deletes it if the capture fails.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							uri = getActivity()
									.getContentResolver()
									.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											new ContentValues());
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							// Started through the target fragment so the result reaches
							// FindMyCarFragment.onActivityResult and not this dialog's.
							fragment.startActivityForResult(intent, TAKE_PICTURE);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							fragment.startActivityForResult(intent, TAKE_PICTURE);
						}

						break;
					case R.id.choosePicture:
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						fragment.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
						break;

					}
				}
			};

			dialogView.findViewById(R.id.viewSelectedPicture).setOnClickListener(
					onClickListener);
			// The view button appears only when a picture has already been chosen.
			dialogView.findViewById(R.id.viewSelectedPicture)
					.setVisibility(fragment.pictureLocation.length() == 0 ? View.GONE : View.VISIBLE);

			dialogView.findViewById(R.id.takePicture).setOnClickListener(
					onClickListener);
			dialogView.findViewById(R.id.choosePicture).setOnClickListener(
					onClickListener);
			dialogView
					.findViewById(R.id.cancel)
					.setOnClickListener(onClickListener);

			return dialog;
		}

	}

	// Note dialog fragment; static, so that the framework can re-create it. It works on its target
	// fragment.
	public static class NoteDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FindMyCarFragment fragment = (FindMyCarFragment) getTargetFragment();

			Resources resources = getActivity().getResources();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View dialogView = inflater.inflate(R.layout.dialog_findmycar_note,
					null);

			final EditText note = (EditText) dialogView
					.findViewById(R.id.fmc_note);
			final TextView noteRead = (TextView) dialogView
					.findViewById(R.id.fmc_note_read);

			// A saved car shows its note as read-only text; otherwise the argument note is loaded
			// into the editable field.
			if (fragment.isCarPositionSaved) {
				// if car position is saved, the saved note is shown read-only
				note.setVisibility(View.GONE);
				noteRead.setText(getArguments().getString(FMC_NOTE_KEY));
			} else {
				noteRead.setVisibility(View.GONE);
				note.setText(getArguments().getString(FMC_NOTE_KEY));

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setCancelable(false)
					.setTitle(resources.getString(R.string.take_note))
					.setView(dialogView)
					.setNegativeButton(resources.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			// OK is offered only in edit mode. The inner check reads the state again at click
			// time, before the note is stored.
			if (!fragment.isCarPositionSaved) {
				builder.setPositiveButton(resources.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								if (!fragment.isCarPositionSaved)
									fragment.setUserNote(note.getText().toString());
								dialog.dismiss();
							}
						});
			}

			final Dialog dialog = builder.create();

			// When the note field gains focus, the soft keyboard is forced to show.
			note.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});

			return dialog;
		}

	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The listener receives drags for any marker, so only the car marker's drop updates
		// carLocation; the marker then goes back to fully opaque.
		if (marker.getId().equals(carMarker.getId())) {
			carLocation = marker.getPosition();

			carMarker.setAlpha(1.0f);
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		if (marker.getId().equals(carMarker.getId())) {
			// The car marker turns half transparent while it is being dragged.
			carMarker.setAlpha(0.5f);
		}
	}

	/**
	 * Updating the menu makes the note icon glow once the note is not empty.
	 */
	public void setUserNote(String userNote) {
		this.userNote = userNote;
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		// Nothing to save, clear or navigate to before initMap has placed the car.
		if (carMarker == null)
			return;
		switch (v.getId()) {

		// Save stores the car position, note and picture and locks the marker in place. Clear
		// writes the 1000 sentinel, empties the note and picture, and moves the car back onto the
		// user.
		case R.id.saveButton:
			SharedPreferences.Editor editor = prefs.edit();

			if (!isCarPositionSaved) {
				editor.putFloat(FMC_LAT_KEY, (float) carLocation.latitude);
				editor.putFloat(FMC_LON_KEY, (float) carLocation.longitude);
				editor.putString(FMC_NOTE_KEY, userNote);
				editor.putString(FMC_PICTURE_KEY, pictureLocation);

				Toast.makeText(getActivity(),
						R.string.parking_location_saved, Toast.LENGTH_SHORT)
						.show();

				carMarker.setDraggable(false);
				carMarker
						.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.clicked));

			} else {
				editor.putFloat(FMC_LAT_KEY, 1000f);
				editor.putFloat(FMC_LON_KEY, 1000f);
				editor.putString(FMC_NOTE_KEY, "");
				// Putting null removes the picture entry, so a later read gives the null default
				// in setUserAndCarLocation.
				editor.putString(FMC_PICTURE_KEY, null);

				userNote = "";
				pictureLocation = "";

				carMarker.setPosition(new LatLng(userLocation.latitude,
						userLocation.longitude));
				carMarker.setDraggable(true);
				carMarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.click_blue));

				// move car location to the user's
				carLocation = new LatLng(userLocation.latitude,
						userLocation.longitude);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation,
						16.0f));
			}

			// The preferences are written synchronously before the flag flips, so a later initMap
			// reads the state that matches it.
			editor.commit();

			isCarPositionSaved = !isCarPositionSaved;
			updateUI();

			getSherlockActivity().supportInvalidateOptionsMenu();
			break;

		case R.id.getDirectionButton:
			try {
				// Passes both points as text. A user at 32.1,34.8 and a car at 32.2,34.9 give
				// saddr=32.1,34.8&daddr=32.2,34.9.
				String url = "http://maps.google.com/maps?";

				url += "saddr=" + userLocation.latitude + ","
						+ userLocation.longitude;
				url += "&daddr=" + carLocation.latitude + ","
						+ carLocation.longitude;

				Intent navigation = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));

				startActivity(navigation);

			} catch (ActivityNotFoundException e) {

				Toast.makeText(getActivity(),
						R.string.intent_fail_navigation, Toast.LENGTH_LONG)
						.show();
			}
			break;

		}
	}

	// Constants
	private final int UPDATE_INTERVAL = 5000;
	private final int FASTEST_INTERVAL = 5000;

	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;

	/**
	 * Does nothing without a map fragment. It re-posts itself every 20 ms until getMap is
	 * non-null, then wires the drag listener and redraws.
	 */
	private Runnable initMap = new Runnable() {

		@Override
		public void run() {
			if (mapFragment == null)
				return;

			if (mapFragment.getMap() == null) {
				// map not ready yet, retry shortly
				mHandler.postDelayed(initMap, 20);
			} else {
				map = mapFragment.getMap();
				map.setOnMarkerDragListener(FindMyCarFragment.this);
				// Each run reloads both positions. If no car is saved, the car follows the user's
				// position unless the user dragged it elsewhere. If one is saved, the note and
				// picture are reloaded from preferences.
				setUserAndCarLocation();
				updateUI();
				showAndGoToUserLocation();
			}
		}

	};

	@Override
	public void onLocationChanged(Location location) {
		// Stored as strings; setUserAndCarLocation parses them back into doubles.
		pangoData.setUserLat(location.getLatitude() + "");
		pangoData.setUserLon(location.getLongitude() + "");
		pangoData.setDefaultLocation(false);

		// re-initialize the map on the handler's thread
		mHandler.post(initMap);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Requesting only after connecting is required by LocationClient; each onStart reconnects
		// and gets one more fix.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onDisconnected() {
	}

}
