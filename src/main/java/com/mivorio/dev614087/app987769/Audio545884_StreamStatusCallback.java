package com.mivorio.dev614087.app987769;

final class Audio545884_StreamStatusCallback implements Callbacks.FetchCallback {
   final Audio545884 outer;
   final AudioItem item;

   Audio545884_StreamStatusCallback(Audio545884 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoadError(String message, int code) {
      // Only failure codes -3 and -1 keep the message in lastBadHtml; any other code leaves the
      // previous value in place.
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = message;
      }

   }

   @Override
   public final void onTrackLoaded(LoadResult result) {
      this.outer.onTrackInfoLoaded(this.item, result);
   }
}
