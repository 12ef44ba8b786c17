package com.bellemex.adframework.ui;

/**
 * Receives page-load and script events from a WisperWebView. Returning true from
 * webViewShouldLoadUrlRequest stops the WebView from loading the URL itself.
 */
public interface WisperWebViewCallback {
	
	/**
	 * message holds the string a page script passed to native.message().
	 */
	public void webViewGeneratedScriptMessage(WisperWebView webView,String message);
	
	/**
	 * This method is called to query if webview should load the request.
	 * @param webView
	 * @param url
	 */
	public boolean webViewShouldLoadUrlRequest(WisperWebView webView, String url);
	
	/**
	 * if the webView is starting to load with given URL
	 * @param webView
	 * @param url
	 */
	public void webViewStartedLoading(WisperWebView webView, String url);
	
	/**
	 * If the webView finished loading.
	 * @param webView
	 * @param url
	 */
	public void webViewFinishedLoading(WisperWebView webView, String url);
	
	/**
	 *If webView failed to load.
	 * @param webView
	 * @param errorCode
	 * @param description
	 * @param failingUrl
	 */
	public void webViewFailedLoading(WisperWebView webView, int errorCode, String description,String failingUrl);
}
