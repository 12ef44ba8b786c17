/*
 * Two callbacks; the client is passed only on connect.
 */
package com.bellemex.internal.browser;

import android.support.customtabs.CustomTabsClient;

/**
 * Told by WSServiceConnection when the Custom Tabs service connects and disconnects.
 */
public interface WSServiceConnectionCallback {

    void onServiceConnected(CustomTabsClient customTabsClient);

    void onServiceDisconnected();

}
