/*
 * Bridges a track info download for one AudioItem back to the Audio627318 activity. A successful
 * download is passed to showTrackInfo together with the held item. A failure can only change the
 * owner's lastBadHtml field and never touches any dialog.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Receives the result of downloading song details.
 */
final class Audio627318TrackInfoStreamListener implements Callbacks.TrackInfoDownloadListener
{

	final Audio627318 owner;
	final AudioItem item;
	
	Audio627318TrackInfoStreamListener(final Audio627318 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoDownloaded(DownloadedTrackInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the returned HTML. Other failures are ignored and leave
		// lastBadHtml unchanged.
		final boolean badHtml = statusCode == -3 || statusCode == -1;
		if (badHtml)
		{
			owner.lastBadHtml = html;
		}
	}
}
