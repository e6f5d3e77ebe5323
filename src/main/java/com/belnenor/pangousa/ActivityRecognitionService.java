/*
 * Watches device motion through Google Play services activity recognition and, when the user seems
 * to be in a vehicle, asks the backend whether the car is parking and posts a notification if it
 * is. onCreate builds and connects the client. onConnected registers for updates through a
 * PendingIntent that targets this same service, so each batch of detected activities arrives back
 * in onStartCommand. A strong in-vehicle reading sends a Volley request whose success callback
 * builds the notification and stores a preference flag. onDestroy unregisters an equal
 * PendingIntent and disconnects.
 */
package com.belnenor.pangousa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.belnenor.pangousa.utils.VolleyService;

import java.util.List;

import org.json.JSONObject;

public class ActivityRecognitionService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

	/**
	 * Extra flag set only on intents sent by the recognition PendingIntent, which lets
	 * onStartCommand tell them apart from ordinary start requests.
	 */
	private static final String ACTIVITY_RECOGNITION_INTENT = "recognitionIntent";
	private static final String ACTIVITY_RECOGNITION_PREF = "recognitionPref";
	/**
	 * Used as the notification id, so a new alert replaces the previous one, and as the request
	 * code of both PendingIntents; one targets an activity and the other a service, so they do not
	 * collide.
	 */
	private static final int USER_PARKING_NOTIFICATION = 1;
	private GoogleApiClient googleApiClient;

	@Override
	public void onCreate() {
		super.onCreate();
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(ActivityRecognition.API).build();
		// Connecting is asynchronous; updates are requested only once onConnected runs.
		googleApiClient.connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		if (intent != null && intent.getBooleanExtra(ACTIVITY_RECOGNITION_INTENT, false)) {
			Log.e("dev", intent.getExtras().keySet().toString());
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			if (result != null) {
				List<DetectedActivity> detectedActivities = result.getProbableActivities();
				// Any vehicle entry at or above 75 percent confidence starts the server check; for
				// example IN_VEHICLE at 80 qualifies, while IN_VEHICLE at 70 or ON_FOOT at 90 does
				// not.
				for (DetectedActivity activity : detectedActivities) {
					if (activity.getType() == DetectedActivity.IN_VEHICLE
							&& activity.getConfidence() >= 75) {
						NotifyUser();
					}
				}

				Log.e("dev", detectedActivities.toString());
				return START_STICKY;
			}
		}
		// Sticky on every path, so the system restarts the service, which reconnects the client in
		// onCreate and registers for updates again.
		return START_STICKY;
	}

	private void NotifyUser() {
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification opens SplashActivity.
		PendingIntent startIntent = PendingIntent.getActivity(this, USER_PARKING_NOTIFICATION, new Intent(this, SplashActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		MainApplication.getRequestQueue().add(
				VolleyService.createVolleyRequest(VolleyService.Services.GET_IS_CAR_PARKING, null,
						new VolleyService.VolleyServiceListener() {
							@Override
							public void onServiceSuccess(VolleyService.Services mService, String result) {
								try {
									// Expected reply shape is
									// {"isCarParkingResult":{"isCarParking":true}}; a missing key
									// or malformed JSON throws and ends the callback without a
									// notification.
									JSONObject mainObject = new JSONObject(result);
									JSONObject isCarParkingObject = mainObject.getJSONObject("isCarParkingResult");
									boolean isCarParking = isCarParkingObject.getBoolean("isCarParking");
									if (isCarParking) {
										NotificationCompat.Builder mBuilder =
												new NotificationCompat.Builder(MainApplication.instance)
														.setSmallIcon(R.drawable.ic_launcher)
														.setContentTitle(getString(R.string.app_name))
														.setContentText(getString(R.string.parko_alert))
														.setContentIntent(startIntent);
										Notification notification = mBuilder.build();
										// Adds default sound, vibration and lights to the
										// builder's defaults; flags is then overwritten, so the
										// notification clears when tapped.
										notification.defaults |= Notification.DEFAULT_ALL;
										notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
										mNotifyMgr.notify(USER_PARKING_NOTIFICATION, notification);
										// Stores true under the recognition preference key each
										// time an alert is shown.
										MainApplication.SavePreferences(ACTIVITY_RECOGNITION_PREF, true);
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void onServiceError(VolleyService.Services mService, VolleyError error) {
							}
						}));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		// Updates can only be removed through a connected client;
		// getActivityDetectionPendingIntent rebuilds an equal PendingIntent (same component, extra
		// and request code), and that is what identifies the registration to remove.
		if (googleApiClient.isConnected()) {
			ActivityRecognition.ActivityRecognitionApi
					.removeActivityUpdates(googleApiClient,
							getActivityDetectionPendingIntent()).setResultCallback(this);
		}
		googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// An interval of 0 asks for updates as often as they can be delivered; each result comes
		// back as an intent to onStartCommand.
		ActivityRecognition.ActivityRecognitionApi
				.requestActivityUpdates(googleApiClient,
						0,
						getActivityDetectionPendingIntent()).setResultCallback(this);
	}

	private PendingIntent getActivityDetectionPendingIntent() {
		Intent intent = new Intent(this, ActivityRecognitionService.class);
		intent.putExtra(ACTIVITY_RECOGNITION_INTENT, true);
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so repeated calls yield
		// the same one.
		return PendingIntent.getService(this, USER_PARKING_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnecting leads to onConnected again, which requests the updates again.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onResult(Status status) {

	}
}
