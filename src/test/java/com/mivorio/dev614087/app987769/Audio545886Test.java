package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545886Test {
    private ServiceHost host;
    private AudioService service;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Host.giveMediaInfo();
        server = new StubServer(8000);
        host = new ServiceHost();
        service = host.createBoundServices();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Audio545886 start() throws Exception {
        Audio545886 activity = Robolectric.buildActivity(Audio545886.class).setup().visible().get();
        host.deliver();
        return activity;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.deliver();
    }

    private static View row(Audio545886 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedExpandsIntoTheListAndATappedRowPlays() throws Exception {
        Audio545886 activity = start();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tide Turning", text(row(activity, 0), R.id.row_title));
        assertEquals("Gull Call", text(row(activity, 1), R.id.row_title));
        assertEquals("Episode 1: Tides", text(row(activity, 2), R.id.row_title));
        assertEquals("Episode 2: Storms", text(row(activity, 3), R.id.row_title));

        tap(row(activity, 1));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Gull Call", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theIndicatorsChangeTheModes() throws Exception {
        Audio545886 activity = start();
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }
}
