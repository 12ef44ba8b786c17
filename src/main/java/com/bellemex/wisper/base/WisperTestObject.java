/*
 * Registers a single static method, echo, that takes one string. The controller reaches it by
 * reflection for the request method "wisper.TestObject.echo" and answers with the same string.
 */
package com.bellemex.wisper.base;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;

/**
 * "wisper.TestObject": lets an ad's script check the bridge with a round trip that answers with what
 * it was sent.
 */
public class WisperTestObject extends WisperObject
{
	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel classModel = new WisperClassModel(WisperTestObject.class, "wisper.TestObject");
		classModel.addStaticMethod(new WisperMethod("echo", "echo", WisperParameterType.STRING));
		return classModel;
	}

	public static String echo(String message)
	{
		// A null message comes back as null, because STRING conversion lets null through.
		return message;
	}
}
