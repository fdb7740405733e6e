package com.mivorio.dev653868.app1073537;

/**
 * Fallback that shows the dialog with only the item's title and description, leaving all fetched
 * fields empty.
 */
final class Audio627334TrackInfoFallback implements Runnable{
	  final Audio627334 this$0;
	  final AudioItem item;
	  
	  Audio627334TrackInfoFallback(Audio627334 activity, AudioItem item)
	  {
	    this.this$0 = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this.this$0.removeDialog(3);
	    this.this$0.trackInfoTitle = this.item.title;
	    this.this$0.trackInfoArtist = "";
	    this.this$0.trackInfoAlbum = "";
	    this.this$0.trackInfoYear = "";
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.item.description;
	   
	    this.this$0.showingTrackInfo = true;
	    this.this$0.showDialog(2);
	  }
	}
