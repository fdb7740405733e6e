/*
 * Lets the activity open its track info dialog from an item alone, with no lookup result. run
 * writes straight into the activity's package-visible track fields, then has the activity redraw
 * them and open dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows item details without fetching track info. Only the title and description come from the
 * item, and every other field is cleared.
 */
final class Audio627341TrackInfoFallback implements Runnable
{

			final Audio627341 activity;
			final AudioItem item;

			@Override
			public final void run()
			{
				// Dialog 3 is closed before dialog 2 is shown.
				activity.removeDialog(3);
				activity.clearMediaPlayer();
				activity.clearLvPage();
				activity.trackTitle = item.title;
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
				activity.trackShoutcast = "";
				activity.trackDescription = item.description;
				// populateTrackInfo runs only after all six fields hold their final values, and
				// showingTrackInfo is set before showDialog(2).
				activity.populateTrackInfo();
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}

            Audio627341TrackInfoFallback(Audio627341 audio, AudioItem item)
			{
				activity = audio;
				this.item = item;
			}
}
