package com.EvdaTro.NewWestlife;

final class Audio482728$18 implements Runnable {
	final Audio482728 audio;
	final AudioItem item;
	Audio482728$18(Audio482728 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}
	@Override
	public final void run() {
		// With no track info, only the title and description are filled and every other field is
		// cleared before dialog 2 is shown.
		audio.removeDialog(3);
		Audio482728.access$4500(audio);
		Audio482728.access$4700(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio482728.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
