/*
 * Robolectric checks for Audio545886, whose list comes from a feed served by a StubServer on port
 * 8000. A new server is opened before each check and closed after it. The feed expands into four
 * rows that play when tapped. A refresh expands it again, and the playlist saved by one start is
 * loaded on the next start without the server.
 */
package com.mivorio.dev614087.app987769;

import static com.mivorio.dev614087.app987769.ScreenDriver.row;
import static com.mivorio.dev614087.app987769.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545886Test {
    private ScreenDriver driver;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the screen's feed address names localhost:8000.
        server = new StubServer(8000);
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theFeedExpandsIntoTheListAndATappedRowPlays() throws Exception {
        Audio545886 activity = driver.start(Audio545886.class);
        // The feed gives four rows, and two of them are episodes ("Episode 2: Storms" is last).
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tide Turning", text(row(activity, 0), R.id.row_title));
        assertEquals("Episode 2: Storms", text(row(activity, 3), R.id.row_title));

        driver.tap(row(activity, 1));
        assertEquals(AudioService.State.Playing, driver.service.getState());
        assertEquals("Gull Call", text(activity, R.id.track_title));

        driver.tapRepeatAndShuffle(activity);
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheSavedPlaylistLoadsOnTheNextStart() throws Exception {
        Audio545886 first = driver.start(Audio545886.class);
        MenuItem refresh = shadowOf(first).getOptionsMenu().findItem(R.id.refresh);
        first.onOptionsItemSelected(refresh);
        // While a refresh runs, the menu item shows an action view. It is cleared once the host
        // delivers the result, which the null check below confirms.
        assertNotNull(refresh.getActionView());
        driver.host.deliver();
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
        first.finish();

        // Closing the server first means the second start can only fill its list from the playlist
        // the first start saved.
        server.close();
        Audio545886 second = driver.start(Audio545886.class);
        assertEquals("Episode 1: Tides", text(row(second, 2), R.id.row_title));
        // A new server is opened so that tearDown has a server to close.
        server = new StubServer(8000);
    }
}
