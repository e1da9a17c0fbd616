/*
 * Passes the result of one stream status fetch to the Audio545886 instance, and tags a success
 * with the item the fetch was made for.
 */
package com.mivorio.dev614087.app987769;

final class FetchInfoListener implements Callbacks.FetchCallback {

	final Audio545886 outer;
	final AudioItem item;
	
	FetchInfoListener(final Audio545886 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadResult loadResult) {
		// Passing the stored item lets the result be matched to the track it was fetched for.
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onTrackLoadError(String errMsg, int errCode) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. All other errors are ignored
		// here.
		if (errCode == -3 || errCode == -1) outer.lastBadHtml = errMsg;
	}
}
