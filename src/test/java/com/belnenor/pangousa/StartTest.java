/*
 * Runs SplashActivity against the test server with no stored account and checks that the app ends
 * on NewRegistrationActivity; the class must match exactly, and the shown texts must include both
 * labels in any order.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as the README's AppStart drives it: with no account the app ends on the login start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutAccountEndsOnLoginStart() throws Exception {
		AppHarness.server();
		Activity activity = AppHarness.run(SplashActivity.class);
		assertEquals(NewRegistrationActivity.class, activity.getClass());
		assertTrue(AppHarness.texts(activity).containsAll(java.util.Arrays.asList("Sign up", "Sign in")));
	}
}
