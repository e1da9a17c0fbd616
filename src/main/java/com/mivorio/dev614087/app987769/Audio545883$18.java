package com.mivorio.dev614087.app987769;

/**
 * Shows the track info dialog with only the title and description; every other field is blanked.
 */
final class Audio545883$18 implements Runnable {
private final AudioItem item;
private final Audio545883 owner;

Audio545883$18(Audio545883 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Audio545883.access$4500(owner);
    Audio545883.access$4700(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoGenre = "";
    owner.trackInfoComment = "";

    owner.trackInfoDescription = item.description;
    Audio545883.access$4300(owner);

    // The flag is set before showDialog, as in the result callback.
    owner.showingTrackInfo = true;

    owner.showDialog(2);
}
};
