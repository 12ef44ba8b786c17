/*
 * Runs JavaScript in a hidden WebView that loads a controller page, and passes messages posted by
 * that page back to a JSExecutorCallback. Scripts given to evaluate before the page has finished
 * loading, including the bootstrap script read from the assets, are queued and then run in
 * onPageFinished; after that they are posted straight to the main thread. The page reports back
 * through the object registered as "sdk", whose message method moves to the main thread before
 * calling the callback, while script return values go to receivedReturnValue.
 */
package com.bellemex.adframework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class JSExecutor
{
	private static final String		CONTROLLER_URL	= "https://sdk-controller.adsdk.example/controller.html";

	private final Logger				logger	= LoggerFactory.getLogger(this.getClass());

	private final JSExecutorCallback	callback;
	private final MessageQueue			queue;

	private WebView						webView;

	/**
	 * False until onPageFinished has drained the queue, then stays true for the life of the
	 * executor.
	 */
	private boolean						finishedHandlingQueue;

	public JSExecutor(Context context, JSExecutorCallback callback)
	{
		this.finishedHandlingQueue = false;
		this.callback = callback;
		this.queue = new MessageQueue();

		initializeWebview(context);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebview(Context context)
	{
		webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();

		// Application cache and DOM storage are kept in the app's cache directory so the
		// controller page can cache between runs.
		webSettings.setAppCacheEnabled(true);
		
		//ENABLES LOCAL STORAGE FOR CACHE
		webSettings.setDomStorageEnabled(true);
		String cacheDirPath = context.getCacheDir().getAbsolutePath();

		webView.getSettings().setAppCachePath(cacheDirPath);

		webSettings.setJavaScriptEnabled(true);

		// Pages loaded from file URLs may not read other files or other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// On KitKat and later, remote WebView debugging is turned on only for debuggable app
		// builds. Below KitKat, evaluateOnWebView uses loadUrl, which returns no value, so
		// ControllerJSHandler is exposed as "adController" for the page to report results.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				WebView.setWebContentsDebuggingEnabled(true);
		} else
		{
			webView.addJavascriptInterface(new ControllerJSHandler(callback), "adController");
		}
		loadControllerHtmlIndex(context);

		webView.addJavascriptInterface(this, "sdk");
		webView.setWebViewClient(new WebClientHandler());

	}

	/**
	 * The bootstrap script is handed to evaluate right after the load starts.
	 * finishedHandlingQueue is still false then, so the script is queued and runs only after the
	 * page has finished loading.
	 */
	private void loadControllerHtmlIndex(Context context)
	{
		webView.loadUrl(CONTROLLER_URL);
		
		try
		{

			AssetManager mgr = context.getAssets();
			InputStream in = mgr.open("controller-bootstrap.js", AssetManager.ACCESS_BUFFER);
			String strContent = StreamToString(in);
			
			evaluate(strContent);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null stream gives an empty string. The stream is read as UTF-8 in chunks of up to 1024
	 * chars; on an IOException, whatever was read so far is returned.
	 */
	public static String StreamToString(InputStream in) {
	    if(in == null) {
	        return "";
	    }
	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    try {
	        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	    } catch (IOException e) {
			e.printStackTrace();
		}
	    return writer.toString();
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public synchronized void evaluate(String javaScript)
	{
		// Scripts are queued until the controller page has finished loading
		if(finishedHandlingQueue)
			evaluateOnWebView(javaScript);
		
		else
			queue.push(javaScript);
	}

	/**
	 * Called on the WebView's JavaScript thread, not the main thread, so the callback is posted to
	 * the main looper.
	 */
	@JavascriptInterface
	public void message(final String message)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.receivedMessage(message);
			}
		});
	}

	private class WebClientHandler extends WebViewClient
	{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Always returns true, so the WebView never follows a link by itself. A URL with the
		 * controller's scheme and host is loaded explicitly; any other URL is dropped. For
		 * example, the same host over a different scheme is refused.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (isControllerOrigin(url))
			{
				view.loadUrl(url);
			}
			return true;
		}

		private boolean isControllerOrigin(String url)
		{
			// A URL with no scheme or host makes getScheme or getHost return null, and
			// equalsIgnoreCase then gives false for it.
			if (url == null)
				return false;
			Uri target = Uri.parse(url);
			Uri controller = Uri.parse(CONTROLLER_URL);
			return controller.getScheme().equalsIgnoreCase(target.getScheme())
					&& controller.getHost().equalsIgnoreCase(target.getHost());
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// evaluate waits meanwhile, so a script it is handed is run now or queued before the drain
			synchronized (JSExecutor.this)
			{
				// Each queued script is posted to the main thread in the order pop returns it.
				while(queue.hasMessage())
				{
					evaluateOnWebView(queue.pop());
				}

				// Set inside the lock after the drain, so a concurrent evaluate cannot post a new
				// script ahead of the ones already queued.
				finishedHandlingQueue = true;
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateOnWebView(final String javaScript)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Before KitKat, evaluateJavascript is not available, so the script runs as a
				// javascript: URL and returns no value here.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					webView.loadUrl("javascript:" + javaScript);
				} else
				{
					webView.evaluateJavascript(javaScript, new ValueCallback<String>()
					{
						@Override
						public void onReceiveValue(String jsResult)
						{
							callback.receivedReturnValue(jsResult);
						}
					});
				}
			}
		});
	}

	/**
	 * Used only below KitKat, where the page reports results through onData. The literal
	 * "undefined" becomes an empty string, and any exception is swallowed.
	 */
	private class ControllerJSHandler
	{
		private JSExecutorCallback callback;

		public ControllerJSHandler(JSExecutorCallback callback)
		{
			this.callback = callback;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void onData(String data)
		{
			try
			{
				if(callback != null)
				{
					if(data.equalsIgnoreCase("undefined"))
						data = "";
					callback.receivedReturnValue(data);
				}
			} catch(Exception ex)
			{

			}
		}
	}
}
