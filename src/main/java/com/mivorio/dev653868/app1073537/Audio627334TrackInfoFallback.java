/*
 * Runnable posted for Audio627334 when track info cannot be loaded but the item is known. It
 * closes dialog 3 and reuses dialog 2 to show that item alone.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fallback that shows the dialog with only the item's title and description, leaving all fetched
 * fields empty.
 */
final class Audio627334TrackInfoFallback implements Runnable{
	  final Audio627334 activity;
	  final AudioItem item;
	  
	  Audio627334TrackInfoFallback(Audio627334 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this.activity.removeDialog(3);
	    this.activity.trackInfoTitle = this.item.title;
	    this.activity.trackInfoArtist = "";
	    this.activity.trackInfoAlbum = "";
	    this.activity.trackInfoYear = "";
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	   
	    // Unlike the file listener, no Audio627334.access$ call runs here, so the flag and fields
	    // are set directly before showDialog(2).
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
	  }
	}
