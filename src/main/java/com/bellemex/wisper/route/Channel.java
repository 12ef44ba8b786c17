/*
 * Holds the gateway of one route end and funnels outgoing text from send into the subclass's
 * sendMessage. The subclass supplies the transport.
 */
package com.bellemex.wisper.route;

import com.bellemex.wisper.proxy.RemoteGateway;

/**
 * One end of a route to another remote, such as the page of a web view: what its remote sends goes to
 * the channel's gateway, and what the gateway sends goes to its remote.
 */
public abstract class Channel
{
	private RemoteGateway gateway;

	public RemoteGateway getGateway()
	{
		return gateway;
	}

	public void setGateway(RemoteGateway gateway)
	{
		this.gateway = gateway;
	}

	/**
	 * Hands a message from the gateway to this channel's remote.
	 */
	public void send(String message)
	{
		sendMessage(message);
	}

	protected abstract void sendMessage(String message);
}
