/*
 * Shows the tags read for an item. Dialog 3 is removed and the track info reset. The title and
 * description come from the item, and artist, album and year from trackInfo when it is present.
 * The fields are all set before dialog 2 is shown, so it reads the new values.
 */
package com.mivorio.dev614087.app987769;

final class Audio545884_TrackInfoCallback implements DialogCallback {
   final Audio545884 outer;
   final AudioItem item;

   Audio545884_TrackInfoCallback(Audio545884 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.trackInfoTitle = this.item.title;
      // A null trackInfo still opens the dialog, with artist, album and year blanked rather than
      // left over from an earlier track.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The dialog opens at the top rather than at the previous track's scroll position.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
