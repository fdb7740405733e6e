/*
 * Callback for one item's program lookup. Each onProgramInfo hands the RadioProgram, null
 * included, to Audio627250.access$3300 along with the stored item, while onError can record the
 * failing text on the activity.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627250TrackInfoStreamListener implements Callback
{

    Audio627250TrackInfoStreamListener(Audio627250 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onProgramInfo(RadioProgram radioprogram)
    {
        Audio627250.access$3300(activity, item, radioprogram);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the failing text in lastBadHtml; other errors are
        // ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    final Audio627250 activity;
    final AudioItem item;
}
