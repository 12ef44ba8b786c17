/*
 * Builds an RPCErrorMessage. Domain and code are fixed in the constructor, while identifier and
 * message are optional chained setters that stay null if never called. build can be called more
 * than once and gives a new message each time.
 */
package com.bellemex.wisper.messagetype.error;

public class RPCErrorMessageBuilder
{
	private final ErrorDomain domain;
	private final int code;
	private String identifier;
	private String message;

	public RPCErrorMessageBuilder(ErrorDomain domain, int code)
	{
		this.domain = domain;
		this.code = code;
	}

	public RPCErrorMessageBuilder withId(String identifier)
	{
		this.identifier = identifier;
		return this;
	}

	public RPCErrorMessageBuilder withMessage(String message)
	{
		this.message = message;
		return this;
	}

	public RPCErrorMessage build()
	{
		return new RPCErrorMessage(domain, code, identifier, message);
	}
}
