package com.EvdaTro.NewWestlife;

final class Audio482730$16
implements AudioLoadCallback.Listener
{
  final Audio482730 owner;
  final AudioItem item;

  Audio482730$16(Audio482730 paramOwner, AudioItem paramAudioItem)
  {
    this.owner = paramOwner;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadedTrack paramLoadedTrack)
  {
    this.owner.showTrackInfo(this.item, paramLoadedTrack);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the failing URL; any other code leaves lastFailedUrl as it
    // was.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastFailedUrl = paramString;
  }
}
