package com.bellemex.internal.capability;

import android.content.Context;

/**
 * A capability that also needs a piece of hardware on the device.
 */
interface HardwareDependent
{
    /**
     * Whether the device has the hardware the capability needs.
     */
    boolean isAvailable(Context context);
}
