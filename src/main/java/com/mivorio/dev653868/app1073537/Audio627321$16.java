package com.mivorio.dev653868.app1073537;

final class TrackInfoFetchCallback implements TrackInfoFetcher.Callback {

	final Audio627321 outer;
	final AudioItem item;

	TrackInfoFetchCallback(Audio627321 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(final FetchedTrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(final String html, int completeWordCount) {
		// Only the -3 and -1 codes keep the HTML; any other code leaves lastBadHtml unchanged.
		if (completeWordCount == -3 ||
				completeWordCount == -1) {
			outer.lastBadHtml = html;
		}
	}
}
