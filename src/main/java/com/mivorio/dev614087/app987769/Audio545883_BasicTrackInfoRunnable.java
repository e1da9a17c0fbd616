/*
 * Fills the owner's track info fields from the item alone and swaps the loading dialog 3 for
 * dialog 2. resetTrackInfoState runs before the assignments, so the dialog gets the values set
 * here.
 */
package com.mivorio.dev614087.app987769;

/**
 * Shows the track info dialog with only the title and description; every other field is blanked.
 */
final class Audio545883_BasicTrackInfoRunnable implements Runnable {
private final AudioItem item;
private final Audio545883 owner;

Audio545883_BasicTrackInfoRunnable(Audio545883 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfoState();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;
    // Each opening starts at the top rather than at the last track's scroll position.
    owner.trackInfoScrollY = 0;

    // The flag is set before showDialog, as in the result callback.
    owner.showingTrackInfo = true;

    owner.showDialog(2);
}
}
