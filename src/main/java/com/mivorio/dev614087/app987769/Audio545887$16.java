package com.mivorio.dev614087.app987769;

final class Audio545887$16 implements TrackLoader.LoadCallback {
    final Audio545887 audio;
    final AudioItem item;
    Audio545887$16(final Audio545887 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onLoaded(final LoadResult result) {
        Audio545887.showTrackInfo(audio, item, result);
    }
    @Override
    public final void onError(final String html, final int responseCode) {
        // Only response codes -1 and -3 keep the returned HTML; every other error is dropped.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
