/*
 * Resolves an image name to a resource path beside this class and decodes it, and combines three
 * such images into a state-based button background. A missing image gives a null bitmap, which is
 * still wrapped, so a selector is always returned.
 */
package com.bellemex.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's own images, shipped as PNG files beside this class (images/NAME.png) and loaded as
 * Java resources, as the SDK has no Android resources.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * The image of that name, or null when there is none. A logo takes the one logo image of its
	 * state, whatever brand its name carries: "activeAcmelogo" is "activeLogo".
	 */
	public static Bitmap getImageBitMapData(String imageName) {
		// Only a capital letter, then lowercase letters, then a final "logo" are replaced, so
		// "closeButton" maps unchanged to images/closeButton.png.
		String fileName = "images/" + imageName.replaceAll("[A-Z][a-z]*logo$", "Logo") + ".png";
		// A relative path is resolved against this class's package directory, not the classpath
		// root.
		InputStream in = ImageUtils.class.getResourceAsStream(fileName);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			// Closing happens even when decoding throws; decodeStream itself returns null for data
			// it cannot decode.
			try {
				in.close();
			} catch (IOException e) {
				// Nothing was written, so nothing is lost.
			}
		}
	}

	/**
	 * A button background that shows the disabled image while the view is disabled, the pressed
	 * image while it is pressed and the normal image otherwise.
	 */
	public static StateListDrawable getSelector(Context context, String normalImageName, String pressedImageName,
			String disabledImageName) {
		StateListDrawable selector = new StateListDrawable();
		// States are matched in insertion order and the first fit wins, so disabled must come
		// before pressed, with the empty set last as the catch-all.
		selector.addState(new int[] { -android.R.attr.state_enabled }, getDrawable(context, disabledImageName));
		selector.addState(new int[] { android.R.attr.state_pressed }, getDrawable(context, pressedImageName));
		selector.addState(new int[] {}, getDrawable(context, normalImageName));
		return selector;
	}

	private static BitmapDrawable getDrawable(Context context, String imageName) {
		return new BitmapDrawable(context.getResources(), getImageBitMapData(imageName));
	}
}
