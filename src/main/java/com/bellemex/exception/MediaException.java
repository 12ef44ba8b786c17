/*
 * The caller supplies the message; only the tag is fixed.
 */
package com.bellemex.exception;

/**
 * Tagged MEDIA_ERROR: the media player failed while playing an ad's audio or video.
 */
public class MediaException extends WSException
{
	public MediaException(String message)
	{
		super(message);
		setExceptionType(ExceptionTypes.MEDIA_ERROR);
	}
}
