/*
 * An immutable triple tying an object to its class model and to the identifier the controller
 * generated for it. The controller compares the class model's map name to reject calls aimed at an
 * instance of another class.
 */
package com.bellemex.wisper.classrepresentation;

/**
 * A Java object registered with a RemoteObjectController, with the identifier the remote side knows it
 * by.
 */
public class WisperInstanceModel
{
	private final WisperClassModel wisperClassModel;
	private final Object instance;
	/**
	 * Decimal string from the controller's counter, starting at "1".
	 */
	private final String instanceIdentifier;

	public WisperInstanceModel(WisperClassModel wisperClassModel, Object instance, String instanceIdentifier)
	{
		this.wisperClassModel = wisperClassModel;
		this.instance = instance;
		this.instanceIdentifier = instanceIdentifier;
	}

	public WisperClassModel getWisperClassModel()
	{
		return wisperClassModel;
	}

	public Object getInstance()
	{
		return instance;
	}

	public String getInstanceIdentifier()
	{
		return instanceIdentifier;
	}
}
