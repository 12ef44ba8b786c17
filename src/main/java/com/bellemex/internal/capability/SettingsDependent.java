package com.bellemex.internal.capability;

import android.content.Context;

/**
 * A capability that also needs a device setting, which the user can switch at any time, to be on.
 */
interface SettingsDependent
{
    /**
     * Whether the setting the capability needs is on now.
     */
    boolean isEnabled(Context context);
}
