/*
 * Passes metadata results for one AudioItem to the owner's showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

final class AudioTrackCallback implements MetadataTask.Callbacks {
    final Audio627244 owner;
    final AudioItem item;


    AudioTrackCallback(final Audio627244 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as code -1.
		if (this.item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			onError(this.item.uri, -1);
		}
		// Runs even after an error report, so a null trackInfo still reaches the owner.
		this.owner.showTrackInfo(this.item, trackInfo);
	}
	
	public final void onError(final String html, final int code) {
		// -3 and -1 store the item's uri in lastBadHtml, then fall through into the empty default;
		// other codes are ignored.
		switch (code) {
			case -3:
			case -1: {
				this.owner.lastBadHtml = html;
			}
			default: {
			}
		}
	}
}
