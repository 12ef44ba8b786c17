/*
 * Animation listener base that leaves only onAnimationEnd abstract, so subclasses implement that
 * one callback; start and repeat do nothing.
 */
package com.bellemex.internal.interfaces;

import android.view.animation.Animation;

public abstract class WSAnimationListener implements Animation.AnimationListener{

	@Override
	public abstract void onAnimationEnd(Animation animation);

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Not implementing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Not implementing
	}
}
