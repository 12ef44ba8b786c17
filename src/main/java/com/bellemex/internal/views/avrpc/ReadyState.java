package com.bellemex.internal.views.avrpc;

/**
 * The states the Media Element can be in.
 */
public enum ReadyState {
    /**
     * No information is available about the media resource.
     */
    NOTHING(0),
    /**
     * Enough of the resource has been obtained that the duration of the resource is available.
     * In the case of a video Media Element, the dimensions of the video are also available.
     * No media data is available for the immediate current playback position.
     */
    METADATA(1),
    /**
     * Data for the immediate current playback position is available,
     * but either not enough data is available that the user agent could successfully advance
     * the current playback position directly to the next position, or the end of the media
     * resource has been reached.
     */
    SOMETHING(2),
    /**
     * Data for the immediate current playback position is available, as well as enough data for the user agent
     * to advance the current playback position to the next frame in at least one of the
     * active playback tracks. In the case of a video Media Element, the video dimensions
     * are also available.
     */
    EVERYTHING(3);

    /**
     * The level runs 0 to 3 in declaration order; a higher value means more media data is
     * available.
     */
    private int intValue;

    ReadyState(int value) {
        this.intValue = value;
    }

    /**
     * This yields the number, not the constant name; for example, METADATA gives "1". Code that
     * needs the name must use name().
     */
    @Override
    public String toString() {
        return intValue+"";
    }
}
