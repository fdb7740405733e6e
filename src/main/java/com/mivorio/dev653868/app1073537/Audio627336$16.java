package com.mivorio.dev653868.app1073537;

final class Audio627336$16 implements TrackInfoDownloader.DownloadListener2 {
	final Audio627336 outer;

	final AudioItem item;

	Audio627336$16(final Audio627336 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String downloadedFile, int downloadManagerError) {
		// Only these two error codes record the file as a failed download; any other code is
		// ignored here.
		if (downloadManagerError == -3 ||
				downloadManagerError == -1) {
			outer.failedDownload = downloadedFile;
		}
	}

	@Override
	public final void onTrackInfo(RemoteTrackInfo trackInfo) {
		// Track info is handed to the activity together with the item it was requested for.
		outer.handleTrackInfo(item, trackInfo);
	}
};
