package com.bellemex.adspace.handlers;

import android.webkit.JavascriptInterface;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.managers.AdDimensionManager;

/**
 * The JSHandler is a class that is used to handle javascript communication with the AdSpace.
 * It handles the javascript calls from the webview and interacts with the main AdSpaceController.
 */

public class JSHandler implements AdJavaScriptHandler {

    private AdSpaceController adSpaceController;

    public JSHandler(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }


    /**
     * Calls the expand method for the AdSpace. Automatically gets called from the JavaScript.
     */


    @JavascriptInterface
    @Override
    public void expandJS() {
        adSpaceController.expandAdView();
    }

    /**
     * Calls the collapse method for the AdSpace. Automatically gets called from the JavaScript.
     */

    @JavascriptInterface
    @Override
    public void collapseJS() {
        adSpaceController.collapseAdView();
    }

    /**
     * Calls the close method for the AdSpace. Automatically gets called from the JavaScript.
     */

    @JavascriptInterface
    @Override
    public void closeJS() {
        adSpaceController.closeAd();
    }


    /**
     * Starts playing a video received from the JavaScript. Automatically gets called after the JavaScript runs.
     *
     * @param src               the video url
     * @param width             custom video width got from the JavaScript or AUTO if no custom value is received
     * @param height            custom video height got from the JavaScript or AUTO if no custom value is received
     * @param isClosable        Determines if player can be closed
     * @param videoName         name for the video
     * @param isMaximized       Determines if player is opened in full screen or not
     */


    @JavascriptInterface
    @Override
    public void playVideoJS(String src, String videoName, String isClosable, String isMaximized, String width, String height) {
        // Boolean.parseBoolean does not throw. Any string other than "true" in any case, including
        // null, gives false.
        boolean defaultIsClosable = false, defaultIsMaximized = false;
        try {
            defaultIsClosable = Boolean.parseBoolean(isClosable);
            defaultIsMaximized = Boolean.parseBoolean(isMaximized);
        } catch (Exception exp) {

        }
        // "auto" in any case uses the default ad size. Otherwise a "px" suffix is stripped, e.g.
        // "320px" gives 320. A non-numeric value throws out of this script call.
        int videoWidth = width.equalsIgnoreCase("auto") ?
                adSpaceController.model().getAdDimension().getDefaultAdWidth() :
                Integer.parseInt(width.replace("px", ""));
        int videoHeight = height.equalsIgnoreCase("auto") ?
                adSpaceController.model().getAdDimension().getDefaultAdHeight() :
                Integer.parseInt(height.replace("px", ""));
        // A frame not yet measured (size 0) falls back to the device screen size, which must be a
        // plain integer string here.
        int parentWidth = adSpaceController.model().getFrame().getWidth() == 0 ?
                Integer.parseInt(adSpaceController.model().getDeviceInfo().getDeviceWidth()) : adSpaceController.model().getFrame().getWidth();
        int parentHeight = adSpaceController.model().getFrame().getHeight() == 0 ?
                Integer.parseInt(adSpaceController.model().getDeviceInfo().getDeviceHeight()) : adSpaceController.model().getFrame().getHeight();
        // Index 0 of the result is used as the width and index 1 as the height.
        int[] videoDimension = AdDimensionManager.calculateDimensionAndScaling(videoWidth, videoHeight, parentWidth, parentHeight);


        adSpaceController.playVideo(src, videoName, defaultIsClosable, defaultIsMaximized, videoDimension[0], videoDimension[1]);
    }

    /**
     * Starts playing an audio received from the JavaScript. Automatically gets called after the JavaScript runs.
     *
     * @param src               audio url
     * @param audioName         name for the audio
     */


    @JavascriptInterface
    @Override
    public void playAudioJS(String src, String audioName) {
        // audioName is not forwarded. Only src reaches the controller.
        adSpaceController.playAudio(src);
    }

    /**
     * Pauses an audio playing from JavaScript. Automatically gets called after the JavaScript runs.
     *
     * @param src               audio url
     */

    @JavascriptInterface
    @Override
    public void pauseAudioJS(String src) {
        adSpaceController.pauseAudio(src);
    }
}
