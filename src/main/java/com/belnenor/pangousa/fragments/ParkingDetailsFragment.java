/*
 * Shows one parking session passed in as a JSON string under PARKING_BUNDLE_KEY. onCreate parses
 * it into a ParkingHistory, and initUI fills car, type, location, local start and end times,
 * duration, price and an optional convenience fee. When the session's car belongs to the current
 * user, an action-bar button stops an active session or starts a new one with the same car and
 * location. Both that button and onOptionsItemSelected leave this screen, show the map fragment
 * and then call it. The host must be a MainActivity for the sliding-menu and navigation calls.
 */
package com.belnenor.pangousa.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.ParkingHistory;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.utils.StringUtils;

import java.text.NumberFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ParkingDetailsFragment extends SherlockFragment {

	private ActionBar actionBar;
	private Gson gson;
	private ParkingHistory parking;
	/**
	 * Short date-time style; a null locale makes Joda use the default locale when printing, so
	 * output follows device settings.
	 */
	private DateTimeFormatter dtfWithLocale = DateTimeFormat.shortDateTime()
			.withLocale(null);
	private RelativeLayout layout_convenience_fees;
	/**
	 * Callers must put the Gson JSON of a ParkingHistory under this key; initUI reads parking
	 * without a null check, so the argument is required.
	 */
	public static final String PARKING_BUNDLE_KEY = "parking_key";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new Gson();

		Bundle b = getArguments();

		if (b != null) {

			String parkingResponse = b.getString(PARKING_BUNDLE_KEY);
			// An absent or empty string leaves parking null, and then onCreateOptionsMenu adds no
			// session button.
			if (parkingResponse != null && parkingResponse.length() > 0) {
				parking = gson.fromJson(parkingResponse, ParkingHistory.class);
			}
		}

		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (parking != null) {
			// Scans the current user's cars and adds the button at most once, on the first car
			// number equal to the session's car id; sessions of other cars get no button.
			for (CarStatus cs : PangoData.getInstance().getPangoUser()
					.getCarsStatus())
				if (cs.getCar_no().equals(parking.getCarId())) {
					addSessionButton(menu);
					break;
				}
		}
	}

	private void addSessionButton(Menu menu) {
		Resources resources = getActivity().getResources();

		// add session menu item
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// add customized text to session action button
		TextView text = new TextView(getActivity());
		// Label and colour follow the session state: stop in red while parked, start in green
		// otherwise.
		text.setText(parking.isParked() ? resources
				.getString(R.string.stop_session) : resources
				.getString(R.string.start_session));
		text.setTextColor(resources.getColor(parking.isParked() ? R.color.Red
				: R.color.green));
		text.setPadding(0, 5, 20, 0);
		// A custom action view receives the tap itself, so the navigation logic of
		// onOptionsItemSelected is repeated here.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null
						&& getActivity() instanceof MainActivity) {

					PangoMapFragment map = PangoMapFragment.instance;
					MainActivity ma = (MainActivity) getActivity();

					// Built from the session so the map gets the car together with its parking
					// location.
					final CarStatus car = new CarStatus(parking);
					if (parking.isParked()) {
						// Pops this screen first, then switches to the shared map fragment, and
						// only after that asks the map to stop the session.
						ma.onBackPressed();
						ma.switchContent(map,
								PangoMapFragment.class.getSimpleName(), true,
								false);
						map.stopCurrentParking(car);

					} else {
						ma.onBackPressed();
						ma.switchContent(map,
								PangoMapFragment.class.getSimpleName(), true,
								false);
						// A session without a space number is restarted by zone id; otherwise the
						// space number is passed in place of the zone.
						if (TextUtils.isEmpty(car.getParkingLocation()
								.getSpace_number()))
							map.startParkingWithParams(car, car
									.getParkingLocation().getCityId(), car
									.getParkingLocation().getZoneId());
						else
							map.startParkingWithParams(car, car
									.getParkingLocation().getCityId(), car
									.getParkingLocation().getSpace_number());

					}
				}
			}
		});
		item.setActionView(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handles every menu item the same way and always returns true, consuming the selection
		// even when the host is not a MainActivity.
		if (getActivity() != null && getActivity() instanceof MainActivity) {

			PangoMapFragment map = PangoMapFragment.instance;
			MainActivity ma = (MainActivity) getActivity();

			final CarStatus car = new CarStatus(parking);
			if (parking.isParked()) {
				ma.onBackPressed();
				ma.switchContent(map, PangoMapFragment.class.getSimpleName(),
						true, false);
				map.stopCurrentParking(car);

			} else {
				ma.onBackPressed();
				ma.switchContent(map, PangoMapFragment.class.getSimpleName(),
						true, false);
				if (TextUtils.isEmpty(car.getParkingLocation()
						.getSpace_number()))
					map.startParkingWithParams(car, car.getParkingLocation()
							.getCityId(), car.getParkingLocation().getZoneId());
				else
					map.startParkingWithParams(car, car.getParkingLocation()
							.getCityId(), car.getParkingLocation()
							.getSpace_number());

			}
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_parking_details, container,
				false);

		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		// Wraps the title in a font tag so it renders in white.
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.parking_details) + "</font>"));
		initUI(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// sliding menu: full-screen touch mode
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

	}

	private void initUI(View view) {
		layout_convenience_fees = (RelativeLayout) view
				.findViewById(R.id.layout_convenience_fees);
		TextView textView_convenience_fee = (TextView) view
				.findViewById(R.id.textView_convenience_fee);
		// This divider is hidden together with the fee row when the fee is exactly 0.0.
		View convenience_view = view.findViewById(R.id.convenience_view);
		// parking details

		if (parking.getConvenienceFee() == 0.0) {
			layout_convenience_fees.setVisibility(View.GONE);
			convenience_view.setVisibility(View.GONE);

		} else {

			double fee = parking.getConvenienceFee();
			// Uses locale grouping with exactly two fraction digits; a fee of 1.5 with symbol "$"
			// shows "$1.50".
			NumberFormat format = NumberFormat.getInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
			textView_convenience_fee.setText(parking.getCurrencySymbol()
					+ format.format(fee));
		}

		TextView textViewCarID = (TextView) view
				.findViewById(R.id.textViewCarID);
		TextView textViewType = (TextView) view
				.findViewById(R.id.textViewType);
		TextView textViewLocation = (TextView) view
				.findViewById(R.id.textViewLocation);
		TextView textViewStartParking = (TextView) view
				.findViewById(R.id.textViewStartParking);
		TextView textViewEndParking = (TextView) view
				.findViewById(R.id.textViewEndParking);
		TextView textViewDurationParking = (TextView) view
				.findViewById(R.id.textViewDurationParking);
		TextView textViewPrice = (TextView) view
				.findViewById(R.id.textViewPrice);

		textViewCarID.setText(parking.getCarId());// car id
		textViewType.setText(StringUtils.getStringParkingType(
				parking.getParkingType(), getActivity()));// session type
		ParkingLocation location = parking.getLocation();
		// Shows "city ,zone" when there is no space number, otherwise "city ,space", for example
		// "Springfield ,12".
		if (TextUtils.isEmpty(location.getSpace_number()))
			textViewLocation.setText(location.getCityName() + " ,"
					+ location.getZoneName());
		else
			textViewLocation.setText(location.getCityName() + " ,"
					+ location.getSpace_number());

		// set start parking time
		long startParking = Long.parseLong(parking.getParkingStartTime());

		// start parking time is GMT so we will convert it to joda time zone
		startParking = new DateTime(startParking, DateTimeZone.UTC).getMillis();

		// convert time zone for current location
		DateTime dateTime = new DateTime(startParking,
				DateTimeZone.getDefault());
		// The start time string must hold epoch milliseconds, as Long.parseLong throws on anything
		// else; the instant is printed in the device's default zone.
		textViewStartParking.setText(dtfWithLocale.print(dateTime));

		// end parking
		if (!parking.isParked() || parking.getParkingType() == 4) {
			// An end time is shown for finished sessions and for type 4 even while parked; other
			// active sessions show the active-session text instead.
			long endParking = Long.parseLong(parking.getParkingEndTime());
			// end parking time is GMT so we will convert it to joda time zone
			endParking = new DateTime(endParking, DateTimeZone.UTC)
					.getMillis();
			// convert time zone for current location
			DateTime endDateTime = new DateTime(endParking,
					DateTimeZone.getDefault());
			textViewEndParking.setText(dtfWithLocale.print(endDateTime));
		} else {
			textViewEndParking.setText(getResources().getString(
					R.string.active_session));
		}

		// parking duration
		if (!parking.isParked())
			textViewDurationParking.setText(parking.getParkingTime());
		else {
			// For an active session the parking time is read as a count of seconds; if it does not
			// parse, 0 is kept and "0:00:00" is shown.
			long time = 0;

			try {
				time = Long.parseLong(parking.getParkingTime());
			} catch (Exception e) {
			}

			// 3725 seconds gives hour 1, minute 2, second 5, printed "1:02:05"; hours do not wrap,
			// so 90000 prints "25:00:00".
			long second = time % 60;
			long minute = (time / 60) % 60;
			long hour = time / 3600;

			textViewDurationParking.setText(String.format("%d:%02d:%02d", hour,
					minute, second));
		}
		// The charge is appended as-is after the currency symbol, without the two-digit formatting
		// used for the fee.
		textViewPrice.setText(parking.getCurrencySymbol()
				+ parking.getCharge());
	}

}
