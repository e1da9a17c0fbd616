package com.mivorio.dev614087.app987769;

final class Audio545892$16 implements Downloader.DownloadListener {
   final Audio545892 this$0;
   final AudioItem val$track;

   Audio545892$16(Audio545892 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$track = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audio545892.access$2900(this.this$0, this.val$track, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message in lastErrorMessage; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorMessage = message;
      }

   }
}
