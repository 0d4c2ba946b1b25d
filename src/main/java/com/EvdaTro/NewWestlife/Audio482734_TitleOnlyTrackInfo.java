/*
 * Runnable that fills the activity's track info fields from the item alone and then opens dialog
 * 2. Artist, album, year and shoutcast are set to empty strings rather than left as they were.
 */
package com.EvdaTro.NewWestlife;

/**
 * Opens the info dialog with only the item's own title and description, leaving the other fields
 * blank.
 */
final class Audio482734_TitleOnlyTrackInfo implements Runnable {
    final Audio482734 activity;
    final AudioItem item;

    Audio482734_TitleOnlyTrackInfo(final Audio482734 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped first, as on the path where info is returned.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // The refresh indicator is hidden before the views are updated here, not after.
        this.activity.hideRefreshing();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned, so they show this item's
        // values and not a mix.
        this.activity.updateTrackInfoViews();
        // Set before showDialog, matching the path taken when info is returned.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
