/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, an optional
 * asset folder and the ringtone type, and rejects live streams. Otherwise it opens the audio and
 * inserts a media store row flagged for the chosen type. It then copies the bytes into that row
 * and makes it the default for the type. Every path ends in exactly one send call, which
 * broadcasts RINGTONE_SET, or ERROR with a message.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a bundled asset or a remote file as the ringtone, notification sound or alarm: the audio is
 * added to the media store in the public directory for the type and made the default.
 * The outcome is a local broadcast in the default category, RINGTONE_SET or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Actions and the other extras share this prefix; EXTRA_ERROR_MESSAGE uses its own name
     * instead.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app987769.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE; the branches below also treat any value
        // other than alarm or notification as a ringtone for the directory and message.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A stream has no end, so there is nothing to copy.
        if (item.source.isLive()) {
            // The message names the sound kind by the same three-way choice as the directory
            // below.
            send(ERROR, getString(R.string.unable_to_set_live_stream, getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone)));
            return;
        }
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path segment serves as the stored file name, and its extension decides the
            // MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets lie under the playlist folder: folder "music" and URI "a.ogg" give "music/a.ogg".
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openConnection().getInputStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type comes from the extension alone, looked up in the platform's MimeTypeMap:
            // a.ogg gives ogg, and an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Only the flag matching the chosen type is true; the other two are stored as false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store places files in shared storage itself, under the
            // public directory named by the relative path; before it the file's path is given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the public directory when it is missing, before the file's path inside
                // it is stored in DATA.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The bytes are written through the content resolver into the new row, so the URI has
            // its data before it becomes the default.
            copy(in, getContentResolver().openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(RINGTONE_SET, null);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(ERROR, e.getMessage());
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; try-with-resources closes both streams
     * even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Sent with LocalBroadcastManager, so only receivers registered in this process get it. A null
     * message adds no extra.
     */
    private void send(String action, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
