/*
 * RemoteObjectController calls this instead of reflection whenever a WisperMethod carries a block.
 * The block must answer through the request's response block itself, or the remote side gets no
 * answer.
 */
package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;

/**
 * Native code that answers a remote call in place of a Java method found by reflection. It answers
 * through the request's response block, now or later. instance is null for static calls and
 * constructors.
 */
public interface CallBlock
{
	public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel instance, WisperMethod method, Request request);
}
