/*
 * Groups the listener for a live stream server's status check, which gets either the parsed status
 * or an error code.
 */
package com.mivorio.dev614087.app987769;

/**
 * Listeners for the status of a live stream's server.
 */
public interface Callbacks {
    interface FetchCallback {
        void onTrackLoaded(LoadResult result);

        /** errorText is the stream's address; -1 when the server can't be reached, -3 when its page can't be read. */
        void onTrackLoadError(String errorText, int errorCode);
    }
}
