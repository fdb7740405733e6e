package com.mivorio.dev653868.app1073537;

/**
 * Callback that fills the track info fields from the result and shows dialog 2. It closes dialog 3
 * first.
 */
final class Audio627341TrackInfoFileListener implements MetadataTask.Callbacks
{

			final Audio627341 this$0;
			final AudioItem item;

			@Override
			public final void onTrackInfoReady(TrackInfo2 trackinfo)
			{
				this$0.removeDialog(3);
				this$0.clearMediaPlayer();
				this$0.trackTitle = item.title;
				// A null result leaves artist, album and year as empty strings instead of null.
				if (trackinfo != null)
				{
					this$0.trackArtist = trackinfo.artist;
					this$0.trackAlbum = trackinfo.album;
					this$0.trackYear = trackinfo.year;
				} else
				{
					this$0.trackArtist = "";
					this$0.trackAlbum = "";
					this$0.trackYear = "";
				}
				// The title and description always come from the item, while the shoutcast field
				// is always cleared.
				this$0.trackShoutcast = "";
				this$0.trackDescription = item.description;
				this$0.populateTrackInfo();
				// The flag is set before the dialog opens.
				this$0.showingTrackInfo = true;
				this$0.clearLvPage();
				this$0.showDialog(2);
			}

            Audio627341TrackInfoFileListener(Audio627341 audio, AudioItem item)
			{
				this$0 = audio;
				this.item = item;
			}
}
