package com.mivorio.dev614087.app987769;

final class AudioFetchCallback implements Callbacks.FetchCallback {
    final Audio545889 activity;
    final AudioItem item;

    AudioFetchCallback(Audio545889 audio545889, AudioItem audioItem) {
        activity = audio545889;
        item = audioItem;
    }

    @Override
	public final void onResult(LoadResult loadresult) {
        activity.onFetchResult(item, loadresult);
    }

    @Override
	public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 record the message; all other statuses are ignored.
        if (i == -3 || i == -1) {
            activity.fetchErrorMessage = s;
        }
    }
}
