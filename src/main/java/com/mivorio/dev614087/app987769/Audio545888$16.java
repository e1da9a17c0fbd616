package com.mivorio.dev614087.app987769;

final class Audio545888$16 implements AudioFetcher.FetchCallback {

	final AudioItem item;
	final Audio545888 this$0;

	Audio545888$16(Audio545888 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message in lastErrorMessage. Other codes are ignored.
		if (code == -3 || code == -1)
			this$0.lastErrorMessage = message;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio545888.access$2900(this$0, item, result);
	}
}
