package com.EvdaTro.NewWestlife;

final class Audio482731$16
implements DownloadListener.Listener
{
  final Audio482731 owner;
  final AudioItem item;

  Audio482731$16(Audio482731 paramOwner, AudioItem paramAudioItem)
  {
    this.owner = paramOwner;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack paramLoadedTrack)
  {
    Audio482731.access$2900(this.owner, this.item, paramLoadedTrack);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the failing URL; any other code leaves lastFailedUrl as it
    // was.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastFailedUrl = paramString;
  }
}
