/*
 * Checks, without ever requesting, whether the app holds the wifi state permission, under id 7 and
 * the name set in the constructor.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Id 7. The wifi state permission, a normal permission: granted at install when the manifest asks
 * for it, so it is never requested.
 */
class WifiCapability extends Capability
{

    public WifiCapability()
    {
        setId(7);
        setMapName("android.permission.ACCESS_WIFI_STATE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestRequiredPermissions)
    {
        // requestRequiredPermissions is ignored, so no dialog ever appears for this capability.
        return ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
    }
}
