/*
 * Times one request and records its outcome. start and stop each capture wall-clock milliseconds
 * from Date, and getRTT returns their difference. The status starts as UNKNOWN until set. Each
 * enum constant's toString gives a label, so HTTP_BAD_GATEWAY prints as "HTTP_502".
 */
package com.bellemex.internal.entity;

import java.util.Date;

public class PerfReq {

	private long startTime = 0;
	private long endTime = 0;
	
	/**
	 * UNKNOWN stands until setStatus is called.
	 */
	private PerformanceStatus Status = PerformanceStatus.UNKNOWN;
	
	private String requestId;
	public static enum PerformanceStatus {
		
		OK("OK"),
		OFFLINE("OFFLINE"),
		TIMEOUT("TIMEOUT"),
		JSON_PARSE_ERROR("JSON_PARSE_ERROR"),
		HTTP_BAD_GATEWAY("HTTP_502"),
		HTTP_NOT_IMPLEMENTED("HTTP_501"),
		HTTP_FORBIDDEN("HTTP_403"),
		ERROR("ERROR"),
		UNKNOWN("UNKNOWN");
				
		private String status;
		
		private PerformanceStatus(String s) {
			this.status = s;
		}
		
		/**
		 * Returns the label passed to the constructor, which is not always the constant's name.
		 */
		public String toString() {
			return this.status;
			
		}
	}
	
	public void start() {
		this.startTime = new Date().getTime();
	}
	
	public void stop() {
		this.endTime = new Date().getTime();
	}
	
	public long getRTT() {
		
		// 0 when neither call was made; after start alone it is 0 minus the start time, a large
		// negative number.
		return this.endTime - this.startTime;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public PerformanceStatus getStatus() {
		return Status;
	}

	public void setStatus(PerformanceStatus status) {
		Status = status;
	}
}
