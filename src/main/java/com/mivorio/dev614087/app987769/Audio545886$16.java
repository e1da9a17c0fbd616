package com.mivorio.dev614087.app987769;

final class Audio545886$16 implements Callbacks.FetchCallback {

	final Audio545886 outer;
	final AudioItem item;
	
	Audio545886$16(final Audio545886 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		Audio545886.showTrackInfo(outer, item, loadResult);
	}

	@Override
	public final void onError(String errMsg, int errCode) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. All other errors are ignored
		// here.
		if (errCode == -3 || errCode == -1) outer.lastBadHtml = errMsg;
	}
}
