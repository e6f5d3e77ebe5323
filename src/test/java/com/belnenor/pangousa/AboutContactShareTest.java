/*
 * Robolectric tests that drive the side menu's info, contact, rate and share items on an app
 * started logged in through AppHarness, and check the intents the app starts. started takes the
 * next intent the application recorded, so each check has to follow the action that caused it and
 * uses that intent up.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The side menu's info screen, contact menu, rate us and share. */
@RunWith(RobolectricTestRunner.class)
public class AboutContactShareTest {

	static Intent started() {
		// Null when nothing was started, so a missing launch fails in the caller with a
		// NullPointerException.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aboutShowsTheAccountAndOpensTermsAndFaq() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.info);
		// The info screen has to show the account's phone numbers, name and account number among
		// its texts.
		assertTrue(AppHarness.texts(activity).containsAll(List.of("+14155550100", "Dana Driver", "+14155550123", "100234")));
		// Each row starts a view intent whose data is the page's address.
		activity.findViewById(R.id.terms_of_use_ll).performClick();
		assertEquals("http://www.parking-app.example/terms", started().getDataString());
		activity.findViewById(R.id.faq_ll).performClick();
		assertEquals("http://www.parking-app.example/faq", started().getDataString());
	}

	/** Taps the contact menu's item in the context menu that Contact us opens. */
	static Intent contact(MainActivity activity, int item) throws Exception {
		AppHarness.menu(activity, R.string.contact_us);
		// The contact menu is an AlertDialog list; the row index is passed as view index, position
		// and id.
		ListView items = ((AlertDialog) AppHarness.dialog()).getListView();
		items.performItemClick(items.getChildAt(item), item, item);
		return started();
	}

	@Test
	public void contactMenuStartsEmailCallAndSendLog() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		// Email goes through a chooser; the mail intent itself is its EXTRA_INTENT extra.
		Intent email = contact(activity, 0);
		Intent mail = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		assertEquals("support@parking-app.example", mail.getData().getSchemeSpecificPart());
		// The subject has to end with the account number.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Account#100234"));

		Intent call = contact(activity, 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+14155550100", call.getDataString());

		// Sending the log is wrapped the same way, and the inner intent carries the subject.
		Intent log = contact(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Pango log", log.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void rateUsOpensTheStoreOrTheWebStoreWithoutAStoreApp() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.rate_us);
		// Robolectric records any intent by default, so the store app's link is the one tried
		// first.
		assertEquals("market://details?id=com.belnenor.pangousa", started().getDataString());

		// With no store app, only a browser answers.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A browser registered for http view intents is the only thing that can answer, so only
		// the web store's address resolves.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		AppHarness.menu(activity, R.string.rate_us);
		assertEquals("http://play.google.com/store/apps/details?id=com.belnenor.pangousa", started().getDataString());
	}

	@Test
	public void shareOpensFacebookLogin() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.share);
		// Passes only if the SDK's login screen opens and, once its dialog is cancelled, the
		// session ends closed.
		AppHarness.facebookLogin(activity);
	}
}
