package com.mivorio.dev614087.app987769;

final class Audio545892$17 implements TrackInfoListener {
   final Audio545892 this$0;
   final AudioItem val$track;

   Audio545892$17(Audio545892 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio545892.access$4500(this.this$0);
      this.this$0.infoTitle = this.val$track.title;
      // A null info clears artist, album and genre to empty strings, so values from a track shown
      // earlier do not remain.
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoGenre = info.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      // The comment is always cleared, and the description always comes from the track.
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$track.description;
      Audio545892.access$4300(this.this$0);
      // Set just before dialog 2 is shown, after every info field has been filled.
      this.this$0.trackInfoReady = true;
      Audio545892.access$4700(this.this$0);
      this.this$0.showDialog(2);
   }
}
