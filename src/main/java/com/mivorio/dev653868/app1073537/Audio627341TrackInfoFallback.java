package com.mivorio.dev653868.app1073537;

/**
 * Shows item details without fetching track info. Only the title and description come from the
 * item, and every other field is cleared.
 */
final class Audio627341TrackInfoFallback implements Runnable
{

			final Audio627341 this$0;
			final AudioItem item;

			@Override
			public final void run()
			{
				// Dialog 3 is closed before dialog 2 is shown.
				this$0.removeDialog(3);
				this$0.clearMediaPlayer();
				this$0.clearLvPage();
				this$0.trackTitle = item.title;
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
				this$0.trackShoutcast = "";
				this$0.trackDescription = item.description;
				this$0.populateTrackInfo();
				this$0.showingTrackInfo = true;
				this$0.showDialog(2);
			}

            Audio627341TrackInfoFallback(Audio627341 audio, AudioItem item)
			{
				this$0 = audio;
				this.item = item;
			}
}
