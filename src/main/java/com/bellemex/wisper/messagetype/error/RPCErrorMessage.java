/*
 * Holds an error answer whose identifier is that of the request it answers, so the other side can
 * match the two. All fields are final. toErrorJson builds only the inner object, and toJson nests
 * it under "error".
 */
package com.bellemex.wisper.messagetype.error;

import com.bellemex.wisper.messagetype.AbstractMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error that answers the request with the same identifier: {"id", "error": {"domain", "code",
 * "message"}}.
 */
public class RPCErrorMessage extends AbstractMessage
{
	private final ErrorDomain domain;
	private final int code;
	private final String identifier;
	private final String message;

	public RPCErrorMessage(ErrorDomain domain, int code, String identifier, String message)
	{
		this.domain = domain;
		this.code = code;
		this.identifier = identifier;
		this.message = message;
	}

	public ErrorDomain getDomain()
	{
		return domain;
	}

	public int getCode()
	{
		return code;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getMessage()
	{
		return message;
	}

	public JSONObject toErrorJson() throws JSONException
	{
		JSONObject error = new JSONObject();
		// The enum's name, "NATIVE" or "RPC", is what is written. A null domain throws
		// NullPointerException here.
		error.put("domain", domain.name());
		error.put("code", code);
		error.put("message", message);
		return error;
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", identifier);
		json.put("error", toErrorJson());
		return json;
	}
}
