/*
 * Robolectric checks for the audio download cache. A recorder collects the local broadcasts of
 * both the cache and the downloader in the order they arrive. pumpUntil plays the system's part:
 * it hands every intent the app started to a single instance per service class, and it runs the
 * main looper until a condition holds. settle waits until each IntentService has stopped itself
 * with the last start id it was given. Each check gets a StubServer on a free port and a new
 * AudioCacheService. Afterwards, held requests are released before services are destroyed, and the
 * in-memory indexes are dropped.
 */
package com.mivorio.dev614087.app987769;

import static com.mivorio.dev614087.app987769.CacheItem.DownloadStatus.CANCELLED;
import static com.mivorio.dev614087.app987769.CacheItem.DownloadStatus.DOWNLOADED;
import static com.mivorio.dev614087.app987769.CacheItem.DownloadStatus.DOWNLOADING;
import static com.mivorio.dev614087.app987769.CacheItem.DownloadStatus.ERROR;
import static com.mivorio.dev614087.app987769.CacheItem.DownloadStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService, FileDownloader and the loader, saver and updater the way the system
 * does: every service the app starts is started in turn, IntentServices on their own workers.
 * The files come from stubs/server/ over a StubServer; "?hold" addresses wait for a gate.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Broadcast actions are these prefixes plus a name such as "DOWNLOADED". Extras are EXTRA plus
     * a name such as "FROM_URI".
     */
    private static final String AC = "com.mivorio.dev614087.app987769.AudioCache.broadcast.";
    private static final String FD = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app987769.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are keyed by class name, so each service class is created once and later intents
     * reach the same instance, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the highest start id handed to each IntentService. settle compares it with the id the
     * service last passed to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Every recorded broadcast, in order of arrival. received(action) picks out one action and
     * keeps that order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private StubServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private PendingIntent play;
    private int startId;

    @Before
    public void start() throws IOException {
        // Port 0 lets the server choose a free port. Addresses are therefore built from
        // server.base and never from a fixed port.
        server = new StubServer(0);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "CANCELLED", "DELETED", "ERROR")) {
            filter.addAction(AC + action);
            filter.addAction(FD + action);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category,
        // so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A broadcast PendingIntent the cache fires when a track should play. plays() counts how
        // many "test.PLAY" broadcasts the application sent.
        play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        startCacheService();
    }

    @After
    public void stop() {
        // Gates are opened first, so a download worker blocked on a "?hold" request can finish
        // before its service is destroyed.
        for (CountDownLatch gate : server.gates.values()) {
            gate.countDown();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.close();
        for (String name : Arrays.asList("audio_cache.dat", "Audio545891_cache.dat", "a.dat", "b.dat")) {
            // Setting each index name used in these checks to null drops any in-memory index, so
            // the next check starts without cached entries.
            AudioCacheService.putCache(name, null);
        }
    }

    @Test
    public void downloadAndPlayCachesTheFileAndPlaysIt() throws Exception {
        String key = server.base + "harbour.ogg";
        // The notification appears as soon as the download is queued, before any service has run.
        assertTrue(cache.enqueueDownload(key, false, true, play));
        assertNotNull(downloadNotification());
        pumpUntil(() -> received(AC + "DOWNLOADED").size() == 1);

        File file = new File(cache.getItemFilePath(key));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(served("harbour.ogg"), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(key));
        assertEquals(DOWNLOADED, cache.getItem(key).status);
        // The play intent fires exactly once after the file is stored, and the download
        // notification is removed by then.
        assertEquals(1, plays());
        assertNull(downloadNotification());
    }

    @Test
    public void aCachedTrackPlaysAtOnceAndOverwriteFetchesItAgain() throws Exception {
        String key = server.base + "harbour.ogg";
        download(key);
        assertTrue(cache.enqueueDownload(key, false, true, play));
        // A track already in the cache is answered on the main thread with ALREADY_IN_CACHE and a
        // play, and no service is started.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received(AC + "ALREADY_IN_CACHE").size());
        assertEquals(1, plays());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());

        File file = new File(cache.getItemFilePath(key));
        // The cached file is overwritten with three bytes, so the byte comparison below can only
        // pass if the overwrite call (true as its second argument) fetched the file again.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertTrue(cache.enqueueDownload(key, true, false, null));
        pumpUntil(() -> received(AC + "DOWNLOADED").size() == 2);
        assertArrayEquals(served("harbour.ogg"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aSecondDownloadWaitsInTheQueueAndBothArrive() throws Exception {
        String first = server.base + "harbour.ogg";
        String second = server.base + "episode1.ogg";
        // The first download goes straight to the service as a DOWNLOAD intent with start id 1,
        // and the second is requested while the first is still held.
        controller.withIntent(new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", first)).startCommand(0, 1);
        assertTrue(cache.requestDownload(second));
        // A second request for an address that is already queued still returns true. Only two
        // DOWNLOADED broadcasts arrive in total, so the duplicate does not download again.
        assertTrue(cache.requestDownload(second));
        assertEquals(QUEUED, cache.getItem(second).status);
        settle();

        assertEquals(2, received(FD + "DOWNLOADED").size());
        assertTrue(cache.isCached(first) && cache.isCached(second));
        assertArrayEquals(served("episode1.ogg"), Files.readAllBytes(new File(cache.getItemFilePath(second)).toPath()));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnceAndTheQueuedOneStillArrives() throws Exception {
        // Per the class note, the server holds a "?hold" request until the latch for its path is
        // counted down. server.arrived records which paths have reached it.
        String running = server.base + "harbour.ogg?hold";
        String queued = server.base + "episode1.ogg?hold";
        server.gates.put("/harbour.ogg?hold", new CountDownLatch(1));
        server.gates.put("/episode1.ogg?hold", new CountDownLatch(1));
        cache.requestDownload(running);
        cache.requestDownload(queued);
        // The cancel is issued only once the server has the request and the item reads
        // DOWNLOADING, so it hits a running download and not a queued one.
        pumpUntil(() -> server.arrived.contains("/harbour.ogg?hold") && cache.getItem(running).status == DOWNLOADING);
        cache.cancelDownload(running);
        // One round with a condition that is already true: it delivers what the cancel started and
        // runs the looper once.
        pumpUntil(() -> true);
        // Releasing the held response after the cancel shows the late body neither caches the file
        // nor turns the cancel into an error.
        server.gates.get("/harbour.ogg?hold").countDown();
        pumpUntil(() -> server.arrived.contains("/episode1.ogg?hold"));

        assertEquals(1, received(FD + "CANCELLED").size());
        assertEquals(CANCELLED, cache.getItem(running).status);
        assertFalse(cache.isCached(running));
        // The notification stays while the queued download is still waiting, and it goes only
        // after that download has arrived.
        assertNotNull(downloadNotification());

        server.gates.get("/episode1.ogg?hold").countDown();
        settle();
        assertTrue(cache.isCached(queued));
        assertEquals(CANCELLED, cache.getItem(running).status);
        assertEquals(0, received(FD + "ERROR").size());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = server.base + "harbour.ogg";
        download(key);
        String path = cache.getItemFilePath(key);
        // A DELETE intent goes straight to the service with start id 2. The DELETED broadcast
        // carries the removed file's path in TO_PATH.
        controller.withIntent(new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", key)).startCommand(0, 2);
        pumpUntil(() -> received(AC + "DELETED").size() == 1);

        assertEquals(path, received(AC + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void theIndexIsSavedAndLoadedAndAnOldScreenIndexIsMergedOnce() throws Exception {
        String old = server.base + "episode2.ogg";
        // An index with room for 1024 entries and no eviction listener, written as an older
        // per-screen index file with one cached entry.
        AudioCacheMap screenIndex = new AudioCacheMap(1024, null);
        screenIndex.setPath(old, "/old/episode2.ogg");
        screenIndex.setFlag(old, true);
        AudioCacheSaver.write(app, "Audio545891_cache.dat", screenIndex);
        // Making "audio_cache.dat" current and settling loads it before the download, so the
        // download's SAVED broadcast is the first one.
        cache.setCurrentCache("audio_cache.dat");
        settle();
        String key = server.base + "harbour.ogg";
        download(key);
        pumpUntil(() -> received(AC + "SAVED").size() == 1);

        cache.mergeAndDelete("Audio545891_cache.dat");
        // Merging loads the old index into the current one (LOADED) and deletes its file, after
        // which both the old entry and the new one are cached.
        pumpUntil(() -> received(AC + "LOADED").size() == 1 && !app.getFileStreamPath("Audio545891_cache.dat").exists());
        assertTrue(cache.isCached(old) && cache.isCached(key));
        controller.withIntent(new Intent("com.mivorio.dev614087.app987769.AudioCache.action.SAVE_CACHE")).startCommand(0, 3);
        pumpUntil(() -> received(AC + "SAVED").size() == 2);

        // A new process: nothing in memory, the index comes from its file.
        controller.destroy();
        settle();
        AudioCacheService.putCache("audio_cache.dat", null);
        startCacheService();
        cache.setCurrentCache("audio_cache.dat");
        pumpUntil(() -> received(AC + "LOADED").size() == 2);
        assertTrue(cache.isCached(key) && cache.isCached(old));
        // The merged entry keeps the path it had in the old index, and the second merge starts no
        // service because that file is now gone.
        assertEquals("/old/episode2.ogg", cache.getItemFilePath(old));
        cache.mergeAndDelete("Audio545891_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aChangeWhileTheIndexIsBeingSavedIsSavedLater() throws Exception {
        String key = server.base + "harbour.ogg";
        cache.setCurrentCache("audio_cache.dat");
        settle();
        download(key);
        pumpUntil(() -> received(AC + "SAVED").size() == 1);
        controller.withIntent(new Intent("com.mivorio.dev614087.app987769.AudioCache.action.SAVE_CACHE")).startCommand(0, 3);
        // A short pause gives the saver's worker time to begin before the index changes through
        // the cached track.
        Thread.sleep(5);
        cache.enqueueDownload(key, false, false, null);
        pumpUntil(() -> received(AC + "SAVED").size() == 2);

        controller.destroy();
        // Once the second SAVED arrives, destroying the service starts AudioCacheSaver again. It
        // is read from the started list here and not delivered.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDownloadOfAnIndexNoLongerCurrentIsRecordedInThatIndex() throws Exception {
        String key = server.base + "harbour.ogg?hold";
        server.gates.put("/harbour.ogg?hold", new CountDownLatch(1));
        cache.setCurrentCache("a.dat");
        settle();
        cache.enqueueDownload(key, false, true, play);
        pumpUntil(() -> server.arrived.contains("/harbour.ogg?hold"));
        // Switching to "b.dat" while the download is held saves "a.dat" first, which is the single
        // SAVED awaited before the gate opens.
        cache.setCurrentCache("b.dat");
        pumpUntil(() -> received(AC + "SAVED").size() == 1);
        server.gates.get("/harbour.ogg?hold").countDown();
        settle();

        // The finished download is written into "a.dat", the index it began under, and not into
        // the now-current index. It still plays once and broadcasts DOWNLOADED once.
        assertTrue(AudioCacheLoader.read(app, "a.dat").isCached(key));
        assertFalse(cache.isAvailable(key));
        assertEquals(1, plays());
        assertEquals(1, received(AC + "DOWNLOADED").size());
        assertNull(downloadNotification());
    }

    @Test
    public void failedDownloadsEndInErrorWithAReadableMessage() throws Exception {
        String missing = server.base + "missing.ogg";
        String page = server.base + "index.html";
        cache.requestDownload(missing);
        cache.requestDownload(page);
        // The missing file fails with a message that contains the 404 status. The HTML page is
        // refused with a message that names its content type, and no file is left behind for it.
        settle();

        assertEquals(ERROR, cache.getItem(missing).status);
        assertEquals(ERROR, cache.getItem(page).status);
        List<Intent> errors = received(AC + "ERROR");
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getItemFilePath(page)).exists());
        assertNull(downloadNotification());

        // With no active network, requestDownload returns false at once and starts no service or
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.requestDownload(server.base + "episode2.ogg"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void theDownloaderNamesAFileInATargetFolderAfterTheAddress() throws Exception {
        File folder = app.getCacheDir();
        // When TO_PATH is a folder, the downloader names the file after the last segment of the
        // address. DOWNLOADED reports the file's absolute path.
        deliver(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.base + "episode2.ogg")
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        settle();

        File file = new File(folder, "episode2.ogg");
        assertEquals(file.getAbsolutePath(), received(FD + "DOWNLOADED").get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(served("episode2.ogg"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFullIndexDropsItsLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records the key of each entry whose file deletion was
        // attempted, together with whether the deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = File.createTempFile("track", ".ogg");
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setStatus("b", QUEUED);
        // Reading a makes b the least recently used, so adding c drops b. Because b has no file,
        // it adds nothing to deleted.
        map.getItem("a");
        map.setStatus("c", QUEUED);
        assertFalse(map.isAvailable("b"));
        // Adding d then drops a, whose file is deleted, giving the single entry "a true".
        map.setStatus("d", QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
    }

    private void startCacheService() {
        // The service is only created, not started. It is stored under its class name so that
        // deliver reuses this instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        services.put(AudioCacheService.class.getName(), controller);
    }

    private void download(String key) throws InterruptedException {
        // The count is taken before the request, so the helper also works for an address that was
        // downloaded earlier in the same check.
        int before = received(AC + "DOWNLOADED").size();
        cache.requestDownload(key);
        pumpUntil(() -> received(AC + "DOWNLOADED").size() == before + 1);
    }

    /** Starts what the app started and runs the main thread until done holds and nothing is left to start. */
    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // The whole wait is limited to 10 seconds, after which the assertion below fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is read before delivering. Any delivery forces another round, because
            // the started service may still change the outcome.
            boolean finished = done.getAsBoolean();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                finished = false;
            }
            ShadowLooper.idleMainLooper();
            // Returning also requires that idling the looper started nothing new. Otherwise the
            // next round delivers it.
            if (finished && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets worker threads and the server make progress between rounds.
            Thread.sleep(5);
        }
    }

    /** Runs until every IntentService has handled all it was given. */
    private void settle() throws InterruptedException {
        // An IntentService calls stopSelf with each start id once it has handled that intent. When
        // the last id given equals the last id stopped, its queue is empty.
        pumpUntil(() -> lastStartIds.entrySet().stream()
                .allMatch(e -> shadowOf(e.getKey()).getStopSelfId() == e.getValue()));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // A service is built the first time an intent names it, so a class that has never
                // been used still handles its intent.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Start ids come from one counter shared by all services, so every start here gets a
        // larger id than any before it.
        service.withIntent(intent).startCommand(0, ++startId);
        // Only IntentServices are tracked, since settle relies on their stopSelf ids.
        if (service.get() instanceof IntentService) {
            lastStartIds.put(service.get(), startId);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private int plays() {
        int count = 0;
        // The count covers every broadcast the application has sent, so a play from any step
        // earlier in the check adds to it.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private android.app.Notification downloadNotification() {
        // Looks up the notification posted under R.id.audio_download_notification; null means it
        // is not showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private static byte[] served(String name) throws IOException {
        // Expected bytes are read from the same stubs/server folder the StubServer serves.
        return Files.readAllBytes(new File("stubs/server", name).toPath());
    }
}
