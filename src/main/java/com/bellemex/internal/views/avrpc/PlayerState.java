/*
 * Lists the states a media player can be in, from setting up a source through playback to
 * finishing, closing or failing.
 */
package com.bellemex.internal.views.avrpc;

/**
 * The states of a media player, as AvMediaPlayer moves through them and reports them.
 */
public enum PlayerState {
    /**
     * A source is being set up and the player is not prepared yet.
     */
    WAITING,
    BUFFERING,
    PREPARED,
    PLAYING,
    PAUSED,
    /**
     * Must be prepared again before it can play.
     */
    STOPPED,
    /**
     * Played to the end.
     */
    FINISHED,
    /**
     * Closed by the user or the ad; its view is gone.
     */
    CLOSED,
    ERROR
}
