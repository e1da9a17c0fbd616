/*
 * Takes the result of a track info request and fills the owner's track info fields. It then shows
 * the message dialog, using the item's own title and description.
 */
package com.mivorio.dev614087.app987769;

final class TrackInfoCallback
        implements DialogCallback
{
    final Audio545891 owner;
    final AudioItem item;

    TrackInfoCallback(Audio545891 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed and the old state reset before any new value is written.
        owner.removeDialog(Audio545891.TRACK_INFO_DIALOG);
        owner.resetTrackInfoState();

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // No track details available
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always empty on this path, and the scroll position returns to the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        // Show dialog
        owner.showingTrackInfo = true;
        owner.showDialog(Audio545891.TRACK_INFO_MESSAGE);
    }
}
