/*
 * A serializable record of one cached track: whether its file is present, where the file lives,
 * its download or playback status and the saved position.
 */
package com.mivorio.dev614087.app987769;

import java.io.Serializable;

/**
 * The audio cache's record of one track, kept under the track's address.
 */
public class CacheItem implements Serializable {
    /**
     * The number is fixed, so deserialization does not depend on a version number computed from
     * the class's members.
     */
    private static final long serialVersionUID = 1L;

    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * This instance is created once, so every empty() call returns the same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is in the cache. */
    public boolean cached;
    /** The file's name in the cache directory. */
    public String fileName;
    /** The file's full path. */
    public String path;
    public DownloadStatus status = DownloadStatus.NONE;
    /** The saved playback position, in milliseconds. */
    public int progress;

    /** A shared record with nothing cached, for when there is no cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
