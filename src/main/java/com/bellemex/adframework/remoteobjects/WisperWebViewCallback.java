/*
 * Receives a WisperWebView's page events and script messages; webViewShouldLoadUrlRequest returns
 * true to stop the WebView loading that URL itself.
 */
package com.bellemex.adframework.remoteobjects;

public interface WisperWebViewCallback 
{
	public	void webViewGeneratedScriptMessage(WisperWebView webView, String string);
	public 	boolean webViewShouldLoadUrlRequest(WisperWebView webView, String url);
	public 	void webViewStartedLoading(WisperWebView webView, String url);
	public 	void webViewFinishedLoading(WisperWebView webView, String url);
	public 	void webViewFailedLoading(WisperWebView webView, int errorCode, String description, String failingUrl);
}
