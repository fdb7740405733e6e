/*
 * Passes the results of a TrackMetadataLoader for one audio item to the Audio627240 activity:
 * track info opens its dialog, and the HTML is kept for certain result codes.
 */
package com.mivorio.dev653868.app1073537;

final class MetadataCallback implements TrackMetadataLoader.Callback
{
	final Audio627240 audio;
	final AudioItem item;

	MetadataCallback(Audio627240 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		audio.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onMetadataResult(String html, int result)
	{
		// Keep the text only for result codes -3 and -1
		if ((result == -3)
		 || (result == -1))
			audio.lastMetadataHtml = html;
	}
}
