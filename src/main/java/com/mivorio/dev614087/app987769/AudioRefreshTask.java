package com.mivorio.dev614087.app987769;

final class AudioRefreshTask implements Runnable {
    final Audio545889 activity;
    final AudioItem item;

    AudioRefreshTask(Audio545889 audio545889, AudioItem audioItem) {
        activity = audio545889;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.cancelTrackInfoRequest();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
