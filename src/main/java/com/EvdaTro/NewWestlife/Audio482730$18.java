package com.EvdaTro.NewWestlife;

final class Audio482730$18
implements Runnable
{
  final Audio482730 owner;
  final AudioItem item;

  Audio482730$18(Audio482730 paramOwner, AudioItem paramAudioItem)
  {
    this.owner = paramOwner;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog as the info callback, but every field except title and description is
    // blank, and the refresh spinner stops before the fields are set.
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.stopRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
