package com.EvdaTro.NewWestlife;

final class Audio482728$17 implements InfoCallback {
	final Audio482728 audio;
	final AudioItem item;
	Audio482728$17(Audio482728 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		Audio482728.access$4500(audio);
		audio.trackTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year empty.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio482728.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio482728.access$4700(audio);
		audio.showDialog(2);
	}
}
