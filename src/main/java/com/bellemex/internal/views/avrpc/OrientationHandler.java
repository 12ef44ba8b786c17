/*
 * Static helpers that pin an Activity's requested orientation to the one it currently shows, and
 * later put back what was requested before. The saved value is one static field shared by all
 * Activities, so lockRotation and unlockOrientation must come in pairs. A second lock before an
 * unlock overwrites the saved value with the locked orientation.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Holds an Activity in the orientation it shows, while a fullscreen video turns its own layout,
 * and gives the Activity its own setting back afterwards.
 */
public final class OrientationHandler {

    /**
     * Starts as SCREEN_ORIENTATION_UNSPECIFIED, so an unlock with no earlier lock hands the
     * orientation back to the system.
     */
    private static int requestedOrientationBeforeLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private OrientationHandler() {
    }

    /**
     * Returns the orientation the Activity is locked in: SCREEN_ORIENTATION_PORTRAIT for either
     * portrait, else SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
     */
    public static int lockRotation(Activity activity) {
        requestedOrientationBeforeLock = activity.getRequestedOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation;
        // Any configuration that is not landscape, ORIENTATION_UNDEFINED included, is locked as
        // plain portrait; reverse portrait is not told apart.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            // ROTATION_90 on a device that is portrait by nature, ROTATION_0 on a landscape one.
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            // ROTATION_180 or ROTATION_270 while in landscape means the device is turned the other
            // way, e.g. a portrait-natural phone at ROTATION_270.
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        activity.setRequestedOrientation(orientation);
        return orientation;
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(requestedOrientationBeforeLock);
    }

}
