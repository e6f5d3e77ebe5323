/*
 * Runs the main screen: one content fragment sits in front of a sliding menu, and switchContent
 * swaps that content while recording the tag it replaced on stackLoadedFragment. onBackPressed
 * pops the fragment back stack and that tag stack together, so loadedFragment keeps naming the
 * visible content. The shared PangoData singleton is serialized into the saved state and restored
 * in onCreate when the singleton has no user. On each creation a background task registers with
 * the push service and then posts the registration id to the backend through the Volley queue, and
 * the answer arrives in onServiceSuccess.
 */
package com.belnenor.pangousa;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.fragments.BaseActivity;
import com.belnenor.pangousa.fragments.EditDriverFragment;
import com.belnenor.pangousa.fragments.EditVehiclesFragment;
import com.belnenor.pangousa.fragments.FindMyCarFragment;
import com.belnenor.pangousa.fragments.MainListFragment;
import com.belnenor.pangousa.fragments.PangoMapFragment;
import com.belnenor.pangousa.fragments.PayTicketFragment;
import com.belnenor.pangousa.fragments.WebViewFragment;
import com.belnenor.pangousa.interfaces.PangoGlobalEventListener;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.DriverInformation;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoDialogFragment;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.VolleyService;

import java.io.IOException;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the callback for leave-dialog clicks, for menu list events such as
 * onDriverSelected, and for Volley results, since it passes this to createVolleyRequest.
 */
public class MainActivity extends BaseActivity implements PangoDialogFragment.NoticeDialogListener, PangoGlobalEventListener, VolleyService.VolleyServiceListener {

    /**
     * The three bundle keys are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PANGO_DATA_BUNDLE_KEY = "pangoDataSerialized";
    private static final String LOADED_FRAGMENT_BUNDLE_KEY = "loadedFragment";
    private static final String STACK_LOADED_FRAGMENT_BUNDLE_KEY = "stackLoadedFragment";
    private static final String TAG = MainActivity.class.getSimpleName();
    
	private GoogleCloudMessaging gcm;
	/**
	 * Holds the fragment most recently given to switchContent, or the one found in content_frame
	 * after recreation.
	 */
	private Fragment mContent;
	private RequestQueue queue;
	private RestErrorHandler restErrorHandler;
	private PangoData pangoData;
	/**
	 * Holds the latest transaction built by switchContent, so that a deferred one can still be
	 * committed after the menu closes.
	 */
	private FragmentTransaction transaction;
	/**
	 * Holds the tag of the shown content; switchContent compares it to skip a deferred reload of
	 * the same fragment.
	 */
	private String loadedFragment;
    public boolean isMenuClosed; //this is a helper boolean for when tapping quickly the map and the sliding menu together and it didnt animate

    private boolean isCommitNeeded; // a pending transaction is committed once the sliding menu closes

    public MainActivity() {
		super(R.string.app_name);
	}

    /**
     * Each switch that builds a transaction pushes one tag here along with one back stack entry,
     * and each back press that pops the back stack also pops one tag.
     */
    private Stack<String> stackLoadedFragment = new Stack<String>();

    /**
     * Set back to false on every onCreate.
     */
    public static boolean isAnimationMeasurmentsTaken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A serialization failure falls into the empty catch and keeps the current singleton.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey(PANGO_DATA_BUNDLE_KEY)) {
                    if (PangoData.getInstance().getPangoUser() == null) { // if application is in memory, no need to take the saved pangoData
                        // Reads the bytes written by StringUtils.objectToByteArray in
                        // onSaveInstanceState.
                        PangoData pangoData = (PangoData)StringUtils.ByteArrayToObject(savedInstanceState.getByteArray(PANGO_DATA_BUNDLE_KEY));
                        PangoData.setInstance(pangoData);
                    }
                }
            } catch (Exception e) {
            }
        }

        // The flag is cleared on every creation, so measurements are taken again after recreation.
        isAnimationMeasurmentsTaken = false;

        // Initiate bunch of data and Network tools
        initDataAndNetworkTools();
        isMenuClosed = true;


		// Runs again whenever the activity is recreated, so registration and the backend post
		// repeat.
		registerGCMInBackground();

		// The fragment manager has restored the content and its back stack; the tags saved with
		// them pair with that back stack again.
		if (savedInstanceState != null && savedInstanceState.containsKey(LOADED_FRAGMENT_BUNDLE_KEY)) {
			mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			loadedFragment = savedInstanceState.getString(LOADED_FRAGMENT_BUNDLE_KEY);
			// The saved stack replaces the empty stack from the field initializer, which restores
			// the tag pairs for later back presses.
			stackLoadedFragment = (Stack<String>) savedInstanceState.getSerializable(STACK_LOADED_FRAGMENT_BUNDLE_KEY);
		}
		// On a fresh start, or with nothing in content_frame, the map is the default content,
		// tagged with its class name so that onBackPressed can find it by that tag.
		if (mContent == null) {
			mContent = new PangoMapFragment();
            loadedFragment = PangoMapFragment.class.getSimpleName();
		}
		// Setting the layout here provides the content_frame container that the content
		// transaction targets.
		setContentView(R.layout.content_frame);

		// create new fragments
		if (!mContent.isAdded())
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent, mContent.getClass().getSimpleName()).commit();

		setBehindContentView(R.layout.menu_frame);

		// A new menu list fragment replaces the menu frame on every creation.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MainListFragment()).commit();

		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // Fires as the menu starts to close and commits a transaction that switchContent deferred.
        getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                commitFragmentIfAvailable();
            }
        });

        // Together with onOpen, this keeps isMenuClosed true only while the menu is fully closed.
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                isMenuClosed = true;
            }
        });

        getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                isMenuClosed = false;
            }
        });

		getSupportActionBar();

        // A fresh activity has no deferred transaction to commit.
        isCommitNeeded = false;
    }

    /**
     * pangoData must be read after the restore step in onCreate so that it refers to the restored
     * singleton.
     */
    private void initDataAndNetworkTools() {

        pangoData = PangoData.getInstance();
        queue = MainApplication.getRequestQueue();
        restErrorHandler = new RestErrorHandler(this);

    }

    /**
     * Clearing the flag first means each deferred transaction is committed at most once, however
     * many times the menu closes.
     */
    private void commitFragmentIfAvailable() {
        if (isCommitNeeded) {
            isCommitNeeded = false;
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean retVal = true;

        switch (item.getItemId())
        {
            // The home button opens or closes the sliding menu.
            case android.R.id.home:
                toggle();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		Log.i("LifeCycleTest", "MainActivity onCreateOptionsMenu");
        getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("LifeCycleTest", "MainActivity Destroyed");
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Pairs with deactivateApp in onPause for app event logging.
        AppEventsLogger.activateApp(this);
        Log.i("LifeCycleTest", "MainActivity onResume");

        // for mobileapptracker
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        // Passes session and referral data to the tracker each time the activity comes to the
        // front.
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The map's lines are transient in pangoData, so the live data keeps them and the saved
        // copy has none. If serialization fails, the state is saved without pango data and super
        // still runs.
        outState.putString(LOADED_FRAGMENT_BUNDLE_KEY, loadedFragment);
        // The tag stack is stored as a Serializable and cast back to Stack in onCreate.
        outState.putSerializable(STACK_LOADED_FRAGMENT_BUNDLE_KEY, stackLoadedFragment);
        try {
            // Serializes the field captured in initDataAndNetworkTools, which is the singleton
            // instance.
            byte[] byteArray = StringUtils.objectToByteArray(pangoData);
            outState.putByteArray(PANGO_DATA_BUNDLE_KEY, byteArray);

        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

	/**
	 * If tag equals loadedFragment and isLoadAfterSlidingMenuCloses is true, no transaction is
	 * made and only the menu closes. If the tags differ, a transaction is built and is either
	 * committed at once or left for the menu close listener. FindMyCarFragment at the default
	 * location shows a GPS dialog and makes no switch.
	 */
	public void switchContent(Fragment fragment, String tag, boolean addToBackStack, boolean isLoadAfterSlidingMenuCloses) {

		// mContent is set even when the GPS dialog blocks the switch.
		mContent = fragment;

        if ((fragment instanceof FindMyCarFragment) && pangoData.isDefaultLocation()) {
            AlertUtil.createCustomDialog(this, R.string.app_name, R.string.enable_gps_for_this_feature, true, R.string.ok).show();
        } else if (!tag.equals(loadedFragment) || !isLoadAfterSlidingMenuCloses) {
            // Check if need to switch between fragments
            FragmentManager fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();

            // Example: with loadedFragment "PangoMapFragment" and tag "PayTicketFragment", the
            // stack gains "PangoMapFragment" and loadedFragment becomes "PayTicketFragment".
            stackLoadedFragment.add(loadedFragment);
            loadedFragment = tag;

            transaction.replace(R.id.content_frame, fragment, tag);
            // Every switch is added to the back stack, which keeps it level with the push on
            // stackLoadedFragment.
            transaction.addToBackStack(null);
            if (isLoadAfterSlidingMenuCloses) {
                // The commit waits for commitFragmentIfAvailable, which the close listener calls.
                isCommitNeeded = true;
            } else {
                transaction.commit();
            }
        }
		// Closing the menu here is what fires onClose, which commits a deferred transaction.
		getSlidingMenu().showContent();
	}

    /**
     * Lets the scanner, web views and map legend handle back first, otherwise pops the
     * back stack, and asks whether to leave the application when nothing is left to pop.
     */
    @Override
    public void onBackPressed() {

        // An empty stack with back stack entries means a pop is still pending: no switch is left
        // to undo, so the leave dialog is shown. Otherwise the fragments handle back first.
        if (stackLoadedFragment.isEmpty() && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Shows the leave dialog when no tag is recorded even though back stack entries
            // remain.
            showDialogLeaveApplication();
        } else {

            FragmentManager fm = getSupportFragmentManager();
            // Each of these tags is looked up in turn to decide which fragment handles back first.
            Fragment webViewFragmentAccountwebview = fm.findFragmentByTag("AccountWebview");
            Fragment garageDetailsWebViewFragment = fm.findFragmentByTag("garageDetailsWebViewFragment");

            PangoMapFragment mapFragment = (PangoMapFragment) fm.findFragmentByTag(PangoMapFragment.class.getSimpleName());
            PayTicketFragment payTicketFragment = (PayTicketFragment)fm.findFragmentByTag(PayTicketFragment.class.getSimpleName());

            // An open scanner is closed first, and nothing else happens on that press.
            if (payTicketFragment != null && payTicketFragment.isScannerShowing()) {
                payTicketFragment.hideScanner();
            } else {
                if (garageDetailsWebViewFragment != null) {
                    WebViewFragment webViewFragment = ((WebViewFragment) garageDetailsWebViewFragment);

                    WebView webView = webViewFragment.webView;

                    // The web view's own history is used up before the fragment back stack.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        if (fm.getBackStackEntryCount() > 0) {
                            Log.i("MainActivity", "popping backstack");
                            fm.popBackStack();
                            // The tag pop goes with popBackStack, so loadedFragment returns to the
                            // content the pop brings back.
                            loadedFragment = stackLoadedFragment.pop();
                        } else {
                            Log.i("MainActivity", "nothing on backstack, calling super");
                            showDialogLeaveApplication();
                        }
                    }
                } else {

                    if (mapFragment != null) {
                        // While the map shows its legend, back flips it back instead of leaving
                        // the map.
                        if (mapFragment.isInLegend) {
                            mapFragment.flipFromLegend();
                        } else {
                            if (fm.getBackStackEntryCount() > 0) {
                                Log.i("MainActivity", "popping backstack");
                                fm.popBackStack();
                                loadedFragment = stackLoadedFragment.pop();
                            } else {
                                Log.i("MainActivity", "nothing on backstack, calling super");
                                showDialogLeaveApplication();
                            }
                        }

                    } else if (webViewFragmentAccountwebview != null) {

                        WebViewFragment webViewFragment = ((WebViewFragment) webViewFragmentAccountwebview);

                        WebView webView = webViewFragment.webView;

                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            if (fm.getBackStackEntryCount() > 0) {
                                Log.i("MainActivity", "popping backstack");
                                fm.popBackStack();
                                loadedFragment = stackLoadedFragment.pop();
                            } else {
                                Log.i("MainActivity", "nothing on backstack, calling super");
                                showDialogLeaveApplication();
                            }
                        }

                    } else {
                        if (fm.getBackStackEntryCount() > 0) {
                            Log.i("MainActivity", "popping backstack");
                            fm.popBackStack();
                            loadedFragment = stackLoadedFragment.pop();
                        } else {
                            Log.i("MainActivity", "nothing on backstack, calling super");
                            showDialogLeaveApplication();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishing happens only when onDialogPositiveClick receives LEAVE_APPLICATION.
     */
    private void showDialogLeaveApplication() {
        PangoDialogFragment fragment = new PangoDialogFragment();
        fragment.setDialogType(PangoDialogFragment.DialogType.LEAVE_APPLICATION);
        fragment.show(getSupportFragmentManager(), "DialogLeaveApplication");
    }

    @Override
    public void onDialogPositiveClick(android.support.v4.app.DialogFragment dialog, PangoDialogFragment.DialogType dialogType, Object optionalData) {

        // Only the leave-application dialog type has an action.
        switch(dialogType) {
            case LEAVE_APPLICATION:
                finish();
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(android.support.v4.app.DialogFragment dialog, PangoDialogFragment.DialogType dialogType) {
    }

	/**
	 * Registers device with GCM server in the background by calling
	 * to the gcm register method
	 */
	private void registerGCMInBackground() {

		// register is a blocking network call, so it runs on a background thread, and the result
		// message is logged on the main thread in onPostExecute.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}

					// The returned id is tested only for emptiness before it is used.
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					if (!regid.isEmpty()) {
						// The id is stored before sendRegistrationIdToBackend, which reads it back
						// through getRegistrationID.
						pangoData.setRegistrationID(regid);
						msg = "Device registered";
						// You should send the registration ID to your server over HTTP,
						// so it can use GCM/HTTP or CCS to send messages to your app.
						sendRegistrationIdToBackend();
					} else {
						msg = "Empty registration ID from GCM , not registered in Backend";
					}
				} catch (IOException ex) {
					// A network failure is only logged, and no backend request is made.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg);
			}

		}.execute();
	}

	private void sendRegistrationIdToBackend() {

		// the request itself is built by VolleyService.createVolleyRequest and added to the request queue
		createRequestUpdateGCMBackEnd();

	}

	/**
	 * Create a volley request for registering in Pango Backend and add it to the Queue
	 */
	private void createRequestUpdateGCMBackEnd() {

		// If a put fails, the exception is printed and the partly filled object is still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ApplicationName", "pango");
			jsonObject.put("DeviceID", pangoData.getDeviceID());
			jsonObject.put("RegistrationUID", pangoData.getRegistrationID());
			jsonObject.put("PlatformID", 5);
			// Sends the platform's release string as the OS version.
			jsonObject.put("OSVersion", Build.VERSION.RELEASE);

		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		// Create the request of this JsonObject and add it to the queue
		queue.add(VolleyService.createVolleyRequest(VolleyService.Services.POST_UPDATE_PUSH_TOKEN, jsonObject, this));

	}

	private void onRegisterGCMBackendSuccess() {
		// Reached through onServiceSuccess when the push token post succeeds.
		Log.i(TAG, "onRegisterGCMBackendSuccess");
	}

    @Override
    public void onDriverSelected(DriverInformation driverInformation) {

        String tag = EditDriverFragment.class.getSimpleName();
        EditDriverFragment editDriverFragment = new EditDriverFragment();
        // The driver is handed over before the switch so the edit screen has it when shown.
        editDriverFragment.setDriverInformation(driverInformation);
        // The last argument is false, so the transaction is committed at once rather than when the
        // menu closes.
        switchContent(editDriverFragment, tag, false, false);
    }

    @Override
    public void onVehicleSelected(CarStatus carStatus) {
        String tag = EditVehiclesFragment.class.getSimpleName();
        EditVehiclesFragment editVehicleFragment = new EditVehiclesFragment();
        // Same immediate switch as onDriverSelected, with the car status handed to the vehicle
        // editor.
        editVehicleFragment.setCarStatus(carStatus);
        switchContent(editVehicleFragment, tag, false, false);
    }

    @Override
    public void onAttemptLoginFacebook() {

    }

    @Override
    public void onAttemptRegisterFacebook() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity keeps its own state here and only lets the parent handle the change.
        super.onConfigurationChanged(newConfig);


    }

    /**
	 * This method is called when a service has finished getting the response and passing it here.
	 */
	@Override
	public void onServiceSuccess(VolleyService.Services service, String result) {

		// Only the push token service is handled; results for other services are ignored.
		switch (service) {
		case POST_UPDATE_PUSH_TOKEN:
			Log.i(TAG, "TASK POST_UPDATE_PUSH_TOKEN finished successfully");
			onRegisterGCMBackendSuccess();
			break;
		default:
			break;
		}
	}

	/**
	 * This method is called when a service fails to get a response and passing the error here.
	 */
	@Override
	public void onServiceError(VolleyService.Services service, VolleyError volleyError) {
	}

}
