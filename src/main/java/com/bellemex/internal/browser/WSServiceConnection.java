/*
 * Forwards custom tabs service connect and disconnect events to a WSServiceConnectionCallback that
 * is held only through a weak reference.
 */
package com.bellemex.internal.browser;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class WSServiceConnection extends CustomTabsServiceConnection {

    /**
     * The weak reference does not keep the callback reachable; once the callback has been
     * collected, both events are dropped without notice.
     */
    private WeakReference<WSServiceConnectionCallback> wsServiceConnectionCallbackWeakReference;

    public WSServiceConnection(WSServiceConnectionCallback wsServiceConnectionCallback){
        this.wsServiceConnectionCallbackWeakReference = new WeakReference<>(wsServiceConnectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
        // Only the client is passed on; the component name is not used.
        WSServiceConnectionCallback wsServiceConnectionCallback = wsServiceConnectionCallbackWeakReference.get();
        if(wsServiceConnectionCallback != null){
            wsServiceConnectionCallback.onServiceConnected(customTabsClient);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        WSServiceConnectionCallback wsServiceConnectionCallback = wsServiceConnectionCallbackWeakReference.get();
        if(wsServiceConnectionCallback != null){
            wsServiceConnectionCallback.onServiceDisconnected();
        }
    }

}
