/*
 * Adapts the player-side AvPlayerStateListener callbacks to the app-facing AdMediaEventListener by
 * adding the AdSpace the handler was built with. Each callback asks ListenerDispatch for the
 * listener at the moment of the event. When no listener is set, the event is dropped rather than
 * queued for a listener set later.
 */
package com.bellemex.internal.views.avrpc;

import com.bellemex.AdSpace;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.interfaces.AvPlayerStateListener;

/**
 * Passes one media player's start, stop and completion on to the app's AdMediaEventListener of
 * the ad space, read at each event so that a listener set later is heard too.
 */
public class AvPlayerStateHandler implements AvPlayerStateListener {

    /**
     * Passed as the first argument of every AdMediaEventListener call, so the app can tell which
     * ad space the media belongs to.
     */
    private final AdSpace adSpace;
    private final ListenerDispatch listenerDispatch;

    public AvPlayerStateHandler(AdSpace adSpace, ListenerDispatch listenerDispatch) {
        this.adSpace = adSpace;
        this.listenerDispatch = listenerDispatch;
    }

    @Override
    public void onMediaStarting(MediaType mediaType) {
        AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
        if (listener != null) {
            listener.onMediaStarting(adSpace, mediaType);
        }
    }

    @Override
    public void onMediaCompleted(MediaType mediaType) {
        AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
        if (listener != null) {
            listener.onMediaCompleted(adSpace, mediaType);
        }
    }

    @Override
    public void onMediaStopped(MediaType mediaType) {
        AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
        if (listener != null) {
            listener.onMediaStopped(adSpace, mediaType);
        }
    }

}
