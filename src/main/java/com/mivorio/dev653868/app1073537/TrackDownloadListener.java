package com.mivorio.dev653868.app1073537;

final class TrackDownloadListener implements Callbacks.DownloadListener2
{
	final Audio627236 owner;
	final AudioItem audioItem;

	TrackDownloadListener(Audio627236 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.handleTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onStatus(String id, int status)
	{
		// Only statuses -3 and -1 record the id; other statuses leave failedTrackId unchanged.
		if(status == -3 || status == -1)
			owner.failedTrackId = id;
	}
}
