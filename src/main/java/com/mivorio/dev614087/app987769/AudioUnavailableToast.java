package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class AudioUnavailableToast implements Runnable {
    final Audio545889 activity;

    AudioUnavailableToast(Audio545889 audio545889) {
        activity = audio545889;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
