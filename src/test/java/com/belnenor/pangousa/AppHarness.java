package com.belnenor.pangousa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenor.pangousa.server.PangoServer;
import com.belnenor.pangousa.utils.VolleyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
		return follow(Robolectric.buildActivity(first).setup().get());
	}

	/**
	 * Idles the main looper (advancing its clock a little each round) with short real waits for the
	 * server's replies, and launches each activity the app starts, until for a while no activity is
	 * started, the looper is idle and no request reaches the server.
	 */
	public static Activity follow(Activity activity) throws Exception {
		for (int round = 0, quiet = 0; round < 300 && quiet < 10; round++) {
			int requests = PangoServer.requests;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, next).setup().get();
				quiet = 0;
				continue;
			}
			Thread.sleep(50);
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

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The visible texts of the activity, then of the dialog on top of it. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Writes a PNG of the activity, with the dialog on top drawn centred (needs NATIVE graphics). */
	public static void shot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog() != null) {
			View top = dialog().getWindow().getDecorView();
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
