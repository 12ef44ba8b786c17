/*
 * Exposes a view to the remote side under the map name "wisp.ui.View" and keeps a local reference
 * to its parent view. registerRpcClass builds the class model that maps remote property and method
 * names to local setter and method names. setSuperView does three things in order: it sends a
 * "parent" instance event to the remote side, notifies the old parent that this child has moved,
 * and then stores the new parent. destruct detaches the view by passing null to setSuperView.
 */
package com.bellemex.adframework.ui;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

public class WisperView extends WisperRootView{
	/*member variables*/
	private WisperRootView superView;

	/*static methods*/
	public static WisperClassModel registerRpcClass(){
		/*rpc mappings*/
		   WisperClassModel classModel = new WisperClassModel(WisperView.class, "wisp.ui.View");
	   	   // Each property pairs a remote name with the local setter that receives remote writes,
	   	   // and with the parameter type of the incoming value. For example, a remote write of
	   	   // "opacity" reaches setOpacity as a NUMBER.
	   	   classModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
	   	   classModel.addProperty(new WisperProperty("children",WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));
	   	   // "parent" is registered as READ_ONLY with the INSTANCE type, so its value refers to
	   	   // another registered instance rather than plain data.
	   	   classModel.addProperty(new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView", WisperParameterType.INSTANCE));
	   	   classModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
	   	   classModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
	   	   classModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
	   	   classModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
	   	   // "screenshot" maps to captureScreenShot, which takes two NUMBER arguments in the order
	   	   // given here.
	   	   classModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot",WisperParameterType.NUMBER,WisperParameterType.NUMBER));

	   	   return classModel;
	}
	
	/*
	 * set super view
	 */
	
	public void setSuperView(WisperRootView newParent){
		// The instance model is looked up on every call, so the event always carries this view's
		// current instance identifier and its class map name.
		WisperInstanceModel wiModel = remoteObjectController.getWisperClassInstance(this);
		// The event value is the new parent's instance identifier, or null when the view is being
		// detached.
		Event changeParentEvent = new RPCEventBuilder().
			withName("parent").
			withMethodName(wiModel.getWisperClassModel().getMapName()).
			withInstanceIdentifier(wiModel.getInstanceIdentifier()).
			withValue(newParent==null?null:remoteObjectController.getWisperClassInstance(newParent).getInstanceIdentifier()).
			buildInstanceEvent();
		remoteObjectController.sendMessage(changeParentEvent);
		// The old parent must be notified before superView is overwritten, because after that the
		// reference to it is gone. The first time a parent is set, superView is null and no notice
		// is sent.
		if(superView!=null){
			superView.sendChildChangedParentEvent(this, newParent);
		}
		this.superView = newParent;
	}
	
	public WisperRootView getSuperView(){
		return superView;
	}

	@Override
	public void destruct()
	{
		// Going through setSuperView means destruction both emits a "parent" event with a null
		// value and notifies the current parent.
		setSuperView(null);
	}
}
