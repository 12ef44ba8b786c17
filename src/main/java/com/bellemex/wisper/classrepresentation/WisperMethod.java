/*
 * Describes one remote method through one of two constructors: a reflective target with parameter
 * types, or a CallBlock. When callBlock is set, the controller uses it and ignores methodName and
 * paramTypes.
 */
package com.bellemex.wisper.classrepresentation;

/**
 * A method the remote side calls under mapName: either the Java method methodName, found by reflection
 * and given the parameters converted by paramTypes, or a CallBlock.
 */
public class WisperMethod
{
	private final String mapName;
	/**
	 * Null when built with a CallBlock.
	 */
	private String methodName;
	/**
	 * Null when built with a CallBlock; on reflective calls the controller requires exactly this
	 * many params.
	 */
	private WisperParameterType[] paramTypes;
	private CallBlock callBlock;

	public WisperMethod(String mapName, String methodName, WisperParameterType... paramTypes)
	{
		this.mapName = mapName;
		this.methodName = methodName;
		this.paramTypes = paramTypes;
	}

	public WisperMethod(String mapName, CallBlock callBlock)
	{
		this.mapName = mapName;
		this.callBlock = callBlock;
	}

	public String getMapName()
	{
		return mapName;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public WisperParameterType[] getParamTypes()
	{
		return paramTypes;
	}

	public CallBlock getCallBlock()
	{
		return callBlock;
	}

	/**
	 * Setting a block on a reflective method makes the controller call the block instead.
	 */
	public void setCallBlock(CallBlock callBlock)
	{
		this.callBlock = callBlock;
	}
}
