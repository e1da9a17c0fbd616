package com.mivorio.dev614087.app987769;

/**
 * Listener for the tags of a bundled or remote track.
 */
public interface DialogCallback {
    /** trackInfo is null when the tags can't be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
