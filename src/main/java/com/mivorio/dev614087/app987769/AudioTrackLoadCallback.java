/*
 * Forwards the result of a track fetch to the owner's track info dialog. On error codes -3 or -1
 * it keeps the error text in owner.lastBadHtml.
 */
package com.mivorio.dev614087.app987769;

final class AudioTrackLoadCallback
        implements Callbacks.FetchCallback
{
    final Audio545891 owner;
    final AudioItem item;

    AudioTrackLoadCallback(Audio545891 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadResult result)
    {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onTrackLoadError(String errorText, int errorCode)
    {
        // Any other error code is ignored and leaves the owner unchanged.
        if (errorCode == -3 ||
                errorCode == -1)
        {
            owner.lastBadHtml = errorText;
        }
    }
}
