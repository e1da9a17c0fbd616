/*
 * Robolectric checks for the Audio545891 player screen, all through one ScreenDriver and its
 * AudioService. They step the main looper by hand to let playback time pass. The checks cover
 * play, pause with a blinking position, resume, and stop. They also cover next and previous, the
 * end of a track under each repeat mode, shuffle and repeat kept across starts, and seeking and
 * sharing. A cached download resumes where it left off. A live stream's server status is fetched,
 * and a server that failed is skipped on later requests.
 */
package com.mivorio.dev614087.app987769;

import static com.mivorio.dev614087.app987769.ScreenDriver.row;
import static com.mivorio.dev614087.app987769.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio545891Test {
    /**
     * Address of the "Harbour Waves" track (row 3), used as its key in the download cache.
     */
    private static final String HARBOUR = "http://localhost:8000/harbour.ogg";
    private ScreenDriver driver;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        service = driver.service;
    }

    /**
     * Moves the main looper's clock ahead by millis and runs everything that becomes due, which is
     * how playback progress and timers advance here.
     */
    private static void elapse(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aTappedRowPlaysPausesResumesAndStops() throws Exception {
        Audio545891 activity = driver.start(Audio545891.class);
        assertEquals("Morning Bells", text(row(activity, 0), R.id.row_title));
        assertEquals("Mivorio Live", text(row(activity, 4), R.id.row_title));

        driver.tap(row(activity, 0));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Bells", text(activity, R.id.track_title));
        // Morning Bells lasts about two seconds, so the total reads "0:02" and a later 3100 ms
        // wait always runs past the end of a track this short.
        assertEquals("0:02", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(activity, 0), R.id.row_status));

        elapse(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        // The progress is compared with a tolerance of 100 ms, because the position need not land
        // on exactly 1000.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);

        driver.tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks. After 500 ms it is hidden, and after another 500
        // ms it shows again.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        driver.tap(activity.findViewById(R.id.play));
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming keeps the position of about 1000 ms that was reached before the pause.
        assertEquals(1000, service.getPosition(), 100);

        shadowOf(activity).clickMenuItem(R.id.stop);
        driver.host.deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheModes() throws Exception {
        Audio545891 activity = driver.start(Audio545891.class);
        // Starting from row 1 ("Evening Hum"), next moves to row 2 ("Rain on Glass") and previous
        // comes back.
        driver.tap(row(activity, 1));
        driver.tap(activity.findViewById(R.id.next));
        assertEquals("Rain on Glass", service.getCurrentItem().title);
        driver.tap(activity.findViewById(R.id.prev));
        assertEquals("Evening Hum", service.getCurrentItem().title);

        driver.tap(activity.findViewById(R.id.indicator_repeat));
        // The first tap on the repeat indicator repeats the current track, so when that track ends
        // it plays again and does not advance.
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        elapse(3100);
        assertEquals("Evening Hum", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        driver.tap(activity.findViewById(R.id.indicator_repeat));
        // Two more taps bring the cycle to "repeat is off". The next end of a track then advances
        // to index 2, and that row's status reads Playing.
        driver.tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        elapse(3100);
        assertEquals("Rain on Glass", service.getCurrentItem().title);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", text(row(activity, 2), R.id.row_status));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossStarts() throws Exception {
        Audio545891 first = driver.start(Audio545891.class);
        driver.tap(first.findViewById(R.id.indicator_shuffle));
        assertEquals(first.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is set from the indicator and repeat-all from the menu. The second start reads
        // both modes from the playlist, which shows they were stored.
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
        first.finish();

        Audio545891 second = driver.start(Audio545891.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        driver.tap(second.findViewById(R.id.indicator_shuffle));
        assertEquals(second.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekingMovesThePlaybackAndShareNamesTheTrack() throws Exception {
        Audio545891 activity = driver.start(Audio545891.class);
        driver.tap(row(activity, 1));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true, as a drag would call it,
        // and the looper is then run so the seek reaches the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends plain text that names the current track.
        assertEquals("Listening to Evening Hum", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhichKeepsItsPosition() throws Exception {
        // AsyncTasks run at once on the calling thread, so the download and the later cache work
        // finish before choose returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (StubServer server = new StubServer(8000)) {
            Audio545891 activity = driver.start(Audio545891.class);
            driver.choose(activity, 3, R.string.audio_context_menu_download_and_play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals("Harbour Waves", service.getCurrentItem().title);
            // The track plays from the cached file rather than as a stream. The file's length is
            // compared with the served file to show the whole body was written.
            assertFalse(service.isStreaming());
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            assertTrue(cache.isCached(HARBOUR));
            assertEquals(new File("stubs/server/harbour.ogg").length(), new File(cache.getPath(HARBOUR)).length());

            elapse(1000);
            // Playing another row and then coming back to row 3 shows the cached track resumes at
            // about 1000 ms, until Rewind sets it back to 0.
            driver.tap(row(activity, 0));
            assertEquals("Downloaded", text(row(activity, 3), R.id.row_status));
            driver.tap(row(activity, 3));
            assertEquals(1000, service.getPosition(), 100);
            driver.choose(activity, 3, R.string.audio_context_menu_rewind);
            assertEquals(0, service.getPosition(), 100);

            // Deleting from the context menu removes the address from the shared "audio_cache.dat"
            // index.
            driver.choose(activity, 3, R.string.audio_context_menu_delete);
            assertFalse(cache.isCached(HARBOUR));
        }
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatusAndAFailedServerIsSkippedNextTime() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio545891 activity = driver.start(Audio545891.class);
        try (StubServer server = new StubServer(8000)) {
            driver.choose(activity, 4, R.string.audio_context_menu_track_info);
            ShadowLooper.idleMainLooper();
            // The live row's title is followed by the stream title taken from the server's status.
            // The status lines are online, the current and unique listener counts, peak, maximum
            // and bitrate, each on its own line.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Mivorio Live\n\nMivorio Live - Evening, Quietly", text(dialog, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + "\n" + activity.getString(R.string.metadata_current_listeners, 3, 9)
                    + "\n" + activity.getString(R.string.metadata_peak_listeners, 12) + "\n" + activity.getString(R.string.metadata_max_listeners, 100)
                    + "\n" + activity.getString(R.string.metadata_bitrate, 128), activity.trackInfoShoutcast);
        }
        // The server is closed now, so this request fails. The failed status address is kept in
        // lastBadHtml and the status text is left empty.
        driver.choose(activity, 4, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8000/live", activity.lastBadHtml);
        assertEquals("", activity.trackInfoShoutcast);
        // With that address recorded, the third request starts no metadata task and the dialog
        // shows only the track's own title.
        driver.choose(activity, 4, R.string.audio_context_menu_track_info);
        assertEquals(null, activity.metadataTask);
        assertEquals("Mivorio Live", activity.trackInfoTitle);
    }
}
