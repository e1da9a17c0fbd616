/*
 * Holds playback choices as static lookups; getPlayerType ignores the context and always returns
 * PlayerType.STREAM.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are streamed by MediaPlayer; there is no other player type to choose. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
