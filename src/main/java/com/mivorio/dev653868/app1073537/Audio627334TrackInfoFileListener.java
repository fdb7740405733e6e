/*
 * Callback that takes the result of a file metadata lookup for one AudioItem and fills
 * Audio627334's track-info fields before opening dialog 2. It keeps the item's title and
 * description, copies artist, album and year from the result, and always clears the Shoutcast
 * field.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows the track-info dialog once lookup finishes; a null result leaves artist, album and year
 * empty.
 */
final class Audio627334TrackInfoFileListener implements TrackInfoCallback {

	  final Audio627334 activity;
	  final AudioItem item;
	  
	  Audio627334TrackInfoFileListener(Audio627334 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	      // Dialog 3 is removed before dialog 2 opens, so the two never show at the same time.
	      this.activity.removeDialog(3);
	      // Audio627334.access$5300 runs before any field is set and access$5100 after all of
	      // them. access$5500 runs after the flag, just before showDialog(2).
	      Audio627334.access$5300(this.activity);
	      this.activity.trackInfoTitle = this.item.title;
	      if (trackInfo != null)
	      {
	          this.activity.trackInfoArtist = trackInfo.artist;
	          this.activity.trackInfoAlbum = trackInfo.album;
	          this.activity.trackInfoYear = trackInfo.year;
	      
	      }
	      else
	      {
	          this.activity.trackInfoArtist = "";
	          this.activity.trackInfoAlbum = "";
	          this.activity.trackInfoYear = "";
	        
	      }
	      this.activity.trackInfoShoutcast = "";
	      this.activity.trackInfoDescription = this.item.description;
	      Audio627334.access$5100(this.activity);
	      // The flag is set before showDialog so the dialog sees that track info is being shown.
	      this.activity.showingTrackInfo = true;
	      Audio627334.access$5500(this.activity);
	      this.activity.showDialog(2);
	  }
	}
