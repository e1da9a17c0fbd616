/*
 * Reads a remote file's tags off the calling thread and delivers the TrackInfo to a
 * DialogCallback. doInBackground gives tagsOf a Source that points the retriever at the first URL
 * only, with an empty header map. onPostExecute passes whatever tagsOf returned straight to the
 * callback.
 */
package com.mivorio.dev614087.app987769;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the audio file at an address.
 */
public class RemoteTrackInfoTask extends MetadataTask<String, TrackInfo> {
    private final DialogCallback callback;

    public RemoteTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        return tagsOf(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
