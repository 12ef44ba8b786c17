/*
 * Connects RemoteObjectController output to the web view. Outgoing messages are escaped, wrapped
 * in a call to the page function wisp.rpc.message and run as a javascript: URL, while incoming
 * messages are only logged.
 */
package com.bellemex.internal.views;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.Locale;

import org.json.JSONException;

/**
 * This class serves as a callback interface to handle events coming from the
 * remote objects via RPC controller interface
 */
 class DefaultRPCControllerCallback implements GatewayCallback {

    /**
     * Name of the page function, substituted with %s.
     */
    private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
    Logger logger = LoggerFactory.getLogger(GatewayCallback.class);
    private WSWebView webView;

    public DefaultRPCControllerCallback(WSWebView wsWebView) {
        this.webView = wsWebView;
    }

    /**
     * This function is called when the remote object sends a message to its
     * delegate
     */
    public void gatewayReceivedMessage(AbstractMessage message) {

        try {
            // toJsonString can throw JSONException; catching it means a message that cannot be
            // serialised only loses its log line.
            logger.debug("<======== Received : " + message.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is called to forward the message generated on this device
     * to the web view
     */
    public void gatewayGeneratedMessage(String message) {
        // With no web view, the message is dropped silently.
        if (webView != null) {
            // The escaped message is wrapped in single quotes so the page gets one string
            // argument, e.g. wisp.rpc.message('<escaped message>'); Locale.US keeps formatting
            // independent of the device locale.
            String script = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, "'" + StringEscapeUtils.escapeJavaScript(message) + "'");
            webView.loadUrl("javascript:" + script);
            logger.debug("========> loading on webview : " + script);
        }

    }
}
