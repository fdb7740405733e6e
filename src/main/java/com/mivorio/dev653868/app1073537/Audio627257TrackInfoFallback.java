package com.mivorio.dev653868.app1073537;

final class Audio627257TrackInfoFallback implements Runnable {
	final Audio627257 this$0;
	final AudioItem item;

	Audio627257TrackInfoFallback(Audio627257 activity, AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The fallback when no track info is available: the dialog shows only the item's own title
		// and description.
		this$0.removeDialog(3);
		this$0.removeIcecastDialog();
		this$0.fillInTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.removeSavedDialogData();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
