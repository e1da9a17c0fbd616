package com.mivorio.dev614087.app987769;

final class Audio545887$17 implements DialogCallback {
    final Audio545887 audio;
    final AudioItem item;
    Audio545887$17(final Audio545887 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        audio.removeDialog(3);
        Audio545887.prepareTrackInfo(audio);
    
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = ""; //$NON-NLS-1$
            audio.trackAlbum = ""; //$NON-NLS-1$
            audio.trackYear = ""; //$NON-NLS-1$
        }
        // Always cleared, whether or not track info arrived.
        audio.trackShoutcast = ""; //$NON-NLS-1$
        audio.trackDescription = item.description;
    
        // The views are refreshed before the flag is set and the dialog shown, so it opens with
        // the new values.
        Audio545887.refreshTrackInfoViews(audio);
    
        audio.showingTrackInfo = true;
        Audio545887.dismissTrackDialogs(audio);
        audio.showDialog(2);
    }
}
