/*
 * Shared Robolectric helpers. server and login prepare a reset server and the stored credentials,
 * run and start launch the app, and follow drives the main looper until the app is quiet,
 * launching each activity the app starts. menu, pick, dialog and texts find what a user would tap
 * and read, and facebookLogin and recreate walk through the SDK login and a rotation. All of this
 * is static, and the server and the app's data singleton are shared by every test in a run, which
 * is why start resets both.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.models.ItemFbStyle;
import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.utils.VolleyService;
import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the start and the tests share: the replacement server, stored credentials, running the app
 * until it is quiet, and what the screen shows.
 */
public final class AppHarness {

	/** Starts the replacement server (once per run) and brings back its shipped state; the app's data starts anew. */
	public static void server() throws IOException {
		PangoServer.start();
		PangoServer.reset();
		// Clearing the data singleton makes the next launch load everything from the server.
		PangoData.setInstance(null);
	}

	/** Stores the credentials as the app keeps them after a login (LogInFragment). */
	public static void login(String userName, String password) {
		MainApplication.SavePreferences(Consts.USER_PREF_KEY, userName);
		MainApplication.SavePreferences(Consts.PASSWORD_PREF_KEY, password);
		MainApplication.SavePreferences(Consts.AUTH_TYPE_PREF_KEY, VolleyService.AuthenticationType.BASIC);
		MainApplication.SavePreferences(Consts.ACTIVATED_PREF_KEY, true);
	}

	/** Launches the activity and follows the app from there; returns the activity on screen. */
	public static Activity run(Class<? extends Activity> first) throws Exception {
		// The platform grants this normal permission at install; the SDK's login checks it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// setup takes the activity through create, start and resume before follow runs the app on
		// from it.
		return follow(Robolectric.buildActivity(first).setup().get());
	}

	/** Starts the app logged in as the user (the server's password) on the main screen, its prompt closed. */
	public static MainActivity start(String user) throws Exception {
		server();
		// The password is the one the server holds, so the login succeeds.
		login(user, PangoServer.accounts.get(user).password);
		Activity activity = run(SplashActivity.class);
		// Under load the login reply can come after the quiet window: follow on.
		activity = activity instanceof MainActivity ? activity : follow(activity);
		// Closes the map's prompt so that tests start with no dialog on top.
		if (dialog() != null)
			dialog().dismiss();
		return (MainActivity) activity;
	}

	/** Opens the side menu and taps its item with this name (scrolled into view); the app then runs until quiet. */
	public static void menu(Activity activity, String item) throws Exception {
		((MainActivity) activity).getSlidingMenu().showMenu();
		ListView menu = ((ListFragment) ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// Row 0 is never compared; a name that no row has runs the index past the adapter's items.
		int position = 1;
		while (!((ItemFbStyle) menu.getAdapter().getItem(position)).getName().equals(item))
			position++;
		// The selection and settle lay the row out, so that getChildAt, counted from the first
		// visible row, returns its view; for example, position 9 with rows from 4 on screen is
		// child 5.
		menu.setSelection(position);
		settle();
		menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, position);
		// settle leaves any activity the tap started for the test to read.
		settle();
	}

	public static void menu(Activity activity, int item) throws Exception {
		menu(activity, activity.getString(item));
	}

	/** Taps the row showing the text in the list (in the dialog on top, else on screen); follows the app. */
	public static void pick(Activity activity, int list, String text) throws Exception {
		// The list is looked up in the dialog on top first.
		ListView view = dialog() != null ? dialog().findViewById(list) : activity.findViewById(list);
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			if (texts(view.getAdapter().getView(i, null, view)).contains(text)) {
				view.performItemClick(null, i, i);
				follow(activity);
				return;
			}
		// The failure lists the texts the list showed.
		throw new AssertionError(text + " not in " + texts(view));
	}

	/** Runs the app until quiet as follow does, but leaves the activities it starts for the test to see. */
	public static void settle() throws Exception {
		// Started intents stay queued, so a test's own getNextStartedActivity still finds them.
		follow(null, false);
	}

	public static Activity follow(Activity activity) throws Exception {
		return follow(activity, true);
	}

	/** The controller that runs the activity's life cycle (a rotation: recreate(), then get() is the new activity). */
	public static ActivityController<?> controller(Activity activity) {
		// recreate replaces the activity behind this controller, so get() on it gives the new one.
		return ReflectionHelpers.getField(shadowOf(activity), "controller");
	}

	/**
	 * Idles the main looper (advancing its clock a little each round) with short real waits for the
	 * server's replies, and launches each activity the app starts (if asked), until for a while no activity
	 * is launched, the looper is idle and no request reaches the server or is in flight.
	 */
	private static Activity follow(Activity activity, boolean launch) throws Exception {
		// At most 300 rounds, which is 30 s of looper time and 15 s of real sleeps; 10 quiet
		// rounds in a row (1 s of looper time) end it sooner.
		for (int round = 0, quiet = 0; round < 300 && quiet < 10; round++) {
			// Taken before idling, so a request sent during this round breaks the quiet streak.
			int requests = PangoServer.requests;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = launch ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
			// An intent with no component is used up here and never launched.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
				// The app as caller, which the platform names to an activity it started for a result (the SDK's LoginActivity reads it).
				shadowOf(controller.get()).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
				// The launched activity becomes the result; the quiet count is reset, and continue
				// skips the wait so its start-up runs at once.
				activity = controller.setup().get();
				quiet = 0;
				continue;
			}
			// A real wait lets the server thread answer requests the looper sent.
			Thread.sleep(50);
			// A round counts as quiet only with no new request, an idle looper and no Volley
			// request unfinished.
			quiet = requests == PangoServer.requests && shadowOf(Looper.getMainLooper()).isIdle() && pending() == 0 ? quiet + 1 : 0;
		}
		return activity;
	}

	/** Volley requests not yet finished (counted through cancelAll's filter, which cancels none). */
	private static int pending() {
		int[] count = {0};
		MainApplication.getRequestQueue().cancelAll(request -> ++count[0] < 0);
		return count[0];
	}

	/** Follows the app into the Facebook SDK's login screen, cancels its login dialog and hands the result back. */
	public static void facebookLogin(Activity caller) throws Exception {
		// follow launches the SDK's login activity that the share started.
		Activity login = follow(caller);
		assertEquals("com.facebook.LoginActivity", login.getClass().getName());
		dialog().cancel();
		settle();
		assertTrue(login.isFinishing());
		// Hands the finished login's result to the caller, as the platform would.
		shadowOf(caller).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle();
		assertTrue(Session.getActiveSession().isClosed());
	}

	/** Recreates the activity as the platform does on a rotation (its state saved and restored); returns the new one. */
	public static Activity recreate(Activity activity) throws Exception {
		activity.recreate();
		settle();
		// The controller comes from the old activity's shadow, and after a recreate its get() is
		// the new activity.
		return controller(activity).get();
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be closed, and only one that is showing counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The visible texts of the activity, then of the dialog on top of it. */
	public static List<String> texts(Activity activity) {
		List<String> texts = texts(activity.getWindow().getDecorView());
		if (dialog() != null)
			texts.addAll(texts(dialog().getWindow().getDecorView()));
		return texts;
	}

	/** The texts of the view's visible TextViews (also of a list row not on screen). */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// An invisible view hides the texts of all its children.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** Writes a PNG of the activity, with the dialog on top drawn centred (needs NATIVE graphics). */
	public static void shot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The decor view has to be laid out already, since a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog() != null) {
			View top = dialog().getWindow().getDecorView();
			// Centres the dialog: a 1080-wide root and a 900-wide dialog give an offset of 90.
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
