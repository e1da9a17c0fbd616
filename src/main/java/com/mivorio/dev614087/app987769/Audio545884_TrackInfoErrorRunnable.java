package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class Audio545884_TrackInfoErrorRunnable implements Runnable {
   final Audio545884 outer;

   Audio545884_TrackInfoErrorRunnable(Audio545884 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
