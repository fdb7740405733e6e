/*
 * Carries a finished file metadata lookup back to the activity. The callback closes dialog 3 and
 * copies the item's title and description, plus the result's artist, album and year, into the
 * activity's track fields. It then has the activity redraw them and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Callback that fills the track info fields from the result and shows dialog 2. It closes dialog 3
 * first.
 */
final class Audio627341TrackInfoFileListener implements MetadataTask.Callbacks
{

			final Audio627341 activity;
			final AudioItem item;

			@Override
			public final void onTrackInfoReady(TrackInfo2 trackinfo)
			{
				activity.removeDialog(3);
				// clearMediaPlayer runs before any field is written. clearLvPage comes later here,
				// just before the dialog opens, while the fallback runnable calls it first.
				activity.clearMediaPlayer();
				activity.trackTitle = item.title;
				// A null result leaves artist, album and year as empty strings instead of null.
				if (trackinfo != null)
				{
					activity.trackArtist = trackinfo.artist;
					activity.trackAlbum = trackinfo.album;
					activity.trackYear = trackinfo.year;
				} else
				{
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackYear = "";
				}
				// The title and description always come from the item, while the shoutcast field
				// is always cleared.
				activity.trackShoutcast = "";
				activity.trackDescription = item.description;
				activity.populateTrackInfo();
				// The flag is set before the dialog opens.
				activity.showingTrackInfo = true;
				activity.clearLvPage();
				activity.showDialog(2);
			}

            Audio627341TrackInfoFileListener(Audio627341 audio, AudioItem item)
			{
				activity = audio;
				this.item = item;
			}
}
