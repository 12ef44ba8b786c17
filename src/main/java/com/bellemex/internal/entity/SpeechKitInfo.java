/*
 * A write-only holder: each field has a setter and no getter is shown, so values are filled one at
 * a time and nothing in this class reads them back.
 */
package com.bellemex.internal.entity;

/**
 * Speech engine credentials that an ad's response carries ("nuance_credential").
 */
public class SpeechKitInfo {

	private String appId;
	private String appKey;
	private String description;
	private String lang;
	private String logicalName;
	/**
	 * Stays 0, and ssl stays false, until set, as Java field defaults.
	 */
	private int port;
	private String server;
	private boolean ssl;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
}
