/*
 * Connects a Wisper RPC gateway to a WisperWebView. It registers itself as the view's callback,
 * hands any script message the view generates to the gateway, and sends outgoing messages by
 * evaluating a call to wisp.rpc.message with the escaped message as a single-quoted string.
 * registerRpcClass exposes it as wisper.WebViewChannel with one instance method, setWebView, whose
 * argument is another RPC instance, so the web view is supplied over RPC.
 */
package com.bellemex.adframework;

import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.adframework.ui.WisperWebViewCallback;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.route.Channel;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.Locale;

public class WebViewChannel extends Channel implements WisperWebViewCallback
{
	private WisperWebView webView;
	
	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel classModel = new WisperClassModel(WebViewChannel.class, "wisper.WebViewChannel");

		// The INSTANCE parameter type means the argument is an RPC object reference, which the
		// framework turns into a WisperWebView.
		WisperMethod method = new WisperMethod("setWebView", "setWebView", new WisperParameterType[] { WisperParameterType.INSTANCE });
		classModel.addInstanceMethod(method);

		return classModel;
	}
	
    /*
     * Main methods
     */
	
	public WisperWebView getWebView()
	{
		return webView;
	}

	public void setWebView(WisperWebView webView)
	{
		this.webView = webView;
		this.webView.setCallback(this);
	}

	protected void receiveMessage(String message)
	{
		// With no gateway attached, incoming messages are dropped.
		if(getGateway() != null)
		{
			getGateway().handleMessage(message);
		}
	}

	protected void sendMessage(String message)
	{
		// Messages sent before setWebView is called are dropped, not queued.
		if(webView != null)
		{
			String script = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, "'" + StringEscapeUtils.escapeJavaScript(message) + "'");
			webView.evaluateJavaScriptString("javascript:" + script);
		}
	}

	/*
	 * Wisper WebView Callbacks
	 */
	
	@Override
	public void webViewStartedLoading(WisperWebView webView, String url)
	{
	}

	@Override
	public void webViewFinishedLoading(WisperWebView webView, String url)
	{
	}

	@Override
	public void webViewFailedLoading(WisperWebView webView, int errorCode, String description, String failingUrl)
	{
	}

	@Override
	public boolean webViewShouldLoadUrlRequest(WisperWebView webView, String url)
	{
		return false;
	}

	@Override
	public void webViewGeneratedScriptMessage(WisperWebView webView, String message)
	{
		// This is the only inbound path; every script message from the web view goes to the
		// gateway.
		receiveMessage(message);
	}

	
	/*
	 * Constants
	 */
	
    private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";

}
