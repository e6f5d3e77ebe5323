/*
 * Starts the replacement server, optionally logs in with a server-held account, then launches the
 * app from its splash activity and reports the activity that ends up in front, its texts and a
 * screenshot. The server and the login have to come first, because run starts the app against
 * whatever they have set up.
 */
package com.belnenor.pangousa;

import android.app.Activity;

import com.belnenor.pangousa.server.PangoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as a user starts it, against the replacement server. Prints the activity on
 * screen and its texts and writes target/app-start.png. Not a test (mvn test leaves it out); run it with
 * mvn -B test -Dtest=AppStart [-Daccount=driver@example.com [-Dpassword=...]]
 * where -Daccount starts logged in with an account the server holds (its own password unless -Dpassword).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	/**
	 * Run only on request, since it asserts nothing and only prints what the app shows.
	 */
	@Test
	public void start() throws Exception {
		AppHarness.server();
		String account = System.getProperty("account");
		if (account != null)
			AppHarness.login(account, System.getProperty("password", PangoServer.accounts.get(account.toLowerCase()).password));
		// run returns the activity in front once the splash activity has finished its own
		// hand-off, so the print below names where a user would land.
		Activity activity = AppHarness.run(SplashActivity.class);
		System.out.println("On screen: " + activity.getClass().getName());
		for (String text : AppHarness.texts(activity))
			System.out.println("  " + text);
		AppHarness.shot(activity, "target/app-start.png");
		System.out.println("Screenshot: target/app-start.png");
	}
}
