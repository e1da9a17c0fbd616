/*
 * Run when fetching track info fails: it closes the owner's progress dialog and shows a long toast
 * reporting that the information is unavailable.
 */
package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final Audio545891 owner;

    TrackInfoErrorRunnable(Audio545891 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio545891.TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
