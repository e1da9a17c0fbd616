package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class Audio545892$19 implements Runnable {
   final Audio545892 this$0;

   Audio545892$19(Audio545892 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
