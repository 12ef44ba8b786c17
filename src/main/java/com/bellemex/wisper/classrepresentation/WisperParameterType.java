/*
 * Each constant names the Java class a decoded JSON value must be an instance of. convert checks
 * that class, and for INSTANCE it swaps the identifier for the registered object.
 */
package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;

/**
 * The type a remote value must have to reach a Java parameter. JSON objects arrive as HashMaps and JSON
 * arrays as Object[]. An INSTANCE arrives as the identifier of a registered instance and is handed on as
 * the Java object registered under it. null passes as null for every type.
 */
public enum WisperParameterType
{
	STRING(String.class),
	/**
	 * Any Number subclass passes, and the value is not narrowed to the Java parameter's type.
	 */
	NUMBER(Number.class),
	BOOLEAN(Boolean.class),
	HASHMAP(HashMap.class),
	ARRAY(Object[].class),
	/**
	 * Checked as a String identifier, then looked up among the controller's instances.
	 */
	INSTANCE(String.class);

	private final Class<?> remoteType;

	private WisperParameterType(Class<?> remoteType)
	{
		this.remoteType = remoteType;
	}

	/**
	 * @throws IllegalArgumentException when the value is not of this type or names no registered
	 *         instance
	 */
	public Object convert(Object value, RemoteObjectController controller)
	{
		if(value == null) return null;

		if(!remoteType.isInstance(value))
			throw new IllegalArgumentException("Expected " + name() + " but got " + value);

		if(this != INSTANCE) return value;

		// The cast cannot fail, since INSTANCE checked for String above; e.g. "3" becomes the
		// object registered as instance 3.
		WisperInstanceModel instance = controller.getWisperClassInstance((String) value);
		if(instance == null)
			throw new IllegalArgumentException("No instance " + value);

		return instance.getInstance();
	}
}
