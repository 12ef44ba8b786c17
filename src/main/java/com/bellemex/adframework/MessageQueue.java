/*
 * Holds strings first in, first out; every method locks on the queue itself.
 */
package com.bellemex.adframework;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages held, in the order they came, until their receiver is ready.
 */
public class MessageQueue
{
	public final List<String> messages = new ArrayList<String>();

	public synchronized void push(String message)
	{
		messages.add(message);
	}

	/**
	 * Removes and returns the oldest message; on an empty list ArrayList throws
	 * IndexOutOfBoundsException, so callers check hasMessage first.
	 */
	public synchronized String pop()
	{
		return messages.remove(0);
	}

	public synchronized boolean hasMessage()
	{
		return !messages.isEmpty();
	}

	public synchronized void clear()
	{
		messages.clear();
	}
}
