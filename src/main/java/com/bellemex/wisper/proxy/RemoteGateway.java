/*
 * Bridges the remote side of its controller to another remote. The class model exposes setChannel
 * and sendMessage to the remote side, and sendMessage forwards text into the channel.
 * handleMessage pushes text back out as a "message" instance event. Until setChannel has been
 * called, sendMessage drops messages silently.
 */
package com.bellemex.wisper.proxy;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.route.Channel;

/**
 * "wisper.RemoteGateway": lets the remote side of its controller talk to another remote through a
 * Channel. Messages it is asked to send go out through the channel; messages that arrive through the
 * channel reach the remote side as "message" events of the gateway.
 */
public class RemoteGateway extends WisperObject
{
	private Channel channel;

	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel classModel = new WisperClassModel(RemoteGateway.class, "wisper.RemoteGateway");
		// Only these two methods are callable by the remote side; handleMessage is not registered,
		// so only native code can reach it.
		classModel.addInstanceMethod(new WisperMethod("setChannel", "setChannel", WisperParameterType.INSTANCE));
		classModel.addInstanceMethod(new WisperMethod("sendMessage", "sendMessage", WisperParameterType.STRING));
		return classModel;
	}

	public void setChannel(Channel channel)
	{
		this.channel = channel;
		// Links both ends, so the channel knows which gateway it belongs to.
		channel.setGateway(this);
	}

	public void sendMessage(String message)
	{
		if(channel != null) channel.send(message);
	}

	public void handleMessage(String message)
	{
		remoteObjectController.sendInstanceEvent(this, "message", message);
	}
}
