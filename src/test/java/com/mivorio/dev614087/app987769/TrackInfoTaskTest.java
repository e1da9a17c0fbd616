/*
 * Tests the background tasks that read a stream server's status and the tags of audio files. This
 * class is the callback for every task, so each callback, errors included, is appended in order to
 * calls. Each test gets its own StubServer on a free port, and finish waits for a task's
 * background work and then idles the main looper so the results it posted reach the callbacks
 * before the asserts.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements Callbacks.FetchCallback, DialogCallback {
    /**
     * Errors are stored as "text code" strings so a whole run of results and errors can be
     * compared as one list.
     */
    private final List<Object> calls = new ArrayList<>();
    private StubServer server;

    @Before
    public void serve() throws IOException {
        server = new StubServer(0);
    }

    @After
    public void stop() {
        server.close();
    }

    @Override
    public void onTrackLoaded(LoadResult result) {
        calls.add(result);
    }

    @Override
    public void onTrackLoadError(String errorText, int errorCode) {
        calls.add(errorText + " " + errorCode);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        calls.add(trackInfo);
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The ten-second limit turns a hung request into a TimeoutException instead of a stuck
        // test.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        finish(new ShoutcastInfoTask(this).execute(server.base + "live"));
        assertEquals(1, calls.size());
        LoadResult result = (LoadResult) calls.get(0);
        // The six numbers are compared in the order current, online, peak, max, unique listeners
        // and bitrate, as boxed Integers.
        assertEquals(Arrays.asList(3, 1, 12, 100, 9, 128), Arrays.asList(result.currentListeners, result.online,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Mivorio Live - Evening, Quietly", result.getSongTitle());
    }

    @Test
    public void failuresAreReportedWithTheStreamAddressThenTheEmptyResult() throws Exception {
        String live = server.base + "live";
        // First run: a null status page makes the server answer 404, which the expected list pairs
        // with code -1.
        server.statusPage = null;
        finish(new ShoutcastInfoTask(this).execute(live));
        // Second run: a page with too few fields, which the expected list pairs with code -3.
        server.statusPage = "<html><body>1,1,busy</body></html>".getBytes("UTF-8");
        finish(new ShoutcastInfoTask(this).execute(live));
        // Third run: nothing listens any more, which also gives -1.
        server.close();
        finish(new ShoutcastInfoTask(this).execute(live));
        // Each failure gives two calls, the error with the stream address and then the empty
        // result, so three failures give six entries.
        assertEquals(Arrays.asList(live + " -1", LoadResult.empty(), live + " -3", LoadResult.empty(),
                live + " -1", LoadResult.empty()), calls);
    }

    @Test
    public void readsTheTagsOfBundledAndRemoteFiles() throws Exception {
        Host.giveMediaInfo();
        Host.giveTags(server.base + "harbour.ogg");
        Host.giveTags(server.base + "missing.ogg");
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio545891/morning.ogg");
        finish(new AssetMetadataTask(this).execute(fd));
        finish(new RemoteTrackInfoTask(this).execute(server.base + "harbour.ogg"));
        // missing.ogg is answered 404, so this task passes a null TrackInfo.
        finish(new RemoteTrackInfoTask(this).execute(server.base + "missing.ogg"));

        TrackInfo morning = (TrackInfo) calls.get(0);
        TrackInfo harbour = (TrackInfo) calls.get(1);
        assertEquals(Arrays.asList("The Lark Quartet", "Daybreak", "2019"), Arrays.asList(morning.artist, morning.album, morning.year));
        assertEquals(Arrays.asList("Coast Recordings", "Shorelines", "2020"), Arrays.asList(harbour.artist, harbour.album, harbour.year));
        assertNull(calls.get(2));
        // Exactly three calls: no error callback came from any of the three tasks.
        assertEquals(3, calls.size());
        // The descriptor must be invalid afterwards, which shows the asset task closed it.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        server.statusPage = null;
        AsyncTask<?, ?, ?> task = new ShoutcastInfoTask(this).execute(server.base + "live");
        // The background work has finished but its result is still queued on the main looper, so
        // cancelling here tests that a task cancelled before delivery reports neither error nor
        // result.
        task.get(10, TimeUnit.SECONDS);
        task.cancel(true);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());
    }
}
