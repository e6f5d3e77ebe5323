/*
 * Robolectric tests of the parking reminder. Setup starts ActivityRecognitionService from the
 * intent the app start issued. drive feeds the service an in-vehicle result and reruns the service
 * intent that follows. park puts an active session on the server. PangoServer.last shows whether
 * the service asked the server.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belnenor.pangousa.server.PangoServer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** The parking reminder: the service the app starts asks the server when the user drives off. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<ActivityRecognitionService> service;

	/** The app started with a stored account, and the service as its start asked for it, registered for updates. */
	@Before
	public void startService() throws Exception {
		AppHarness.start("driver@example.com");
		// Pops the intent the app start issued; if no service was started this is null and the
		// next line throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ActivityRecognitionService.class.getName(), started.getComponent().getClassName());
		// Built from that same intent with start id 1, so drive can reuse the one service instance
		// with id 2.
		service = Robolectric.buildService(ActivityRecognitionService.class, started).create().startCommand(0, 1);
		AppHarness.follow(null);
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/** Hands the result to the stand-in, runs the intent it starts on the service and returns the notifications. */
	private ShadowNotificationManager drive(int confidence) throws Exception {
		ActivityRecognition.deliver(app, new ActivityRecognitionResult(List.of(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence))));
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		AppHarness.follow(null);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The server's state after the Civic started parking: its CarStatus, parked. */
	private static void park() {
		PangoServer.Account account = PangoServer.accounts.get("driver@example.com");
		// A copy of the account's first carsStatus, so the user JSON is left as it was; it is
		// filed as a parked session.
		JsonObject session = account.user.getAsJsonArray("carsStatus").get(0).getAsJsonObject().deepCopy();
		session.addProperty("parked", true);
		account.sessions.put("7ABC123,CA", session);
	}

	@Test
	public void drivingOffWhileParkingPostsTheReminder() throws Exception {
		park();
		ShadowNotificationManager notifications = drive(80);
		assertEquals(1, notifications.size());
		assertEquals(app.getString(R.string.parko_alert), shadowOf(notifications.getAllNotifications().get(0)).getContentText());
		// The saved intent of the notification's content PendingIntent shows that tapping it opens
		// SplashActivity.
		Intent opens = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(MainApplication.getBooleanPref("recognitionPref", false));
	}

	@Test
	public void noReminderWithoutSessionOrBelowConfidence() throws Exception {
		// With no session, confidence 80 still reaches the server, as the isCarParking key in the
		// last request shows, but nothing is posted.
		assertEquals(0, drive(80).size());
		assertTrue(PangoServer.last.containsKey("isCarParking"));
		park();
		// Clearing the key shows whether a new request goes out: at 50 none does even with a
		// session, so with the first test the cutoff lies above 50 and at most 80.
		PangoServer.last.remove("isCarParking");
		assertEquals(0, drive(50).size());
		assertFalse(PangoServer.last.containsKey("isCarParking"));
	}
}
