package com.mivorio.dev653868.app1073537;

/**
 * Shows the track-info dialog once lookup finishes; a null result leaves artist, album and year
 * empty.
 */
final class Audio627334TrackInfoFileListener implements TrackInfoCallback {

	  final Audio627334 this$0;
	  final AudioItem item;
	  
	  Audio627334TrackInfoFileListener(Audio627334 activity, AudioItem item)
	  {
	    this.this$0 = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	      // Dialog 3 is removed before dialog 2 opens, so the two never show at the same time.
	      this.this$0.removeDialog(3);
	      Audio627334.access$5300(this.this$0);
	      this.this$0.trackInfoTitle = this.item.title;
	      if (trackInfo != null)
	      {
	          this.this$0.trackInfoArtist = trackInfo.artist;
	          this.this$0.trackInfoAlbum = trackInfo.album;
	          this.this$0.trackInfoYear = trackInfo.year;
	      
	      }
	      else
	      {
	          this.this$0.trackInfoArtist = "";
	          this.this$0.trackInfoAlbum = "";
	          this.this$0.trackInfoYear = "";
	        
	      }
	      this.this$0.trackInfoShoutcast = "";
	      this.this$0.trackInfoDescription = this.item.description;
	      Audio627334.access$5100(this.this$0);
	      // The flag is set before showDialog so the dialog sees that track info is being shown.
	      this.this$0.showingTrackInfo = true;
	      Audio627334.access$5500(this.this$0);
	      this.this$0.showDialog(2);
	  }
	}
