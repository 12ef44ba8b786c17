package com.bellemex.internal.entity;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * The animations of the current ad: in, out and expand.
 */
public class AdAnimationObject {

	private AnimationSet inAnimation;
	private AnimationSet outAnimation;
	private Animation expandAnimation;

	public AnimationSet getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(AnimationSet inAnimation) {
		this.inAnimation = inAnimation;
	}

	public AnimationSet getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(AnimationSet outAnimation) {
		this.outAnimation = outAnimation;
	}

	public Animation getExpandAnimation() {
		return expandAnimation;
	}

	public void setExpandAnimation(Animation expandAnimation) {
		this.expandAnimation = expandAnimation;
	}
}
