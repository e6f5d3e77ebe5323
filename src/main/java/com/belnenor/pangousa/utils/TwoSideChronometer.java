/*
 * Extends Chronometer with a countdown mode. The flag set by start(boolean) makes both the tick
 * listener and start itself overwrite the up-count text with the time left until the base. For a
 * countdown, the base is the elapsedRealtime instant at which it ends.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * A Chronometer that counts up from its base with start(), as usual, or with start(true) counts
 * down to its base, showing the time left (never below 0:00).
 */
public class TwoSideChronometer extends Chronometer {

	private boolean isCountDown;

	public TwoSideChronometer(Context context) {
		this(context, null);
	}

	public TwoSideChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The tick comes right after Chronometer wrote its own up-count text, so a countdown
		// replaces that text before it is drawn.
		setOnChronometerTickListener(new OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				showTimeLeft();
			}
		});
	}

	private void showTimeLeft() {
		if (isCountDown) {
			// Clamped at 0, so after the base has passed the display stays at 0:00 instead of
			// going negative.
			long left = Math.max(0, getBase() - SystemClock.elapsedRealtime());
			// Rounds up to whole seconds: 1,200 ms left gives (1200 + 999) / 1000 = 2, shown as
			// 0:02, so 0:00 appears only once the base is reached.
			setText(DateUtils.formatElapsedTime((left + 999) / 1000));
		}
	}

	@Override
	public void start() {
		// A plain start counts up and clears a countdown flag left by an earlier start(true).
		start(false);
	}

	public void start(boolean countDown) {
		// The flag is set before super.start, so any tick that start dispatches already sees the
		// mode.
		isCountDown = countDown;
		super.start();
		// A setBase just before wrote the up-count text, and a chronometer already running (or not
		// shown yet) has no tick now to replace it.
		showTimeLeft();
	}
}
