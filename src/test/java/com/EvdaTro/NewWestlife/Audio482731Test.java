package com.EvdaTro.NewWestlife;

public class Audio482731Test extends FeedScreenTest
{
  public Audio482731Test()
  {
    super("Audio482731");
  }
}
