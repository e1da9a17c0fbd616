/*
 * Handles one request at a time on the IntentService worker thread. It deserializes the index
 * named by the FILENAME extra, registers it, and then broadcasts exactly one outcome action.
 * Because the reply copies all of the request's extras, a listener can match it to its request.
 * AudioCacheUpdater reuses read and broadcast when no index is registered under its file name.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a saved AudioCacheMap from the app's private file FILENAME and registers it with
 * AudioCacheService.putCache before it broadcasts LOADED. FILE_NOT_FOUND and ERROR report the
 * other outcomes; each broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCache is reached only when read returns, so a failed read leaves any registered
            // index in place.
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file gets its own outcome and is not logged, unlike the other failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result action is built as the prefix plus LOADED, FILE_NOT_FOUND or ERROR.
        broadcast(this, BROADCAST_PREFIX + result, intent);
    }

    /** Broadcasts action locally, in the default category, with the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closing in finally releases the file whether readObject returns or throws.
            in.close();
        }
    }
}
