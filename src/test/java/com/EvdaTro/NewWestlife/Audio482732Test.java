package com.EvdaTro.NewWestlife;

public class Audio482732Test extends PlaylistScreenTest
{
  public Audio482732Test()
  {
    super("Playlist 482732", "First Track", "Second Track");
  }
}
