/*
 * Receives script return values and page-posted messages from JSExecutor.
 */
package com.bellemex.adframework;

public interface JSExecutorCallback {
    void receivedReturnValue(String value);
    void receivedMessage(String message);
}
