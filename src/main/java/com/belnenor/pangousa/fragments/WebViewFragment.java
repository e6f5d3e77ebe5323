/*
 * Loads a page named in the arguments into a WebView, sending the device language and the app's
 * authorization string as headers, and shows the title from the arguments in the action bar.
 * MyWebViewClient watches for navigation to a URL containing "//mypango?DetailsSaveSuccess", stops
 * that load, and shows the decoded message from the URL in a dialog. When the URL carries the
 * success flag, OK sends the cached user's name and email in an update request. The reply replaces
 * the cached user, and both reply paths leave the screen through the back action. A spinner shows
 * while pages load and while the update request runs.
 */
package com.belnenor.pangousa.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebViewFragment extends SherlockFragment implements VolleyService.VolleyServiceListener  {

	// Argument keys read in onCreateView and onActivityCreated.
	public final static String URL_BUNDLE_KEY = "the_url";
	public final static String TOUCH_MODE_BUNDLE_KEY = "theTouchMode";
	public final static String TITLE_BUNDLE_KEY = "the_title";


	public WebView webView;
	private ProgressBar ProgressBar_WebView;
	private String theURL;
	private String theTitle;
	private String msgDialog;
	private boolean succes;
	private boolean isTouchModeSetNeeded;
	// Set when a page start shows the spinner and cleared when a page finishes, so several starts
	// in a row show it once and the first finish hides it.
	private boolean isDialogLoaded;

	private RequestQueue queue;
	private Gson gson;
	private PangoData pangoData;
	private ActionBar actionBar;
	
	private MobileAppTracker mobileAppTracker;
	private RestErrorHandler restErrorHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		
		ProgressBar_WebView = (ProgressBar) v.findViewById(R.id.ProgressBar_WebView);
		webView = (WebView)v.findViewById(R.id.WebView_fragment_main);
		
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(getActivity());
		mobileAppTracker.measureSession();

		// Forces software rendering for this view on API 14 and later; older versions skip the
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		theTitle = getArguments().getString(TITLE_BUNDLE_KEY);
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		if(actionBar != null)
			actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"+theTitle+"</font>"));
		return v;
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true keeps the WebView from loading the callback URL; every other URL
			// returns false and loads normally.
			if (url.contains("//mypango?DetailsSaveSuccess")) {

                mobileAppTracker.measureAction("Add payment method / credit");
                // Success holds only when the URL contains "DetailsSaveSuccess=1"; any other value
                // shows the message without the follow-up request.
                succes = url.contains("DetailsSaveSuccess=1");

				String urlDecoded = "";
				try {
					urlDecoded = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String msg = "message=";
				int lengthPrefix = msg.length();
				// The message is everything after the first "message=" in the decoded URL, so
				// "...&message=Card saved" gives "Card saved". If that text is absent, indexOf
				// gives -1 and the cut starts at index 7.
				int messageStart = urlDecoded.indexOf(msg) + lengthPrefix;
				msgDialog = urlDecoded.substring(messageStart);
				DisplayPaymentUpdateDialog(msgDialog, succes);

				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Further starts before a finish, such as redirects, leave the spinner alone.
			if(!isDialogLoaded) {
				isDialogLoaded= true;
				ProgressBar_WebView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(isDialogLoaded) {
				isDialogLoaded = false;
				ProgressBar_WebView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Initialize queue and gson for Volley
		pangoData = PangoData.getInstance();
		queue = MainApplication.getRequestQueue();
		gson = new Gson();

		// Arguments can be absent here, which leaves the URL and the touch-mode flag unset.
		Bundle b = getArguments();
		if (b != null) {
			theURL = b.getString(URL_BUNDLE_KEY);
			isTouchModeSetNeeded = b.getBoolean(TOUCH_MODE_BUNDLE_KEY);
		}

		
		isDialogLoaded = false;
		
		restErrorHandler = new RestErrorHandler(getActivity());
		
		// Content contains our Locale Language and Authorize Token for web
		// authorization
		HashMap<String,String> additionalHttpHeaders = new HashMap<String, String>();
		// Sends only the language code, such as "en", not the full locale.
		additionalHttpHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		additionalHttpHeaders.put("Authorization", VolleyService.getAuthorizationString());
				
		// Relies on onCreateView having found webView and set its client, so the first navigation
		// is already watched.
		webView.loadUrl(theURL, additionalHttpHeaders);
		
		// The update-details page runs with the action bar hidden.
		if (theURL.contains("/updatedetails/updatedetails.aspx") ){
			actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
			actionBar.hide();
		}
	}

	/**
	 * Create Volley update subscriber details Request
	 */
	private void createUpdateUserDetailsRequest() {
		// The spinner stays up until either service callback hides it.
		ProgressBar_WebView.setVisibility(View.VISIBLE);
				
		JSONObject jsonObject = new JSONObject();
		try {
			// Sends the cached user's own first name, last name and email; nothing on this screen
			// edits them.
			jsonObject.put("FirstName", pangoData.getPangoUser().getFirst_name());
			jsonObject.put("LastName", pangoData.getPangoUser().getLast_name());
			jsonObject.put("email", pangoData.getPangoUser().getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_UPDATE_USER_DETAILS, jsonObject, this));
	}

	// Function to Display AlertDialog
	private void DisplayPaymentUpdateDialog(String msg, final boolean success) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only the OK button closes the dialog, so a successful save always reaches the follow-up
		// request.
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (success){
							// Create a request to update subscriber details
							// after success update payment details
							createUpdateUserDetailsRequest();
						}
						
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		ProgressBar_WebView.setVisibility(View.GONE);
		
		try {

			//TODO - Refactor JSON parsing
			PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
			// Replaces the whole cached user; if parsing throws, the old user stays and the screen
			// is still left below.
			pangoData.setPangoUser(pangoUser);

		} catch (Exception e) {/* Do Nothing. Can ignore and continue */}

		// The back action closes this screen once the update answers, whatever the parse result.
		if (getActivity() != null)
			getActivity().onBackPressed();
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		// On failure the error is shown, and the screen is still left through the back action.
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
		ProgressBar_WebView.setVisibility(View.GONE);
		restErrorHandler.handlePangoRestError(restError, false);
		if (getActivity() != null)
			getActivity().onBackPressed();
	}
}
