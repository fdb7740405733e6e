/*
 * Runnable built with an activity and an item. When run, it closes dialog 3 and clears the
 * progress and pending state. It copies the item's title and uri into the edit fields, blanks the
 * other tags, refreshes the fields, sets the editing flag and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627231TrackInfoFallback implements Runnable
{
	final Audio627231 activity;
	final AudioItem item;
	
	Audio627231TrackInfoFallback(Audio627231 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback that opens the editor with only the title and file when no track info is
		// available.
		activity.removeDialog(3);
		activity.hideProgress();
		activity.clearPending();
		activity.editTitle = item.title;
		activity.editArtist = "";
		activity.editAlbum = "";
		activity.editGenre = "";
		activity.editComment = "";
		activity.editFile = item.uri;
		// All edit fields are assigned before updateFields and showDialog(2), so both read the new
		// values.
		activity.updateFields();
		activity.editingTrackInfo = true;
		activity.showDialog(2);
	}
}
