/*
 * Counts media sessions claimed by ad content and tells the app's media session listener when the
 * first one starts and when the last one ends. The static "wisp.ctrl.media" class exposes claim
 * and release methods whose call blocks forward to the controller and reply with an empty
 * response. Those blocks use the static controller set by the most recent constructor, captured
 * when registerRpcClass runs, so a handler must be constructed before registration.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

public class AdMediaSessionHandler extends WisperObject {


    private ListenerDispatch listenerDispatch;
    /**
     * Number of claims not yet released; it never goes below zero.
     */
    private int totalActiveMediaSession;
    private static AdSpaceController adSpaceController;
    private AdSpace adSpace;

    public AdMediaSessionHandler(AdSpace adSpace, AdSpaceController controller, ListenerDispatch listenerDispatch) {
        adSpaceController = controller;
        this.adSpace = adSpace;
        this.listenerDispatch = listenerDispatch;
        totalActiveMediaSession = 0;
    }

    public static WisperClassModel registerRpcClass() {

        // Read once here, so a controller set by a later constructor is not seen by the blocks
        // built below.
        final AdSpaceController controller = adSpaceController;

        WisperClassModel model = new WisperClassModel(
                AdMediaSessionHandler.class, "wisp.ctrl.media");

        WisperMethod claim = new WisperMethod("claimSession",
                "claimMediaSession",new WisperParameterType[0]);

        claim.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController,
                                WisperInstanceModel instance, WisperMethod method,
                                Request incoming) {
                Response response = incoming.createResponse();
                controller.startMediaSession();
                incoming.getResponseBlock().perform(response, null);
            }
        });

        model.addStaticMethod(claim);

        WisperMethod release = new WisperMethod("releaseSession",
                "releaseMediaSession",new WisperParameterType[0]);

        release.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController,
                                WisperInstanceModel instance, WisperMethod method,
                                Request incoming) {
                Response response = incoming.createResponse();
                controller.finishMediaSession();
                incoming.getResponseBlock().perform(response, null);
            }
        });

        model.addStaticMethod(release);

        return model;
    }

    /**
     * Notifies only on the step from 0 to 1, so two claims produce a single
     * onMediaSessionStarting.
     */
    public void startMediaSession(){
        if(totalActiveMediaSession == 0){
            if(listenerDispatch.getMediaSessionEventListener() != null) {
                listenerDispatch.getMediaSessionEventListener().onMediaSessionStarting(adSpace);
            }
        }
        totalActiveMediaSession++;
    }

    public void finishMediaSession(){
        // A release with no open session is ignored; after two claims the listener gets
        // onMediaSessionFinished only on the second release.
        if(totalActiveMediaSession > 0){
            totalActiveMediaSession--;
            if(totalActiveMediaSession == 0){
                if(listenerDispatch.getMediaSessionEventListener() != null) {
                    listenerDispatch.getMediaSessionEventListener().onMediaSessionFinished(adSpace);
                }
            }
        }
    }
}
