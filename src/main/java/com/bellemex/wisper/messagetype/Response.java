/*
 * Carries the result that answers one request and writes it as {"id", "result"}. The identifier is
 * fixed at construction, either taken from the request or given directly, and cannot change
 * afterwards.
 */
package com.bellemex.wisper.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a request, under the request's identifier.
 */
public class Response extends AbstractMessage
{
	private final String identifier;
	private Object result;

	public Response(Request request)
	{
		// The result stays null until setResult is called.
		this.identifier = request.getIdentifier();
	}

	Response(String identifier, Object result)
	{
		this.identifier = identifier;
		this.result = result;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public Object getResult()
	{
		return result;
	}

	public void setResult(Object result)
	{
		this.result = result;
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", identifier);
		json.put("result", toJsonValue(result));
		return json;
	}
}
