package com.EvdaTro.NewWestlife;

import android.widget.Toast;

final class Audio482732$19 implements Runnable {

	final Audio482732 this$0;

	Audio482732$19(Audio482732 this$0) {
        this.this$0 = this$0;
    }

    @Override
	public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
