/*
 * Callback for a stream's track info download, tied to one activity and item: a completed download
 * passes both to showTrackInfo, and an error can leave its HTML in lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627222TrackInfoStreamListener implements TrackInfoDownloader.DownloadListener2 {
    final Audio627222 outer;
    final AudioItem item;

    Audio627222TrackInfoStreamListener(Audio627222 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void downloadComplete(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void downloadError(String html, int errorNo) {
        // Only errors -3 and -1 keep the returned HTML on the activity; any other error code is
        // ignored.
        if (errorNo == -3 || errorNo == -1) {
            outer.lastBadHtml = html;
        }
    }
}
