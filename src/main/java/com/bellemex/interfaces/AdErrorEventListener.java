/*
 * A single callback receives every error. errorType tells kinds apart without inspecting the
 * exception.
 */
package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

/**
 * Told of every error an ad space or its calendar meets: who raised it, its type, its message and
 * the exception behind it.
 */
public interface AdErrorEventListener
{

	public abstract void onFailedWithError(Object sender, ExceptionTypes errorType, String message, Exception exception);

}
