/*
 * Holds a notification that expects no answer and turns it into the JSON the bridge sends,
 * {"method", "params"}. The method name decides the params layout. A name ending in ":!" gets the
 * instance identifier first, then name and value. Any other name gets only name and value.
 */
package com.bellemex.wisper.messagetype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named value of a class ("X!") or of one of its instances ("X:!"), sent without an answer. A
 * property set by one side reaches the other this way.
 */
public class Event extends AbstractMessage
{
	/**
	 * The method name carries the suffix that toJson reads, so it must be set before toJson is
	 * called, or endsWith throws NullPointerException.
	 */
	private String methodName;
	private String instanceIdentifier;
	private String name;
	private Object value;

	public Event()
	{
	}

	public Event(String methodName, Object instanceIdentifier, String name, Object value)
	{
		this.methodName = methodName;
		// Any identifier object is kept in its string form, so the number 7 becomes "7". Null
		// stays null rather than becoming the text "null".
		this.instanceIdentifier = instanceIdentifier == null ? null : String.valueOf(instanceIdentifier);
		this.name = name;
		this.value = value;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public String getInstanceIdentifier()
	{
		return instanceIdentifier;
	}

	public void setInstanceIdentifier(String instanceIdentifier)
	{
		this.instanceIdentifier = instanceIdentifier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONArray params = new JSONArray();
		// A missing identifier is written as JSON null, so the slot still exists and the name
		// stays at index 1.
		if(methodName.endsWith(":!")) params.put(instanceIdentifier == null ? JSONObject.NULL : instanceIdentifier);
		params.put(name);
		params.put(toJsonValue(value));

		JSONObject json = new JSONObject();
		json.put("method", methodName);
		json.put("params", params);
		return json;
	}
}
