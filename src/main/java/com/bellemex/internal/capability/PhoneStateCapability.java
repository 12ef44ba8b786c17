/*
 * Reports whether the phone-state permission is held, with no hardware or settings check, so the
 * result depends on the grant alone. When asked, a missing grant triggers a request.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

class PhoneStateCapability extends Capability
{

    public PhoneStateCapability()
    {
        setId(6);
        setMapName("android.permission.READ_PHONE_STATE");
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
        // A request is made only when the caller asks for it and isAvailableInPackageInfo passes;
        // otherwise the denial is just returned.
        if(requestRequiredPermissions && !granted && isAvailableInPackageInfo(context))
        {
            requestPermission(context);
        }
        return granted;
    }
}
