/*
 * Metadata task callback for stream track info. For a live stream whose info is missing or not
 * displayed, it first stores an error message on the activity. It then always passes the item and
 * the info, which may be null, to showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627231TrackInfoStreamListener implements MetadataTask.Callbacks
{
	final Audio627231 activity;
	final AudioItem item;
	
	Audio627231TrackInfoStreamListener(Audio627231 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo)
	{
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
		{
			// The item's uri is passed as the message, so trackInfoError holds the uri before
			// showTrackInfo runs.
			onError(item.uri, -1);
		}
		activity.showTrackInfo(item, trackInfo);
	}
	
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message on the activity; any other error code is
		// ignored.
		if(code != -3 && code != -1)
		{
		}
		else
		{
			activity.trackInfoError = message;
		}
	}
}
