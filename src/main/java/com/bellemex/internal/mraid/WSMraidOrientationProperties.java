/*
 * Mutable package-private fields with no accessors, so classes in this package read and write them
 * directly.
 */
package com.bellemex.internal.mraid;

/**
 * The MRAID orientation properties of an ad. The defaults, orientation changes allowed and no
 * forced orientation, are the ones resetOrientationProperties restores.
 */
public class WSMraidOrientationProperties {

	boolean allowOrientationChange = true;
	WSMraid.FORCE_ORIENTATION_PROPERTIES forceOrientation = WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE;

}
