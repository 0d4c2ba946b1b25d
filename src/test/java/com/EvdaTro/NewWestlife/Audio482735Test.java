package com.EvdaTro.NewWestlife;

public class Audio482735Test extends FeedScreenTest
{
  public Audio482735Test()
  {
    super("Audio482735");
  }
}
