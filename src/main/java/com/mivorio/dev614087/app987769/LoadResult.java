/*
 * A plain holder for a stream server's parsed listener counts, bitrate and current song, with a
 * shared empty instance that stands for no data.
 */
package com.mivorio.dev614087.app987769;

/**
 * The status of a live stream's server: the seven fields of a SHOUTcast status line.
 */
public class LoadResult {
    /**
     * This instance is built once, so empty() always hands back the same object.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** 0 when the stream is offline, anything else when it is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The shared result that stands for no data. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song on the air; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String title) {
        // Null becomes an empty string, which keeps getSongTitle() from returning null.
        songTitle = title == null ? "" : title;
    }
}
