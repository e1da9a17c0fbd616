package com.mivorio.dev614087.app987769;

final class Audio545890$17 implements DialogCallback
{
	final Audio545890 outer;
	final AudioItem item;

	Audio545890$17(Audio545890 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.findCurrentTrack();
		outer.trackTitle = item.title;
		// Without track info the fields are blanked, so values from a previous track are not
		// shown.
		if (trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		// All track fields are set before the text is rebuilt. The dialog is shown last so it
		// opens with the new text.
		outer.updateTrackInfoText();
		outer.trackInfoDialogShowing = true;
		outer.updatePlayingText();
		outer.showDialog(2);
	}
}
