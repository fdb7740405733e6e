/*
 * Metadata callback for items looked up through the stream task. A live stream with no displayable
 * result is recorded through onStatus, and the activity's dialog is then shown in every case with
 * whatever metadata arrived.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627242TrackInfoStreamListener implements MetadataTask.Callbacks
{
    final Audio627242 activity;
    final AudioItem item;

    Audio627242TrackInfoStreamListener(Audio627242 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 metadata)
    {
        // A stream page that is not server information is reported as error -1.
        if(item.type.isLiveStream() && (metadata == null || !metadata.displayed))
        {
            onStatus(item.uri, -1);
        }
        activity.showTrackInfoDialog(item, metadata);
    }

    /**
     * The caller above passes the item URI as the first argument, and that is what
     * lastMetadataHtml receives.
     */
    public final void onStatus(String html, int statusCode)
    {
        // The text is kept only for status codes -3 and -1, and other codes are ignored.
        if(statusCode == -3 || statusCode == -1)
        {
            activity.lastMetadataHtml = html;
        }
    }
}
