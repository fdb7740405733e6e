/*
 * Passes a metadata result for an item to the outer object, first storing the item's URI as
 * lastBadHtml when a live stream gave no info or info not marked displayed.
 */
package com.mivorio.dev653868.app1073537;

final class AudioItemCallback implements MetadataTask.Callbacks {
	final Audio627221 outer;
	final AudioItem item;

	AudioItemCallback(Audio627221 outerObj, AudioItem itemObj) {
		outer = outerObj;
		item = itemObj;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			onError(item.uri, -1);
		}
		outer.onTrackInfo(item, trackInfo);
	}

	public final void onError(String html, int responseCode) {
		// Only -1 and -3 store the value; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) { 
			outer.lastBadHtml = html;
		}
	}
}
