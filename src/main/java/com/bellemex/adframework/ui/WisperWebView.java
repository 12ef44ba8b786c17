/*
 * Wraps an Android WebView as a remote-controllable view with the map name "wisp.ui.WebView".
 * Setting the remote object controller posts the creation of the WebView to the main looper. That
 * runnable enables JavaScript, registers itself as the "native" script bridge, and installs a
 * WebViewClient. The client forwards page activity to remote events, which are sent only while
 * wisperEventsEnabled is true, and to an optional local callback. Loading a URL, loading HTML
 * content and evaluating script are also posted to the main looper, and each casts the shared view
 * field to WebView, so each depends on the creation runnable having already set that field.
 */
package com.bellemex.adframework.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

/*
 *  WisperWebView (Wisper)
 *
 *  WebView wrapper for RPC 
 *
 */
public class WisperWebView extends WisperView {

	/**
	 * The url is assigned inside the posted runnable, so getUrl keeps returning the previous value
	 * until the main looper has run it.
	 */
	private String url; // for the url, a getter is enough in this class and the setter will be overridden to load the url
	/**
	 * This defaults to false, so no remote events are sent until the remote side writes
	 * "eventsEnabled".
	 */
	private boolean wisperEventsEnabled;
	/**
	 * The callback may be null, and every use of it checks for null first.
	 */
	private WisperWebViewCallback callback;


	/**
	 * Builds and configures the WebView on the main looper. It is also the object registered as
	 * the JavaScript interface, so page scripts that call native.message reach the message method
	 * below.
	 */
	private class WebViewCreationRunnable implements Runnable{

		@SuppressLint("SetJavaScriptEnabled")
		public void run() {

			view = new WebView(context);
			((WebView)view).addJavascriptInterface(this, "native"); // this is for JS to access the class
			WebSettings settings=((WebView)view).getSettings();
			// JavaScript is enabled, but pages loaded from file URLs are not given access to other
			// file or cross-origin content.
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			((WebView)view).getSettings().setMediaPlaybackRequiresUserGesture(false);

			((WebView)view).getSettings().setDomStorageEnabled(true);

			((WebView)view).setBackgroundColor(Color.TRANSPARENT);

			((WebView)view).setWebViewClient(new WebViewClient(){

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Page start reaches only the local callback; no remote event is sent for it.
					if(callback != null)
						callback.webViewStartedLoading(WisperWebView.this, url);
				}
				@Override
				public void onPageFinished (WebView view, String url){
					super.onPageFinished (view, url); 
					// The remote "loadFinished" event, which carries no value, is sent before the
					// local callback runs.
					sendEvent("loadFinished",null);
					if(callback != null)
						callback.webViewFinishedLoading(WisperWebView.this, url);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// The remote "shouldLoadRequest" event carries the URL, but the decision comes
					// only from the local callback. Without a callback the method returns false,
					// which lets the WebView load the URL itself.
					sendEvent("shouldLoadRequest",url);
					if(callback != null)
						return callback.webViewShouldLoadUrlRequest(WisperWebView.this, url);
					else
						return false;
				}

				// Neither the remote side nor the local callback is told about certificate errors.
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler,
						SslError error) {

					// the default handling cancels the load on certificate errors
					super.onReceivedSslError(view, handler, error);

				};

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Load errors reach only the local callback, not the remote side.
					super.onReceivedError(view, errorCode, description,failingUrl);

					if(callback != null)
						callback.webViewFailedLoading(WisperWebView.this, errorCode, description, failingUrl);
				}
			});


		}

		/**
		 * Builds an instance event from the current instance identifier, the class map name, the
		 * event name and the value. The event is silently dropped while events are disabled.
		 */
		private void sendEvent(String name,Object value){
			if(!wisperEventsEnabled){
				return;
			}
			WisperInstanceModel latestWIModel = remoteObjectController.getWisperClassInstance(WisperWebView.this);
			String instanceID = latestWIModel.getInstanceIdentifier();
			Event fireEvent = new RPCEventBuilder().withInstanceIdentifier(instanceID).withMethodName(latestWIModel.getWisperClassModel().getMapName()).withName(name).withValue(value).buildInstanceEvent();
			remoteObjectController.sendMessage(fireEvent);
		}
		
		/**
		 * called by JavaScript in the webview
		 */
		@JavascriptInterface public void message(String message){
			// A message from page script goes to the remote side as "scriptMessage" first, and
			// then to the local callback.
			sendEvent("scriptMessage",message);
			if(callback != null)
				callback.webViewGeneratedScriptMessage(WisperWebView.this, message);
		}
	};


	public static WisperClassModel registerRpcClass(){

		// The shared view properties and methods from WisperView are registered again here, next
		// to the web-specific "url", "evaluate", "setContent" and "eventsEnabled".
		WisperClassModel classModel = new WisperClassModel(WisperWebView.class, "wisp.ui.WebView");
		classModel.addProperty(new WisperProperty("url", WisperPropertyAccess.READ_WRITE, "setUrl", WisperParameterType.STRING));
		classModel.addInstanceMethod(new WisperMethod("evaluate", "evaluateJavaScriptString", WisperParameterType.STRING));
		// "setContent" takes the HTML content first and the base URL second, matching the
		// parameter order of setContent.
		classModel.addInstanceMethod(new WisperMethod("setContent", "setContent", WisperParameterType.STRING, WisperParameterType.STRING));


		classModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
		classModel.addProperty(new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView", WisperParameterType.INSTANCE));
		classModel.addProperty(new WisperProperty("children",WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));

		classModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
		classModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
		// Remote writes of "eventsEnabled" reach setWisperEventsEnabled, which turns the event
		// forwarding in sendEvent on or off.
		classModel.addProperty(new WisperProperty("eventsEnabled", WisperPropertyAccess.READ_WRITE, "setWisperEventsEnabled", WisperParameterType.BOOLEAN));
		classModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
		classModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
		classModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot",WisperParameterType.NUMBER,WisperParameterType.NUMBER));
		
		return classModel;
	}
	
	/*
	 * WebView custom functions
	 */
	public void evaluateJavaScriptString(final String javascriptString){
		// The script runs by loading a "javascript:" URL, so the input "alert(1)" becomes
		// "javascript:alert(1)".
		this.runOnMainLooper(new Runnable() {
			
			public void run() {
				((WebView)view).loadUrl("javascript:"+javascriptString);
			}
		});	
	}

	@Override
	public void setRemoteObjectController(
			RemoteObjectController remoteObjectController) {
		super.setRemoteObjectController(remoteObjectController);

		// The WebView is created only once the controller has been passed to the superclass,
		// because the client's sendEvent reads remoteObjectController.
		this.runOnMainLooper(new WebViewCreationRunnable());		
	}

	public void setUrl(final String urlString){
		this.runOnMainLooper(new Runnable() {
			
			public void run() {
				WisperWebView.this.url = urlString;
				// Both null and an empty string load about:blank. For example, setUrl("") clears
				// the page while the url field stores "".
				if(urlString != null && !urlString.equals("")){
					((WebView)view).loadUrl(urlString);
				} else {
					((WebView)view).loadUrl("about:blank");
				}
			}
		});	
	}

	public String getUrl(){
		return this.url;
	}

	public Boolean getWisperEventsEnabled() {
		return wisperEventsEnabled;
	}

	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws a
	 * NullPointerException.
	 */
	public void setWisperEventsEnabled(Boolean wisperEventsEnabled) {
		this.wisperEventsEnabled = wisperEventsEnabled;
	}

	/**
	 * This method is used to load HTML snippet in the webView.
	 * @param content
	 * @param baseUrl
	 */
	public void setContent(final String content,final String baseUrl){
		// The HTML is loaded as UTF-8 text/html. baseUrl resolves relative links in the content,
		// and "about:blank" is recorded as the history URL.
		this.runOnMainLooper(new Runnable() {
			
			public void run() {
				((WebView)view).loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", "about:blank");
			}
		});	
	}


	public WisperWebViewCallback getCallback() {
		return callback;
	}


	public void setCallback(WisperWebViewCallback callback) {
		this.callback = callback;
	}
}
