package com.mivorio.dev614087.app987769;

final class Audio545892$18 implements Runnable {
   final Audio545892 this$0;
   final AudioItem val$track;

   Audio545892$18(Audio545892 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$track = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio545892.access$4500(this.this$0);
      Audio545892.access$4700(this.this$0);
      this.this$0.infoTitle = this.val$track.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$track.description;
      Audio545892.access$4300(this.this$0);
      // Set only after every info field has been assigned.
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
