package com.EvdaTro.NewWestlife;

import android.widget.Toast;

final class Audio482735$19 implements Runnable {

	final Audio482735 outer;
			     
		Audio482735$19(Audio482735 objectRef) {
	        outer = objectRef;
	    }

	@Override
	public final void run() {
			// Dialog 2 is not opened here. A long toast reports the failure instead.
			outer.removeDialog(3);			
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					  .show();

	}
}
