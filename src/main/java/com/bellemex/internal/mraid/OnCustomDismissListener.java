package com.bellemex.internal.mraid;

import android.content.DialogInterface;

/**
 * a listener for the dismissing event of a custom dialog
 * 
 */
public interface OnCustomDismissListener extends DialogInterface.OnDismissListener {
    /**
     * Called whenever the dialog is about to be dismissed
     */
    public void onDismissing(DialogInterface dialog);

    /**
     * Called when the dismiss button inside the dialog is pressed
     */
    public void onDismissButtonClicked();
}
