/*
 * Extends the view wrapper so the remote side can show web content: besides the base properties it
 * exposes url, evaluate and setContent. setRemoteObjectController posts the creation of a WebView
 * that replaces the FrameLayout made by the base class, so calls posted after it act on the
 * WebView. Page starts, page finishes, URL decisions, load errors and script messages go to the
 * optional callback and are dropped while it is null.
 */
package com.bellemex.adframework.remoteobjects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

public class WisperWebView extends WisperView
{
	private WisperWebViewCallback callback;

	/**
	 * Builds a fresh class, so the base entries are repeated here; evaluate maps to
	 * evaluateJavaScriptString with one string, and setContent takes two strings, content then
	 * base URL.
	 */
	public static RPCClass registerRpcClass() 
	{
		RPCClass rpcClass = new RPCClass(WisperWebView.class, "wisp.ui.WebView");
		rpcClass.addProperty(new RPCClassProperty("url", RPCClassPropertyMode.READ_WRITE, "setUrl", RPCMethodParameterType.STRING));
		rpcClass.addInstanceMethod(new RPCClassMethod("evaluate","evaluateJavaScriptString", new RPCMethodParameterType[]{RPCMethodParameterType.STRING}));
		rpcClass.addInstanceMethod(new RPCClassMethod("setContent","setContent", new RPCMethodParameterType[]{RPCMethodParameterType.STRING, RPCMethodParameterType.STRING}));
		rpcClass.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));
		rpcClass.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
		rpcClass.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));
		rpcClass.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
		rpcClass.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
		rpcClass.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));

		return rpcClass;
	}

	/**
	 * Runs on the main thread to build and configure the WebView, and is also the object that page
	 * scripts reach.
	 */
	private class WebViewCreationRunnable implements Runnable
	{
		@SuppressLint("SetJavaScriptEnabled")
		@SuppressWarnings("deprecation")
		@Override
		public void run() 
		{
			view = new WebView(context);
			// Page scripts reach message() through the "native" object
			((WebView)view).addJavascriptInterface(this, "native");

			// Scripts may run, but pages loaded from file URLs may not read other files or other
			// origins.
			WebSettings ws = ((WebView)view).getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setAllowFileAccessFromFileURLs(false);
			ws.setAllowUniversalAccessFromFileURLs(false);

			((WebView)view).getSettings().setMediaPlaybackRequiresUserGesture(false);
			((WebView)view).getSettings().setDomStorageEnabled(true);
			
			((WebView)view).setBackgroundColor(Color.TRANSPARENT);

			((WebView)view).setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageStarted(WebView webView, String url, Bitmap favicon) 
				{
					super.onPageStarted(webView,url,favicon);
					if(callback != null)
					{
						callback.webViewStartedLoading(WisperWebView.this, url);
					}
				}

				@Override
				public void onPageFinished(WebView webView, String url)
				{
					super.onPageFinished(webView,url);
					if(callback != null)
					{
						callback.webViewFinishedLoading(WisperWebView.this, url);
					}
				}

				// Returning true stops the WebView from loading the URL; with no callback this
				// returns false and the WebView loads it itself.
				@Override 
				public boolean shouldOverrideUrlLoading(WebView webView, String url) 
				{

					if(callback != null)
					{
						return callback.webViewShouldLoadUrlRequest(WisperWebView.this, url);
					}
					return false;
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
				{
					super.onReceivedSslError(view, handler, error);
					// Any certificate error cancels the load, and no callback is called for it
					// here.
					handler.cancel();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					if(callback != null)
					{
						callback.webViewFailedLoading(WisperWebView.this ,errorCode, description, failingUrl);
					}
				}
			});
		}

		/**
		 * The WebView calls this on a thread of its own rather than the main thread, so the
		 * callback runs off the main thread as well.
		 */
		@JavascriptInterface
		public void message(String string)
		{
			System.out.println(" NATIVE ");
			if(callback != null)
			{
				callback.webViewGeneratedScriptMessage(WisperWebView.this, string);
			}
		}
	}

	/**
	 * Runs the script in the page now loaded by loading it as a javascript: URL, so foo() becomes
	 * javascript:foo().
	 */
	public void evaluateJavaScriptString(final String javascriptString)
	{
		runOnMainLooper((new Runnable() 
		{
			public void run()
			{
				((WebView)view).loadUrl("javascript:" + javascriptString);
			}
		}));
	}

	@Override
	public void setRemoteObjectController(RemoteObjectController remoteObjectController)	{
		super.setRemoteObjectController(remoteObjectController);
		// The base call has just made a FrameLayout; view becomes a WebView only when this task
		// runs, and tasks posted later find the WebView.
		runOnMainLooper(new WebViewCreationRunnable());
	}

	public void setUrl(final String urlString) 
	{
		runOnMainLooper(new Runnable()
		{
			@Override
			public void run() 
			{
				// A null or empty string loads about:blank instead.
				if( urlString!=null && !urlString.equals("") ){
					((WebView)view).loadUrl(urlString);
				}else{
					((WebView)view).loadUrl("about:blank");
				}
			}
		});
	}
	
	/**
	 * baseUrl resolves relative links in content, which is read as UTF-8 HTML; about:blank is
	 * passed as the history URL.
	 */
	public void setContent(final String content,final String baseUrl) 
	{
		runOnMainLooper(new Runnable() 
		{
			@Override
			public void run() 
			{
				((WebView)view).loadDataWithBaseURL(baseUrl,content,"text/html",  "utf-8","about:blank");
			}
		});
	}

	public WisperWebViewCallback getCallback()
	{
		return callback;
	}

	/**
	 * May be set at any time, because each event reads the field when it fires.
	 */
	public void setCallback(WisperWebViewCallback callback)
	{
		this.callback = callback;
	}
}
