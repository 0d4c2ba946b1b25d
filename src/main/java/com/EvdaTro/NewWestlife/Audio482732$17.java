package com.EvdaTro.NewWestlife;

final class Audio482732$17 implements InfoCallback {

	final Audio482732 this$0;
	final AudioItem item;

	Audio482732$17(Audio482732 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
        Audio482732.access$4500(this$0);
        this$0.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, as Audio482732$18 does. Title and
        // description always come from item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio482732.access$4300(this$0);
        // Set before access$4700 here, but after it in Audio482732$18.
        this$0.showingTrackInfo = true;
        Audio482732.access$4700(this$0);
        this$0.showDialog(2);
	}
}
