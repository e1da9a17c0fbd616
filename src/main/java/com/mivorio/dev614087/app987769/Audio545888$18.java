package com.mivorio.dev614087.app987769;

final class Audio545888$18 implements Runnable {

	final AudioItem item;
	final Audio545888 this$0;

	Audio545888$18(Audio545888 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the title and file, with the other fields blanked. Dialog 3 is
	 * removed first.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio545888.access$4500(this$0);
		Audio545888.access$4700(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoFile = item.file;
		Audio545888.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
