package com.mivorio.dev614087.app987769;

import static com.mivorio.dev614087.app987769.ScreenDriver.row;
import static com.mivorio.dev614087.app987769.ScreenDriver.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545884Test {
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @Test
    public void aTappedRowPlaysAndTheIndicatorsChangeTheModes() throws Exception {
        Audio545884 activity = driver.start(Audio545884.class);
        assertEquals("Low Drone", text(row(activity, 0), R.id.row_title));
        driver.tap(row(activity, 1));
        assertEquals(AudioService.State.Playing, driver.service.getState());
        assertEquals("High Whistle", text(activity, R.id.track_title));

        driver.tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service.getPlaylist().repeatMode);
        driver.tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Audio545884 activity = driver.start(Audio545884.class);
        driver.choose(activity, 0, R.string.audio_context_menu_track_info);
        ScreenDriver.waitFor(() -> activity.showingTrackInfo);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Low Drone", text(dialog, R.id.title_text));
        assertEquals("Dusk Choir", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }
}
