/*
 * WebView calls JavascriptInterface methods on a background thread. Each message is therefore
 * re-posted to the main looper before the controller sees it, which keeps every controller call on
 * one thread and in arrival order.
 */
package com.bellemex.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * The "sdk" script interface of an ad's web view: each RPC message the ad's script sends goes to the
 * ad's RemoteObjectController, on the main thread, where its classes and the web view that carries the
 * answers may be used.
 */
public class JavascriptRpcBridge
{
	private final RemoteObjectController controller;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public JavascriptRpcBridge(RemoteObjectController controller)
	{
		this.controller = controller;
	}

	@JavascriptInterface
	public void message(final String message)
	{
		// Posting returns at once, so the script is never blocked while the controller handles the
		// message.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				controller.handleMessage(message);
			}
		});
	}
}
