/*
 * Shows a one-time tutorial overlay for each screen and remembers which ones were shown as bits of
 * a single integer in the default shared preferences. getTutorialForScreen checks the requested
 * screen's bit and inflates that screen's tutorial layout into the view's tutorial_screen
 * container. It adds arrow images built by getRotatedArrow and a tap handler that hides the
 * overlay and restores anything it hid, then ORs the screen's bit into the stored value.
 * resetTutorials clears the integer so every tutorial shows again. The view passed in must contain
 * a tutorial_screen ViewGroup and, for some screens, the other views the cases look up.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.PangoUser;

public class TutorialGenerator {
	
	/**
	 * Each screen code is a distinct power of two so the codes can be combined in one int. A new
	 * screen needs the next unused power, which here is 256.
	 */
	public static final int LOGIN_START = 1;
	public static final int LOGIN_SIGNUP = 2;
	public static final int LOGIN_SIGNIN = 4;
	public static final int LOGIN_SIGNUP_FIELDS = 8;
	public static final int LOGIN_SIGNIN_FIELDS = 16;
	public static final int PHONE_NUMBER = 32;
	public static final int USER_DETAILS = 64;
	public static final int MAP_ACTIVITY = 128;
	
	/**
	 * Preference key of the bitmask. With LOGIN_START and PHONE_NUMBER already shown, it holds 1 |
	 * 32 = 33.
	 */
	public static final String TUTORIAL_KEY = "tutorialShown";
	
	public static void getTutorialForScreen(final View view, int screen) {
		
		final Context context = view.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Skips screens whose bit is already set. With 33 stored, screen 32 gives 33 & 32 = 32,
		// which is non-zero, so nothing is shown.
		if (0 != ((prefs.getInt(TUTORIAL_KEY, 0)) & screen))
			return;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A screen value that matches no case, such as two flags ORed together, inflates nothing
		// but is still ORed into the stored mask at the end.
		switch(screen) {
		case LOGIN_START:
		{
			view.findViewById(R.id.login_icon).setVisibility(View.INVISIBLE);
			// Because attachToRoot is true, inflate returns the tutorial_screen container itself,
			// so hiding tutorialScreen hides the whole container. The login icon stays hidden
			// while the overlay is up and comes back on tap.
			final View tutorialScreen = inflater.inflate(R.layout.fragment_login_start_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			((ImageView)tutorialScreen.findViewById(R.id.left_arrow)).setImageBitmap(getRotatedArrow(context, 0, true));
			tutorialScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tutorialScreen.setVisibility(View.GONE);
					view.findViewById(R.id.login_icon).setVisibility(View.VISIBLE);
				}
			});
			
			break;
		}
		case LOGIN_SIGNUP:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_login_signup_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			((ImageView)tutorialScreen.findViewById(R.id.top_arrow)).setImageBitmap(getRotatedArrow(context, 270, false));
			tutorialScreen.setOnClickListener(getDefaultCloseButtonListener(tutorialScreen));
			break;
		}
		case LOGIN_SIGNIN:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_login_signin_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			((ImageView)tutorialScreen.findViewById(R.id.top_arrow)).setImageBitmap(getRotatedArrow(context, 90, true));
			tutorialScreen.setOnClickListener(getDefaultCloseButtonListener(tutorialScreen));
			break;
		}
		case LOGIN_SIGNUP_FIELDS:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_new_registration_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			tutorialScreen.setOnClickListener(getDefaultCloseButtonListener(tutorialScreen));
			break;
		}
		case LOGIN_SIGNIN_FIELDS:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_new_log_in_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			tutorialScreen.setOnClickListener(getDefaultCloseButtonListener(tutorialScreen));
			break;
		}
		case PHONE_NUMBER:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_phone_number_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			((ImageView)tutorialScreen.findViewById(R.id.arrow)).setImageBitmap(getRotatedArrow(context, 0, true));
			tutorialScreen.setOnClickListener(getDefaultCloseButtonListener(tutorialScreen));
			break;
		} 
		case USER_DETAILS:
		{
			PangoUser user = PangoData.getInstance().getPangoUser();
			// If the user already has a first or last name, the method returns before the mask is
			// updated, so this tutorial is checked again on every later call.
			if (!TextUtils.isEmpty(user.getFirst_name()) || !TextUtils.isEmpty(user.getLast_name()))
				return;
			final View tutorialScreen = inflater.inflate(R.layout.fragment_user_details_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			
			// The name fields are hidden while the overlay is up. The tap handler makes them
			// visible again, along with the email field.
			view.findViewById(R.id.editText_user_details_firstName).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.editText_user_details_lastName).setVisibility(View.INVISIBLE);
			((ImageView)tutorialScreen.findViewById(R.id.arrow1)).setImageBitmap(getRotatedArrow(context, 315, true));
			((ImageView)tutorialScreen.findViewById(R.id.arrow2)).setImageBitmap(getRotatedArrow(context, 220, false));
			tutorialScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tutorialScreen.setVisibility(View.GONE);
					view.findViewById(R.id.editText_user_details_firstName).setVisibility(View.VISIBLE);
					view.findViewById(R.id.editText_user_details_lastName).setVisibility(View.VISIBLE);
					view.findViewById(R.id.editText_user_details_email).setVisibility(View.VISIBLE);
				}
			});
			break;
		}
		case MAP_ACTIVITY:
		{
			final View tutorialScreen = inflater.inflate(R.layout.fragment_map_tutorial, (ViewGroup)view.findViewById(R.id.tutorial_screen), true);
			tutorialScreen.setVisibility(View.VISIBLE);
			((SherlockFragmentActivity)context).getSupportActionBar().hide();
			tutorialScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tutorialScreen.setVisibility(View.GONE);
					((SherlockFragmentActivity)context).getSupportActionBar().show();
				}
			});
			break;
		}
		}
		
		//Tell SP that we showed the tutorial
		prefs.edit().putInt(TUTORIAL_KEY, (prefs.getInt(TUTORIAL_KEY, 0) | screen)).commit();
	}
	
	/**
	 * Used by screens that hide nothing else, so a tap only needs to hide the overlay.
	 */
	private static View.OnClickListener getDefaultCloseButtonListener(final View tutorialScreen) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tutorialScreen.setVisibility(View.GONE);
			}
		};
	}
	
	/**
	 * Mirroring is pre-applied, so the drawable is first flipped horizontally and then rotated by
	 * the given degrees. createBitmap applies the matrix to make a new, filtered bitmap sized to
	 * the transformed bounds.
	 */
	private static Bitmap getRotatedArrow(Context context, int degrees, boolean mirror) {
		Matrix mat = new Matrix();
		if (mirror)
			mat.preScale(-1, 1);
		mat.postRotate(degrees);
		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_down_arrow);
		return Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
	}
	
	/**
	 * commit writes synchronously. Afterwards every screen's bit is clear, so each tutorial shows
	 * on its screen's next call.
	 */
	public static void resetTutorials(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(TUTORIAL_KEY, 0).commit();
	}
}
