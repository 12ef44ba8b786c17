/*
 * Converts between JSON text and the message classes. parse decides the kind of message from which
 * keys are present. toJsonValue and fromJsonValue turn nested Java values into org.json values and
 * back. Subclasses build their own JSONObject in toJson, and toJsonString only serializes it.
 */
package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC message of the bridge. On the wire:
 * a request {"id", "method", "params": [...]}, answered by {"id", "result"} or by an error
 * {"id", "error": {"domain", "code", "message"}}; an event {"method": "X:!", "params": [instance id,
 * name, value]} or {"method": "X!", "params": [name, value]}, which gets no answer.
 */
public abstract class AbstractMessage
{
	public abstract JSONObject toJson() throws JSONException;

	public String toJsonString() throws JSONException
	{
		return toJson().toString();
	}

	/**
	 * Reads one message as the remote side sends it; JSON objects in it become HashMaps, arrays Object[].
	 */
	public static AbstractMessage parse(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		// A missing id and a JSON null id both give null.
		String id = object.has("id") && !object.isNull("id") ? object.getString("id") : null;

		// A "method" key makes a request or an event even when "result" or "error" is also
		// present.
		if(object.has("method"))
		{
			String method = object.getString("method");
			// If present, "params" must be a JSON array; anything else throws, and handleMessage
			// drops the message.
			Object[] params = (Object[]) fromJsonValue(object.has("params") ? object.getJSONArray("params") : new JSONArray());

			// Only messages without an id are events; "X:!" carries [instance id, name, value],
			// e.g. {"method":"X:!","params":["2","volume",0.5]}.
			if(id == null && method.endsWith(":!"))
				return new Event(method, param(params, 0), (String) param(params, 1), param(params, 2));
			// Checked after ":!" because that suffix also ends with "!"; "X!" carries [name,
			// value] and no instance.
			if(id == null && method.endsWith("!"))
				return new Event(method, null, (String) param(params, 0), param(params, 1));

			// Any other method becomes a request, even one without an id.
			Request request = new Request();
			request.setIdentifier(id);
			request.setMethod(method);
			request.setParams(params);
			return request;
		}

		if(object.has("error"))
		{
			JSONObject error = object.getJSONObject("error");
			// The domain must name an ErrorDomain constant or valueOf throws; a missing message
			// gives null.
			return new RPCErrorMessage(ErrorDomain.valueOf(error.getString("domain")), error.getInt("code"), id, error.optString("message", null));
		}

		// With neither a method nor an error, only an id makes this a response; a missing "result"
		// gives a null result.
		if(id == null) throw new JSONException("Neither a request, a response nor an event: " + json);

		return new Response(id, fromJsonValue(object.opt("result")));
	}

	private static Object param(Object[] params, int index)
	{
		// Missing trailing params read as null instead of throwing.
		return index < params.length ? params[index] : null;
	}

	public static Object toJsonValue(Object value) throws JSONException
	{
		// Java null becomes JSONObject.NULL, so the key still appears in the output.
		if(value == null) return JSONObject.NULL;

		// Checked before Map, so an error nested in a result is written in its error form.
		if(value instanceof RPCErrorMessage) return ((RPCErrorMessage) value).toErrorJson();

		if(value instanceof Map)
		{
			JSONObject object = new JSONObject();
			for(Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				// Keys are turned into strings, e.g. an Integer key 1 becomes "1".
				object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
			}
			return object;
		}

		// Collections and arrays of any component type, primitive ones included, become JSON
		// arrays through java.lang.reflect.Array.
		if(value instanceof Collection) value = ((Collection<?>) value).toArray();

		if(value.getClass().isArray())
		{
			JSONArray array = new JSONArray();
			for(int i = 0; i < Array.getLength(value); i++)
			{
				array.put(toJsonValue(Array.get(value, i)));
			}
			return array;
		}

		if(value instanceof Number || value instanceof Boolean || value instanceof String) return value;

		// Any other object is sent as its toString text.
		return String.valueOf(value);
	}

	public static Object fromJsonValue(Object value) throws JSONException
	{
		// JSON null becomes Java null, which every WisperParameterType lets through.
		if(value == null || JSONObject.NULL.equals(value)) return null;

		if(value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				map.put(key, fromJsonValue(object.get(key)));
			}
			return map;
		}

		if(value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			Object[] values = new Object[array.length()];
			for(int i = 0; i < values.length; i++)
			{
				values[i] = fromJsonValue(array.get(i));
			}
			return values;
		}

		// Strings, Booleans and Numbers pass unchanged; which Number class arrives depends on the
		// JSON library, such as Integer or Double.
		return value;
	}
}
