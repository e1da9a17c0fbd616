package com.mivorio.dev614087.app987769;

final class Audio545888$17 implements DialogCallback {

	final AudioItem item;
	final Audio545888 this$0;

	Audio545888$17(Audio545888 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Title and file always come from item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio545888.access$4500(this$0);
		this$0.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings, so these fields never end up null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoFile = item.file;
		Audio545888.access$4300(this$0);
		this$0.showingTrackInfo = true;
		Audio545888.access$4700(this$0);
		this$0.showDialog(2);
	}
}
