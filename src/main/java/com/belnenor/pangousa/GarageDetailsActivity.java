/*
 * Shows a garage's web page in an embedded WebViewFragment and offers action-bar actions to view
 * the garage photo or get directions. onCreate reads the page URL, coordinates and photo URL from
 * the launching intent's extras and adds the fragment under a tag that onBackPressed later looks
 * up. The menu handlers use the stored fields: the photo URL is forwarded to GaragePhotoActivity,
 * and the coordinates go into a maps URL together with the user's position from PangoData.
 */
package com.belnenor.pangousa;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnenor.pangousa.fragments.WebViewFragment;

public class GarageDetailsActivity extends SherlockFragmentActivity {

	/**
	 * Extra keys the launching code must use; GARAGE_PHOTO_BUNDLE_KEY is also read by
	 * GaragePhotoActivity.
	 */
	public static final String URL_BUNDLE_KEY = "garage details activity url garage";
	public static final String LATITUDE_BUNDLE_KEY = "garage lat";
	public static final String LONGITUDE_BUNDLE_KEY = "garage lon";
	public static final String GARAGE_PHOTO_BUNDLE_KEY = "garage photo";

	private Intent intent;

	private PangoData pangoData;

	private String theURL;
	private String latitude;
	private String longitude;
	private String photoURL;
	/**
	 * Page loaded when the intent gives no garage URL.
	 */
	private final String URL_MOCK = "http://www.parking-app.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_garage_details);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));

		pangoData = PangoData.getInstance();

		intent = getIntent();
		if (intent != null) {
			Bundle extra = intent.getExtras();
			// With no extras, no fragment is added and the fields stay null.
			if (extra != null) {
				theURL = extra.getString(URL_BUNDLE_KEY);

				latitude = extra.getString(LATITUDE_BUNDLE_KEY);
				longitude = extra.getString(LONGITUDE_BUNDLE_KEY);
				photoURL = extra.getString(GARAGE_PHOTO_BUNDLE_KEY);

				Bundle bundle = new Bundle();

				// A null or empty URL falls back to URL_MOCK; for example "" gives URL_MOCK, while
				// any non-empty string is used as given.
				String theInternalURL = (theURL != null && theURL.length() < 1) || (theURL == null) ? URL_MOCK : theURL;
				bundle.putString(WebViewFragment.URL_BUNDLE_KEY, theInternalURL);
				WebViewFragment webViewFragment = new WebViewFragment();
				webViewFragment.setArguments(bundle);

				getSupportFragmentManager().beginTransaction().add(R.id.Fragment_container_garage_details_activity, webViewFragment,
						"garageDetailsWebViewFragment").commit();
				initUI();
			}
		}
	}

	private void initUI() {
	}

	private void showPhoto() {
		// A null or empty photo URL shows a toast instead of opening the photo screen; isFinishing
		// skips the toast while the activity is closing.
		if (photoURL == null || ((photoURL != null && photoURL.length() == 0))) {
			if (!isFinishing()) {
				Toast.makeText(this, R.string.garage_details_no_photo_url, Toast.LENGTH_SHORT).show();
			}
		} else {
			final Bundle bundle = new Bundle();
			bundle.putString(GARAGE_PHOTO_BUNDLE_KEY, photoURL);
			Intent intent = new Intent(this, GaragePhotoActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void directionToGarage() {
		try {
			String uri = "http://maps.google.com/maps?";
			// Builds saddr=userLat,userLon&daddr=garageLat,garageLon, for example
			// saddr=32.08,34.78&daddr=32.07,34.79, and leaves drawing the route to whichever app
			// handles the view intent.
			uri += "saddr=" + pangoData.getUserLat() + "," + pangoData.getUserLon();
			uri += "&daddr=" + latitude + "," + longitude;

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.intent_fail_navigation, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag("garageDetailsWebViewFragment");
		if (frag != null) {
			// Back steps through the web page history first and leaves the activity only when
			// there is no history left.
			if (((WebViewFragment) frag).webView.canGoBack()) {
				((WebViewFragment) frag).webView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.garage_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemSelected = true;
		// handle item selection of action bar buttons
		switch (item.getItemId()) {
		case R.id.action_show_photo:
			showPhoto();
			break;
		case R.id.action_get_directions:
			directionToGarage();
			break;
		default:
			// Unhandled items go to the superclass, and its return value is passed on.
			isItemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return isItemSelected;
	}
}
