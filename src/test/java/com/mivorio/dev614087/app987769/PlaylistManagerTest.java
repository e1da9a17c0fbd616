/*
 * Exercises each of the ten generated playlist managers, found by class name and each an
 * IntentService, by building it with Robolectric and handing intents straight to onStartCommand. A
 * local receiver per screen collects that screen's broadcasts into one shared list, and the tests
 * read its last entries. The current playlist lives in a static on each manager class, read and
 * set through reflection. The status is read from a preferences file named after the screen's
 * prefix. A StubServer on port 8000 serves the feed that expansion fetches and is opened and
 * closed around each test.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Each of the ten playlist managers, started with intents as the host starts a service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen "83" selects the class Audio545883_PlaylistManager and the action prefix
     * com.mivorio.dev614087.app987769.Audio545883.PlaylistManager., and so on up to "92".
     */
    private static final String[] SCREENS = {"83", "84", "85", "86", "87", "88", "89", "90", "91", "92"};
    /**
     * Extras share one prefix for all screens, unlike actions and broadcasts, which carry the
     * screen in their name.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app987769.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private StubServer server;

    @Before
    public void serve() throws Exception {
        server = new StubServer(8000);
    }

    @After
    public void stop() {
        server.close();
    }

    private static String prefix(String screen) {
        return "com.mivorio.dev614087.app987769.Audio5458" + screen + ".PlaylistManager.";
    }

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.mivorio.dev614087.app987769.Audio5458" + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private IntentService start(String screen) throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts of the given screen are collected; since each screen has its
        // own action names, the receivers of earlier screens in a loop never catch a later
        // screen's broadcasts.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        // Broadcasts that carry the default category match a filter only if it lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate, which gives the IntentService its worker before any intent is
        // sent.
        return Robolectric.buildService(manager(screen)).create().get();
    }

    /** Hands the intent to the manager and waits until its worker is done. */
    private void send(IntentService service, String screen, String action, Intent extras) throws Exception {
        // Copies the extras into a fresh intent with the screen's action; start id 1 queues it on
        // the worker.
        service.onStartCommand(new Intent(extras).setAction(prefix(screen) + "action." + action), 0, 1);
        idle(service);
    }

    private static void idle(IntentService service) throws Exception {
        ServiceHost.idle(service);
        // LocalBroadcastManager delivers on the main looper, so the broadcasts reach the list only
        // after this idle.
        ShadowLooper.idleMainLooper();
    }

    private Intent last(String screen, String broadcast) {
        // Fails with IndexOutOfBoundsException when nothing has been broadcast yet.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix(screen) + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private String status(String screen) {
        // Drops the trailing dot, e.g. "83" reads the file
        // com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.
        return app.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0).getString("STATUS", null);
    }

    private static Playlist template(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio5458" + screen + "/playlist";
        builder.playlistId = "com.mivorio.dev614087.app987769.Audio5458" + screen;
        return builder.build();
    }

    private static Intent expandExtras(String file) {
        // Every screen expands with the track arrays of Audio545886, so the expected titles and
        // URIs are the same for all ten.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545886_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545886_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545886_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545886_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist current(String screen) throws Exception {
        // The accessors are static, hence the null receiver.
        return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static void setCurrent(String screen, Playlist playlist) throws Exception {
        manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    @Test
    public void expandFetchesTheFeedThenSaveAndLoadKeepThePlaylist() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            String file = "Audio5458" + screen + "_playlist.json";
            send(service, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
            // Nothing has been saved under this name yet, so the first load reports NOT_FOUND.
            assertEquals("NOT_FOUND", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            setCurrent(screen, template(screen));
            send(service, screen, "EXPAND", expandExtras(file));
            // With SAVE_AFTER_EXPANDING the save follows the expansion, so the expanded broadcast
            // is second to last and the saved one last.
            assertEquals("PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction().replace(prefix(screen) + "broadcast.", ""));
            last(screen, "PLAYLIST_SAVED");
            assertEquals("SAVED", status(screen));
            Playlist expanded = current(screen);
            assertEquals(4, expanded.size());
            assertEquals("Episode 2: Storms", expanded.getItem(3).title);
            // The fourth item comes from the feed served on port 8000.
            assertEquals("http://localhost:8000/episode2.ogg", expanded.getItem(3).uri);

            setCurrent(screen, null);
            // The static playlist is cleared first so the checks below can only pass through the
            // load. Max age 0 is expected to count as FRESH.
            send(service, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals("com.mivorio.dev614087.app987769.Audio5458" + screen, last(screen, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(screen));
            assertEquals("Episode 1: Tides", current(screen).getItem(2).title);
            assertEquals("Audio5458" + screen, current(screen).folder);

            // The 5 ms wait makes the saved file older than the 1 ms max age, so this load must
            // report STALE.
            Thread.sleep(5);
            send(service, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFeedThatCannotBeReadOrABrokenFileIsAnError() throws Exception {
        // With the server down the feed fetch fails, so expansion must end in ERROR_EXPANDING.
        server.close();
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            setCurrent(screen, template(screen));
            send(service, screen, "EXPAND", expandExtras(""));
            assertEquals("ERROR_EXPANDING", last(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));

            File broken = new File(app.getFilesDir(), "broken_" + screen + ".json");
            java.nio.file.Files.write(broken.toPath(), "{not json".getBytes());
            send(service, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", broken.getName()));
            assertEquals("ERROR_LOADING", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", status(screen));
        }
        // Restarts the server so the close in stop has one to shut.
        server = new StubServer(8000);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            setCurrent(screen, template(screen));
            // The latch is counted down only after CANCEL has been sent, holding the expansion's
            // fetch open meanwhile.
            server.hold = new CountDownLatch(1);
            int before = server.requests.get();
            service.onStartCommand(expandExtras("").setAction(prefix(screen) + "action.EXPAND"), 0, 1);
            // Polls until the expansion's request reaches the server, so the cancel arrives while
            // the worker is busy with it.
            while (server.requests.get() == before) {
                Thread.sleep(5);
            }
            service.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 2);
            server.hold.countDown();
            // Releasing the latch lets the fetch return so the worker can see the cancel and
            // finish.
            idle(service);
            assertEquals("CANCELLED_EXPANDING", last(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", status(screen));
        }
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThroughItsManager() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioService audio = host.create(AudioService.class);
        // Gives the player lengths for the assets, which it needs to start playing.
        Host.giveMediaInfo();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio545891_track_files,
                R.array.Audio545891_track_titles, R.array.Audio545891_track_descriptions, R.array.Audio545891_track_types);
        builder.name = "Audio545891/playlist_8";
        builder.playlistId = Audio545891.class.getName();
        Audio545891_PlaylistManager.setCurrentPlaylist(builder.build());
        app.startService(new Intent(Audio545891_PlaylistManager.ACTION_SAVE, null, app, Audio545891_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio545891_playlist.json"));
        // deliver runs the SAVE just started, writing the playlist to Audio545891_playlist.json
        // before the static copy is cleared.
        host.deliver();
        Audio545891_PlaylistManager.setCurrentPlaylist(null);

        // The service holds no playlist with this id, so it must send the pending load intent to
        // the manager and play index 2 once the load has run.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_ID", Audio545891.class.getName())
                .putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
                        Audio545891_PlaylistManager.createLoadIntent(app, "Audio545891_playlist.json"), 0)), 0, 1);
        host.deliver();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Rain on Glass", audio.getCurrentItem().title);
        assertEquals(Audio545891.class.getName(), audio.getPlaylist().id);
    }
}
