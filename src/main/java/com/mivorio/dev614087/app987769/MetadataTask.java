package com.mivorio.dev614087.app987769;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A fetch for the track info dialog. It delivers one callback on the main thread when it is
 * done, and none once it is cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year of the track the retriever is set to. */
    static TrackInfo tagsOf(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
