/*
 * Package-private flags, all true by default, that code in the same package sets to choose which
 * video controls appear.
 */
package com.bellemex.internal.views.avrpc;

/**
 * Which controls a video view shows. Everything shows until the ad hides it; the controls
 * container hides the controls inside it as well.
 */
public class VideoControlPanel {

    boolean showControlsContainer = true;
    boolean showCloseButton = true;
    boolean showPlayPauseButton = true;
    boolean showVideoTimeLabel = true;
    boolean showBufferingIndicator = true;
    boolean showProgressBar = true;
    boolean showFullscreenButton = true;

}
