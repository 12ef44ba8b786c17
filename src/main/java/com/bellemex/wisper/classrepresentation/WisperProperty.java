/*
 * Holds one property's remote name, access, setter name and parameter type. The controller calls
 * the setter only when access is READ_WRITE and the value converts by type.
 */
package com.bellemex.wisper.classrepresentation;

/**
 * A property of a registered class under mapName. When the remote side sets it, the value is converted
 * by type and handed to the Java setter setterName.
 */
public class WisperProperty
{
	private final String mapName;
	private final WisperPropertyAccess access;
	/**
	 * Resolved by reflection among the instance's public methods that take one argument.
	 */
	private final String setterName;
	private final WisperParameterType type;

	public WisperProperty(String mapName, WisperPropertyAccess access, String setterName, WisperParameterType type)
	{
		this.mapName = mapName;
		this.access = access;
		this.setterName = setterName;
		this.type = type;
	}

	public String getMapName()
	{
		return mapName;
	}

	public WisperPropertyAccess getAccess()
	{
		return access;
	}

	public String getSetterName()
	{
		return setterName;
	}

	public WisperParameterType getType()
	{
		return type;
	}
}
