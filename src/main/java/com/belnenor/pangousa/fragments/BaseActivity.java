/*
 * The subclass passes the title resource through its constructor, since the system builds
 * activities itself. The title is applied in onCreate, once the action bar exists.
 */
package com.belnenor.pangousa.fragments;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Parent of the activities with the sliding menu. It sets the title and enables the action
 * bar's home button, which the subclass answers by toggling the menu.
 */
public class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
