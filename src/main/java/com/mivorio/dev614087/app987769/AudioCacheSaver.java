/*
 * Saves one registered index to disk as a foreground IntentService. onStartCommand posts the
 * shared notification before the request is queued. onHandleIntent then serializes the map on the
 * worker thread, under the map's own lock through its writeObject. Finally it broadcasts SAVED or
 * ERROR with only FILENAME attached. write and notification are shared with AudioCacheUpdater,
 * which saves the same way.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground at each start keeps the service running while the write may take time.
        // IntentService stops itself once its queue is empty.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // When no map is registered under the name, getCache's null is written as a serialized
            // null.
            write(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            e.printStackTrace();
            // The error is only logged; the broadcast is how callers learn of it.
            result = "ERROR";
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, the reply carries only FILENAME, not all of the request's
        // extras.
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeObject(cache);
        } finally {
            // Closing in finally releases the file whether writeObject succeeds or throws.
            out.close();
        }
    }

    /** The notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
