/*
 * Drives one media player, and optionally an on-screen video view inside an ad space layout that
 * can be moved into a fullscreen dialog. Callers set options and a source, then call initialize,
 * which creates the player if needed and, when a layout is given, a video view. Settings made
 * before the view or player exists are held in fields, mostly with -1 or null meaning "nothing
 * pending". createVideoView applies the view settings, and the prepared callback applies volume,
 * seek, deferred play and fullscreen. The player reports its state only through
 * MediaPlayerCallbacks, which caches it in state for the play, pause and fullscreen decisions.
 * Activity is forwarded to InstanceEventCallback as event-name/value pairs.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.managers.ModalWindowManager;

import java.util.EnumSet;
import java.util.HashMap;

public class AvController {

    /**
     * Request handed to showFullscreen: setFullscreen sends FULLSCREEN or DEFAULT, and the expand
     * button sends UNDEFINDED, which toggles between the two.
     */
    private enum FullscreenState {
        UNDEFINDED, FULLSCREEN, DEFAULT
    }

    private static final String TAG = "AVPlayer";

    /**
     * Size given to initialize; toggleVideoViewVisibility reapplies it whenever the view is shown
     * outside fullscreen.
     */
    private int videoWidth;
    private int videoHeight;

    private String source;
    /**
     * Last progress reported by onProgressChanged; getCurrentTime returns this cached value rather
     * than asking the player.
     */
    private float currentTime;
    /**
     * Frame held while no view exists; createVideoView applies it and then sets it back to null.
     */
    HashMap<String, Number> frameMap;
    VideoControlPanel videoControlPanel;
    private String title;
    /**
     * -1 means no delay is pending; createVideoView applies a pending value once and resets it so
     * later views do not get it again.
     */
    private int closableDelay;
    private String providerIconSource;
    /**
     * Pending volume, -1 for none; onPrepared applies it and resets it to -1, and getMediaVolume
     * returns this field.
     */
    private float volume;
    /**
     * Pending seek position, -1 for none; cast to int when applied, so 12.7 seeks to 12.
     */
    private float shouldSeekTo;
    private boolean showControls;
    private boolean showProviderTitle;
    private boolean showProviderIcon;
    /**
     * States from which play() starts the player at once; from any other state, including a null
     * state before the first callback, play() only sets playWhenPrepared.
     */
    EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED, PlayerState.PAUSED,
            PlayerState.FINISHED, PlayerState.CLOSED);
    private InstanceEventCallback eventCallback;
    private boolean fullscreenWhenReady;
    /**
     * True between adSpacePaused and adSpaceResumed; while set, surfaceCreated neither stores nor
     * attaches the new surface.
     */
    private boolean adspacePaused;
    /**
     * Set when the ad space pauses during PLAYING; cleared either by adSpaceResumed when it
     * restarts playback or by onPrepared.
     */
    private boolean wasPlayingWhenGoingToBackground;
    /**
     * Tells onDialogClose that closeVideoView dismissed the dialog, so the view is not put back
     * into the ad space and fullscreen is requested again instead.
     */
    private boolean closeCalledInFullscreenMode;
    /**
     * Records whether playback was running when a fullscreen switch paused it; onPrepared consumes
     * it as one of its reasons to play.
     */
    private boolean playAfterFullscreenSwitch;
    /**
     * True from surfaceCreated until surfaceDestroyed; adSpaceResumed and onPause both check it.
     */
    private boolean surfaceActive;
    /**
     * Deferred play request, consumed and cleared by onPrepared.
     */
    private boolean playWhenPrepared;
    private boolean inFullscreen;
    /**
     * Cached copy of the player state, written only by onPlayerStateChanged; null until the first
     * callback.
     */
    private PlayerState state;
    /**
     * Non-null only while a fullscreen dialog created by setVideoModeFullscreen is open;
     * setVideoModeDefault cancels it and clears it.
     */
    private Dialog dialog;
    private Context context;
    private AvMediaPlayer avMediaPlayer;
    private MediaPlayerCallbacks serviceCallback;
    private Surface surface;
    private WsVideoView videoView;
    private RelativeLayout adspaceLayout;
    private AvPlayerStateHandler avPlayerStateHandler;
    private VideoViewListener videoViewListener;

    /**
     * Only sets defaults and creates the callback object and the control panel; the player and the
     * view are created later by initialize.
     */
    public AvController(InstanceEventCallback eventCallback) {
        this.closableDelay = -1;
        this.volume = -1;
        this.shouldSeekTo = -1;
        this.showControls = true;
        this.showProviderTitle = true;
        this.showProviderIcon = true;
        this.currentTime = 0;
        this.fullscreenWhenReady = false;
        this.adspacePaused = false;
        this.wasPlayingWhenGoingToBackground = false;
        this.closeCalledInFullscreenMode = false;
        this.playAfterFullscreenSwitch = false;
        this.surfaceActive = false;
        this.playWhenPrepared = false;
        this.inFullscreen = false;
        this.serviceCallback = new MediaPlayerCallbacks();
        this.eventCallback = eventCallback;
        this.videoControlPanel = new VideoControlPanel();
    }

    /**
     * Reuses an existing player. Both branches start the player with the current source, so
     * setSource must be called first. A view is built only when a layout is given and no view
     * exists, and without one the controller runs audio-only.
     */
    public void initialize(Context context, RelativeLayout adspaceLayout, int videoHeight,
            int videoWidth) {
        // close() has already removed this view and marked the player CLOSED, so the reference is
        // dropped and the branch below builds a fresh view.
        if (state != null && state == PlayerState.CLOSED && videoView != null) {
            videoView = null;
        }
        this.context = context;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        if (avMediaPlayer == null) {
            avMediaPlayer = new AvMediaPlayer(context);
        }
        if (adspaceLayout != null && videoView == null) {
            this.adspaceLayout = adspaceLayout;
            createVideoView(videoHeight, videoWidth);
            avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
        } else {
            avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
        }

    }

    /**
     * Replaces any current view. Pending title, delay, icon, visibility flags and frame are then
     * applied to the new one. The view is not added to the layout here; toggleVideoViewVisibility
     * or play attaches it.
     */
    private WsVideoView createVideoView(int expectedVideoHeight, int expectedVideoWidth) {
        // Must come before closeVideoView, which leaves fullscreen and clears inFullscreen; this
        // way the next play() restores fullscreen.
        if (inFullscreen) {
            fullscreenWhenReady = true;
        }
        closeVideoView();
        videoView = new WsVideoView(context, expectedVideoHeight, expectedVideoWidth);
        videoView.setVideoControlPanel(videoControlPanel);
        if (title != null) {
            videoView.setTitle(title);
        }
        videoViewListener = new VideoViewListener();
        videoView.setListener(videoViewListener);
        if (closableDelay != -1) {
            videoView.setClosableDelay(closableDelay);
            closableDelay = -1;
        }
        if (providerIconSource != null) {
            videoView.setProvicerIcon(providerIconSource);
        }

        videoView.setMediaPlayer(avMediaPlayer);
        videoView.setVideoHeight(expectedVideoHeight);

        videoView.initiate();
        // Visibility asked for before the view existed.
        if (!showControls) {
            videoView.toggleControlsVisiblity(false);
        }
        videoView.showProviderText(showProviderTitle);
        videoView.showProviderIcon(showProviderIcon);

        // The view starts out as buffering until onPrepared or onBufferingEnded clears it.
        videoView.setBuffering(true);

        // MATCH_PARENT is overwritten at once by the exact pixel size requested in initialize.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.height = expectedVideoHeight;
        params.width = expectedVideoWidth;

        videoView.setLayoutParams(params);

        // Uses the current fullscreen flag and then clears the pending frame, so getVideoFrame
        // returns null afterwards.
        if (frameMap != null) {
            videoView.updateFrameSize(frameMap, inFullscreen);
            frameMap = null;
        }

        return videoView;
    }

    public WsVideoView getVideoView() {
        return videoView;
    }

    /**
     * The player is paused only when the cached state is PLAYING, while the view is paused in
     * every case.
     */
    public void pause() {
        if (avMediaPlayer != null && state == PlayerState.PLAYING) {
            avMediaPlayer.pause();
        }
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Detaches the display from the player only while a surface exists; surfaceCreated attaches
     * the next surface again.
     */
    public void onPause() {
        if (avMediaPlayer != null && surfaceActive) {
            avMediaPlayer.clearDisplay();
        }
    }

    /**
     * Resumes only from PAUSED, only what adSpacePaused found playing, and only with an active
     * surface or in audio-only mode.
     */
    public void adSpaceResumed() {
        adspacePaused = false;
        // Resumes only from PAUSED, and only when a surface exists or no view exists.
        if ((surfaceActive || videoView == null) && state == PlayerState.PAUSED && wasPlayingWhenGoingToBackground) {
            wasPlayingWhenGoingToBackground = false;
            play();

        }
    }

    /**
     * The playing check must come before pause(), because the state changes once the player
     * reports the pause.
     */
    public void adSpacePaused() {
        adspacePaused = true;
        if (state != null && state == PlayerState.PLAYING) {
            wasPlayingWhenGoingToBackground = true;
        }
        pause();
    }

    /**
     * Returns the pending deferred-play flag, which is true between a deferred play() and the next
     * onPrepared.
     */
    public boolean getFlagForAutoplay() {
        return playWhenPrepared;
    }

    /**
     * Rewinds to 0 and drops any pending seek; the view and the cached state are left as they are.
     */
    public void stop() {
        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
            avMediaPlayer.setCurrentTime(0);
        }
        shouldSeekTo = -1;
    }

    /**
     * Removes the view, rewinds and drops any pending seek, then marks the player CLOSED so the
     * next initialize builds a new view.
     */
    public void close() {
        closeVideoView();
        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
            avMediaPlayer.setCurrentTime(0);
        }
        shouldSeekTo = -1;
        if (avMediaPlayer != null) {
            avMediaPlayer.setState(PlayerState.CLOSED);
        }
    }

    /**
     * Releases the player and nulls it, which turns the player calls in other methods into no-ops;
     * a later initialize creates a new player.
     */
    public void destruct() {
        if (avMediaPlayer != null) {
            avMediaPlayer.stop();
            avMediaPlayer.onDestroy();
            avMediaPlayer = null;
        }
        closeVideoView();
    }

    /**
     * In fullscreen the view is inside the dialog, so the dialog is dismissed and the flag stops
     * onDialogClose from re-adding the view. Otherwise the view is removed from the ad space
     * layout if it is a child of it.
     */
    private void closeVideoView() {
        if (videoView != null) {
            videoView.stop();
            if (dialog != null) {
                closeCalledInFullscreenMode = true;
                setVideoModeDefault();
            } else {
                try {
                    if (adspaceLayout == null || videoView == null) {
                        return;
                    }
                    int i = adspaceLayout.indexOfChild(videoView);
                    // indexOfChild returns -1 when the view is not a child of the layout, and in
                    // that case nothing is removed.
                    if (i != -1) {
                        adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignored in ERROR. In STOPPED the view is put back into the layout. If the cached state is in
     * playableState the player starts; otherwise playWhenPrepared is set and onPrepared calls
     * play() again. Example: play() before any state callback finds a null state and defers.
     */
    public void play() {
        if (state == PlayerState.ERROR) {
            return;
        }
        if (state == PlayerState.STOPPED && adspaceLayout != null && videoView != null) {
            // Android's addView rejects a child that already has a parent, so the view is detached
            // first.
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent != null) {
                parent.removeView(videoView);
            }
            adspaceLayout.addView(videoView);

        }
        if (videoView != null) {

            toggleVideoViewVisibility(true);
        }
        if (avMediaPlayer != null && playableState.contains(state)) {
            avMediaPlayer.start();
            // With no surface yet, surfaceCreated performs the view's play step once the state is
            // PLAYING.
            if (videoView != null && surface != null) {
                videoView.play();
            }

            // Fullscreen deferred by createVideoView, showFullscreen or onDialogClose is requested
            // now; the flag is cleared after the call.
            if (fullscreenWhenReady) {
                setFullscreen(true);
                fullscreenWhenReady = false;
            }
        } else {
            playWhenPrepared = true;
        }

    }

    /**
     * Asks the player directly instead of using the cached state field, and returns null after
     * destruct.
     */
    public PlayerState getPlayerState() {
        if (avMediaPlayer != null) {
            return avMediaPlayer.getPlayerState();
        } else {
            return null;
        }
    }

    /**
     * Reports VIDEO whenever a view exists, and AUDIO otherwise.
     */
    private MediaType getMediaType() {
        if (videoView != null) {
            return MediaType.VIDEO;
        } else {
            return MediaType.AUDIO;
        }

    }

    /**
     * Only the true case does any work. It attaches a detached view and freezes the layout height,
     * then shows the view. Outside fullscreen it also restores the initialize size. It needs both
     * the view and the layout to be non-null.
     */
    private void toggleVideoViewVisibility(boolean shouldBeVisible) {
        if (shouldBeVisible) {
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent == null) {
                adspaceLayout.addView(videoView);
                lockAdspaceHeight();
            }
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoHeightMatchParent(inFullscreen);
            if (!inFullscreen) {
                videoView.updateVideoSize(videoWidth, videoHeight);
            }
            videoView.requestLayout();
        }
    }

    /**
     * Pins the layout to its current measured height so that adding the view cannot resize the ad
     * space; for example, a layout laid out at 250 px keeps height 250. Before the first layout
     * pass getHeight is 0.
     */
    private void lockAdspaceHeight() {
        ViewGroup.LayoutParams params = adspaceLayout.getLayoutParams();

        params.height = adspaceLayout.getHeight();
        adspaceLayout.setLayoutParams(params);
    }

    /**
     * Fullscreen can only change in PLAYING, PAUSED or FINISHED. FULLSCREEN outside those states,
     * or when already fullscreen, sets fullscreenWhenReady. DEFAULT does nothing outside them.
     * UNDEFINDED enters fullscreen when it is allowed and otherwise goes to default; for example,
     * an expand tap while PREPARED just clears inFullscreen.
     */
    private void showFullscreen(FullscreenState show) {
        switch (show) {
            case FULLSCREEN:
                if (!inFullscreen
                        && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeFullscreen();
                } else {
                    fullscreenWhenReady = true;
                }
                break;
            case DEFAULT:
                if (inFullscreen
                        && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeDefault();
                }
                break;
            case UNDEFINDED:
                if (!inFullscreen
                        && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeFullscreen();
                } else {
                    setVideoModeDefault();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only clears the flag and cancels the dialog; moving the view back into the ad space happens
     * in the dialog's onDialogClose callback.
     */
    private void setVideoModeDefault() {

        inFullscreen = false;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

    }

    /**
     * The view can have only one parent, so it is removed from the ad space before the dialog that
     * holds it is shown. The display is detached and playback paused first, and the playing flag
     * lets onPrepared resume. The modal manager is told last.
     */
    private void setVideoModeFullscreen() {

        inFullscreen = true;
        dialog = new FullScreenDialog(context, videoView, true, videoViewListener, this,
                new FullScreenDialog.DialogCallback() {

                    @Override
                    public void onDialogClose(boolean shouldPauseAllPlayers) {
                        inFullscreen = false;

                        ModalWindowManager.getInstance().onModalDismissed();

                        ViewGroup parent = (ViewGroup) videoView.getParent();
                        if (avMediaPlayer != null) {
                            avMediaPlayer.clearDisplay();
                        }

                        // Read before the pause below, because the pause changes the state through
                        // the callback.
                        playAfterFullscreenSwitch = state == PlayerState.PLAYING;
                        if (avMediaPlayer != null) {
                            avMediaPlayer.pause();
                        }
                        try {
                            parent.removeViewAt(parent.indexOfChild(videoView));
                        } catch (Exception e) {
                        }

                        if (closeCalledInFullscreenMode) {
                            closeCalledInFullscreenMode = false;
                            fullscreenWhenReady = true;
                        } else {
                            adspaceLayout.addView(videoView);

                            videoView.initiate();
                            eventCallback.onEvent("fullscreen", false);
                        }
                        videoView.setFullscreenStatus(false);
                        videoView.setContainerStandardSize();
                    }

                    @Override
                    public void onDialogCreated() {

                        eventCallback.onEvent("fullscreen", true);
                        videoView.setFullscreenStatus(true);
                        videoView.setContainerFullscreen();
                    }
                });

        if (avMediaPlayer != null) {
            avMediaPlayer.clearDisplay();
        }

        // Captured before pausing, for the same reason as in onDialogClose; onPrepared consumes
        // it.
        playAfterFullscreenSwitch = state == PlayerState.PLAYING;
        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
        }
        adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));

        dialog.show();

        ModalWindowManager.getInstance().onModalPresenting();
    }

    /**
     * Only stores the source, and initialize passes it to the player. If the source changes during
     * PLAYING, playWhenPrepared makes playback continue once the player is prepared again.
     */
    public void setSource(String source) {
        if (source != null) {

            if (state == PlayerState.PLAYING) {
                playWhenPrepared = true;
            }

            this.source = source;
        } else {
            throw new IllegalArgumentException("Source cannot be null!");
        }
    }

    public String getSource() {
        return source;
    }

    /**
     * Seeks at once only in PREPARED, PLAYING or PAUSED with a player present; otherwise the value
     * is kept for onPrepared. Zero is accepted, negatives throw, and fractions are truncated by
     * the int cast.
     */
    public void setCurrentTime(float value) {
        if (value >= 0) {
            if (avMediaPlayer != null) {
                if (state == PlayerState.PREPARED || state == PlayerState.PLAYING
                        || state == PlayerState.PAUSED) {
                    avMediaPlayer.setCurrentTime((int) value);
                } else {
                    shouldSeekTo = value;
                }
            } else {
                shouldSeekTo = value;
            }
        } else {
            throw new IllegalArgumentException("Current time can't be less than zero");
        }
    }

    public Number getCurrentTime() {
        return currentTime;
    }

    /**
     * Applied to the view now, or kept until createVideoView builds one.
     */
    public void setVideoFrame(HashMap<String, Number> frame) {
        Log.e("Video frame updated", "Frame updated");
        if (videoView != null) {
            videoView.updateFrameSize(frame, inFullscreen);
        } else {
            this.frameMap = frame;
        }

    }

    public HashMap<String, Number> getVideoFrame() {
        return frameMap;
    }

    /**
     * Stored as well as applied, so createVideoView hides the controls on views built later.
     */
    public void controlsVisibility(boolean value) {
        showControls = value;
        if (videoView != null) {
            videoView.toggleControlsVisiblity(value);
        }
    }

    public boolean getControlsVisibility() {
        return showControls;
    }

    /**
     * The panel object is shared with every view through setVideoControlPanel. Each setter below
     * changes one flag and then asks the existing view to read it again.
     */
    public void setControlsContainer(boolean visible) {
        videoControlPanel.showControlsContainer = visible;
        if (videoView != null) {
            videoView.manageControlsContainerVisibility();
        }
    }

    public boolean getControlsContainer() {
        return videoControlPanel.showControlsContainer;
    }

    public void showCloseButton(boolean show) {
        videoControlPanel.showCloseButton = show;
        if (videoView != null) {
            videoView.manageCloseButtonVisibiliy();
        }
    }

    public boolean getCloseButton() {
        return videoControlPanel.showCloseButton;
    }

    public void setPlayPauseButton(boolean visible) {
        videoControlPanel.showPlayPauseButton = visible;
        if (videoView != null) {
            videoView.managePlayPauseButtonVisibility();
        }
    }

    public boolean getPlayPauseButton() {
        return videoControlPanel.showPlayPauseButton;
    }

    public boolean getPlayPauseButtonVisibility() {
        return videoControlPanel.showPlayPauseButton;
    }

    public void setVideoTimeLabel(boolean visible) {
        videoControlPanel.showVideoTimeLabel = visible;
        if (videoView != null) {
            videoView.manageVideoTimeLabelVisibility();
        }
    }

    public boolean getVideoTimeLabel() {
        return videoControlPanel.showVideoTimeLabel;
    }

    public boolean isVideoTimeLabelVisible() {
        return videoControlPanel.showVideoTimeLabel;
    }

    public void setBufferingIndicator(boolean visible) {
        videoControlPanel.showBufferingIndicator = visible;
        if (videoView != null) {
            videoView.manageBufferingIndicatorVisibility();
        }
    }

    public boolean isBufferingIndicatorVisible() {
        return videoControlPanel.showBufferingIndicator;
    }

    public void setProgressBar(boolean visible) {
        videoControlPanel.showProgressBar = visible;
        if (videoView != null) {
            videoView.manageProgressBarVisibility();
        }
    }

    public boolean isProgressBarVisible() {
        return videoControlPanel.showProgressBar;
    }

    /**
     * Stored so that createVideoView applies it to future views.
     */
    public void showProviderTitle(boolean value) {
        showProviderTitle = value;
        if (videoView != null) {
            videoView.showProviderText(value);
        }
    }


    public void showProviderIcon(boolean value) {
        showProviderIcon = value;
        if (videoView != null) {
            videoView.showProviderIcon(value);
        }
    }

    public void setFullscreenButton(boolean visible) {
        videoControlPanel.showFullscreenButton = visible;
        if (videoView != null) {
            videoView.manageFullscreenButtonVisibility();
        }
    }

    public boolean getFullscreenButton() {
        return videoControlPanel.showFullscreenButton;
    }

    /**
     * Maps the boolean onto FULLSCREEN or DEFAULT, both subject to the state rules in
     * showFullscreen.
     */
    public void setFullscreen(boolean showFullScreen) {
        if (showFullScreen) {
            this.showFullscreen(FullscreenState.FULLSCREEN);
        } else {
            this.showFullscreen(FullscreenState.DEFAULT);
        }

    }

    public boolean getFullscreen() {
        return inFullscreen;
    }

    /**
     * Kept for views created later; a null value throws.
     */
    public void setProvicerIcon(String value) {
        if (value != null) {
            providerIconSource = value;
            if (videoView != null) {
                videoView.setProvicerIcon(value);
            }
        } else {
            throw new IllegalArgumentException("Source cannot be null!");
        }
    }

    public String getProvicerIcon() {
        return providerIconSource;
    }

    /**
     * Accepts 0 to 1 inclusive, so 0.5 passes and 1.2 throws. The volume is set at once when a
     * player exists, and otherwise held until onPrepared.
     */
    public void setMediaVolume(float value) {
        if (!(value < 0) && !(value > 1)) {
            if (avMediaPlayer != null) {
                avMediaPlayer.setVolume(value);
            } else {
                volume = value;
            }
        } else {
            throw new IllegalArgumentException("Volume value has to be between 0 and 1");
        }
    }

    public float getMediaVolume() {
        return volume;
    }

    /**
     * Applied at once to an existing view, and otherwise held for createVideoView;
     * getClosableDelay returns the pending value, or -1.
     */
    public void setClosableDelay(int value) {
        if (videoView != null) {
            videoView.setClosableDelay(value);
        } else {
            closableDelay = value;
        }
    }

    public int getClosableDelay() {
        return closableDelay;
    }

    public void setTitle(String value) {
        if (value != null) {
            title = value;
            if (videoView != null) {
                videoView.setTitle(value);
            }

        } else {
            throw new IllegalArgumentException("Title cannot be null!");
        }
    }

    public String getTitle() {
        return title;
    }

    public void setAvListener(AvPlayerStateHandler listener) {
        avPlayerStateHandler = listener;
    }

    /**
     * Only requests a deferred play, which onPrepared performs.
     */
    public void adSpaceActivityResumed() {
        playWhenPrepared = true;
    }

    /**
     * Receives surface, control and touch callbacks from the video view and turns them into player
     * actions and events.
     */
    private class VideoViewListener implements WsVideoView.VideoViewCallbacks {

        @Override
        public void surfaceCreated(Surface surface) {
            surfaceActive = true;
            if (!adspacePaused) {
                if (!playWhenPrepared) {
                    toggleVideoViewVisibility(false);
                } else {
                    toggleVideoViewVisibility(true);
                }
                AvController.this.surface = surface;
                if (state == PlayerState.PLAYING) {
                    if (videoView != null) {
                        videoView.updatePlayerState(state);
                        videoView.play();
                        videoView.animateHideControlls();
                    }
                }
                if (avMediaPlayer != null && !adspacePaused) {
                    avMediaPlayer.setSurface(surface);
                }
            }
        }

        @Override
        public void playClicked() {
            if (avMediaPlayer != null) {
                avMediaPlayer.start();
            }
            if (videoView != null) {
                videoView.userInitiatedPlay();
            }
        }

        @Override
        public void pauseClicked() {
            pause();
        }

        @Override
        public void closeClicked() {
            close();
            eventCallback.onEvent("state", PlayerState.CLOSED);
        }

        @Override
        public void providerIconClicked() {
            eventCallback.onEvent("iconTap", null);
        }

        @Override
        public void expandButtonClicked() {
            showFullscreen(FullscreenState.UNDEFINDED);
        }

        @Override
        public void videoTouched(float x, float y) {
            HashMap<String, Float> coordinatesMap = new HashMap<String, Float>();
            coordinatesMap.put("x", x);
            coordinatesMap.put("y", y);
            eventCallback.onEvent("videoTap", coordinatesMap);
        }

        @Override
        public void surfaceDestroyed(SurfaceTexture surface) {
            if (avMediaPlayer != null) {
                avMediaPlayer.clearDisplay();
            }
            surfaceActive = false;
        }

    }

    /**
     * Receives player events, updates the cached state and the view, and forwards events to the
     * instance callback.
     */
    private class MediaPlayerCallbacks implements AvMediaPlayer.WsVideoPlayerCallback {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (videoView != null) {
                videoView.onServicePrepared(mp);
                videoView.setBuffering(false);
            }
            if (volume != -1) {
                avMediaPlayer.setVolume(volume);
                volume = -1;
            }
            if (shouldSeekTo != -1) {
                avMediaPlayer.setCurrentTime((int) shouldSeekTo);
                shouldSeekTo = -1;
            }

            boolean shouldPlay = false;
            if (playAfterFullscreenSwitch) {
                shouldPlay = true;
                playAfterFullscreenSwitch = false;
            }

            if (playWhenPrepared) {
                shouldPlay = true;
                playWhenPrepared = false;
            }

            if (wasPlayingWhenGoingToBackground) {
                shouldPlay = true;
                wasPlayingWhenGoingToBackground = false;
            }

            if (shouldPlay) {
                play();
                shouldPlay = false;
            }

            // Covers the case where play() was not called or left the flag set; the flag is
            // cleared before setFullscreen runs.
            if (fullscreenWhenReady) {
                fullscreenWhenReady = false;
                setFullscreen(true);
            }

            eventCallback.onEvent("duration", avMediaPlayer.getDuration());
        }

        @Override
        public void onProgressChanged(double progress) {
            // Cached for getCurrentTime before the event is reported.
            currentTime = (float) progress;

            eventCallback.onEvent("currentTime", (float) progress);
            if (videoView != null) {
                videoView.onProgressChanged(progress);
            }
        }

        @Override
        public void onInitiated(MediaPlayer mp) {
            if (videoView != null) {
                videoView.onServiceInitiated(mp);
            }
        }

        @Override
        public void onPlayerStateChanged(PlayerState state) {
            if (state != PlayerState.PREPARED) {
                eventCallback.onEvent("state", state.toString());
            }
            AvController.this.state = state;
            if (videoView != null)
                videoView.updatePlayerState(state);
        }

        @Override
        public void onReadyStateChanged(ReadyState state) {
            eventCallback.onEvent("readyState", state.toString());
        }

        @Override
        public void onMediaError(int what, int extra) {
            inFullscreen = false;
            setVideoModeDefault();
            HashMap<String, Object> errorMap = new HashMap<String, Object>();
            errorMap.put("domain", 20);
            errorMap.put("code", what);
            errorMap.put("name", "Media error");
            errorMap.put("message", "Extra code: " + extra);
            eventCallback.onEvent("error", errorMap);
        }

        @Override
        public void onMediaStarting() {
            if (avPlayerStateHandler != null) {

                avPlayerStateHandler.onMediaStarting(getMediaType());
            }
        }

        @Override
        public void onMediaCompleted() {
            if (avPlayerStateHandler != null) {
                avPlayerStateHandler.onMediaCompleted(getMediaType());
            }
            if (videoView != null) {
                videoView.updatePlayerState(PlayerState.FINISHED);
                videoView.updateVideoViewOnMediaCompleted();
            }
        }

        @Override
        public void onMediaStopped() {
            if (avPlayerStateHandler != null) {
                avPlayerStateHandler.onMediaStopped(getMediaType());
            }
        }

        @Override
        public void onBufferingStarted() {
            if (videoView != null) {
                videoView.setBuffering(true);
            }
        }

        @Override
        public void onBufferingEnded() {
            if (videoView != null) {
                videoView.setBuffering(false);
            }
        }

        @Override
        public void onMetaDataAvailable(HashMap<String, Object> metadata) {
            eventCallback.onEvent("metadata", metadata);
            serviceCallback.onReadyStateChanged(ReadyState.METADATA);
        }
    }

    /**
     * Event names sent are fullscreen, state, iconTap, videoTap, duration, currentTime,
     * readyState, error and metadata, and the type of data varies by event.
     */
    public static interface InstanceEventCallback {
        void onEvent(String eventName, Object data);
    }

    /**
     * Returns the same panel instance the views hold, so changes made through it are seen by the
     * view but skip the refresh calls that the setters above make.
     */
    public VideoControlPanel getVideoControlPanel() {
        return videoControlPanel;
    }

}
