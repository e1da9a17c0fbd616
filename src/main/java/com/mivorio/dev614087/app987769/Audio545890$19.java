package com.mivorio.dev614087.app987769;

import android.widget.Toast;

final class Audio545890$19 implements Runnable
{
	final Audio545890 outer;

	Audio545890$19(Audio545890 audio)
	{
		super();
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not left
		// behind it.
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, 1)
			.show();
	}
}
