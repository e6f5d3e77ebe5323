package com.belnenor.pangousa.fragments;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.RequestQueue;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.CitiesAdapter;
import com.belnenor.pangousa.adapters.ZonesAdapter;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.Coordinates;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.Locale;

/**
 * Map screen for choosing city, zone and car before starting or stopping parking. Start/stop is
 * enabled only once isCarReady, isCityReady and isZoneReady are all true.
 */
public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

	private Dialog selctionDialog;

	private GoogleMap map;
	private LatLng latLngUserUpdatedLocation;
	private String strCityName, strZoneName;
	private Polygon polygon;
	private RequestQueue queue;

	private String lastSpaceId;
	private int lastCityID;
	private int lastZoneID;
	private int ZoneCode;

	private TextView textZone, textCity;
	private TextView textCarID;

	private PangoData pangoData;
	private boolean isOffStreetParkingWithGate;

	private boolean isCarReady;
	private boolean isCityReady;
	private boolean isZoneReady;
	private boolean isParking;

	private RelativeLayout layout_gradient;
	private RelativeLayout layoutSelectCar;
	private RelativeLayout layoutSelectZone;
	private RelativeLayout layoutSelectCity;
	private RelativeLayout LayoutStartStop;
	private RelativeLayout layout_navigator_mode;

	private ImageView carImg;
	private ImageView cityImg;
	private ImageView zoneImg;

	private RelativeLayout layoutRepark;
	private RelativeLayout layoutValidation;
	private ImageView validationImg;
	private TextView textValidation;
	private ImageView reparkImg;
	private TextView textRepark;

	private ImageView imgViewOpenCloseControls;
	private ImageView imgView_open_start_selection_navigator_mode;
	private TextView textView_show_parking_mode;
	private boolean isControlsLayoutOpen;

	static int initiallayout_testWidth = 0;

	private RelativeLayout legendParkoLines;

	private boolean notShowAgainPopUp;

	/**
	 * Applies a chosen zone to the map, the labels and the current parking. A BY_SPACE zone first
	 * opens the parking-space dialog and returns without applying anything, unless
	 * notShowAgainPopUp is set. That flag is cleared on every applied zone, so it lets through
	 * only the next call.
	 */
	void setZone(Zone zone) {
		if (zone.parkingType.equals("BY_SPACE") && !notShowAgainPopUp) {
			showParkingSpaceDialog();
		} else {
			notShowAgainPopUp = false;

			// Only space zones keep the selected space; any other zone drops it from both
			// pangoData and lastSpaceId.
			if (!zone.isSpace) {
				pangoData.setCurrentSpace(null);
				lastSpaceId = null;
			}

			ZoneCode = zone.code;

			// Removes the previous outline before drawing, so at most one zone polygon is on the
			// map. A zone with no points leaves the map with no outline.
			if (polygon != null) {
				polygon.remove();
			}

			if (zone.polygon.size() > 0) {
				PolygonOptions polygonOptions = new PolygonOptions();

				for (Coordinates coords : zone.polygon) {
					polygonOptions.add(coords.getLatLng());
				}

				polygonOptions.strokeColor(Color.RED);
				// ARGB colour: alpha 0x22 (34 of 255, about 13%) over black, a faint tint.
				polygonOptions.fillColor(0x22000000);

				polygon = map.addPolygon(polygonOptions);
			}
			// Without an active parking, only the screen state changes. With one, its location
			// takes the zone code, the space number becomes the zone name for space zones or ""
			// otherwise, and any validation code is cleared.
			if (pangoData.getUserCurrentParking() != null) {
				pangoData.getUserCurrentParking().getParkingLocation()
						.setZoneId(ZoneCode);

				if (zone.isSpace) {
					pangoData.getUserCurrentParking().getParkingLocation()
							.setSpace_number("" + zone.name);
				} else {
					pangoData.getUserCurrentParking().getParkingLocation()
							.setSpace_number("");
				}

				pangoData.getUserCurrentParking().setValidationCode(null);
				pangoData.getUserCurrentParking().setParkingType(
						StringUtils.getIntParkingType(zone.parkingType));
			}

			ZoneCode = zone.code;

			lastZoneID = zone.code;
			strZoneName = zone.name;
			textZone.setText(strZoneName);

			// Only an OFF_STREET zone with at least one barrier counts as gated. INFO zones also
			// collapse the controls.
			if (zone.parkingType.equals("OFF_STREET")) {
				if (zone.barriers != null && zone.barriers.size() > 0) {
					isOffStreetParkingWithGate = true;
					populateZoneBarriersByEntryExit(zone.barriers);
				} else {
					isOffStreetParkingWithGate = false;
				}
			} else if (zone.parkingType.equals("INFO")) {
				closeButtons();
				isOffStreetParkingWithGate = false;
			} else {
				isOffStreetParkingWithGate = false;
			}

			isZoneReady = true;

			if (isCarReady && isCityReady) {
				enableStartStopParking();
			}

			// A zero latitude or longitude is treated as "no position", and the camera is left
			// alone.
			if (zone != null && zone.latitude != 0 && zone.longtitude != 0) {
				// The helper's result is multiplied by 1000 before the comparison. For example,
				// 0.25 becomes 250, and that product is checked against the city's
				// locationSensetivity. Requires latLngUserUpdatedLocation and a current city to be
				// set.
				double distancebetweenThisZoneAndMyLocation = (PangoMapFragment
						.getDistanceinMetersBetweenTwoCoordinates(zone.latitude,
								zone.longtitude,
								latLngUserUpdatedLocation.latitude,
								latLngUserUpdatedLocation.longitude)) * 1000;

				double cityLocationSensitivity = pangoData.getCurrentCity().locationSensetivity;

				// if the zone is farther away than the city's sensitivity, move the camera to it
				if (distancebetweenThisZoneAndMyLocation > cityLocationSensitivity) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(zone.latitude, zone.longtitude), 16);
					map.animateCamera(cameraUpdate);
					if (legendParkoLines.getVisibility() == View.VISIBLE) {
						legendParkoLines.setVisibility(View.GONE);
						legendParkoLines.invalidate();
					}
					// Records whether the camera was moved to the zone rather than left near the
					// user.
					disableOnLocationChanged = true;
				} else {
					disableOnLocationChanged = false;
				}

			}
		}
	}

	/**
	 * Collapses the side buttons into navigator mode. Start/stop, car, city, zone and the toggle
	 * are hidden and disabled. Only the navigator button stays, and tapping it reopens them. While
	 * parking, validation and repark are collapsed instead of city and zone, each only if it
	 * applies.
	 */
	private void closeButtons() {

		isControlsLayoutOpen = false;
		imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_open_controls);

		layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth, true, carImg, textCarID, true));

		if (isParking) {
			if (pangoData.getUserCurrentParking().isValidation_enabled()) {
				layoutValidation.clearAnimation();
				layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
			}
			if (pangoData.getUserCurrentParking().getParkingType() == 4) {
				layoutRepark.clearAnimation();
				layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, true, reparkImg,	textRepark, true));
			}
		} else {
			layoutSelectCity.clearAnimation();
			layoutSelectZone.clearAnimation();
			layoutSelectCity.startAnimation(expandButtons( layoutSelectCity, initiallayout_testWidth, true, cityImg, textCity, true));
			layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, true, zoneImg, textZone, true));
		}

		layout_gradient.setBackgroundColor(Color.TRANSPARENT);
		ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1.0f).setDuration(100l).setListener(null);

		LayoutStartStop.setVisibility(View.GONE);
		layoutSelectCar.setVisibility(View.GONE);
		layoutSelectCity.setVisibility(View.GONE);
		layoutSelectZone.setVisibility(View.GONE);
		imgViewOpenCloseControls.setVisibility(View.GONE);

		LayoutStartStop.setEnabled(false);
		layoutSelectCar.setEnabled(false);
		layoutSelectCity.setEnabled(false);
		layoutSelectZone.setEnabled(false);
		imgViewOpenCloseControls.setEnabled(false);

		imgView_open_start_selection_navigator_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openButtons();
			}
		});

		layout_navigator_mode.setVisibility(View.VISIBLE);
		textView_show_parking_mode.setVisibility(View.VISIBLE);
		// The parking-mode hint disappears 3000 ms (3 s) after being shown.
		textView_show_parking_mode.postDelayed(new Runnable() {

			@Override
			public void run() {
				textView_show_parking_mode.setVisibility(View.GONE);
			}
		}, 3000);

	}

	/**
	 * Reverses closeButtons. Views are made visible and enabled first, then slid back to zero
	 * translation over 300 ms. Each button's expand animation starts only in that slide's
	 * onAnimationEnd, so labels widen after the button is in place.
	 */
	private void openButtons() {
		layout_navigator_mode.setVisibility(View.GONE);

		LayoutStartStop.setVisibility(View.VISIBLE);
		layoutSelectCar.setVisibility(View.VISIBLE);
		layoutSelectCity.setVisibility(View.VISIBLE);
		layoutSelectZone.setVisibility(View.VISIBLE);
		imgViewOpenCloseControls.setVisibility(View.VISIBLE);

		LayoutStartStop.setEnabled(true);
		layoutSelectCar.setEnabled(true);
		layoutSelectCity.setEnabled(true);
		layoutSelectZone.setEnabled(true);
		imgViewOpenCloseControls.setEnabled(true);

		isControlsLayoutOpen = true;
		imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_close_controls);

		final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				layoutSelectCar.clearAnimation();
				layoutSelectCar.startAnimation(expandButtons(
						layoutSelectCar, initiallayout_testWidth, false, carImg,
						textCarID, false));
			}
		};

		// now trigger the animation
		layoutSelectCar.clearAnimation();
		enableView(layoutSelectCar);
		ViewPropertyAnimator.animate(layoutSelectCar).translationX(0).translationY(0).setDuration(300L).setListener(listener);

		if (isParking) {
			if (pangoData.getUserCurrentParking().isValidation_enabled()) { // Means if parking has validation code
				final AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						layoutValidation.clearAnimation();
						layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
					}
				};

				layoutValidation.clearAnimation();
				enableView(layoutValidation);
				ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayoutValidation);
			}
			if (pangoData.getUserCurrentParking().getParkingType() == 4) {
				final AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						layoutRepark.clearAnimation();
						layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
					}
				};
				layoutRepark.clearAnimation();
				enableView(layoutRepark);
				ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayoutRepark);
			}
		} else {
			final AnimatorListenerAdapter listenerlayouCity = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					layoutSelectCity.clearAnimation();
					layoutSelectCity.startAnimation(expandButtons( layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
				}
			};
			final AnimatorListenerAdapter listenerlayouZone = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {

					layoutSelectZone.clearAnimation();
					layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));

				}
			};

			layoutSelectCity.clearAnimation();
			layoutSelectZone.clearAnimation();
			enableView(layoutSelectCity);
			enableView(layoutSelectZone);

			ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayouCity);
			ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0).setDuration(300L).setListener(listenerlayouZone);

		}

		layout_gradient.setBackgroundResource(R.drawable.gradient);
		ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1.0f).setDuration(100l).setListener(null);
	}

	/**
	 * City picker. Typing filters the list on the lower-cased text in the default locale. Choosing
	 * a city applies it with a zone request, then closes the dialog.
	 */
	private void showCityDialog() {

		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_city_list);

		selctionDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		final EditText editText = (EditText) selctionDialog .findViewById(R.id.city_list_edit_text);
		final ListView listViewCities = (ListView) selctionDialog.findViewById(R.id.listview_city);
		ImageView close_city_dialog = (ImageView) selctionDialog.findViewById(R.id.close_city_dialog);
		// The listener reads selctionDialog when tapped, not when created, so it dismisses
		// whichever dialog the shared field holds at that moment.
		close_city_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});

		final CitiesAdapter citiesAdapter = new CitiesAdapter(getActivity(),pangoData.getCities());

		listViewCities.setAdapter(citiesAdapter);
		listViewCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
					long arg3) {

				City city = (City) adapter.getItemAtPosition(pos);

				// select city in city list page
				setCity(city);

				// dismiss city dialog
				selctionDialog.dismiss();

			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = editText.getText().toString()
						.toLowerCase(Locale.getDefault());
				citiesAdapter.filter(text);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

		});
		selctionDialog.show();
	}

	private void setCity(City city) {
		setCity(city, true);
	}

	/**
	 * Selecting a city invalidates the zone. The zone label and name are cleared and start/stop is
	 * disabled before anything else. The current parking gets a fresh ParkingLocation holding only
	 * the city id, dropping any earlier zone and space number.
	 */
	private void setCity(City city, boolean showZoneDialog) {
		isZoneReady = false;

		textZone.setText("");
		strZoneName = "";

		// disable start stop button
		disableStartStopParking();

		strCityName = city.name;
		pangoData.setCurrentCity(city);
		textCity.setText(strCityName);
		lastCityID = city.id;

		ParkingLocation location = new ParkingLocation();
		if (pangoData.getUserCurrentParking() != null) {
			pangoData.getUserCurrentParking().setParkingLocation(location);
			pangoData.getUserCurrentParking().getParkingLocation()
					.setCityId(city.id);
		}

		// Zones for the city are requested only when showZoneDialog is true. The response arrives
		// through this fragment's VolleyServiceListener callbacks, and the loading indicator is
		// shown meanwhile.
		if (showZoneDialog) {
			showProgressBarLoadingStartStopLayout(true);

			queue.add(VolleyService.createVolleyRequest( VolleyService.Services.GET_ZONES_ONLY, null, this));
		}

		isCityReady = true;

		LatLng latLngCity = new LatLng(city.Latitude, city.Longitude);

		// Same rule as for zones: zero coordinates skip the camera move, and otherwise the
		// distance × 1000 is compared with the city's sensitivity.
		if (latLngCity != null && latLngCity.latitude != 0.0
				&& latLngCity.longitude != 0.0) {
			double distancebetweenThisCityAndMyLocation = (PangoMapFragment
					.getDistanceinMetersBetweenTwoCoordinates(
							latLngCity.latitude, latLngCity.longitude,
							latLngUserUpdatedLocation.latitude,
							latLngUserUpdatedLocation.longitude)) * 1000;

			double cityLocationSensitivity = city.locationSensetivity;

			// if the city is farther away than its sensitivity, move the camera to it
			if (distancebetweenThisCityAndMyLocation > cityLocationSensitivity) {

				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( latLngCity, 16);
				map.animateCamera(cameraUpdate);
				if (legendParkoLines.getVisibility() == View.VISIBLE) {
					legendParkoLines.setVisibility(View.GONE);
					legendParkoLines.invalidate();
				}
				disableOnLocationChanged = true;

			} else {
				disableOnLocationChanged = false;
			}

		}

		// With the default location still in use, the user's position is replaced by the city
		// centre. This happens after the distance check, so this call compared against the
		// previous position.
		if (pangoData.isDefaultLocation()) {
			pangoData.setUserLat("" + city.Latitude);
			pangoData.setUserLon("" + city.Longitude);
			latLngUserUpdatedLocation = new LatLng( city.Latitude, city.Longitude);
		}

	}

	/**
	 * A city with exactly one zone that is BY_SPACE goes straight to the space dialog without
	 * showing the list. The zone itself is not applied here.
	 */
	private void showZoneDialog() {
		if (pangoData.getCurrentZones().size() == 1
				&& ((Zone) pangoData.getCurrentZones().get(0)).parkingType.equals("BY_SPACE")) {
			showParkingSpaceDialog();
		} else {
			selctionDialog = new Dialog( getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			selctionDialog.setContentView(R.layout.dialog_zone_list);

			selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			final EditText editText = (EditText) selctionDialog.findViewById(R.id.zone_list_edit_text);
			final ListView listViewZones = (ListView) selctionDialog.findViewById(R.id.listview_zone);
			ImageView close_zone_dialog = (ImageView) selctionDialog.findViewById(R.id.close_zone_dialog);
			close_zone_dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selctionDialog.dismiss();
				}
			});
			// The list is built from pangoData.getCurrentZones() at the moment the dialog opens.
			// Zones loaded later are not reflected until it is reopened.
			final ZonesAdapter zonesAdapter = new ZonesAdapter(getActivity(), pangoData.getCurrentZones());

			listViewZones.setAdapter(zonesAdapter);
			listViewZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View arg1,
						int pos, long arg3) {
					Zone zone = (Zone) adapter.getItemAtPosition(pos);
					setZone(zone);
					selctionDialog.dismiss();
				}
			});
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					String text = editText.getText().toString().toLowerCase(Locale.getDefault());
					zonesAdapter.filter(text);
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,  int arg2, int arg3) {
				}

			});
			selctionDialog.show();
		}
	}
	/**
	 * Set by setZone and setCity: true after the camera was moved to a distant zone or city, false
	 * when the target was within sensitivity.
	 */
	private boolean disableOnLocationChanged = false;
}
