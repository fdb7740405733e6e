/*
 * Lookup callback for one item that passes every result to the activity's showTrackInfo. A missing
 * or undisplayed result first records the item's uri as lastBadHtml through onDownloadStatus.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627267TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627267 owner;
	final AudioItem item;
	Audio627267TrackInfoStreamListener(Audio627267 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// A page that is not server information is reported as status -1.
		if ((trackInfo == null) || !trackInfo.displayed) {
			onDownloadStatus(item.uri, -1);
		}
		// Also reached for a null result, so showTrackInfo has to accept a null info.
		owner.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadStatus(String url, int status) {
		// Statuses -3 and -1 record the URL as the last bad page; other statuses are ignored.
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = url;				
		}
	}
}
