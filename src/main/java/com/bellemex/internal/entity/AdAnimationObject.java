/*
 * A plain holder with one slot per transition. Nothing is created here, so each getter returns
 * null until its setter runs, and setting again replaces the earlier animation.
 */
package com.bellemex.internal.entity;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * The animations of the current ad: in, out, expand and collapse.
 */
public class AdAnimationObject {

	/**
	 * In and out hold AnimationSets that combine several animations, while expand and collapse
	 * take single Animation objects.
	 */
	private AnimationSet inAnimation;
	private AnimationSet outAnimation;
	private Animation expandAnimation;
	private Animation collapseAnimation;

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

	public Animation getCollapseAnimation() {
		return collapseAnimation;
	}

	public void setCollapseAnimation(Animation collapseAnimation) {
		this.collapseAnimation = collapseAnimation;
	}
}
