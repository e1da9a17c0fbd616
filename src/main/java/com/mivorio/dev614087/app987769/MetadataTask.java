/*
 * A base AsyncTask for fetching a track's tags, with static helpers that open a
 * MediaMetadataRetriever through a Source, read the artist, album and year, and release the
 * retriever.
 */
package com.mivorio.dev614087.app987769;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A fetch for the track info dialog. It delivers one callback on the main thread when it is
 * done, and none once it is cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Sets a retriever to the track whose tags are read. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever);
    }

    /** The tags of the track the source sets a new retriever to, or null when that fails. The retriever is released. */
    static TrackInfo tagsOf(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from setTo or from the reads, such as a source that can't be
            // opened, ends in the null result.
            source.setTo(retriever);
            return tagsOf(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // This runs on success and on failure alike, after the tags have been copied into
                // TrackInfo.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }

    /** The artist, album and year of the track the retriever is set to. */
    static TrackInfo tagsOf(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a missing tag, so each field may be null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
