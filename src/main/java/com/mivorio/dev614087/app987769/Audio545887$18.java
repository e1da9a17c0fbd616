package com.mivorio.dev614087.app987769;

final class Audio545887$18 implements Runnable {
    final Audio545887 audio;
    final AudioItem item;
    Audio545887$18(final Audio545887 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
    
        // This shows the same dialog as the track info callback, but with only the title and
        // description filled.
        audio.removeDialog(3);
        Audio545887.prepareTrackInfo(audio);
    
        Audio545887.dismissTrackDialogs(audio);
        audio.trackTitle = item.title;
        // Blank so values from an earlier track never show.
        audio.trackArtist = ""; //$NON-NLS-1$
        audio.trackAlbum = ""; //$NON-NLS-1$
        audio.trackYear = ""; //$NON-NLS-1$
        audio.trackShoutcast = ""; //$NON-NLS-1$
        audio.trackDescription = item.description;
    
        Audio545887.refreshTrackInfoViews(audio);
    
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
