/*
 * Gates fine location on three checks in order: the permission named by the map name is granted,
 * the device reports GPS hardware, and the GPS provider is switched on. A missing grant can
 * trigger a permission request, but that call still returns false.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

class FineLocationCapability extends Capability implements HardwareDependent, SettingsDependent
{

    public FineLocationCapability()
    {
        setId(2);
        setMapName("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean isEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with only network location turned on
        // reports false here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean isAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestRequiredPermissions)
    {
        boolean granted;
        // Runtime permission checks only apply from API 23 on
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            granted = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            granted = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
        }
        if(requestRequiredPermissions && !granted && isAvailableInPackageInfo(context))
        {
            requestPermission(context);
        }
        // Short-circuiting means hardware and settings are queried only once the permission is
        // held; granted was fixed before any request above, so a new request cannot change this
        // result.
        return granted && isAvailable(context) && isEnabled(context);
    }
}
