/*
 * Three maps keyed by remote name hold a class's instance methods, static methods and properties.
 * RemoteObjectController looks them up by the part of the request method after the separator.
 * Adding an entry under a name already in use replaces the earlier one. A lookup of an unknown
 * name returns null, which the controller treats as nothing to call or set.
 */
package com.bellemex.wisper.classrepresentation;

import java.util.HashMap;

/**
 * A Java class as the remote side knows it: the name it is mapped under, and its instance methods,
 * static methods and properties by their remote names. An instance method mapped "~" with a CallBlock
 * constructs the instances itself.
 */
public class WisperClassModel
{
	/**
	 * Its public no-argument constructor builds instances when no "~" block exists, and its public
	 * methods are searched by reflection.
	 */
	private final Class<?> classRef;
	/**
	 * The key under which RemoteObjectController registers the class; request methods begin with
	 * it.
	 */
	private final String mapName;
	private final HashMap<String, WisperMethod> instanceMethods = new HashMap<String, WisperMethod>();
	private final HashMap<String, WisperMethod> staticMethods = new HashMap<String, WisperMethod>();
	private final HashMap<String, WisperProperty> properties = new HashMap<String, WisperProperty>();

	public WisperClassModel(Class<?> classRef, String mapName)
	{
		this.classRef = classRef;
		this.mapName = mapName;
	}

	public Class<?> getClassRef()
	{
		return classRef;
	}

	public String getMapName()
	{
		return mapName;
	}

	public void addInstanceMethod(WisperMethod method)
	{
		instanceMethods.put(method.getMapName(), method);
	}

	public void addStaticMethod(WisperMethod method)
	{
		staticMethods.put(method.getMapName(), method);
	}

	public void addProperty(WisperProperty property)
	{
		properties.put(property.getMapName(), property);
	}

	public WisperMethod getInstanceMethod(String mapName)
	{
		return instanceMethods.get(mapName);
	}

	public WisperMethod getStaticMethod(String mapName)
	{
		return staticMethods.get(mapName);
	}

	public WisperProperty getProperty(String mapName)
	{
		return properties.get(mapName);
	}
}
