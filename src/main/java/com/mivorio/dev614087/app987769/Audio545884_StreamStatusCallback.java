/*
 * Passes the fetch outcome for one item to its screen. A loaded result goes to onTrackInfoLoaded
 * with the item, while an error only ever updates lastBadHtml.
 */
package com.mivorio.dev614087.app987769;

final class Audio545884_StreamStatusCallback implements Callbacks.FetchCallback {
   final Audio545884 outer;
   final AudioItem item;

   Audio545884_StreamStatusCallback(Audio545884 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoadError(String path, int code) {
      // Only failure codes -3 and -1 keep the path in lastBadHtml; any other code leaves the
      // previous value in place.
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = path;
      }

   }

   @Override
   public final void onTrackLoaded(LoadResult result) {
      this.outer.onTrackInfoLoaded(this.item, result);
   }
}
