/*
 * Holds a file's artist, album and year tags as public mutable fields.
 */
package com.mivorio.dev614087.app987769;

/**
 * The tags of a bundled or remote audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
