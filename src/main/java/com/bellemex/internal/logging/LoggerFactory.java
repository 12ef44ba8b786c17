/*
 * A static-only factory. The private constructor blocks instances, and each call builds a new
 * Logger.
 */
package com.bellemex.internal.logging;

/**
 * Hands out the SDK's Logger, named after the class that logs so its frames are found as the
 * caller.
 */
public final class LoggerFactory
{
	private LoggerFactory()
	{
	}

	public static Logger getLogger(Class<?> clazz)
	{
		return new Logger(clazz.getName());
	}
}
