package com.EvdaTro.NewWestlife;

final class Audio482735$17 implements InfoCallback {
	final Audio482735	outer;
	final AudioItem     	item;
     
    Audio482735$17 (final Audio482735 objectRef, final AudioItem audioItem) {
        outer = objectRef;
        item  = audioItem;
    }
    
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio482735.access$4500(outer);
		outer.trackInfoTitle 		= item.title;
		// A null trackInfo clears artist, album and year to empty strings, so values from an
		// earlier track are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist 	= trackInfo.artist;
			outer.trackInfoAlbum 	= trackInfo.album;
			outer.trackInfoYear 	= trackInfo.year;
		} else {
			outer.trackInfoArtist 	= "";
			outer.trackInfoAlbum 	= "";
			outer.trackInfoYear 	= "";
		}
		// Always cleared. All fields are filled before showDialog(2) displays them.
		outer.trackInfoShoutcast 	= "";
		outer.trackInfoDescription = item.description;
		Audio482735.access$4300(outer);
		outer.showingTrackInfo 		= true;
		Audio482735.access$4700(outer);
		outer.showDialog(2);
	}
}
