package com.EvdaTro.NewWestlife;

final class Audio482735$18 implements Runnable {
	final Audio482735	outer;
	final AudioItem     	item;
			     
		Audio482735$18(final Audio482735 objectRef, final AudioItem audioItem) {
	        outer = objectRef;
	        item  = audioItem;
	    }

	@Override
	public final void run() {
			// Same result as a null track info: only the title and description come from the item.
			// The other fields are emptied before dialog 2 is shown.
			outer.removeDialog(3);
			Audio482735.access$4500(outer);
			Audio482735.access$4700(outer);
			outer.trackInfoTitle = item.title;
			
			outer.trackInfoArtist 	= "";
            outer.trackInfoAlbum 	= "";
			outer.trackInfoYear		=  "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio482735.access$4300(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
	}
}
