package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio545883Test {
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.giveMediaInfo();
        host = new ServiceHost();
        service = host.createBoundServices();
    }

    private Audio545883 start() throws Exception {
        Audio545883 activity = Robolectric.buildActivity(Audio545883.class).setup().visible().get();
        host.deliver();
        return activity;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.deliver();
    }

    private static View row(Audio545883 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        Audio545883 activity = start();
        assertEquals("Noon Tone", text(row(activity, 1), R.id.row_title));

        tap(row(activity, 0));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Sunrise Chime", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(activity, 0), R.id.row_status));
    }

    @Test
    public void theIndicatorsChangeTheModes() throws Exception {
        Audio545883 activity = start();
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Audio545883 activity = start();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        activity.onContextItemSelected(info);
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("The Lark Quartet", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
