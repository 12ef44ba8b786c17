/*
 * Checks, without ever prompting, whether the app holds the network state permission. The check
 * uses the name the constructor stores through setMapName.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Mandatory: the network state permission, a normal permission granted at install. It is never
 * reported or requested, so it keeps id 0.
 */
class NetworkCapability extends Capability
{

    public NetworkCapability()
    {
        setMapName("android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestRequiredPermissions)
    {
        // requestRequiredPermissions has no effect here, so no dialog can appear and the result is
        // the grant state alone.
        return ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
    }
}
