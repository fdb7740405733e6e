/*
 * Metadata callback for non-stream items: when a lookup ends it writes the activity's track-info
 * fields and opens dialog 2. Title and description always come from the item. Artist, album and
 * year come from the returned tags, or are blank when info is null.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627242TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    final Audio627242 activity;
    final AudioItem item;

    Audio627242TrackInfoFileListener(Audio627242 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called with a null info when lookup yields nothing. The dialog still opens, with blank
     * artist, album and year.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 info)
    {
        // Closes dialog 3 and clears the previous track's state before dialog 2 is filled and
        // shown.
        activity.removeDialog(3);
        Audio627242.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Files have no stream section, so the shoutcast text is always blanked here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio627242.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // The dialog is prepared only after every field above has been written.
        Audio627242.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
