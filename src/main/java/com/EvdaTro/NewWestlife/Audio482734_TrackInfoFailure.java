/*
 * Runnable for when track info cannot be fetched; unlike the success paths, it opens no dialog and
 * touches neither the track info fields nor the refresh indicator.
 */
package com.EvdaTro.NewWestlife;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio482734_TrackInfoFailure implements Runnable {
    final Audio482734 activity;

    Audio482734_TrackInfoFailure(final Audio482734 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
