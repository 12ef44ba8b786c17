/*
 * Base for in-app browsers: it holds the state and navigation listeners and the last launched URL
 * for subclasses, which implement launching and teardown.
 */
package com.bellemex.internal.browser;

public abstract class WSInternalBrowser {
    protected StateEventListener stateEventListener;
    protected NavigationEventListener navigationEventListener;
    protected String url;

    public abstract void launchUrl(String url);

    public void setStateEventListener(StateEventListener stateEventListener) {
        this.stateEventListener = stateEventListener;
    }

    public void setNavigationEventListener(NavigationEventListener navigationEventListener) {
        this.navigationEventListener = navigationEventListener;
    }

    public abstract void destroy();

}
