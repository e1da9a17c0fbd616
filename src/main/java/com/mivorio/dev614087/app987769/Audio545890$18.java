package com.mivorio.dev614087.app987769;

final class Audio545890$18 implements Runnable
{
	final Audio545890 outer;
	final AudioItem item;

	Audio545890$18(Audio545890 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.findCurrentTrack();
		outer.updatePlayingText();
		outer.trackTitle = item.title;
		// No track info is available on this path, so every field but title and description is
		// blanked.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoText();
		outer.trackInfoDialogShowing = true;
		// Shown only after the text has been rebuilt from the fields above.
		outer.showDialog(2);
	}
}
