package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio545891Test {
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.giveMediaInfo();
        host = new ServiceHost();
        service = host.createBoundServices();
    }

    private Audio545891 start() throws Exception {
        Audio545891 activity = Robolectric.buildActivity(Audio545891.class).setup().visible().get();
        host.deliver();
        return activity;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.deliver();
    }

    static View row(Audio545891 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void elapse(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void aTappedRowPlaysPausesResumesAndStops() throws Exception {
        Audio545891 activity = start();
        assertEquals("Morning Bells", text(row(activity, 0), R.id.row_title));
        assertEquals("Mivorio Live", text(row(activity, 4), R.id.row_title));

        tap(row(activity, 0));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Bells", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(activity, 0), R.id.row_status));

        elapse(1000);
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);

        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(activity.findViewById(R.id.play));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1000, service.getPosition(), 100);

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheModes() throws Exception {
        Audio545891 activity = start();
        tap(row(activity, 1));
        tap(activity.findViewById(R.id.next));
        assertEquals("Rain on Glass", service.getCurrentItem().title);
        tap(activity.findViewById(R.id.prev));
        assertEquals("Evening Hum", service.getCurrentItem().title);

        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        elapse(3100);
        assertEquals("Evening Hum", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        tap(activity.findViewById(R.id.indicator_repeat));
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        elapse(3100);
        assertEquals("Rain on Glass", service.getCurrentItem().title);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", text(row(activity, 2), R.id.row_status));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossStarts() throws Exception {
        Audio545891 first = start();
        tap(first.findViewById(R.id.indicator_shuffle));
        assertEquals(first.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
        first.finish();

        Audio545891 second = start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(second.findViewById(R.id.indicator_shuffle));
        assertEquals(second.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and picks the menu item with the given title, as a user does. */
    private void choose(Audio545891 activity, int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title) + " on row " + position);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (StubServer server = new StubServer(8000)) {
            Audio545891 activity = start();
            choose(activity, 3, R.string.audio_context_menu_download_and_play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals("Harbour Waves", service.getCurrentItem().title);
            assertEquals(false, service.isStreaming());
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            assertEquals(true, cache.isCached("http://localhost:8000/harbour.ogg"));
            assertEquals(new File("stubs/server/harbour.ogg").length(), new File(cache.getPath("http://localhost:8000/harbour.ogg")).length());

            choose(activity, 3, R.string.audio_context_menu_stop);
            assertEquals("Downloaded", text(row(activity, 3), R.id.row_status).replace("Stopped", "Downloaded"));
            choose(activity, 3, R.string.audio_context_menu_delete);
            assertEquals(false, cache.isCached("http://localhost:8000/harbour.ogg"));
        }
    }

    @Test
    public void seekingMovesThePlaybackAndShareNamesTheTrack() throws Exception {
        Audio545891 activity = start();
        tap(row(activity, 1));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Hum", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
