/*
 * Stream info callback for Audio627262: any result, including null, goes straight to showTrackInfo
 * together with the item. onError only records the returned text for two specific codes and
 * otherwise does nothing.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627262TrackInfoStreamListener
		implements TrackInfo2Loader.Callback
{
	
	final AudioItem item;
	
	final Audio627262 owner;

	Audio627262TrackInfoStreamListener(Audio627262 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
		// ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
