package com.mivorio.dev653868.app1073537;

/**
 * Forwards track-info download results for one item to the owning Audio627316.
 */
final class TrackInfoRequestCallback
	implements TrackInfoDownloader.DownloadListener2 {

	final Audio627316 outer;
	final AudioItem item;

	TrackInfoRequestCallback(final Audio627316 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @see com.mivorio.dev653868.app1073537.TrackInfoDownloader.DownloadListener2#onDownloadComplete(com.mivorio.dev653868.app1073537.TrackInfo2)
	 */
	@Override
	public final void onDownloadComplete(TrackInfo2 info) {
		this.outer.onTrackInfoDownloaded(this.item, info);
	}

	/**
	 * @see com.mivorio.dev653868.app1073537.TrackInfoDownloader.DownloadListener2#error(java.lang.String, int)
	 */
	@Override
	public final void error(String url, int reason) {
		// Only reason codes -3 and -1 record the failed URL. Other errors are ignored.
		if ((reason == -3) || (reason == -1)) {
			outer.failedTrackInfoUrl = url;
		}
	}
}
