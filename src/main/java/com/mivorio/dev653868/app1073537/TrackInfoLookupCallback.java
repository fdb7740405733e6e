/*
 * Lookup callback: on success it passes the owner, item and result to Audio627328.showTrackInfo;
 * on failure with error code -1 or -3 it stores the message in owner.lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoLookupCallback implements Callbacks.Callback {

    final Audio627328 owner;
    final AudioItem item;

    TrackInfoLookupCallback(Audio627328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackinfo) {
        Audio627328.showTrackInfo(owner, item, trackinfo);
    }

    @Override
    public final void onFailure(String msg, int errorcode) {
        if (errorcode == -3 || errorcode == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
