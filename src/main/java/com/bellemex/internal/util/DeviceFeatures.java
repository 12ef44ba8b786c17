/*
 * Answers whether the device can handle an SMS, dial, calendar-edit, picture-storage or
 * inline-video request, as named by WSMraid.FEATURES. isFeatureSupported sends each feature to its
 * own private check. Each check works out its answer on the first call, stores it in a Boolean
 * field and returns the stored value after that, so the package manager or capability lookup runs
 * at most once per instance. The intent-based checks all go through isDefaultIntentAvailable,
 * which asks the package manager which activities match the intent.
 */
package com.bellemex.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.mraid.WSMraid;

import java.util.List;

/**
 * Class used for finding out whether the certain device feature is supported on
 * this device or not.
 */
public class DeviceFeatures
{

    /**
     * Context used by every lazy check and kept for the lifetime of the instance.
     */
    private Context deviceFeatureContext;

    // Flags to determine if below features are supported
    private Boolean smsSupport;
    private Boolean telSupport;
    private Boolean calendarSupport;
    private Boolean pictureSupport;
    private Boolean inlineVideoSupport;

    public DeviceFeatures(Context context)
    {
        deviceFeatureContext = context;
    }

    /**
     * Tells whether the given feature is supported on this device.
     * 
     * @return true if the feature is supported, otherwise false
     */
    public boolean isFeatureSupported(WSMraid.FEATURES feature)
    {
        switch (feature) {
        case SMS:
            return smsSupport();
        case PHONE:
            return telSupport();
        case CALENDAR:
            return calendarSupport();
        case STORE_PICTURE:
            return storePictureSupport();
        case INLINE_VIDEO:
            return inlineVideoSupport();
        // Any feature without a case here is reported as unsupported.
        default:
            return false;
        }
    }

    private boolean smsSupport()
    {
        // A null field means not yet computed. Once set, the value is reused, so a change on the
        // device after the first call is not seen by this instance.
        if (smsSupport == null) {
            // An empty "sms:" URI is enough to find apps that can compose a message, without
            // naming a recipient.
            smsSupport = isDefaultIntentAvailable(deviceFeatureContext, new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")));
        }
        return smsSupport;
    }

    private boolean telSupport()
    {
        if (telSupport == null) {
            telSupport = isDefaultIntentAvailable(deviceFeatureContext, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
        }
        return telSupport;
    }

    private boolean calendarSupport()
    {
        if (calendarSupport == null) {
            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
            // ACTION_EDIT with the event item MIME type matches activities that can edit a single
            // calendar event.
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarSupport = isDefaultIntentAvailable(deviceFeatureContext, calendarIntent);
        }
        return calendarSupport;
    }

    private boolean storePictureSupport()
    {
        if (pictureSupport == null) {
            // Picture storage depends on the storage capability rather than on any intent.
            pictureSupport = CapabilityManager.isStorageCapabilityPermitted(deviceFeatureContext);
        }
        return pictureSupport;
    }

    private boolean inlineVideoSupport()
    {
        if (inlineVideoSupport == null) {
            inlineVideoSupport = false;
        }
        return inlineVideoSupport;
    }

    /**
     * 
     * Returns true if the number of activities detected is greater than 0.
     * 
     * @param context
     * @param intent
     * 
     * @return true if the number of activities detected is greater than 0,
     *         otherwise false
     */
    public boolean isDefaultIntentAvailable(Context context, Intent intent)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones startActivity could launch for this intent. An empty list gives false.
        return list.size() > 0;
    }
}
