/*
 * Handles a failed track info lookup by removing the loading dialog 3 and showing a long toast
 * with unable_to_get_track_info.
 */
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
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
