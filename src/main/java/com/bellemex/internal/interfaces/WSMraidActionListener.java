/*
 * Callbacks reporting that an ad view was resized, expanded or collapsed, with its new width and
 * height.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.adspace.models.AnimationDirection;

public interface WSMraidActionListener {

    void onResized(int width, int height);

    void onExpanded(AnimationDirection animation, int width, int height);

    void onCollapsed(AnimationDirection animation, int width, int height);

}
