package com.EvdaTro.NewWestlife;

public class Audio482728Test extends PlaylistScreenTest
{
  public Audio482728Test()
  {
    super("Playlist 482728", "First Track", "Second Track");
  }
}
