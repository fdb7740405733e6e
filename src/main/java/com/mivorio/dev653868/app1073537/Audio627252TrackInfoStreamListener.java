/*
 * Receives a stream lookup for one item. A resolved result, null or not, goes straight to the
 * owner's showTrackInfo together with the item, and errors go to onError.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627252TrackInfoStreamListener implements Callbacks.Callback {
	final Audio627252 owner;
	final AudioItem item;
	
	Audio627252TrackInfoStreamListener(final Audio627252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onItemResolved(final TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errorId) {
		// Only errors -3 and -1 keep the returned html on the owner; all other error ids are
		// ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
