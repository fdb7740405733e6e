package com.mivorio.dev653868.app1073537;

/**
 * Passes stream info to the activity and keeps the raw response for some load errors.
 */
final class ShowTrackInfoCallback implements StreamInfoLoader.Listener
{
    final Audio627335 outer;            // This Android activity
    final AudioItem item;
    
    ShowTrackInfoCallback(Audio627335 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(StreamInfo info)
    {
        outer.showStreamInfo(item, info);
    }
    
    // Only the responses for error codes -3 and -1 are kept
    @Override
    public final void onError(String html, int errorCode)
    {
        // Other error codes leave lastBadHtml unchanged, so it may still hold an older response.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
