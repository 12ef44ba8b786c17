/*
 * Extends the audio RPC class into "wisp.ai.Video", registering close and extra properties for
 * on-screen controls, fullscreen, frame, title, provider icon and closable delay. Each setter and
 * getter forwards to the AvController inherited from the parent. The class keeps its own adSpace,
 * filled by its overriding setRemoteObjectController, because the parent's field is private.
 * setSource chooses between attaching the player to the web view's parent layout and initializing
 * it without a view, based on adState.
 */
package com.bellemex.internal.views.avrpc;

import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;

public class RPCVideoController extends RPCAudioController {

    private static final String TAG = "RPCVideoController";
    /**
     * Shadows nothing in the parent, whose adSpace is private; setFullscreen reads this one, so it
     * needs setRemoteObjectController to have run first.
     */
    private AdSpace adSpace;

    /**
     * This static method hides the parent's, so each class builds its own model under its own
     * remote name.
     */
    public static WisperClassModel registerRpcClass() {
        // The object model
        WisperClassModel videoModel = new WisperClassModel(RPCVideoController.class, "wisp.ai.Video");

        // methods
        WisperMethod n_play = new WisperMethod("play", "play");
        WisperMethod n_pause = new WisperMethod("pause", "pause");
        WisperMethod n_stop = new WisperMethod("stop", "stop");
        WisperMethod n_close = new WisperMethod("close", "close");

        // properties
        WisperProperty p_src = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource", WisperParameterType.STRING);
        WisperProperty p_currentTime = new WisperProperty("currentTime", WisperPropertyAccess.READ_WRITE, "setCurrentTime", WisperParameterType.NUMBER);
        WisperProperty p_controls = new WisperProperty("controls", WisperPropertyAccess.READ_WRITE, "setControls", WisperParameterType.BOOLEAN);
        WisperProperty p_closeButton = new WisperProperty("closeButton", WisperPropertyAccess.READ_WRITE, "setCloseButton", WisperParameterType.BOOLEAN);
        WisperProperty p_fullscreen = new WisperProperty("fullscreen", WisperPropertyAccess.READ_WRITE, "setFullscreen", WisperParameterType.BOOLEAN);
        WisperProperty p_fullscreenButton = new WisperProperty("fullscreenButton", WisperPropertyAccess.READ_WRITE, "setFullscreenButton", WisperParameterType.BOOLEAN);
        // The remote property "iconPath" is routed to setProvicerIcon. The string must keep the
        // method's exact spelling, or writes will not reach it.
        WisperProperty p_iconPath = new WisperProperty("iconPath", WisperPropertyAccess.READ_WRITE, "setProvicerIcon", WisperParameterType.STRING);
        WisperProperty p_closableDelay = new WisperProperty("closableDelay", WisperPropertyAccess.READ_WRITE, "setClosableDelay", WisperParameterType.NUMBER);
        WisperProperty p_volume = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume", WisperParameterType.NUMBER);
        WisperProperty p_title = new WisperProperty("title", WisperPropertyAccess.READ_WRITE, "setTitle", WisperParameterType.STRING);
        // "frame" is typed HASHMAP, which matches setVideoFrame taking a HashMap of String to
        // Number.
        WisperProperty p_videoFrame = new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setVideoFrame", WisperParameterType.HASHMAP);
        WisperProperty p_playPauseButton = new WisperProperty("playPauseButton", WisperPropertyAccess.READ_WRITE, "setPlayPauseButton", WisperParameterType.BOOLEAN);
        WisperProperty p_videoTimeLabel = new WisperProperty("timeLabel", WisperPropertyAccess.READ_WRITE, "setVideoTimeLabel", WisperParameterType.BOOLEAN);
        WisperProperty p_bufferingIndicator = new WisperProperty("bufferingIndicator", WisperPropertyAccess.READ_WRITE, "setBufferingIndicator", WisperParameterType.BOOLEAN);
        WisperProperty p_progressBar = new WisperProperty("progressBar", WisperPropertyAccess.READ_WRITE, "setProgressBar", WisperParameterType.BOOLEAN);
        WisperProperty p_controlsContainer = new WisperProperty("controlsContainer", WisperPropertyAccess.READ_WRITE, "setControlsContainer", WisperParameterType.BOOLEAN);

        videoModel.addInstanceMethod(n_play);
        videoModel.addInstanceMethod(n_pause);
        videoModel.addInstanceMethod(n_stop);

        videoModel.addProperty(p_src);
        videoModel.addProperty(p_currentTime);
        videoModel.addProperty(p_controls);
        videoModel.addProperty(p_closeButton);
        videoModel.addProperty(p_fullscreen);
        videoModel.addProperty(p_fullscreenButton);
        videoModel.addProperty(p_iconPath);
        videoModel.addProperty(p_closableDelay);
        videoModel.addProperty(p_volume);
        videoModel.addProperty(p_title);
        videoModel.addInstanceMethod(n_close);
        videoModel.addProperty(p_videoFrame);
        videoModel.addProperty(p_playPauseButton);
        videoModel.addProperty(p_videoTimeLabel);
        videoModel.addProperty(p_bufferingIndicator);
        videoModel.addProperty(p_progressBar);
        videoModel.addProperty(p_controlsContainer);

        return videoModel;
    }



	@Override
	public void setRemoteObjectController(RemoteObjectController controller) {
		this.remoteObjectController = controller;
		adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
		this.adState = adSpace.getProvidedAdState();
		setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));

		WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");

		this.context = webView.getContext();
	}

    @Override
    public void play() {
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }

    public void close() {
        Log.d(TAG, "Method called: close() " + mediaInstanceId);
        controller.close();
    }

    public void setControls(Boolean visibility) {
        Log.d(TAG, "Method called: setControls(), value: " + visibility + ", id: " + mediaInstanceId);
        // Only the controls visibility is forwarded; the separate controlsContainer property is
        // handled by setControlsContainer.
        controller.controlsVisibility(visibility);
    }

    public boolean getControls() {
        return controller.getControlsVisibility();
    }

    public void setControlsContainer(Boolean visibility) {
        controller.setControlsContainer(visibility);
    }

    public boolean getControlsContainer() {
        return controller.getControlsContainer();
    }

    public void setVideoFrame(HashMap<String, Number> nativeArray) {
        // The map is handed to the controller as is, with its keys and values unchanged.
        controller.setVideoFrame(nativeArray);
    }

    public HashMap<String, Number> getVideoFrame() {
        return controller.getVideoFrame();
    }

    public void setCloseButton(Boolean visibility) {
        Log.d(TAG, "Method called: setCloseButton() " + mediaInstanceId);
        controller.showCloseButton(visibility);
    }

    public boolean getCloseButton() {
        return controller.getCloseButton();
    }

    public void setPlayPauseButton(Boolean visibility) {
        controller.setPlayPauseButton(visibility);
    }

    public boolean getPlayPauseButton() {
        return controller.getPlayPauseButton();
    }

    public void setVideoTimeLabel(Boolean visibility) {
        controller.setVideoTimeLabel(visibility);
    }

    public boolean getVideoTimeLabel() {
        return controller.getVideoTimeLabel();
    }

    public void setBufferingIndicator(Boolean visibility) {
        controller.setBufferingIndicator(visibility);
    }

    public boolean getBufferingIndicator() {
        return controller.isBufferingIndicatorVisible();
    }

    public void setProgressBar(Boolean visibility) {
        controller.setProgressBar(visibility);
    }

    public boolean getProgressBar() {
        return controller.isProgressBarVisible();
    }

    public void setFullscreen(Boolean value) {
        Log.d(TAG, "Method called: setFullscreen(), value: " + value + ", id: " + mediaInstanceId);
        // Focus is cleared on the ad space before the controller switches fullscreen mode.
        adSpace.clearAdSpaceFocus();
        controller.setFullscreen(value);
    }

    public boolean getFullscreen() {
        return controller.getFullscreen();
    }

    public void setFullscreenButton(Boolean visibility) {
        Log.d(TAG, "Method called: setFullscreenButton() " + mediaInstanceId);
        controller.setFullscreenButton(visibility);
    }

    public boolean getFullscreenButton() {
        return controller.getFullscreenButton();
    }

    public void setProvicerIcon(String iconPath) {
        Log.d(TAG, "Method called: setProvicerIcon() " + mediaInstanceId);
        controller.setProvicerIcon(iconPath);
    }

    public String getProvicerIcon() {
        return controller.getProvicerIcon();
    }

    public void setClosableDelay(Number delay) {
        Log.d(TAG, "Method called: setClosableDelay() " + mediaInstanceId);
        // The Number is truncated by intValue, so a delay of 2.9 becomes 2.
        controller.setClosableDelay(delay.intValue());
    }

    public int getClosableDelay() {
        return controller.getClosableDelay();
    }

    @Override
    public void setSource(String src) {
        Log.d(TAG,"Method called: setSource(), src:" + src + " "+ mediaInstanceId);
		// The web view is fetched on every call, so remoteObjectController must be set; it is null
		// before attachment and after destruct.
		WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        controller.setSource(src);
		// Attach the player to the web view's parent only while the ad is shown
		if(adState == AdState.RESUMED || adState == AdState.UNDEFINED) {
			// The web view's parent must be a RelativeLayout or the cast fails. Height is passed
			// before width, in the same order as the parent's -1, -1.
			controller.initialize(context, (RelativeLayout) webView.getParent(), webView.getWSWebViewHeight(), webView.getWSWebViewWidth());
		} else {
			// For any other state, such as PAUSED, the player is set up without a view, as audio
			// is.
			controller.initialize(context, null, -1, -1);
		}
    }

    public void setTitle(String title) {
        Log.d(TAG,"Method called: setTitle(), title: " + title + " " + mediaInstanceId);
        controller.setTitle(title);
    }

    public String getTitle() {
        return controller.getTitle();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "Activity resumed");
        controller.adSpaceActivityResumed();
		adState = AdState.RESUMED;
    }
}
