/*
 * Robolectric checks for the Audio545884 screen, run through the shared ScreenDriver. A row tap
 * plays that row's track and the repeat and shuffle indicators change modes. The track info dialog
 * shows the title, artist and year tags that are read from a bundled track.
 */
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
        // Row 0 is "Low Drone", so the tap on row 1 must play the other bundled track, "High
        // Whistle".
        driver.tap(row(activity, 1));
        assertEquals(AudioService.State.Playing, driver.service.getState());
        assertEquals("High Whistle", text(activity, R.id.track_title));

        driver.tapRepeatAndShuffle(activity);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Audio545884 activity = driver.start(Audio545884.class);
        driver.choose(activity, 0, R.string.audio_context_menu_track_info);
        // The dialog fields are read only after showingTrackInfo reports that the dialog is up.
        ScreenDriver.waitFor(() -> activity.showingTrackInfo);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Low Drone", text(dialog, R.id.title_text));
        assertEquals("Dusk Choir", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }
}
