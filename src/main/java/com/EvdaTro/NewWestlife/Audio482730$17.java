package com.EvdaTro.NewWestlife;

final class Audio482730$17
implements InfoCallback
{
  final Audio482730 owner;
  final AudioItem item;

  Audio482730$17(Audio482730 paramOwner, AudioItem paramAudioItem)
  {
    this.owner = paramOwner;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blanked so values from an
    // earlier track never carry over.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.stopRefreshAnimation();
    this.owner.showDialog(2);
  }
}
