/*
 * Marks one key as downloaded and saves the index on the IntentService worker thread, in the
 * foreground with the saver's notification. A registered map is changed in place, so the index in
 * memory and the file agree. Without one, the file is read through AudioCacheLoader.read, changed
 * and written back. The reply echoes all extras.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the index AUDIO_CACHE_FILENAME, which is
 * not AudioCacheService's current one, taken from the registry or else from its file, and saves
 * it. SAVED or ERROR carries the request's extras back, autoplay ones included. It is started as
 * a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev614087.app987769.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev614087.app987769.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev614087.app987769.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A map read from the file is not registered, so its changes exist only in the saved
            // file. Its listeners are null, so setStatus notifies no one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            // setPath creates the entry if it is absent. Then setFlag and setStatus follow, so a
            // status listener already sees the entry marked cached.
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The broadcast copies the whole request, so the autoplay extras reach whoever starts
        // playback.
        AudioCacheLoader.broadcast(this, BROADCAST_PREFIX + result, intent);
    }
}
