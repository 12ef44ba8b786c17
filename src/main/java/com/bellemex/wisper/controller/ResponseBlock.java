/*
 * Callers in the controller always pass a response, so error is what tells a failure from a
 * success.
 */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

/**
 * Receives the answer to a request: the response, and the error when it failed.
 */
public interface ResponseBlock
{
	public void perform(Response response, RPCErrorMessage error);
}
