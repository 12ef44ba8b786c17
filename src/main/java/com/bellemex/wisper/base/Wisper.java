/*
 * Two-step contract between an object the remote side can reach and its controller:
 * setRemoteObjectController on registration, destruct on flushInstances.
 */
package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * A Java object that the remote side reaches through a RemoteObjectController. The controller hands
 * itself over when the object is registered, and calls destruct when it lets the object go.
 */
public interface Wisper
{
	public void setRemoteObjectController(RemoteObjectController remoteObjectController);

	public void destruct();
}
