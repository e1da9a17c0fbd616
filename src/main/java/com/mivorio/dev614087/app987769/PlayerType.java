/*
 * Playback kinds for AudioService; reordering the constants changes what a sent ordinal means.
 */
package com.mivorio.dev614087.app987769;

/**
 * How AudioService plays a track. Its ordinal is sent as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
