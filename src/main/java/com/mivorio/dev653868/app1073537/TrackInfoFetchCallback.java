/*
 * Receives the metadata task's result for one item and always hands it, even when null, to the
 * owner's showTrackInfo. Status codes -3 and -1 store their text in the owner's lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoFetchCallback implements MetadataTask.Callbacks {

	final Audio627321 outer;
	final AudioItem item;

	TrackInfoFetchCallback(Audio627321 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			onStatus(item.uri, -1);
		}
		// This runs for every result, including a null one and the live-stream case just passed to
		// onStatus.
		outer.showTrackInfo(item, trackInfo);
	}

	public final void onStatus(final String html, int code) {
		// Only the -3 and -1 codes keep the HTML; any other code leaves lastBadHtml unchanged.
		if (code == -3 ||
				code == -1) {
			outer.lastBadHtml = html;
		}
	}
}
