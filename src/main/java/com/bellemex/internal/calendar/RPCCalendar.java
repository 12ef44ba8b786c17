/*
 * Exposes calendar-event creation to remote callers as two RPC methods under "wisp.ai.calendar".
 * Each call gets a fresh instance bound to its request, which checks the calendar capability,
 * possibly waiting on a permission prompt. It then builds the event either synchronously from a
 * map or on an AsyncTask from an ICS URL, writing through a ModernCalendar. The outcome goes back
 * as a response or an RPC error for that request, and destruct then drops the request, controller
 * and context.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.views.WSWebView;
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

public class RPCCalendar implements Wisper {
    private Context context;
    RemoteObjectController remoteObjectController;
    private Request request;
    /**
     * Static, so it is shared by every instance; getRPCCalendar overwrites it with the
     * controller's "webview" extra on each call.
     */
    private static WSWebView webview;
    /**
     * Set by onPermissionRequested when the capability check starts a permission prompt, and
     * cleared when the result arrives; while it is set, addEvent and addEventFromICS do not fail
     * at once but wait for perform.
     */
    private boolean isCalendarPermissionRequested;

    /**
     * Written by the background task when createCalendar throws, read in onPostExecute, and
     * cleared after an error is sent.
     */
    private WSCalendarException wsCalendarException;

    /*
     * Every incoming request gets its own calendar object, bound to that request.
     */
    private static RPCCalendar getRPCCalendar(RemoteObjectController roc, Request request) {
        RPCCalendar rpcCalendar = new RPCCalendar();
        rpcCalendar.request = request;
        rpcCalendar.remoteObjectController = roc;
        // The controller must carry a WSWebView under "webview"; the context is taken from it.
        webview = (WSWebView) roc.getExtra("webview");
        rpcCalendar.context = webview.getContext();
        return rpcCalendar;
    }

    public static WisperClassModel registerRpcClass() {
        WisperClassModel wisperClassModel = new WisperClassModel(RPCCalendar.class, "wisp.ai.calendar");
        // Each method declares one parameter, and the call blocks cast params[0] to a String URL
        // or to a HashMap of event fields to match.
        WisperMethod addEventFromICS = new WisperMethod("addEventFromICS", "addEventFromICS", new WisperParameterType[]{WisperParameterType.STRING});
        WisperMethod addEvent = new WisperMethod("addEvent", "addEvent", new WisperParameterType[]{WisperParameterType.HASHMAP});


        addEventFromICS.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController,
                                WisperInstanceModel wisperInstanceModel, WisperMethod wisperMethod, Request request) {
                RPCCalendar rpcCalendar = RPCCalendar.getRPCCalendar(remoteObjectController, request);
                rpcCalendar.addEventFromICS((String) request.getParams()[0]);
            }
        });

        addEvent.setCallBlock(new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController,
                                WisperInstanceModel wisperInstanceModel, WisperMethod wisperMethod, Request request) {
                RPCCalendar rpcCalendar = RPCCalendar.getRPCCalendar(remoteObjectController, request);
                rpcCalendar.addEvent((HashMap) request.getParams()[0]);

            }
        });

        wisperClassModel.addStaticMethod(addEventFromICS);
        wisperClassModel.addStaticMethod(addEvent);

        return wisperClassModel;
    }

    public void addEvent(final HashMap JSONCalendarEvent) {

        // Returns true when already permitted. Otherwise the outcome arrives later through
        // perform; the check below sees the pending flag only if onPermissionRequested ran before
        // this call returned.
        boolean isCalendarCapabilityPermited = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {

            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                isCalendarPermissionRequested = false;
                // Only results for request code 3 are handled; a cancelled dialog gives no results
                // and counts as denied. Results for other codes are ignored.
                if (requestCode == 3 && grantResults.length > 0 && (grantResults[0] == context.getPackageManager().PERMISSION_GRANTED)) {
                    createCalendarEventFromJSON(JSONCalendarEvent);
                    return;
                }
                if (requestCode == 3 && (grantResults.length == 0 || grantResults[0] == context.getPackageManager().PERMISSION_DENIED)) {
                    sendRPCCalendarError();
                }
            }

            public void onPermissionRequested() {
                isCalendarPermissionRequested = true;
            }
        }, true);
        // Three outcomes: if permitted, create now; if a prompt is pending, wait for perform;
        // otherwise fail the request at once.
        if (isCalendarCapabilityPermited) {
            createCalendarEventFromJSON(JSONCalendarEvent);
        } else if (!isCalendarPermissionRequested) {
            RPCCalendar.this.sendRPCCalendarError();
        }
    }


    /**
     * Runs createCalendar on the calling thread. The reply must be sent before destruct, which
     * clears the request and controller the send methods use.
     */
    private void createCalendarEventFromJSON(HashMap JSONCalendarEvent) {
        WSCalendar wsCalendar = new JSONCalendar();
        BaseCalendar adCalendar = new ModernCalendar(context);
        wsCalendar.setCalendar(adCalendar);
        try {
            wsCalendar.createCalendar(JSONCalendarEvent);
            sendRPCCalendarResponse();
        } catch (WSCalendarException e) {
            RPCCalendar.this.sendRPCCalendarError();
        }
        destruct();
    }


    public void addEventFromICS(final String url) {

        // Same permission flow as addEvent, ending in the ICS path instead.
        boolean isCalendarCapabilityPermited = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {

            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                isCalendarPermissionRequested = false;
                if (requestCode == 3 && grantResults.length > 0 && (grantResults[0] == context.getPackageManager().PERMISSION_GRANTED)) {
                    createCalendarEventFromICS(url);
                    return;
                }
                if (requestCode == 3 && (grantResults.length == 0 || grantResults[0] == context.getPackageManager().PERMISSION_DENIED)) {
                    sendRPCCalendarError();
                }
            }

            @Override
            public void onPermissionRequested() {
                isCalendarPermissionRequested = true;
            }
        }, true);
        if (isCalendarCapabilityPermited) {
            createCalendarEventFromICS(url);
        } else if (!isCalendarPermissionRequested) {
            RPCCalendar.this.sendRPCCalendarError();
        }


    }


    private void createCalendarEventFromICS(String url) {
        // The ICS calendar is given an HTTP manager and the device user agent; the URL reaches it
        // only inside the background task.
        WSCalendar wsCalendar = new ICSCalendar(new HttpManager(), new DeviceInfo(context).getDeviceUserAgent());
        BaseCalendar adCalendar = new ModernCalendar(context);
        wsCalendar.setCalendar(adCalendar);
        ICSCalendarCreateTask createFileTask = new ICSCalendarCreateTask(wsCalendar);
        // Returns at once; the reply and destruct happen later in onPostExecute, so this instance
        // must keep its request and controller until then.
        createFileTask.execute(url);
    }

    /**
     * Sends RPCCalendar error.
     */
    private void sendRPCCalendarError() {
        try {
            // Domain NATIVE with code 0, tagged with the request's identifier so the reply matches
            // that call.
            RPCErrorMessageBuilder builder = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0);
            RPCErrorMessage error = builder.withId(request.getIdentifier())
                    .withMessage("Error while creating calendar event")
                    .build();
            remoteObjectController.sendMessage(error);
            // Cleared so a later isErrorOccured check on this instance starts fresh.
            wsCalendarException = null;
        } catch (Exception e) {
            // Any failure while building or sending is printed and not rethrown.
            e.printStackTrace();
        }
    }

    private void sendRPCCalendarResponse() {
        // Unlike the error path, this is not wrapped in a try, so request and controller must
        // still be set.
        Response response = this.request.createResponse();
        response.setResult("Calendar event was successfully saved");
        remoteObjectController.sendMessage(response);
    }

    /**
     * An inner class, so it can set the outer wsCalendarException and reply through the outer
     * instance.
     */
    private class ICSCalendarCreateTask extends AsyncTask<Object, Void, Void> {

        WSCalendar wsCalendar;

        public ICSCalendarCreateTask(WSCalendar wsCalendar) {
            this.wsCalendar = wsCalendar;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Runs on a worker thread; params[0] is the URL passed to execute.
                wsCalendar.createCalendar(params[0]);
            } catch (WSCalendarException e) {
                wsCalendarException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after doInBackground finishes, so the
            // exception stored there is visible here.
            if (isErrorOccured()) {
                RPCCalendar.this.sendRPCCalendarError();
            } else {
                RPCCalendar.this.sendRPCCalendarResponse();
            }
            RPCCalendar.this.destruct();
        }

    }

    private boolean isErrorOccured() {
        // No exception, or one whose error code is OK, counts as success.
        return wsCalendarException != null && wsCalendarException.getErrorCode() != WSCalendarException.ErrorCode.OK;
    }

    public void setRemoteObjectController(
            RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // Relies on the static webview already having been set by an earlier getRPCCalendar call.
        this.context = webview.getContext();
    }

    @Override
    public void destruct() {
        // Drops the per-request references; the send methods use request and controller, so they
        // must run before this.
        this.context = null;
        this.remoteObjectController = null;
        this.request = null;
    }

}
