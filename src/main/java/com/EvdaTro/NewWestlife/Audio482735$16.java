package com.EvdaTro.NewWestlife;

/**
 * Bound to one item, which is passed to the outer activity together with the loaded track.
 */
final class Audio482735$16 implements AudioLoadCallback.Listener {
	final Audio482735     		outer;
	final AudioItem       		item;
	
    Audio482735$16 	(final Audio482735 objectRef, final AudioItem audioItem) {
        outer 	= objectRef;
        item 	= audioItem;
    }
	
    @Override
    public final void onTrackLoaded(final LoadedTrack loadedTrack) {
    	Audio482735.access$2900(outer, item, loadedTrack);
    }
    
    @Override
    public final void onError(final String customError, final int i) {
    	// Only codes -3 and -1 keep the error text, in lastBadHtml. Other codes are ignored.
    	switch (i) {
    	case -3:
    	case -1:
    		outer.lastBadHtml = customError;
    		break;
    	default:
    		break;
    	}
    }
}
