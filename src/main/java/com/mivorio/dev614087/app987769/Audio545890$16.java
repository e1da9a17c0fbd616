package com.mivorio.dev614087.app987769;

final class Audio545890$16 implements Callbacks.FetchCallback
{
	final Audio545890 outer;
	final AudioItem item;

	Audio545890$16(Audio545890 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// The item this callback was created for is passed along with the result.
		outer.fetchedMoreData(item, result);
	}

	@Override
	public final void onError(String what, int type)
	{
		// Only error types -3 and -1 record a message. Any other type leaves fetchErrorMessage
		// unchanged.
		if (type == -3 || type == -1)
			outer.fetchErrorMessage = what;
	}
}
