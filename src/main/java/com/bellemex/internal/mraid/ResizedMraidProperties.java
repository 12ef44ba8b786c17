/*
 * Takes boxed, nullable values and stores final primitives, so readers need no null checks. Only
 * width and height have getters; the other fields are read directly within the package.
 */
package com.bellemex.internal.mraid;

/**
 * The MRAID resize properties of an ad, sizes and offsets in device pixels. A property the ad did
 * not set is 0, and the close position and off-screen flag take the MRAID defaults, top-right and
 * true.
 */
class ResizedMraidProperties {

	final int width;
	final int height;
	final String closePosition;
	final int offsetX;
	final int offsetY;
	final boolean offScreen;

	ResizedMraidProperties(Integer width, Integer height, String closePosition, Integer offsetX, Integer offsetY,
			Boolean allowOffScreen) {
		this.width = width != null ? width : 0;
		this.height = height != null ? height : 0;
		this.closePosition = closePosition != null ? closePosition
				: WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
		this.offsetX = offsetX != null ? offsetX : 0;
		this.offsetY = offsetY != null ? offsetY : 0;
		// Example: null gives true and Boolean.FALSE gives false. Checking for null first avoids a
		// NullPointerException when unboxing.
		this.offScreen = allowOffScreen != null ? allowOffScreen : true;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

}
