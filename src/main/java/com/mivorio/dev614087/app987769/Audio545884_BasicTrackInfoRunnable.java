/*
 * Shows the track info dialog from the item alone. Dialog 3 is removed and the track info reset.
 * Title and description are copied from the item and the other fields blanked before dialog 2 is
 * shown.
 */
package com.mivorio.dev614087.app987769;

final class Audio545884_BasicTrackInfoRunnable implements Runnable {
   final Audio545884 outer;
   final AudioItem item;

   Audio545884_BasicTrackInfoRunnable(Audio545884 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
