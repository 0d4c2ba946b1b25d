package com.EvdaTro.NewWestlife;

import android.widget.Toast;

final class Audio482728$19 implements Runnable {
	final Audio482728 audio;
	Audio482728$19(Audio482728 audio) {
	this.audio = audio;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
