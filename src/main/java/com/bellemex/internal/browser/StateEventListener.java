package com.bellemex.internal.browser;

/**
 * Interface used to notify about internal browser state changes.
 * */
public interface StateEventListener {

    /**
     * Called when the internal browser has been initialized.
     */
    void onReady();

    /**
     * Called when a modal dialog internal browser had dismissed by the user.
     */
    void onDismissed();

    /**
     * Called when a modal dialog internal browser is visible.
     */
    void onShown();

    /**
     * Called  when a internal browser had failed to initialize.
     *
     * @param wsInternalBrowserException contains information about the failure reason.
     */
    void onError(WSInternalBrowserException wsInternalBrowserException);
}
