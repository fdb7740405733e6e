/*
 * Adapts the stream-metadata callback interface to the owner and remembers which item the lookup
 * was started for.
 */
package com.mivorio.dev653868.app1073537;

/**
 * This callback forwards the received track info to the owner and keeps the HTML only for message
 * types -3 and -1.
 */
final class Audio627220TrackInfoStreamListener implements Callbacks.Callback {
    final Audio627220 owner;
    final AudioItem item;
    Audio627220TrackInfoStreamListener(final Audio627220 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	@Override
	public void onTrackInfoReceived(TrackInfo2 ti) {
		// The captured item is passed, not the owner's current selection, so the result is shown
		// for the track the lookup began with.
		owner.showTrackInfo(item, ti);
	}
	@Override
	public void onMessage(String html, int messageType) {
		// Other message types are ignored, so lastBadHtml keeps its previous value.
		if (messageType == -3 || messageType == -1) {
			owner.lastBadHtml = html;
		}  
	}
}
