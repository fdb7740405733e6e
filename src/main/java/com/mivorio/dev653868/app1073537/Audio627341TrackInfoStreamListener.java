/*
 * Routes a track info result for one item back to the activity. Every result goes to showTrackInfo
 * with the item. For a live stream whose result is missing or not displayed, the item's URI is
 * first recorded through onError.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Callback for resolving an item's track info. A resolved item is shown, and on error the text is
 * kept in lastBadHtml.
 */
final class Audio627341TrackInfoStreamListener implements MetadataTask.Callbacks
{

			final Audio627341 activity;
			final AudioItem item;

			@Override
			public final void onTrackInfoReady(TrackInfo2 trackInfo)
			{
				// A stream page that is not server information is reported as error -1.
				if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
				{
					// Passing the URI with code -1 stores it in lastBadHtml before showTrackInfo
					// runs with the same result.
					onError(item.uri, -1);
				}
				activity.showTrackInfo(item, trackInfo);
			}

			public final void onError(String html, int code)
			{
				// Only error codes -3 and -1 keep the text, and other codes are ignored.
				if (code == -3 || code == -1)
				{
					activity.lastBadHtml = html;
				}
			}

            Audio627341TrackInfoStreamListener(Audio627341 audio, AudioItem item)
			{
				activity = audio;
				this.item = item;
			}
}
