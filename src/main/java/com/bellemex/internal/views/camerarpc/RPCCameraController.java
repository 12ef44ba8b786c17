/*
 * Maps the class under the remote name "wisp.ai.camera" with no methods or properties, so the
 * remote side can only construct it.
 */
package com.bellemex.internal.views.camerarpc;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;

/**
 * "wisp.ai.camera", registered for each ad beside the other media classes. The SDK's files call no
 * camera member yet, so the class carries none.
 */
public class RPCCameraController extends WisperObject
{
	public static WisperClassModel registerRpcClass()
	{
		return new WisperClassModel(RPCCameraController.class, "wisp.ai.camera");
	}
}
