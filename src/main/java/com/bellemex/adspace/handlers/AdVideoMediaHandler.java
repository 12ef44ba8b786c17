package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.util.IOUtils;

/**
 * The AdVideoMediaHandler is a class used to handle video media operations inside the AdSpace. Video operations supported:
 * play(String src), play(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height),
 * pause(String src), resume(String src), stop().
 */

public class AdVideoMediaHandler extends AdMediaHandler {

    private AdSpaceController controller;
    private boolean isVideoPausedFromAdSpace = false;
    private boolean isVideoNotificationSent = false;


    public AdVideoMediaHandler(AdSpaceController adSpaceController) {
        super(adSpaceController);
        controller = adSpaceController;
    }


    @Override
    public void play(String src) {
        // The video name passed here is src, as the audio handler names its audio.
        // The size is the ad's default size and the player is neither closable nor maximized
        // unless the ad is a splash.
        play(src, src, false, false, controller.model().getAdDimension().getDefaultAdWidth(), controller.model().getAdDimension().getDefaultAdHeight());
    }

    /**
     * Starts playing the video inside the AdSpace from a specific URL
     *
     * @param src               the video url
     * @param videoName         name for the video got from the JavaScript
     * @param isClosable        Determines if player can be closed
     * @param isMaximized       Determines if player is opened in full screen or not
     * @param width             custom video width got from the JavaScript or AUTO if no custom value is received
     * @param height            custom video height got from the JavaScript or AUTO if no custom value is received
     */

    public void play(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
        mediaSrc = src;
        // Without a player this is a no-op, but mediaSrc is still updated first.
        if (controller.adVideoPlayer != null) {
            controller.adVideoPlayer.setAdMediaHandler(this);
            controller.adVideoPlayer.disableMaximizedButton(controller.isSplashAd());
            // A splash ad always plays maximized at the full device size, whatever flags and size
            // are passed. The maximize button is disabled to match.
            isMaximized = controller.isSplashAd() || isMaximized;
            width = controller.isSplashAd() ? IOUtils.parsePixelString(controller.model().getDeviceInfo().getDeviceWidth()) : width;
            height = controller.isSplashAd() ? IOUtils.parsePixelString(controller.model().getDeviceInfo().getDeviceHeight()) : height;
            // The notification manager is re-initialised before every start with the current
            // device, sid, request and ad identifiers.
            controller.adVideoPlayer.initNotificationManager(controller.model().getDeviceInfo().getDeviceUUID(), controller.model().getSidHelper().getSid(),
                    controller.model().getCurrentAdInfo().getRequestId(), controller.model().getCurrentAdInfo().getAdId(),
                    videoName, controller.model().getAdBehaviour().isRegulatedModeEnabled());
            controller.adVideoPlayer.start(src, videoName, isClosable, isMaximized, width, height);
            // A new play clears any earlier pause from AdSpace, so a later resume does not act on
            // a stale pause.
            isVideoPausedFromAdSpace = false;
        }
    }

    /**
     * Pauses the video from AdSpace
     */

    @Override
    public void pause(String src) {
        if (controller.adVideoPlayer != null && controller.adVideoPlayer.isPlaying()) {
            controller.adVideoPlayer.pause();
            isVideoPausedFromAdSpace = true;
        }

    }

    /**
     * Resumes the video into AdSpace
     */

    @Override
    public void resume(String src) {
        // Only a pause made through pause() is resumed here. A pause from anywhere else is left
        // alone.
        if (controller.adVideoPlayer != null && isVideoPausedFromAdSpace) {
            controller.adVideoPlayer.resume();
            isVideoPausedFromAdSpace = false;
        }

    }

    /**
     * Stops the video inside AdSpace
     */

    @Override
    public void stop() {
        // Any exception from stopping is swallowed, so stop never throws.
        try {
            if (controller.adVideoPlayer != null)
                controller.adVideoPlayer.stop();
        } catch (Exception e) {
        }
    }


    /**
     * Check if the video is currently playing inside AdSpace
     */

    @Override
    public boolean isPlaying() {
        if (controller.adVideoPlayer != null)
            return controller.adVideoPlayer.isPlaying();
        return false;
    }

    /**
     * Check if the video is currently buffering inside AdSpace
     */
    @Override
    public boolean isBuffering() {
        // A video paused from AdSpace is never reported as buffering, even if the player reports
        // it.
        if (controller.adVideoPlayer != null)
            return controller.adVideoPlayer.isBuffering() && !isVideoPausedFromAdSpace;
        return false;
    }

    /**
     * Pauses ad updates and shows the video view when the video starts playing
     */

    @Override
    public void onStart(boolean playingFromCache) {
        controller.pauseAdUpdate();
        isVideoNotificationSent = false;
        // The argument is true only when the video is not playing from cache.
        controller.model().getAdManager().stopPrefetchCaching(!playingFromCache);
        controller.showVideoView(true);
        controller.publishMediaStarting(MediaType.VIDEO);
    }

    @Override
    public void onPause() {
    }

    /**
     * Resumes ad updates and restores adSpace view after the video has been stopped
     */

    @Override
    public void onStop() {
        controller.resumeAdUpdate();
        controller.showVideoView(false);
        controller.publishMediaStopped(MediaType.VIDEO);

        // Only a splash ad with a dialog starts its auto-close when the video stops. onComplete
        // does the same.
        if (controller.getSplashDialog() != null && controller.isSplashAd()) {
            controller.getSplashDialog().startAutoDialogClosing();
        }
    }

    /**
     * Restores adSpace view after video has finished
     */

    @Override
    public void onComplete() {
        controller.resumeAdUpdate();
        controller.showVideoView(false);
        controller.publishMediaCompleted(MediaType.VIDEO);
        if (controller.getSplashDialog() != null && controller.isSplashAd()) {
            controller.getSplashDialog().startAutoDialogClosing();
        }
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
        controller.showVideoView(false);

    }

    @Override
    public void cleanUp() {
        try {
            // The player is stopped and the controller's handler cleared only when both exist.
            // Exceptions are swallowed.
            if (controller.getMediaHandler() != null) {
                if (controller.adVideoPlayer != null) {
                    controller.adVideoPlayer.stop();
                    controller.setMediaHandler(null);
                }
            }

        } catch (Exception e) {
        }

    }


}
