/*
 * Exposes a native audio player to the remote side as the RPC class "wisp.ai.Audio".
 * registerRpcClass builds the model that maps remote method and property names to this class's
 * methods, and each instance forwards those calls to its own AvController.
 * setRemoteObjectController must run before setSource, because it fills adSpace, adState, the
 * event listener and the context from the controller's "adspace" and "webview" extras. Events
 * raised by the AvController come back through onEvent and go to the remote side only while a
 * remote controller is attached. onPause and onResume keep adState in step with the host.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.Random;

public class RPCAudioController implements Wisper, AvController.InstanceEventCallback {

    private static final String TAG = "RPCAudioController";

	protected RemoteObjectController remoteObjectController;
    /**
     * The controller is built at field initialization with this instance as its callback, so its
     * events reach onEvent from the start.
     */
    protected AvController controller = new AvController(this);
    protected int mediaInstanceId;
	protected Context context;
	protected AdState adState;
	private AdSpace adSpace;

    public RPCAudioController() {

        Random r = new Random();
        // nextInt(1000) yields 0 to 999, so the id lies in 1 to 1000; it only tags log lines and
        // the listener obtained from the ad space.
        mediaInstanceId = (r.nextInt(1000) + 1);

        Log.d(TAG, "New instance created: " + mediaInstanceId);

    }

    public static WisperClassModel registerRpcClass() {

        WisperClassModel audioModel = new WisperClassModel(RPCAudioController.class, "wisp.ai.Audio");

        // methods
        WisperMethod n_play = new WisperMethod("play", "play");
        WisperMethod n_pause = new WisperMethod("pause", "pause");
        WisperMethod n_stop = new WisperMethod("stop", "stop");

        // properties
        WisperProperty p_src = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource", WisperParameterType.STRING);
        WisperProperty p_currentTime = new WisperProperty("currentTime", WisperPropertyAccess.READ_WRITE, "setCurrentTime", WisperParameterType.NUMBER);
        WisperProperty p_volume = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume", WisperParameterType.NUMBER);

        audioModel.addInstanceMethod(n_play);
        audioModel.addInstanceMethod(n_pause);
        audioModel.addInstanceMethod(n_stop);

        audioModel.addProperty(p_src);
        audioModel.addProperty(p_currentTime);
        audioModel.addProperty(p_volume);


        return audioModel;

    }

    /**
     * adSpace must be read first because adState and the listener both come from it; both extras
     * must be present, or the casts and calls fail.
     */
    public void setRemoteObjectController(RemoteObjectController controller) {
        this.remoteObjectController = controller;
		adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
		WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
		this.adState = adSpace.getProvidedAdState();
		setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
		this.context = webView.getContext();
    }

    public void destruct() {
		Log.e(TAG, "Method called: destruct() " + mediaInstanceId);
		// Clearing the reference makes onEvent stop forwarding events from here on.
		this.remoteObjectController = null;
        controller.destruct();
    }

    public void play() {
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }

	public void adSpaceResumed() {
		Log.d(TAG, "Method called: adSpaceResumed() " + mediaInstanceId);
		controller.adSpaceResumed();
	}

	public void adSpacePaused() {
		Log.e(TAG, "Method called: adSpacePaused() " + mediaInstanceId);
		controller.adSpacePaused();
	}

    public void pause() {
        Log.d(TAG, "Method called: pause() " + mediaInstanceId);
        controller.pause();
    }

    public void stop() {
        Log.d(TAG, "Method called: stop() " + mediaInstanceId);
        controller.stop();
    }

    public void setCurrentTime(Number time) {
        Log.d(TAG, "Method called: setCurrentTime() " + mediaInstanceId);
        // The remote side may send any Number; an integer 12 arrives at the controller as 12.0f.
        controller.setCurrentTime(time.floatValue());
    }

    public Number getCurrentTime() {
        return controller.getCurrentTime();
    }

    public void setMediaVolume(Number volume) {
        Log.d(TAG, "Method called: setMediaVolume() " + mediaInstanceId);
        controller.setMediaVolume(volume.floatValue());
    }

    public Number getMediaVolume() {
        return controller.getMediaVolume();
    }

    public void setSource(String src) {
        Log.d(TAG, "Method called: setSource(), src:" + src + " "+ mediaInstanceId);
        controller.setSource(src);
		// Audio needs no view, so the player is initialized with no parent layout and -1 for
		// height and width. context is null unless setRemoteObjectController ran first.
		controller.initialize(context, null,  -1, -1);
    }

    public String getSource() {
        return controller.getSource();
    }

	@Override
	public void onEvent(String event, Object value) {
		Log.d(TAG, "Sending event: " + event + ", Value: " + value + ", Id: " + mediaInstanceId);
        // Before attachment and after destruct there is no remote side, and the event is only
        // logged.
        if (this.remoteObjectController != null) {
            remoteObjectController.sendInstanceEvent(this, event, value);
        }
	}

    protected void setMediaEventListener(AvPlayerStateHandler listener) {
		controller.setAvListener(listener);
    }

	public void onPause() {
		// adState is recorded after the controller reacts; the video subclass's setSource reads it
		// to decide whether to attach a view.
		this.controller.onPause();
		adState = AdState.PAUSED;
	}

	public void onResume() {
		// Resuming calls adSpaceActivityResumed, not adSpaceResumed, which is reached only through
		// adSpaceResumed above.
		this.controller.adSpaceActivityResumed();
		adState = AdState.RESUMED;
	}
}
