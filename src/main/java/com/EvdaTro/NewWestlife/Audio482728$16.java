package com.EvdaTro.NewWestlife;

final class Audio482728$16 implements AudioLoadCallback.Listener {
	final Audio482728 audio;
	final AudioItem item;
	Audio482728$16(Audio482728 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}
	@Override
	public final void onLoaded(LoadedTrack track) {
		Audio482728.access$2900(audio, item, track);
	}
	@Override
	public final void onResult(String html, int urlType) {
		// Only url types -3 and -1 store the html as the latest metadata.
		if ((urlType == -3) || (urlType == -1))
			audio.lastMetadataHtml = html;
	}
}
