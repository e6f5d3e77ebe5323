/*
 * Sets a ViewAnimator's in and out animations to matching horizontal slides and then advances it;
 * each slide is a 300 ms translation measured in widths of the parent.
 */
package com.belnenor.pangousa.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next child (wrapping after the last) with a sideways slide.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	private static final long DURATION = 300;

	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		// LEFT_RIGHT: the new child comes in from the left and the old one leaves to the right.
		float from = dir == FlipDirection.LEFT_RIGHT ? -1f : 1f;
		viewAnimator.setInAnimation(slide(from, 0f));
		// The old child moves the same way as the new one: for RIGHT_LEFT, from is 1, so the new
		// child goes from +1 to 0 widths and the old one from 0 to -1.
		viewAnimator.setOutAnimation(slide(0f, -from));
		// The animations are set first because showNext uses the ones in place for this change.
		viewAnimator.showNext();
	}

	private static Animation slide(float fromX, float toX) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		a.setDuration(DURATION);
		return a;
	}
}
