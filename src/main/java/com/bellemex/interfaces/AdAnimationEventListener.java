/*
 * Callbacks that report expand and collapse with a direction and size, the phases of sliding out
 * and in with position and size, and resizes, each receiving the AdSpace involved.
 */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

public interface AdAnimationEventListener
{

	public abstract void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height);

	public abstract void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height);

	public abstract void onAnimatingOut(AdSpace adSpace, int xPosition, int yPosition, int width, int height);

	public abstract void onAnimatedOut(AdSpace adSpace, int xPosition, int yPosition, int width, int height);

	public abstract void onAnimatingIn(AdSpace adSpace, int xPosition, int yPosition, int width, int height);

	public abstract void onAnimatedIn(AdSpace adSpace, int xPosition, int yPosition, int width, int height);

	public abstract void onAdResized(AdSpace adSpace, int width, int height);

}
