package com.mivorio.dev653868.app1073537;

final class Audio627231$17 implements TrackInfoListener
{

    final Audio627231 activity;
    final AudioItem item;

    Audio627231$17(Audio627231 audio627231, AudioItem audioitem)
    {
        activity = audio627231;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is cleared first so the edit dialog 2 opens without it; pending state is
        // cleared before the dialog shows.
        activity.removeDialog(3);
        Audio627231.hideProgress(activity);
        activity.editTitle = item.title;
        // A null result still opens the editor, prefilled with the item's title and file and empty
        // tag fields.
        if (trackinfo != null)
        {
            activity.editArtist = trackinfo.artist;
            activity.editAlbum = trackinfo.album;
            activity.editGenre = trackinfo.genre;
        } else
        {
            activity.editArtist = "";
            activity.editAlbum = "";
            activity.editGenre = "";
        }
        activity.editComment = "";
    	activity.editFile = item.file;
        Audio627231.updateFields(activity);
        activity.editingTrackInfo = true;
        Audio627231.clearPending(activity);
        activity.showDialog(2);
    }
}
