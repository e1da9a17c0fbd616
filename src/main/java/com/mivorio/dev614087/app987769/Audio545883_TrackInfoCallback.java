/*
 * Receives the tags read for an item and shows them. Dialog 3 is removed and the state reset. The
 * title and description come from the item, and artist, album and year from the result. Only then
 * is dialog 2 opened.
 */
package com.mivorio.dev614087.app987769;

/**
 * Dialog callback that closes dialog 3, fills the owner's track info fields from the result, and
 * shows dialog 2.
 */
final class Audio545883_TrackInfoCallback implements DialogCallback {
private final AudioItem item;
private final Audio545883 owner;

Audio545883_TrackInfoCallback(Audio545883 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo result) {
    owner.removeDialog(3);
    owner.resetTrackInfoState();
    owner.trackInfoTitle = item.title;

    // A null result clears artist, album and year, so values from an earlier track never carry
    // over. The shoutcast field is always cleared.
    if (result != null) {
        owner.trackInfoArtist = result.artist;
        owner.trackInfoAlbum = result.album;
        owner.trackInfoYear = result.year;
    }
    else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;
    // Each opening starts scrolled to the top rather than at the previous track's position.
    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;

    // The fields and showingTrackInfo are set before the dialog is shown.
    owner.showDialog(2);
}
}
