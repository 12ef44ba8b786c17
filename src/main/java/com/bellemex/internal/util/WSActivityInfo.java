/*
 * Reads the manifest configChanges of the given activity to tell whether it handles rotation
 * itself instead of being recreated. It returns true only when the context is an Activity that
 * declares keyboardHidden and orientation, plus screenSize on API levels above HONEYCOMB_MR1. Any
 * other context, a missing manifest entry or a missing flag gives false.
 */
package com.bellemex.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class WSActivityInfo
{

    /**
     * Method to check whether the activity handle orientation changes or not
     * which is specified in the AndroidManifest file.
     * 
     * @param activityContext
     * @return boolean
     */
    public static boolean isActivityHandleOrientationConfigChanges(Context activityContext)
    {
        if (null != activityContext && activityContext instanceof Activity) {
            try {
                Activity activity = (Activity) activityContext;
                ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                // Each test masks configChanges with a single flag, and the first undeclared flag
                // returns false.
                if ((activityInfo.configChanges & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != ActivityInfo.CONFIG_KEYBOARD_HIDDEN) {
                    return false;
                }
                if ((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
                    return false;
                }
                // On API 13 and later, rotation also changes the screen size, so screenSize must
                // be declared as well.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) && ((activityInfo.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != ActivityInfo.CONFIG_SCREEN_SIZE)) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
