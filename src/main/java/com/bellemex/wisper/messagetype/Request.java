/*
 * Carries one call: an identifier that pairs it with its answer, a method name, positional params
 * and the block that receives the answer. toJson writes {"id", "method", "params"}. createResponse
 * starts a Response under the same identifier, so the answer matches this request.
 */
package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.controller.ResponseBlock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of method with params. Its response block answers it: for a request from the remote side the
 * controller sets a block that sends the answer back; for one sent to the remote side the sender's block
 * gets the answer.
 */
public class Request extends AbstractMessage
{
	private String identifier;
	private String method;
	/**
	 * Starts as an empty array, so a request built without params writes [] instead of null.
	 * setParams(null) can still replace it.
	 */
	private Object[] params = new Object[0];
	private ResponseBlock responseBlock;

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public Object[] getParams()
	{
		return params;
	}

	public void setParams(Object[] params)
	{
		this.params = params;
	}

	public ResponseBlock getResponseBlock()
	{
		return responseBlock;
	}

	public void setResponseBlock(ResponseBlock responseBlock)
	{
		this.responseBlock = responseBlock;
	}

	public Response createResponse()
	{
		// The Response copies only the identifier and leaves its result null until setResult is
		// called.
		return new Response(this);
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", identifier);
		json.put("method", method);
		json.put("params", toJsonValue(params));
		return json;
	}
}
