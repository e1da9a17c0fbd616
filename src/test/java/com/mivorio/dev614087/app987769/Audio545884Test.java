package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545884Test {
    private ServiceHost host;
    private AudioService service;
    private Audio545884 activity;

    @Before
    public void setUp() throws Exception {
        Host.giveMediaInfo();
        host = new ServiceHost();
        service = host.createBoundServices();
        activity = Robolectric.buildActivity(Audio545884.class).setup().visible().get();
        host.deliver();
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.deliver();
    }

    private View row(int position) {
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
        assertEquals("Low Drone", text(row(0), R.id.row_title));
        tap(row(1));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("High Whistle", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theIndicatorsChangeTheModesWithAToast() throws Exception {
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(row(0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        for (int i = 0; i < 500 && !activity.showingTrackInfo; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low Drone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Dusk Choir", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2021", text(dialog.getWindow().getDecorView(), R.id.year_text));
    }
}
