/*
 * Opens URLs in a Chrome Custom Tab by binding to the custom tabs service of the package chosen by
 * WSCustomTabsHelper. Binding starts when a state listener is set. The WSServiceConnection then
 * reports back through onServiceConnected, which stores the client, warms it up and calls onReady;
 * a failed bind reports an INITIALIZATION_ERROR instead. A session is made lazily from the client
 * with the inner NavigationCallback, which routes navigation events to the navigation listener and
 * tab shown or hidden events to the state listener. destroy unbinds and clears the client and
 * session.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;

import java.util.List;

public class WSChromeCustomTab extends WSInternalBrowser implements WSServiceConnectionCallback, Prefetchable {

    private static final String TAG = "WSChromeCustomTab";

    private Context context;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private String packageNameToBind;
    private CustomTabsServiceConnection customTabsServiceConnection;
    private NavigationCallback navigationCallback;

    public WSChromeCustomTab(Context context) {
        this.context = context;
        navigationCallback = new NavigationCallback();
    }

    /**
     * Does nothing once a client is connected. The package name is looked up only while it is
     * empty, so a found name is reused. If no name is found, no bind happens and neither onReady
     * nor onError is called.
     */
    private void bindCustomTabsService() {

        if (customTabsClient != null) {
            return;
        }
        if (TextUtils.isEmpty(packageNameToBind)) {
            packageNameToBind = WSCustomTabsHelper.getPackageNameToUse(context);
        }

        if (!TextUtils.isEmpty(packageNameToBind)) {
            customTabsServiceConnection = new WSServiceConnection(this);
            boolean result = CustomTabsClient.bindCustomTabsService(context, packageNameToBind,
                    customTabsServiceConnection);

            // A false result means the service could not be bound; the listener gets an
            // INITIALIZATION_ERROR whose message ends with this detail text.
            if (!result) {
                WSInternalBrowserException wsInternalBrowserException = new WSInternalBrowserException(
                        WSInternalBrowserException.ErrorCode.INITIALIZATION_ERROR);
                wsInternalBrowserException.setDetailMessage("Unable to connect to Chrome Custom Tab service");
                stateEventListener.onError(wsInternalBrowserException);
            }
        }

    }

    /**
     * Returns null while no client is connected, also clearing any session left from an earlier
     * connection. Otherwise it creates one session on first use, tied to navigationCallback so
     * that the session's events reach the listeners.
     */
    private CustomTabsSession getSession() {
        if (customTabsClient == null) {
            customTabsSession = null;
        } else if (customTabsSession == null) {
            customTabsSession = customTabsClient.newSession(navigationCallback);
        }
        return customTabsSession;
    }

    public CustomTabsCallback getNavigationCallback() {
        return navigationCallback;
    }

    @Override
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (customTabsClient != null) {
            CustomTabsSession session = getSession();
            if (session != null) return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
        }
        return false;
    }

    /**
     * Binding starts only after the listener is stored, so onReady and onError reach it.
     */
    @Override
    public void setStateEventListener(StateEventListener stateEventListener) {
        super.setStateEventListener(stateEventListener);
        bindCustomTabsService();
    }

    @Override
    public void launchUrl(String url) {
        this.url = url;
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch(Exception exp){
            // Fall back to any app able to view the URL
            Uri webpage = Uri.parse(url);
            // Reached for any exception thrown while building or launching the tab intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            context.startActivity(intent);
        }
    }

    @Override
    public void destroy() {
        unbindCustomTabService();
    }

    private void unbindCustomTabService() {
        // Unbinds whatever bind was made, also before the service connects or after it
        // disconnected; a second destroy does nothing.
        if (customTabsServiceConnection == null) {
            return;
        }
        context.unbindService(customTabsServiceConnection);
        customTabsServiceConnection = null;
        customTabsClient = null;
        customTabsSession = null;
    }

    /**
     * Each event code goes to at most one callback. Navigation codes need a navigation listener,
     * and TAB_SHOWN and TAB_HIDDEN need a state listener; other codes, or a missing listener, are
     * ignored.
     */
    private class NavigationCallback extends CustomTabsCallback {

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            if (navigationEventListener != null && navigationEvent == NAVIGATION_STARTED) {
                navigationEventListener.onPageLoadStarted();
            } else if (navigationEventListener != null && navigationEvent == NAVIGATION_FINISHED) {
                navigationEventListener.onPageLoadFinished();
            } else if (navigationEventListener != null && navigationEvent == NAVIGATION_FAILED) {
                navigationEventListener.onPageLoadFailed();
            } else if (navigationEventListener != null && navigationEvent == NAVIGATION_ABORTED) {
                navigationEventListener.onPageLoadAborted();
            } else if (stateEventListener != null && navigationEvent == TAB_SHOWN) {
                stateEventListener.onShown();
            } else if (stateEventListener != null && navigationEvent == TAB_HIDDEN) {
                stateEventListener.onDismissed();
            }
        }
    }

    @Override
    public void onServiceConnected(CustomTabsClient customTabsClient) {
        // The client is stored before onReady is called, so a listener that calls mayLaunchUrl
        // from onReady already gets a session.
        this.customTabsClient = customTabsClient;
        this.customTabsClient.warmup(0L);
        stateEventListener.onReady();
    }

    @Override
    public void onServiceDisconnected() {
        // The connection stays set so destroy still unbinds; the old session is dropped on the
        // next getSession call.
        customTabsClient = null;
    }

}
