/*
 * Keeps one process-wide bridge between native RPC objects and a JavaScript controller page.
 * initialize creates a JSExecutor and a RemoteObjectController with all the RPC classes
 * registered. Messages from JavaScript that start with a brace go to the RemoteObjectController,
 * and messages it generates go back out through sendRPCMessage. Until JavaScript sends a
 * .handshake request, outgoing messages wait in a MessageQueue; the handshake reply is sent first,
 * and then the queue is flushed under the same lock that sendRPCMessage takes.
 */
package com.bellemex.adframework;

import android.content.Context;

import com.bellemex.adframework.app.WisperApplication;
import com.bellemex.adframework.device.LocationProvider;
import com.bellemex.adframework.device.NetworkProperties;
import com.bellemex.adframework.device.SystemProperties;
import com.bellemex.adframework.remoteobjects.RPCHTTPRequest;
import com.bellemex.adframework.ui.WisperView;
import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.proxy.RemoteGateway;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * Shared controller that sets up the JavaScript executor and the RPC object controller,
 * and queues outgoing RPC messages until the handshake is done.
 */
public class FrameworkController
{
	public static FrameworkController instance;
	
	Logger						logger					= LoggerFactory.getLogger(this.getClass());

	private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";

	private Context				context;
	private JSExecutor			jsExecutor;
	private MessageQueue		messageQueue			= new MessageQueue();
	private boolean				handshakeDone;
	private RemoteObjectController remoteObjectController;
	private ArrayList<WisperInstanceModel> rpcClassInstances;

	public static FrameworkController sharedInstance()
	{
		if(instance == null) instance = new FrameworkController();

		return instance;
	}

	public void initialize(Context context)
	{
		// After the handshake this returns at once. Before it, every call with a context builds a
		// fresh JSExecutor and RemoteObjectController that replace the earlier ones.
		if(handshakeDone) return;

		// A null context leaves any existing executor and controller untouched.
		if(context == null) return;

		this.context = context;
		jsExecutor = new JSExecutor(context, new JSCoreCallbackImpl());

		remoteObjectController = new RemoteObjectController(new RPCCallbackImpl());
		// Stored as an extra so registered RPC classes can reach the Android context.
		remoteObjectController.setExtra("context", context);
		remoteObjectController.registerClass(WisperLogger.registerRpcClass());
		remoteObjectController.registerClass(WisperView.registerRpcClass());
		remoteObjectController.registerClass(WisperWebView.registerRpcClass());
		remoteObjectController.registerClass(WebViewChannel.registerRpcClass());
		remoteObjectController.registerClass(RemoteGateway.registerRpcClass());
		remoteObjectController.registerClass(SystemProperties.registerRpcClass());
		remoteObjectController.registerClass(NetworkProperties.registerRpcClass());
		remoteObjectController.registerClass(LocationProvider.registerRpcClass());
		remoteObjectController.registerClass(WisperApplication.registerRpcClass());
		remoteObjectController.registerClass(RPCHTTPRequest.registerRpcClass());

		rpcClassInstances = new ArrayList<WisperInstanceModel>();
	}

	public synchronized void sendRPCMessage(String message)
	{
		
		// Before the handshake nothing is sent; the raw message is queued and is sent later by the
		// handshake handler.
		if(!handshakeDone)
		{
			messageQueue.push(message);
			return;
		}

		// The message is escaped and wrapped in single quotes, so quotes inside it cannot end the
		// JavaScript string literal. The result is a call of the form wisp.rpc.message('escaped
		// message').
		String script = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, "'" + StringEscapeUtils.escapeJavaScript(message) + "'");
		System.out.println(" N ----> JS :  " + script);
		jsExecutor.evaluate(script);
	}

	private class JSCoreCallbackImpl implements JSExecutorCallback
	{
		public void receivedReturnValue(String value)
		{
		}

		public void receivedMessage(String message)
		{
			// Only messages whose first character is an opening brace, meaning JSON objects, reach
			// the RPC controller; anything else is dropped.
			String messageFirst = message.substring(0, 1);

			if(messageFirst.equals("{"))
			{
				remoteObjectController.handleMessage(message);
			}
		}
	}

	private class RPCCallbackImpl implements GatewayCallback
	{
		@Override
		public void gatewayReceivedMessage(AbstractMessage message)
		{
			// Only requests are handled here, and among them only the handshake.
			if(!(message instanceof Request)) return;

			Request request = (Request)message;

			if(request.getMethod().equals(".handshake"))
			{
				logger.debug("Received handshake...");
				// Set before the flush, so the sendRPCMessage calls in the loop below send
				// directly instead of pushing back into the queue being read.
				handshakeDone = true;

				Response response = request.createResponse();
				response.setResult("");

				// The reply is produced before the queued messages are flushed.
				request.getResponseBlock().perform(response, null);

				// a message sent from another thread meanwhile waits, so none is pushed while the queue is read
				synchronized (FrameworkController.this)
				{
					// sendRPCMessage locks the same object; the lock is reentrant, so each call
					// proceeds inside this block.
					for(String msg : messageQueue.messages)
					{
						sendRPCMessage(msg);
					}
					messageQueue.clear();
				}
			}
		}

		@Override
		public void gatewayGeneratedMessage(String message)
		{
			sendRPCMessage(message);
		}
	}
	
	public RemoteObjectController getRemoteObjectController(){
		return remoteObjectController;
		
	}
	
}
