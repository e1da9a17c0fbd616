package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks how a playlist built from the Audio545891 arrays moves through its five tracks under each
 * repeat and shuffle mode, and how those tracks are classified. Each test builds its own playlist,
 * so no state carries over between them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .addTracks(RuntimeEnvironment.getApplication(), R.array.Audio545891_track_files, R.array.Audio545891_track_titles,
                        R.array.Audio545891_track_descriptions, R.array.Audio545891_track_types);
        builder.name = "Audio545891/playlist_8";
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Index 4 is the last of the five tracks.
        off.setCurrentIndex(4);
        // At the end with repeat off, a finished track ends playback (-1), while a manual skip
        // wraps to 0 and previous from 0 wraps back to 4.
        assertEquals(-1, off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, off.previous());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        // Repeating one track replays index 2 when it finishes, but a manual skip still moves on
        // to 3.
        assertEquals(2, one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(4);
        assertEquals(0, all.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheList() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Shuffling keeps the current index and the item order, so index 1 still holds "Evening
        // Hum"; only the playing order changes.
        shuffled.setCurrentIndex(1);
        shuffled.shuffle();
        assertEquals(1, shuffled.getCurrentIndex());
        assertEquals("Evening Hum", shuffled.getItem(1).title);
        // From -1, the first manual advance and then each completed one must visit every index
        // once before giving -1.
        shuffled.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        for (int index = shuffled.advance(Playlist.AdvanceReason.MANUAL); index != -1; index = shuffled.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(index));
        }
        assertEquals(5, played.size());
    }

    @Test
    public void tracksAreReadFromTheScreensArrays() {
        Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // The folder is the part of the name before "/", here "Audio545891/playlist_8".
        assertEquals("Audio545891", list.folder);
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(3).isRemote() && !list.getItem(3).source.isLive());
        assertTrue(list.getItem(4).source.isLive());
        // A new playlist has no current track, and an index past the fifth item gives null.
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(5));
    }
}
