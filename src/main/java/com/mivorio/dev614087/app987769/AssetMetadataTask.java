/*
 * Reads a bundled track's tags on the background thread. It hands the inherited tagsOf a Source
 * that points the retriever at the asset's bytes, closes the descriptor in every case, and gives
 * the result to the dialog callback on completion.
 */
package com.mivorio.dev614087.app987769;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The descriptor is closed when it is done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read and closed; any further ones are left alone.
        final AssetFileDescriptor fd = fds[0];
        try {
            return tagsOf(new Source() {
                @Override
                public void setTo(MediaMetadataRetriever retriever) {
                    // The offset and length pick the asset's bytes out of the packed file that the
                    // descriptor belongs to.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
