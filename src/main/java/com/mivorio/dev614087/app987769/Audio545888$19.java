package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class Audio545888$19 implements Runnable {

	final Audio545888 this$0;

	Audio545888$19(Audio545888 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
