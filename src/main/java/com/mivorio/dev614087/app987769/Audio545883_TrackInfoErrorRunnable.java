/*
 * Ends a failed track info lookup. Dialog 3 is removed first so the loading dialog does not stay
 * open behind the toast.
 */
package com.mivorio.dev614087.app987769;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio545883_TrackInfoErrorRunnable implements Runnable {
private final Audio545883 owner;

Audio545883_TrackInfoErrorRunnable(Audio545883 owner) {
    this.owner = owner;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
