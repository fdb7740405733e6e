/*
 * TrackInfoCallback bound to an activity and an item. onTrackInfo resets the activity's track
 * info, copies artist, album and year from the result when there is one, and takes the title and
 * description from the item. It then pushes the fields to the views, marks the info as showing,
 * refreshes the menu and opens dialog 2; the menu refresh comes after showingTrackInfo is set to
 * true.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows fetched track info for the item, falling back to blank fields when no info came back.
 */
final class Audio627313TrackInfoFileListener
    implements TrackInfoCallback
{

    final Audio627313 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens so both never show at once.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title comes from the item even when a result exists.
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info never applies here, so it is always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showTrackInfoFields runs only after every field is assigned, so it shows the complete
        // set.
        activity.showTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoMenu();
        activity.showDialog(2);
    }

    Audio627313TrackInfoFileListener(Audio627313 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
}
