/*
 * Registers a controller class with the map name "wisp.ctrl" and one static remote method,
 * "getEndAction", which answers with the ad space's end action as a string. The call block reads
 * the AdSpace from the controller's "adspace" extra and maps COLLAPSE to "collapse" and DESTROY to
 * "destroy". It then delivers the response through the request's own response block.
 */
package com.bellemex.adspace;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

public class WSController extends WisperObject {
	
	/**
	 * registers the RPC class with its static method
	 */
	public static WisperClassModel registerRpcClass(){
		
		WisperClassModel controllerModel = new WisperClassModel(WSController.class, "wisp.ctrl");
		WisperMethod adEndActionMethod = new WisperMethod("getEndAction","adEndAction");
		adEndActionMethod.setCallBlock(new CallBlock() {
			public void perform(RemoteObjectController controller,
					WisperInstanceModel instance, WisperMethod method, Request request) {
				
				Response response = request.createResponse();
				// The cast assumes the "adspace" extra holds an AdSpace.
				AdSpace adSpace = (AdSpace) controller.getExtra("adspace");
				AdEndAction adEndActionValue = adSpace.retrieveAdEndAction();
				String adEndActionStr = "";
				// Any other enum value leaves the result as an empty string. A null end action
				// would make the switch throw a NullPointerException.
				switch(adEndActionValue){
					case COLLAPSE 	: 
										adEndActionStr = "collapse";
										break;
					case DESTROY	: 
										adEndActionStr = "destroy";
										break;
					default:
										break;
				}
				response.setResult(adEndActionStr);
				
				// The response is handed back through the request's response block, with null as
				// the second argument.
				request.getResponseBlock().perform(response, null);
				
			}

		});
	
		controllerModel.addStaticMethod(adEndActionMethod);
		
		return controllerModel;
		
	}
}
