package com.EvdaTro.NewWestlife;

final class Audio482732$18 implements Runnable {

	final Audio482732 this$0;
	final AudioItem item;

	Audio482732$18(Audio482732 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
	public final void run() {
        // Same fields as Audio482732$17 without track info. Artist, album, year and shoutcast are
        // cleared, and title and description come from item.
        this$0.removeDialog(3);
        Audio482732.access$4500(this$0);
        Audio482732.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio482732.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
