package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class Audio545887$19 implements Runnable {
    final Audio545887 audio;
    Audio545887$19(final Audio545887 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
