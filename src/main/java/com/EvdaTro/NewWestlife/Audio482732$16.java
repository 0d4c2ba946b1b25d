package com.EvdaTro.NewWestlife;

final class Audio482732$16 implements TrackLoader.Listener {

	final Audio482732 this$0;
	final AudioItem item;

	Audio482732$16(Audio482732 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void onLoaded(LoadedTrack result) {
        Audio482732.access$2900(this$0, item, result);
	}

	@Override
	public final void onMessage(String html, int priority) {
		// Only priorities -3 and -1 are kept, both into lastBadHtml. Messages with any other
		// priority are dropped.
		if (priority == -3) {
			this$0.lastBadHtml = html;
			return;
		}
		if (priority == -1) {
			this$0.lastBadHtml = html;
			return;
		}
	}
}
