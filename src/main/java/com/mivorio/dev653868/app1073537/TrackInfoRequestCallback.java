/*
 * Receives track info for one item. For a live stream whose info came back null or not displayed,
 * it records the item's URL as failed, then always passes the result on to onTrackInfoDownloaded.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoRequestCallback
	implements MetadataTask.Callbacks {

	final Audio627316 outer;
	final AudioItem item;

	TrackInfoRequestCallback(final Audio627316 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @see MetadataTask.Callbacks#onTrackInfoReady(TrackInfo2)
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo2 info) {
		// A stream page that is not server information is reported as error -1.
		if (this.item.type.isLiveStream() && (info == null || !info.displayed)) {
			error(this.item.uri, -1);
		}
		this.outer.onTrackInfoDownloaded(this.item, info);
	}

	public final void error(String url, int reason) {
		// Only reasons -3 and -1 record the URL; any other reason is ignored.
		if ((reason == -3) || (reason == -1)) {
			outer.failedTrackInfoUrl = url;
		}
	}
}
