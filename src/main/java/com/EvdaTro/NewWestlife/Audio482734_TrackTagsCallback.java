/*
 * Turns the track tags returned for one item into the activity's info dialog. Dialog 3 goes away,
 * the track info fields are reset and refilled from the item and the result, the views are
 * updated, and dialog 2 opens with showingTrackInfo set.
 */
package com.EvdaTro.NewWestlife;

/**
 * Shows the info dialog for one item using the returned track info.
 */
final class Audio482734_TrackTagsCallback implements InfoCallback {
    final Audio482734 activity;
    final AudioItem item;

    Audio482734_TrackTagsCallback(final Audio482734 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Fields are set after resetTrackInfo and before updateTrackInfoViews, so the views show
        // these values.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank, whatever the result.
        this.activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from the returned info.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Unlike the title-only path, the refresh indicator is hidden after the views are updated,
        // just before the dialog opens.
        this.activity.hideRefreshing();
        this.activity.showDialog(2);
    }
}
