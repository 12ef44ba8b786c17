/*
 * Callback that receives permission request results and a notice that a request was issued.
 */
package com.bellemex.internal.capability;

public interface PermissionResultCallBlock
{
    void perform(int requestCode, String[] permissions, int[] grantResults);

    void onPermissionRequested();
}
