/*
 * Checks ImageUtils' built-in images under Robolectric. A selector built from three names shows
 * the matching bitmap for the normal, pressed and disabled states. Image lookup gives one shared
 * bitmap for different logo names in the same state, and null for a name it does not know.
 */
package com.bellemex.internal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/**
	 * Sets the state set and returns the bitmap the selector picks for it; an empty state set
	 * lacks state_enabled, so it selects the disabled image.
	 */
	private static Bitmap imageIn(StateListDrawable selector, int... state) {
		selector.setState(state);
		return ((BitmapDrawable) selector.getCurrent()).getBitmap();
	}

	@Test
	public void selectorShowsItsOwnImageForNormalPressedAndDisabled() {
		Context context = RuntimeEnvironment.getApplication();
		StateListDrawable selector = ImageUtils.getSelector(context, "normalBrowserBack", "pressedBrowserBack",
				"disabledBrowserBack");

		Bitmap normal = imageIn(selector, android.R.attr.state_enabled);
		Bitmap pressed = imageIn(selector, android.R.attr.state_enabled, android.R.attr.state_pressed);
		Bitmap disabled = imageIn(selector);

		assertTrue(normal.sameAs(ImageUtils.getImageBitMapData("normalBrowserBack")));
		assertTrue(pressed.sameAs(ImageUtils.getImageBitMapData("pressedBrowserBack")));
		assertTrue(disabled.sameAs(ImageUtils.getImageBitMapData("disabledBrowserBack")));
		// sameAs compares size, config and pixels, so these lines show the three states use really
		// different images, not one bitmap reused.
		assertFalse(pressed.sameAs(normal));
		assertFalse(disabled.sameAs(pressed));
	}

	@Test
	public void logoNamesShareOneImagePerStateAndUnknownNamesGiveNone() {
		assertNotNull(ImageUtils.getImageBitMapData("pressedAcmelogo"));
		assertTrue(ImageUtils.getImageBitMapData("pressedAcmelogo").sameAs(ImageUtils.getImageBitMapData("pressedOtherlogo")));
		assertNull(ImageUtils.getImageBitMapData("noSuchImage"));
	}
}
