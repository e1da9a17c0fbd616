/*
 * Shows the track info dialog for an item using only the item's own title and description. Every
 * other field is blanked, so no fetch result is needed.
 */
package com.mivorio.dev614087.app987769;

final class TrackSelectRunnable
        implements Runnable
{
    final Audio545891 owner;
    final AudioItem item;

    TrackSelectRunnable(Audio545891 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio545891.TRACK_INFO_DIALOG);
        owner.resetTrackInfoState();

        // Display only the item's own title and description
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast fields are cleared so values from an earlier track do
        // not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        // Show dialog
        owner.showingTrackInfo = true;
        owner.showDialog(Audio545891.TRACK_INFO_MESSAGE);
    }
}
