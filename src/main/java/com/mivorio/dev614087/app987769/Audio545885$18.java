package com.mivorio.dev614087.app987769;

final class Audio545885$18 implements Runnable {
   final Audio545885 outer;
   final AudioItem item;

   Audio545885$18(Audio545885 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio545885.resetTrackInfo(this.outer);
      Audio545885.prepareTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio545885.updateTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
