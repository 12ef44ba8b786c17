package com.bellemex.internal.browser;

/**
 * Interface used to notify about CustomTab navigation callback events.
 * See CustomTab documentation for more info.
 * See {@link android.support.customtabs.CustomTabsCallback#onNavigationEvent(int, android.os.Bundle)}
 * */
public interface NavigationEventListener {

    /**
     * Called when a page load has started.
     *
     * Corresponds to {@link CustomTabsCallback#NAVIGATION_STARTED},
     */
    void onPageLoadStarted();

    /**
     * Called when a page load has finished.
     *
     * Corresponds to {@link CustomTabsCallback#NAVIGATION_FINISHED},
     */
    void onPageLoadFinished();

    /**
     * Called when a page load has failed.
     *
     * Corresponds to {@link CustomTabsCallback#NAVIGATION_FAILED},
     * */
    void onPageLoadFailed();

    /**
     * Called when a page load has been aborted.
     *
     * Corresponds to {@link CustomTabsCallback#NAVIGATION_ABORTED},
     * */
    void onPageLoadAborted();

}
