/*
 * Receives the outcome of a live stream lookup for one item. A loaded track goes to the activity's
 * showTrackInfo together with that item, and some failures leave their message on the activity
 * instead.
 */
package com.EvdaTro.NewWestlife;

/**
 * Load listener bound to one item. It shows that item's track info when loading succeeds.
 */
final class Audio482734_StreamInfoListener implements AudioLoadCallback.Listener {
    final Audio482734 activity;
    final AudioItem item;

    Audio482734_StreamInfoListener(final Audio482734 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadedTrack loadedTrack) {
        this.activity.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is ignored.
        if (code == -3 || code == -1) {
            // AudioLoadCallback reports a failed lookup as code -1 with the stream URL as the
            // message, so that URL is what gets stored here.
            this.activity.lastBadHtml = message;
        }
    }
}
