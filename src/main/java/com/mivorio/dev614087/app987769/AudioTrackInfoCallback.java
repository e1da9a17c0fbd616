package com.mivorio.dev614087.app987769;

final class AudioTrackInfoCallback implements DialogCallback {
    final Audio545889 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio545889 audio545889, AudioItem audioItem) {
        activity = audio545889;
        item = audioItem;
        
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // All fields are filled and updateTrackInfo runs before showDialog(2), so the dialog shows
        // the current track.
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackTitle = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.cancelTrackInfoRequest();
        activity.showDialog(2);
    }
}
