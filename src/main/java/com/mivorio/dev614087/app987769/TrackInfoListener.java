/*
 * Receives the tags read for one item and shows them in dialog 2 of the given Audio545886. The
 * tags are combined with the title and description that the item itself carries. The scroll
 * position is reset to 0, so each track's info opens at the top.
 */
package com.mivorio.dev614087.app987769;

final class TrackInfoListener implements DialogCallback {
	final Audio545886 outer;
	final AudioItem item;
	
	TrackInfoListener(final Audio545886 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and all track fields are reset before dialog 2 is shown, so no field
		// from the previous track carries over.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		// Without TrackInfo, artist, album and year become empty strings rather than null. The
		// title and description always come from the item.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// File tags carry no SHOUTcast data, so this field is always blank here.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
