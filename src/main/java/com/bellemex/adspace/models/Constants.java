/*
 * Shared compile-time values for the ad space: the version string, direction and media type keys,
 * an error key with its default message, and fixed timing values.
 */
package com.bellemex.adspace.models;

public class Constants {

	/* Version */
	public static final String VERSION = "4.9.1";

	/* Animation directions */
	public static final String EXPAND_DIRECTION_UP = "up";
	public static final String EXPAND_DIRECTION_DOWN = "down";

	/* Media Types */
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_TYPE_VIDEO = "video";
	
	/* Media Error */
	public static final String MEDIA_ERROR = "media_error";

	/* Time */
	public static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

	/* Default Values */
	public static final int DEFAULT_DEF_STYLE = 0;

	/* Waiting time delays */
	public static final int DEFAULT_WAITING_TIME = 500;
	public static final int PROVISIONER_FAILED_WAITING_TIME = 5000;
	
	/* Error Message */
	public static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";

}
