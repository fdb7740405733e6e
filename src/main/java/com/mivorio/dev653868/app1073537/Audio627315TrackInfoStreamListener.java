/*
 * Callbacks.Callback for one item. onTrackInfo forwards every result, null included, to
 * showTrackInfoDialog together with the item. onStatus is separate and only writes
 * trackInfoRecipient, so a status report never opens the dialog.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Records which recipient is asking for track info. Only statuses -3 and -1 store it, and any
 * other value leaves trackInfoRecipient as it was.
 */
final class Audio627315TrackInfoStreamListener implements Callbacks.Callback {
    final Audio627315 outer;
    final AudioItem    item;
    
    Audio627315TrackInfoStreamListener(final Audio627315 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        this.outer.showTrackInfoDialog(this.item, result);
    }
    
    @Override
    public final void onStatus(final String recipient, final int status) {
        switch (status) {
            case -3: {
                this.outer.trackInfoRecipient = recipient;
                break;
            }
            case -1: {
                this.outer.trackInfoRecipient = recipient;
                break;
            }
        }
    }
}
