/*
 * Stores the controller handed over at registration in a protected field for subclasses to use,
 * and ignores destruct unless a subclass overrides it.
 */
package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * Base of the RPC classes that only need to know the controller they are registered with.
 */
public class WisperObject implements Wisper
{
	/**
	 * Null until the object is registered with a controller.
	 */
	protected RemoteObjectController remoteObjectController;

	@Override
	public void setRemoteObjectController(RemoteObjectController remoteObjectController)
	{
		this.remoteObjectController = remoteObjectController;
	}

	@Override
	public void destruct()
	{
	}
}
