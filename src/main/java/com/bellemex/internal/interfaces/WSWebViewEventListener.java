package com.bellemex.internal.interfaces;

/**
 * Interface used to transfer WebView events between internal classes.
 *
 */
public interface WSWebViewEventListener {

    public void onUrlFullyLoaded();
    /**
     * The calendar details arrive as strings, so any date parsing falls to the implementer.
     */
    public void onCalendarAdClicked(String text, String startTime);
}
