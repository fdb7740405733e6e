/*
 * Callback for a stream lookup on Audio627334. It may first mark the item as failed, and then it
 * always hands the result to showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Track-info callback for one AudioItem; it hands results back to the activity.
 */
final class Audio627334TrackInfoStreamListener implements MetadataTask.Callbacks
{

	 final Audio627334 activity;
	 final AudioItem item;
	 
	  Audio627334TrackInfoStreamListener(Audio627334 activity, AudioItem item)
	  {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void onTrackInfoReady(TrackInfo2 trackInfo)
	  {
	    // A stream page that is not server information is reported as error -1.
	    if (this.item.type.isLiveStream() && ((trackInfo == null) || !trackInfo.displayed))
	      onError(this.item.uri, -1);
	    this.activity.showTrackInfo(this.item, trackInfo);
	  }
	  
	  public final void onError(String html, int code)
	  {
		// Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
		if ((code == -3) || (code == -1))
	      this.activity.lastBadHtml = html;
	  }
	}
