/*
 * Exposes a static setSize method to web content under the "wisp.layout" class, so the ad page can
 * ask the native side to resize its view, and sends viewport events back over the same class. A
 * setSize request carries one map with width and height. The map is validated, the values are
 * rounded to whole pixels and passed to the controller stored in the remote object controller's
 * extras, and the request is answered with an empty response. Invalid input gets an RPC error
 * carrying the request id instead.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

public class AdLayoutHandler extends WisperObject {

    /**
     * Written by checkSanity and read right after it by the setSize call block; it holds the
     * message from the latest failed check.
     */
    private static String error_message;


    public static WisperClassModel registerRpcClass() {

        WisperClassModel registration = new WisperClassModel(
                AdLayoutHandler.class, "wisp.layout");

        WisperMethod setSize = new WisperMethod("setSize", "setSize",
                new WisperParameterType[] { WisperParameterType.HASHMAP });
        setSize.setCallBlock(new CallBlock() {

            @Override
            public void perform(RemoteObjectController remoteObjectController,
                                WisperInstanceModel instance,
                                WisperMethod method, Request incoming) {

                try {
                    Response response = incoming.createResponse();
                    // The controller must already be stored under this extra key before any
                    // setSize call arrives.
                    AdSpaceController controller = (AdSpaceController) remoteObjectController
                            .getExtra("adspaceController");

                    HashMap frameMap = (HashMap) incoming.getParams()[0];

                    // checkSanity returns true when the input is invalid.
                    if (checkSanity(frameMap)) {
                        sendError(remoteObjectController, incoming, error_message);
                        return;
                    }
                    // Decimal strings are accepted and rounded, so "320.6" becomes 321 and "-0.4"
                    // becomes 0.
                    int newWidth = (int) Math.round(Double.parseDouble(frameMap
                            .get("width").toString()));
                    int newHeight = (int) Math.round(Double
                            .parseDouble(frameMap.get("height").toString()));
                    controller.resizeAdView(newWidth, newHeight);
                    // The success response carries no result value.
                    incoming.getResponseBlock().perform(response,
                            null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
        registration.addStaticMethod(setSize);

        return registration;
    }

    /**
     * Returns true on error. The map must hold exactly two entries, width and height, both
     * non-null, non-blank and numeric, so a map with an extra key fails even when both values are
     * valid.
     */
    private static boolean checkSanity(HashMap frameMap) {
        boolean isError = false;
        if (frameMap != null) {
            if (frameMap.size() != 2
                    || frameMap.get("width") == null
                    || frameMap.get("height") == null) {
                error_message = "Method parameter length does not match or parameter values null.";
                isError = true;
            } else {
                if (StringUtils.isBlank(frameMap.get("width").toString())
                        || StringUtils.isBlank(frameMap.get("height")
                        .toString())) {
                    error_message = "Method parameter values null or empty.";
                    isError = true;
                } else if ((!isNumber(frameMap.get("width").toString()) || !isNumber(frameMap
                        .get("height").toString()))) {
                    error_message = "Method parameter parsing error.";
                    isError = true;
                }
            }
        } else {
            error_message = "Method parameter is not provided.";
            isError = true;
        }
        return isError;

    }

    private static void sendError(RemoteObjectController controller,
                                  Request incoming, String message) {
        // Uses error domain NATIVE with code 0, and the request id lets the caller match the error
        // to its call.
        RPCErrorMessageBuilder builder = new RPCErrorMessageBuilder(
                ErrorDomain.NATIVE, 0)
                .withId(incoming.getIdentifier()).withMessage(message);
        RPCErrorMessage errorMessage = builder.build();
        controller.sendMessage(errorMessage);
    }


    private static boolean isNumber(String str) {
        // Accepts an optional minus sign, digits and an optional fraction, so "12" and "-3.5" pass
        // while "1e3", ".5" and "+2" fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static void sendViewPortEvent(final RemoteObjectController controller, final HashMap viewport) {
        // A static event with no instance id, named "viewport", carrying the given map as its
        // value.
        Event viewPortChangeEvent = new RPCEventBuilder()
                .withInstanceIdentifier(null).withMethodName("wisp.layout")
                .withName("viewport").withValue(viewport).buildStaticEvent();
        controller.sendMessage(viewPortChangeEvent);
    }
}
