/*
 * Wraps an AdSpace view so the remote side of the shared RemoteObjectController can reach it. The
 * constructor registers a WisperRootView over the view and announces that new instance with an
 * event. It then requests a remote AdSpace object, whose id arrives later in adspaceId through the
 * response block. setSid and runAd both address the remote object by that id, so they depend on
 * the registration response having arrived.
 */
package com.bellemex.adframework;

import com.bellemex.AdSpace;
import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.controller.ResponseBlock;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import java.util.HashMap;

import org.json.JSONException;

public class WisperAdSpace
{
	public static final String ADSPACE_MAPNAME = "AdSpace";
	private AdSpace adSpace;
	private WisperRootView wisperRootView;
	public String adspaceId;
	private RemoteObjectController controller;

	public WisperAdSpace(AdSpace _adSpace) throws JSONException
	{
		adSpace = _adSpace;

		FrameworkController frameworkController = FrameworkController.sharedInstance();
		controller = frameworkController.getRemoteObjectController();

		wisperRootView= new WisperRootView();
		wisperRootView.setView(adSpace);
		WisperInstanceModel rpcClassInstance = 
				controller.addRpcObjectInstance(wisperRootView, WisperRootView.registerRpcClass());
		Event newViewEvent = new Event();

		// The creation event is named "~", and its method is the root view class's map name plus
		// "!". Its payload carries the new instance id and an empty props array.
		newViewEvent.setMethodName(rpcClassInstance.getWisperClassModel().getMapName() + "!");
		newViewEvent.setName("~");

		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("id", rpcClassInstance.getInstanceIdentifier());
		map.put("props", new String[0]);

		newViewEvent.setValue(map);
		controller.sendMessage(newViewEvent);

		Request request = new Request();
		request.setMethod(ADSPACE_MAPNAME + "~");
		// The params pair the ad space's SID with the root view's instance id, which links the
		// remote AdSpace to the view registered above.
		request.setParams(new String[] { adSpace.getSID(), rpcClassInstance.getInstanceIdentifier()  });
		request.setResponseBlock(new ResponseBlock()
		{
			@Override
			public void perform(Response response, RPCErrorMessage error)
			{
				// This runs only when the response arrives, so adspaceId stays null until then.
				// The result is read as a map holding the key "id".
				adspaceId = (String)((HashMap<?, ?>) response.getResult()).get("id");
			}

		});
		controller.sendMessage(request);
	}

	public void setSid(String sid) throws JSONException
	{
		Event event = new Event(ADSPACE_MAPNAME + ":!", adspaceId, "sid", sid);

		controller.sendMessage(event);
	}
	
	public void runAd() throws JSONException
    {
        // Does nothing while the remote AdSpace id has not arrived yet.
        if(adspaceId == null) return;
        
        Request request = new Request();
        request.setMethod(ADSPACE_MAPNAME + ":runAd");
        request.setParams(new String[] { adspaceId });
        request.setResponseBlock(new ResponseBlock()
        {
            @Override
            public void perform(Response response, RPCErrorMessage error)
            {
                
            }
        });
        controller.sendMessage(request);
    }
}
