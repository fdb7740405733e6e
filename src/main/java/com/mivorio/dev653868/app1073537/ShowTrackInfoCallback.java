package com.mivorio.dev653868.app1073537;

/**
 * Passes stream info to the activity and keeps the raw response for some load errors.
 */
final class ShowTrackInfoCallback implements MetadataTask.Callbacks
{
    final Audio627335 outer;            // This Android activity
    final AudioItem item;
    
    ShowTrackInfoCallback(Audio627335 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoReady(TrackInfo2 info)
    {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (info == null || !info.displayed))
        {
            onError(item.uri, -1);
        }
        outer.showStreamInfo(item, info);
    }
    
    // Only the responses for error codes -3 and -1 are kept
    public final void onError(String html, int errorCode)
    {
        // Other error codes leave lastBadHtml unchanged, so it may still hold an older response.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
