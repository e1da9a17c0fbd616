package com.mivorio.dev614087.app987769;

final class Audio545886$18 implements Runnable {

	final Audio545886 outer;
	final AudioItem item;
	
	Audio545886$18(final Audio545886 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;		
	}
	@Override
	public final void run() {
		// Same display as the TrackInfo callback but with no lookup data, so only the item's title
		// and description are filled in. Every other field is set to an empty string.
		outer.removeDialog(3);
		Audio545886.clearTrackInfo(outer);
		Audio545886.refreshTrackInfoMenu(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio545886.updateTrackInfoView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
