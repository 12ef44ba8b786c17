/*
 * gatewayReceivedMessage sees requests that already carry their response block, including
 * "."-prefixed protocol calls that the controller then skips.
 */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.AbstractMessage;

/**
 * The side of a RemoteObjectController that faces the remote: it is told of each message that arrives,
 * before the controller routes it, and carries each message the controller sends (as JSON) to the
 * remote.
 */
public interface GatewayCallback
{
	public void gatewayReceivedMessage(AbstractMessage message);

	public void gatewayGeneratedMessage(String message);
}
