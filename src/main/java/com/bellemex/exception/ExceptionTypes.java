/*
 * Lists the error categories an exception can carry; each constant stores a label identical to its
 * own name, and toString returns that label.
 */
package com.bellemex.exception;

public enum ExceptionTypes
{
	SDK_ERROR("SDK_ERROR"),

	NETWORK_ERROR("NETWORK_ERROR"),

	ICS_PARSE_ERROR("ICS_PARSE_ERROR"),

	MEDIA_ERROR("MEDIA_ERROR"),

	PERMISSIONS_ERROR("PERMISSIONS_ERROR"),

	LAYOUT_ERROR("LAYOUT_ERROR"),

	DEPRECATED_SDK_ERROR("DEPRECATED_SDK_ERROR"),

	CONNECTION_LIMIT_ERROR("CONNECTION_LIMIT_ERROR"),

	HTTP_ERROR("HTTP_ERROR"),

	BID_ERROR("BID_ERROR"),

	JSON_PARSE_ERROR("JSON_PARSE_ERROR"),
	;

	/**
	 * Label fixed at construction.
	 */
	private String exceptionType;
	private ExceptionTypes(String exceptionType)
	{
		this.exceptionType = exceptionType;
	}

	@Override
	public String toString()
	{
		return exceptionType;
	}
}
