/*
 * Receives the track details fetch result for one item, showing the details on success and keeping
 * the response HTML for some failures.
 */
package com.mivorio.dev653868.app1073537;

final class DownloadCallback implements TrackDetailsFetcher.Callback {
    final Audio627344 activity;
    final AudioItem item;

    @Override
    public final void onSuccess(TrackDetails trackDetails) {
        // Passes the owning activity and the item this callback was created for.
        Audio627344.showTrackInfo(activity, item, trackDetails);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only the responses for error codes -3 and -1 are kept
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    DownloadCallback(Audio627344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
