/*
 * Base class for ad media handlers. Subclasses implement the playback controls, while this class
 * holds the current media source and the shared error handling. As the player listener, onError
 * publishes a MediaException and then either notifies the splash dialog or resumes ad updates.
 */
package com.bellemex.adspace.handlers;

import android.media.MediaPlayer;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.exception.MediaException;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;

public abstract class AdMediaHandler implements AdMediaPlayerListener{

    protected String mediaSrc;
    private AdSpaceController adSpaceController;

    public AdMediaHandler(AdSpaceController controller) {
        this.adSpaceController = controller;
    }

    public abstract void play(String mediaSrc);

    public abstract void pause(String mediaSrc);

    public abstract void resume(String mediaSrc);

    public abstract void stop();

    public abstract boolean isPlaying();

    public abstract boolean isBuffering();

    public abstract void cleanUp();

    public String getMediaSrc() {
        return mediaSrc;
    }

    @Override
    public void onError(int what, int extra) {
        String errorMessage = "";
        // The message is chosen from extra, not from what; any other code, including 0, leaves the
        // message empty.
        switch (extra){
            case MediaPlayer.MEDIA_ERROR_IO:
                errorMessage = "File or network related operation error.";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMessage = "Operation timed out.";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMessage = "Bitstream is malformed.";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMessage = "Bitstream is not supported.";
                break;
            default:

                break;
        }
        adSpaceController.publishErrorRaised(new MediaException(errorMessage));
        // Splash ads hand the error to the splash dialog instead of resuming ad updates.
        if(adSpaceController.isSplashAd()){
            adSpaceController.notifyMediaErrorToSplashDialog();
        }else {
            adSpaceController.resumeAdUpdate();
        }
    }
}
