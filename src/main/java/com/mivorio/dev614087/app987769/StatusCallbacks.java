/*
 * Groups the StatusListener callback, which receives a cache key together with its new download
 * status.
 */
package com.mivorio.dev614087.app987769;

/**
 * Listeners for the download status of cached tracks.
 */
public interface StatusCallbacks {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
