/*
 * Reports whether write access to external storage is granted, and may start the permission
 * request. The value returned is the grant state read before any request.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Id 5. Usable when the external storage write permission is granted; asked for when the caller
 * allows the dialog and the manifest declares it.
 */
class StorageCapability extends Capability
{

    public StorageCapability()
    {
        setId(5);
        setMapName("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestRequiredPermissions)
    {
        boolean granted = ContextCompat.checkSelfPermission(context, getMapName())
                == PackageManager.PERMISSION_GRANTED;
        // The request is skipped when it is not wanted, when the permission is already granted, or
        // when the manifest lacks it. Even after a request, this call still returns false.
        if(requestRequiredPermissions && !granted && isAvailableInPackageInfo(context))
        {
            requestPermission(context);
        }
        return granted;
    }
}
