/*
 * Metadata callback for one item: a live stream whose info is missing or not displayed has its uri
 * stored as the owner's failedTrackId, and the info is always passed on to owner.handleTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

final class TrackDownloadListener implements MetadataTask.Callbacks
{
	final Audio627236 owner;
	final AudioItem audioItem;

	TrackDownloadListener(Audio627236 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo)
	{
		// A stream page that is not server information is reported as error -1.
		if (audioItem.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
			onStatus(audioItem.uri, -1);
		owner.handleTrackInfo(audioItem, trackInfo);
	}

	public final void onStatus(String id, int status)
	{
		if(status == -3 || status == -1)
			owner.failedTrackId = id;
	}
}
