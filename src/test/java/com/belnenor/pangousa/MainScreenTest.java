/*
 * Checks the main activity from start to leave. Covered here: a splash start with stored
 * credentials that ends on the map, the side menu toggled by the home button, the screens the menu
 * opens, the fragment back stack (also across recreation), and the dialogs around them. menuItems
 * reads the item names from the menu's adapter. content idles the main looper before reading the
 * fragment in the content frame, because fragment transactions commit after the call that makes
 * them.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.belnenor.pangousa.fragments.ParkingHistoryFragment;
import com.belnenor.pangousa.fragments.PangoMapFragment;
import com.belnenor.pangousa.fragments.UserDetailsFragment;
import com.belnenor.pangousa.models.ItemFbStyle;
import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The main screen: the start with stored credentials, the side menu, back and the leave dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Reads the names from the adapter, not from views, so items not laid out on screen still
	 * count. Every item must be an ItemFbStyle or the cast throws.
	 */
	private static List<String> menuItems(ListView menu) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			names.add(((ItemFbStyle) menu.getAdapter().getItem(i)).getName());
		return names;
	}

	private static Fragment content(MainActivity activity) {
		// Runs posted work first: a commit from a menu tap or a back press only takes effect when
		// the main looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void storedAccountStartsOnMapWithCarNearestCityAndPushToken() throws Exception {
		// The server and the stored login are set up before the splash runs; this is what makes it
		// a start with stored credentials.
		AppHarness.server();
		// A fixed ANDROID_ID gives a known key for the push-token check below.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
		AppHarness.login("driver@example.com", "park1234");
		Activity activity = AppHarness.run(SplashActivity.class);
		// Asked from the default position (0, 0), Los Angeles is the nearest city; its zones follow.
		assertTrue(AppHarness.texts(activity).containsAll(List.of("Civic (7ABC123,CA)", "Los Angeles", "Promotion code")));
		// The zones are requested by city id, not by city name.
		assertEquals("3", PangoServer.last.get("zonesOnly").query.get("city"));
		assertNotNull(PangoServer.last.get("getParkingInfo"));
		assertNotNull(PangoData.getInstance().getRegistrationID());
		// The registration ID the app holds is the one the server stored for this device's
		// ANDROID_ID.
		assertEquals(PangoData.getInstance().getRegistrationID(), PangoServer.pushTokens.get("android-7"));

		// The registration prompt shows once.
		AppHarness.dialog().dismiss();
		// A second start from the same stored state shows no dialog, so the prompt having been
		// shown is kept across starts.
		AppHarness.run(SplashActivity.class);
		assertNull(AppHarness.dialog());
	}

	@Test
	public void wrongStoredPasswordDoesNotReachTheMap() throws Exception {
		AppHarness.server();
		AppHarness.login("driver@example.com", "wrong");
		Activity splash = AppHarness.run(SplashActivity.class);
		assertTrue(AppHarness.texts(splash).contains("Wrong e-mail or password"));
		((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button leads to the registration screen instead of the map.
		assertEquals(NewRegistrationActivity.class, AppHarness.follow(splash).getClass());
	}

	@Test
	public void sideMenuOpensScreensAndBackEndsInLeaveDialog() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		// This account's menu offers ticket payment and not the other option; the prepaid test
		// checks the reverse.
		assertTrue(menuItems(menu).contains(activity.getString(R.string.pay_your_ticket)));
		assertFalse(menuItems(menu).contains(activity.getString(R.string.urbs_title)));

		// Home toggles the sliding menu: the first tap opens it and the second closes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Picking an item replaces the content fragment and closes the menu as well.
		shadowOf(menu).performItemClick(menuItems(menu).indexOf(activity.getString(R.string.parking_events)));
		assertTrue(content(activity) instanceof ParkingHistoryFragment);
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(menu).performItemClick(menuItems(menu).indexOf(activity.getString(R.string.account)));
		assertTrue(content(activity) instanceof UserDetailsFragment);

		// Back pops the screens in reverse order: account, then history, then the map.
		activity.onBackPressed();
		assertTrue(content(activity) instanceof ParkingHistoryFragment);
		activity.onBackPressed();
		assertTrue(content(activity) instanceof PangoMapFragment);
		// On the map, back shows the leave dialog instead of finishing.
		activity.onBackPressed();
		// Called only for its looper idle, so the dialog exists before it is looked up.
		content(activity);
		AlertDialog leave = (AlertDialog) AppHarness.dialog();
		assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.dialog_leave_application_msg)));
		// The positive button finishes the activity; the looper is idled again before the check.
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		content(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void afterRecreationBackRetracesTheScreensOpened() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.parking_events);
		AppHarness.menu(activity, R.string.account);
		// The back stack built before recreation is still there afterwards, in the same order.
		activity = (MainActivity) AppHarness.recreate(activity);
		assertTrue(content(activity) instanceof UserDetailsFragment);
		activity.onBackPressed();
		assertTrue(content(activity) instanceof ParkingHistoryFragment);
		activity.onBackPressed();
		assertTrue(content(activity) instanceof PangoMapFragment);
		activity.onBackPressed();
		content(activity);
		assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.dialog_leave_application_msg)));
	}

	@Test
	public void leaveDialogShownAgainAfterRecreation() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		activity.onBackPressed();
		AppHarness.settle();
		// The leave dialog open at recreation appears again on the new activity.
		activity = (MainActivity) AppHarness.recreate(activity);
		assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.dialog_leave_application_msg)));
	}

	@Test
	public void decoratedDialogRunsOnlyTheTappedButtonsListener() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		List<Integer> heard = new ArrayList<>();
		// One listener serves both buttons and records which button code arrived. Dismissing
		// inside it closes the first dialog before the second one is shown.
		DialogInterface.OnClickListener listener = (dialog, which) -> {
			heard.add(which);
			dialog.dismiss();
		};
		AlertUtil.showDecoratedDialog(activity, R.string.app_name, "Sure?", R.string.ok, R.string.cancel, listener, listener);
		AppHarness.dialog().findViewById(R.id.dialog_ok_button).performClick();
		AppHarness.settle();
		// Exactly the positive code was heard, so the OK button did not also run the negative
		// listener.
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), heard);

		heard.clear();
		AlertUtil.showDecoratedDialog(activity, R.string.app_name, "Sure?", R.string.ok, R.string.cancel, listener, listener);
		AppHarness.dialog().findViewById(R.id.dialog_cancel_button).performClick();
		AppHarness.settle();
		assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), heard);
	}

	@Test
	public void gpsDialogStaysOnBackUntilAButtonIsTapped() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		PangoDialogFragment gps = new PangoDialogFragment();
		gps.setDialogType(PangoDialogFragment.DialogType.ENABLE_GPS);
		// Shown through the fragment manager, so the dialog belongs to a DialogFragment that
		// survives like the other fragments.
		gps.show(activity.getSupportFragmentManager(), "gps");
		AppHarness.settle();
		// Back is pressed on the dialog itself, not on the activity.
		AppHarness.dialog().onBackPressed();
		AppHarness.settle();
		// The ENABLE_GPS dialog is still there after back; only its buttons close it.
		assertNotNull(AppHarness.dialog());
	}

	@Test
	public void prepaidAccountMenuOffersUrbsInsteadOfPayTicket() throws Exception {
		// Menu items depend on the account: this one gets urbs in place of ticket payment.
		MainActivity activity = AppHarness.start("prepaid@example.com");
		List<String> items = menuItems((ListView) activity.findViewById(android.R.id.list));
		assertTrue(items.contains(activity.getString(R.string.urbs_title)));
		assertFalse(items.contains(activity.getString(R.string.pay_your_ticket)));
	}
}
