/*
 * Shows the first login screen, with a sign-in and a sign-up button. Both buttons open a
 * LoginChooserFragment whose arguments carry a boolean that picks the flow. The new fragment is
 * handed to the host activity's switchContent. onAttach stores the host as a
 * NewRegistrationActivity, which onClick relies on, and onActivityCreated hides the action bar for
 * this screen.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.TutorialGenerator;

public class LoginStartFragment extends SherlockFragment implements OnClickListener {

	/**
	 * Set in onAttach before any view exists, so onClick can always reach the host's
	 * switchContent.
	 */
	private NewRegistrationActivity parent;
	private TextView signInButton;
	private TextView signUpButton;
	private TextView orText;
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// A wrong host type fails at attach time, with a message naming the required class,
		// instead of failing later on the first click.
		try {
			parent = (NewRegistrationActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must be of type " + NewRegistrationActivity.class.getSimpleName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragmentLayout = inflater.inflate(R.layout.fragment_login_start, container, false);

		signInButton = (TextView) fragmentLayout.findViewById(R.id.sign_in_button);
		signUpButton = (TextView) fragmentLayout.findViewById(R.id.sign_up_button);
		orText = (TextView) fragmentLayout.findViewById(R.id.or_text);
		
		signInButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		
		// Lower-cases the label's resource text at runtime using the default locale, so the
		// layout's string can stay in its original case.
		orText.setText(orText.getText().toString().toLowerCase());
		
		TutorialGenerator.getTutorialForScreen(fragmentLayout, TutorialGenerator.LOGIN_START);		
		
		return fragmentLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the host to also be a SherlockFragmentActivity; the bar is hidden
		// again each time the activity is created, including after recreation.
		SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
		
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.hide();
	}

	@Override
	public void onClick(View v) {
		
		// A fresh Bundle per click; only the matching case fills it, and an unknown view id leaves
		// it unused.
		Bundle bundle = new Bundle();
		
		switch(v.getId()) {
		
		case R.id.sign_in_button:
			LoginChooserFragment signInFragment = new LoginChooserFragment();
			bundle.putBoolean(LoginChooserFragment.SIGN_UP_EXTRA, false);
			signInFragment.setArguments(bundle);
			// Both flows use the same tag, so only SIGN_UP_EXTRA tells the chooser whether to sign
			// in or sign up.
			parent.switchContent(signInFragment, LoginChooserFragment.class.getSimpleName(), true);
			break;
		case R.id.sign_up_button:
			LoginChooserFragment signUpFragment = new LoginChooserFragment();
			bundle.putBoolean(LoginChooserFragment.SIGN_UP_EXTRA, true);
			signUpFragment.setArguments(bundle);
			parent.switchContent(signUpFragment, LoginChooserFragment.class.getSimpleName(), true);
			break;
		default:
			break;
		}
	}
}
