package com.mivorio.dev653868.app1073537;

final class Audio627262TrackInfoStreamListener
		implements TrackInfo2Loader.Callback
{
	
	final AudioItem item;
	
	final Audio627262 owner;

	Audio627262TrackInfoStreamListener(Audio627262 audio627262, AudioItem audioItem)
	{
		owner = audio627262;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 TrackInfo2)
	{
		owner.showTrackInfo(item, TrackInfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
}
