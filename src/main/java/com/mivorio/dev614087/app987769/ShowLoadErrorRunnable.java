/*
 * Fills the track fields of the given Audio545886 from the item alone and shows dialog 2 with the
 * scroll reset to the top. The fields end up as TrackInfoListener leaves them for a null
 * TrackInfo.
 */
package com.mivorio.dev614087.app987769;

final class ShowLoadErrorRunnable implements Runnable {

	final Audio545886 outer;
	final AudioItem item;
	
	ShowLoadErrorRunnable(final Audio545886 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;		
	}
	@Override
	public final void run() {
		// Same display as the TrackInfo callback but with no lookup data, so only the item's title
		// and description are filled in. Every other field is set to an empty string.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
