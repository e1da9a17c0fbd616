/*
 * Closes dialog 3 of the given Audio545886 and shows the unable_to_get_track_info toast for the
 * long duration, using the same object as the toast's context.
 */
package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class RemoveDialogRunnable implements Runnable {

	final Audio545886 outer;
	
	RemoveDialogRunnable(final Audio545886 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast, so it does not stay on screen.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
