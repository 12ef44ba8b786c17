/*
 * Exposes an in-app browser to the remote side as the RPC class wisp.ui.Browser. The "~" call
 * block builds an instance from the ad space extra and the first request parameter, registers it,
 * and creates the browser through the factory. The reply to that request, carrying the instance
 * id, is sent only when the browser reports onReady; a failure is sent as a native error message
 * instead. Showing the browser pauses the ad space, and dismissing it resumes the ad space and
 * sends a "dismissed" instance event. destruct destroys the browser and drops its references.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.net.Uri;

import com.bellemex.AdSpace;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

/**
 * Wisp class wisp.ui.Browser implementation
 */
public class WispInternalBrowser implements Wisper{

	private AdSpace adSpace;
	/**
	 * The construction request, kept so that the reply or error can be sent later from the state
	 * listener.
	 */
	private Request request;
	private String url ="";
	private Context context;
	/**
	 * Reply payload for the construction request; it holds only the instance id, under "id".
	 */
	HashMap<String, Object> resultMap;
    private RemoteObjectController remoteObjectController;
    private WSInternalBrowser wsInternalBrowser;

	public WispInternalBrowser(Context context, String url){
		this.context = context;
        this.url = url;
	}

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController=remoteObjectController;
    }
    @Override
    public void destruct() {
        if(wsInternalBrowser!=null) {
            wsInternalBrowser.destroy();
            wsInternalBrowser = null;
        }
        context =null;
        remoteObjectController=null;
        adSpace =null;
    }

    /**
     * Requires initWisperBrowser to have run, as the call block does; the URL is the one given at
     * construction.
     */
    public void present() {

        wsInternalBrowser.launchUrl(url);
	}

	public static WisperClassModel registerRpcClass(){
        final WisperClassModel classModel = new WisperClassModel(WispInternalBrowser.class, "wisp.ui.Browser");
        WisperMethod presentMethod = new WisperMethod("present", "present", new WisperParameterType[0]);
        classModel.addInstanceMethod(presentMethod);
        WisperMethod initMethod = new WisperMethod("~", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel classInstance, WisperMethod method, Request request) {
                AdSpace adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
                Object[] params = request.getParams();
                // params[0] must be a String URL; the AdSpace supplies the Context.
                WispInternalBrowser instance = new WispInternalBrowser(adSpace.getContext(), (String) params[0]);
                // Registering first gives the identifier that goes into the reply.
                WisperInstanceModel wisperInstanceModel = remoteObjectController.addRpcObjectInstance(instance, classModel);
                instance.adSpace = adSpace;
                instance.request = request;
                instance.resultMap = new HashMap<String, Object>();
                instance.resultMap.put("id", wisperInstanceModel.getInstanceIdentifier());
                // Runs last, so the request and resultMap are set before any onReady callback
                // reads them.
                instance.initWisperBrowser();
            }
        });
        classModel.addInstanceMethod(initMethod);
        return classModel;
    }

    private void initWisperBrowser() {
        wsInternalBrowser= WSInternalBrowserFactory.getWSInternalBrowser(context);
        // The state listener goes in first because setting it can start the browser's
        // initialization, which reports back to that listener.
        wsInternalBrowser.setStateEventListener(new WSInternalBrowserStateEventListener());
        wsInternalBrowser.setNavigationEventListener(new WSInternalBrowserNavigationEventListener());
    }

    // Navigation events are currently ignored
    private class WSInternalBrowserNavigationEventListener implements NavigationEventListener {

        @Override
        public void onPageLoadStarted() {
        }

        @Override
        public void onPageLoadFinished() {
        }

        @Override
        public void onPageLoadFailed() {
        }

        @Override
        public void onPageLoadAborted() {
        }
    }

    private class WSInternalBrowserStateEventListener implements StateEventListener {

        @Override
        public void onReady() {
            // Hints the URL to browsers that support prefetching, before the reply tells the
            // remote side that the instance is ready.
            if(wsInternalBrowser instanceof Prefetchable){
                ((Prefetchable)wsInternalBrowser).mayLaunchUrl(Uri.parse(url), null, null);
            }
            Response resp = request.createResponse();
            resp.setResult(resultMap);
            request.getResponseBlock().perform(resp, null);
        }

        @Override
        public void onShown() {
            // Pauses the ad space while the browser covers it; onDismissed resumes it.
            adSpace.pause();
        }

        @Override
        public void onDismissed() {
            adSpace.resume();
            if (remoteObjectController != null) {
                // The event is posted through the ad space rather than sent directly from this
                // callback.
                adSpace.post(new Runnable(){
                    @Override
                    public void run() {
                        // destruct may have run since the post.
                        if (remoteObjectController != null) {
                            remoteObjectController.sendInstanceEvent(WispInternalBrowser.this, "dismissed", 0);
                        }
                    }});
            }
        }

        @Override
        public void onError(WSInternalBrowserException wsInternalBrowserException) {
            // Error domain NATIVE with code 0, tied to the identifier of the construction request
            // and carrying the exception's error message.
            RPCErrorMessage rpcErrorMessage = new RPCErrorMessageBuilder(ErrorDomain.NATIVE,0).withId(request.getIdentifier())
                    .withMessage(wsInternalBrowserException.getErrorMessage()).build();
            remoteObjectController.sendMessage(rpcErrorMessage);
        }
    }

}
