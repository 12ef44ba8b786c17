/*
 * Collects the parts of an event through chained setters, then builds it with a suffix added to
 * the method name. For "X", buildInstanceEvent gives "X:!" with the identifier, and
 * buildStaticEvent gives "X!".
 */
package com.bellemex.wisper.messagetype;

/**
 * Builds an Event from the map name of its class: buildInstanceEvent gives "X:!", buildStaticEvent "X!".
 */
public class RPCEventBuilder
{
	private String instanceIdentifier;
	private String methodName;
	private String name;
	private Object value;

	public RPCEventBuilder withInstanceIdentifier(String instanceIdentifier)
	{
		this.instanceIdentifier = instanceIdentifier;
		return this;
	}

	public RPCEventBuilder withMethodName(String methodName)
	{
		this.methodName = methodName;
		return this;
	}

	public RPCEventBuilder withName(String name)
	{
		this.name = name;
		return this;
	}

	public RPCEventBuilder withValue(Object value)
	{
		this.value = value;
		return this;
	}

	public Event buildInstanceEvent()
	{
		return new Event(methodName + ":!", instanceIdentifier, name, value);
	}

	public Event buildStaticEvent()
	{
		// Any identifier set through withInstanceIdentifier is dropped here, so a static event
		// never carries one.
		return new Event(methodName + "!", null, name, value);
	}
}
