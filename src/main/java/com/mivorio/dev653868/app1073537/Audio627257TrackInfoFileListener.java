package com.mivorio.dev653868.app1073537;

final class Audio627257TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627257 this$0;
	final AudioItem item;

	Audio627257TrackInfoFileListener(Audio627257 activity, AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackinfo) {
		// Closes dialog 3 before dialog 2 is shown with the received details.
		this$0.removeDialog(3);
		this$0.removeIcecastDialog();
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.removeSavedDialogData();
		this$0.showingTrackInfo = true;
		this$0.fillInTrackInfoDialog();
		this$0.showDialog(2);
	}
}
