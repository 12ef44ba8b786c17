/*
 * Drives audio playback for an ad through one AudioPlayer that is stored on the controller, so
 * every method reads the player back from the controller instead of keeping its own reference.
 * play creates that player on first use and registers this handler as its listener. stop and
 * cleanUp stop the player and clear it from the controller. The player reports back through
 * onStart, onStop and onComplete, which pause ad updates while audio runs and resume them when it
 * ends; any failure inside play goes to the inherited onError.
 */
package com.bellemex.adspace.handlers;

import android.media.MediaPlayer;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.media.AudioPlayer;

public class AdAudioMediaHandler extends AdMediaHandler{

    private AdSpaceController controller;
    /**
     * Set only when pause() actually paused a playing player, and resume() acts only while it is
     * true, so a resume without a matching pause here is ignored.
     */
    private boolean isAudioPausedFromAdSpace = false;
    private boolean isAudioNotificationSent = false;

    public AdAudioMediaHandler (AdSpaceController controller){
        super(controller);
        this.controller = controller;
    }

    @Override
    public void play(String mediaSrc){
         try {
            // Stored before the notification setup because getMediaSrc() below reads this field,
            // so the player gets the new source rather than the previous one.
            this.mediaSrc = mediaSrc;
            if(controller.getAudioPlayer() == null){
                controller.setAudioPlayer(new AudioPlayer(controller.getAdContext()));
                // The listener is attached only when the player is created; a reused player keeps
                // the listener it already has.
                controller.getAudioPlayer().setMediaPlayerListener(this);
            }
            controller.getAudioPlayer().reset();
             AdInfo adInfo = controller.model().getCurrentAdInfo();
             controller.getAudioPlayer().initNotificationManager(controller.model().getDeviceInfo().getDeviceUUID(), controller.model().getSidHelper().getSid(), adInfo.getRequestId(), adInfo.getAdId(), getMediaSrc(), controller.model().getAdBehaviour().isRegulatedModeEnabled());
            controller.getAudioPlayer().play(mediaSrc, getMediaSrc());
            isAudioPausedFromAdSpace = false;
         }catch (Exception e){
            // Any exception ends here with extra 0, which onError maps to its default branch and
            // an empty error message.
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
         }
    }

    @Override
    public void pause(String mediaSrc) {
        if(controller.getAudioPlayer() != null && controller.getAudioPlayer().isPlaying()){
            controller.getAudioPlayer().pause(mediaSrc);
            isAudioPausedFromAdSpace = true;
        }
    }

    @Override
    public void resume(String mediaSrc) {
        if(controller.getAudioPlayer() != null && isAudioPausedFromAdSpace){
            controller.getAudioPlayer().resume(mediaSrc);
            isAudioPausedFromAdSpace = false;
        }
    }

    @Override
    public void stop() {
        try{
            if(controller.getAudioPlayer() != null) {
                controller.getAudioPlayer().stop();
                controller.getAudioPlayer().setMediaPlayerListener(null);
                controller.setAudioPlayer(null);
            }
        }catch (Exception e){

        }

    }

    @Override
    public boolean isPlaying() {
        if(controller.getAudioPlayer() != null){
            return controller.getAudioPlayer().isPlaying();
        }
        return false;
    }

    @Override
    public boolean isBuffering() {
        if(controller.getAudioPlayer() != null){
            // Reports false while paused from the ad space, even if the player itself still
            // reports buffering.
            return controller.getAudioPlayer().isBuffering() && !isAudioPausedFromAdSpace;
        }
        return false;
    }

    @Override
    public void onStart(boolean playingFromCache) {
        controller.pauseAdUpdate();
        isAudioNotificationSent = false;
        // Passes the negation of playingFromCache.
        controller.model().getAdManager().stopPrefetchCaching(!playingFromCache);
        controller.publishMediaStarting(MediaType.AUDIO);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
        controller.publishMediaStopped(MediaType.AUDIO);
        controller.resumeAdUpdate();
    }

    @Override
    public void onComplete() {
        controller.publishMediaCompleted(MediaType.AUDIO);
        controller.resumeAdUpdate();
    }

    @Override
    public void cleanUp() {
        try {
            // Unlike stop(), this also requires the controller to have a media handler; without
            // one the player is left in place.
            if(controller.getMediaHandler() != null && controller.getAudioPlayer() != null) {
                controller.getAudioPlayer().stop();
                controller.getAudioPlayer().setMediaPlayerListener(null);
                controller.setAudioPlayer(null);
            }
        }catch (Exception e){

        }
    }
}
