/*
 * Robolectric checks for the Audio545883 screen. A tapped row starts playback in the driver's
 * AudioService and updates the title and row status. A launch extra plays one track, and a stop
 * followed by recreating the screen does not restart it. The track info dialog shows a bundled
 * track's tags. A fresh ScreenDriver is made before each check, so no service state carries over
 * between them.
 */
package com.mivorio.dev614087.app987769;

import static com.mivorio.dev614087.app987769.ScreenDriver.row;
import static com.mivorio.dev614087.app987769.ScreenDriver.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio545883Test {
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @Test
    public void aTappedRowPlaysAndTheIndicatorsChangeTheModes() throws Exception {
        // Row 1 holds "Noon Tone" and row 0 holds "Sunrise Chime", so the tap on row 0 must make
        // "Sunrise Chime" the playing title.
        Audio545883 activity = driver.start(Audio545883.class);
        assertEquals("Noon Tone", text(row(activity, 1), R.id.row_title));
        driver.tap(row(activity, 0));
        assertEquals(AudioService.State.Playing, driver.service.getState());
        assertEquals("Sunrise Chime", text(activity, R.id.track_title));
        assertEquals("Playing", text(row(activity, 0), R.id.row_status));

        // The driver's shared routine exercises the repeat and shuffle indicators on whichever
        // screen it is given.
        driver.tapRepeatAndShuffle(activity);
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainWhenTheScreenIsRecreatedAfterAStop() throws Exception {
        ActivityController<Audio545883> screen = Robolectric.buildActivity(Audio545883.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio545883.class).putExtra("AutoPlayTrack", 1)).setup().visible();
        // Playback only reaches the service once the driver's host delivers what the screen sent,
        // so every step that acts is followed by deliver().
        driver.host.deliver();
        assertEquals("Noon Tone", driver.service.getCurrentItem().title);
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        driver.host.deliver();
        // Recreating the screen reuses the launch intent that still carries the extra. The Stopped
        // state afterwards shows the extra does not start playback a second time.
        screen.recreate();
        driver.host.deliver();
        assertEquals(AudioService.State.Stopped, driver.service.getState());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Audio545883 activity = driver.start(Audio545883.class);
        driver.choose(activity, 0, R.string.audio_context_menu_track_info);
        // The dialog opens after work that is not immediate, so the check waits until
        // showingTrackInfo turns true before it reads the dialog.
        ScreenDriver.waitFor(() -> activity.showingTrackInfo);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("The Lark Quartet", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // This bundled track has no stream data, so the stream status view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
