/*
 * Tests the service that saves an audio item and makes it the default ringtone, alarm or
 * notification sound. Each test gets a StubServer on a free port and a local receiver for
 * RINGTONE_SET and ERROR. run calls onHandleIntent directly on the test thread, idles the main
 * looper so the reply broadcast is delivered, and expects exactly one broadcast. assertDefault
 * then follows the new system default to its media row and file to check what was written.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The notification default set before the failing cases, which must still be the default after
     * both of them.
     */
    private static final Uri PREVIOUS = Uri.parse("content://media/internal/audio/media/7");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper; run requires exactly one entry, so a test that calls run twice
     * must clear it in between.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StubServer server;

    @Before
    public void listen() throws IOException {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches a filter only if the filter holds every category the intent has, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the server pick a free port; its address is in server.base.
        server = new StubServer(0);
    }

    @After
    public void stop() {
        // Stops the server so its port and threads do not carry into the next test.
        server.close();
    }

    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly makes the work run synchronously on this thread, so no
        // worker looper has to be idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so the receiver runs only once
        // it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).getAction();
    }

    /** The default for the type is a media row with the flag, whose file in the directory holds the expected bytes. */
    private void assertDefault(int type, String flag, String directory, String title, byte[] expected) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The default must be a row under the external audio media URI, that is, a row the service
        // inserted, not the internal URI set beforehand.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // Column order matters: indexes 0 to 3 below read the file path, title, MIME type and the
        // type's flag.
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, flag};
        try (Cursor row = context.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // For a ringtone the saved file's parent directory must be named "Ringtones", for an
            // alarm "Alarms".
            assertEquals(directory, file.getParentFile().getName());
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
            assertEquals(title, row.getString(1));
            assertEquals("audio/ogg", row.getString(2));
            // The flag column, such as IS_RINGTONE for TYPE_RINGTONE, must be 1 on the inserted
            // row.
            assertEquals(1, row.getInt(3));
        }
    }

    @Test
    public void setsABundledAssetAsRingtone() throws IOException {
        // An ASSET item with folder "Audio545891" makes the service read
        // assets/Audio545891/rain.ogg, the same asset read below as the expected bytes.
        AudioItem rain = new AudioItem("Rain", "rain.ogg", "", AudioItem.Source.ASSET, "", "", "");
        assertEquals(SetRingtoneService.RINGTONE_SET, run(rain, "Audio545891", RingtoneManager.TYPE_RINGTONE));

        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio545891/rain.ogg")) {
            // available() is taken as the asset's full length, and the read is asserted to return
            // that many bytes, so a short read fails instead of comparing a partial prefix.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", "Rain", asset);
    }

    @Test
    public void setsADownloadedRemoteFileAsAlarm() throws IOException {
        // A REMOTE item with an empty folder, downloaded from the stub server.
        AudioItem harbour = new AudioItem("Harbour", server.base + "harbour.ogg", "", AudioItem.Source.REMOTE, "", "", "");
        assertEquals(SetRingtoneService.RINGTONE_SET, run(harbour, "", RingtoneManager.TYPE_ALARM));

        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", "Harbour",
                Files.readAllBytes(new File("stubs/server/harbour.ogg").toPath()));
    }

    @Test
    public void aLiveStreamOrAnUnreachableFileIsAnErrorAndKeepsTheDefault() {
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, PREVIOUS);
        AudioItem live = new AudioItem("Live", server.base + "live", "", AudioItem.Source.STREAM, "", "", "");
        // A STREAM item is refused before anything is saved, with a message naming the sound type
        // asked for.
        assertEquals(SetRingtoneService.ERROR, run(live, "", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("A live stream can't be set as notification sound", broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        broadcasts.clear();
        // After close nothing listens at server.base any more, so the second run's download fails.
        server.close();
        AudioItem gone = new AudioItem("Gone", server.base + "harbour.ogg", "", AudioItem.Source.REMOTE, "", "", "");
        assertEquals(SetRingtoneService.ERROR, run(gone, "", RingtoneManager.TYPE_NOTIFICATION));
        // Only a non-empty message is required here, since the text depends on how the download
        // failed.
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).length() > 0);
        assertEquals(PREVIOUS, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // No insert statements were recorded, so neither failure left a media row behind.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }
}
