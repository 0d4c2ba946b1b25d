/*
 * Negative input shows as 0:00, and minutes do not wrap into hours, e.g. 3725000 ms gives 62:05.
 */
package com.EvdaTro.NewWestlife;

/** Formats a playback position as m:ss. */
public class TimeFormatter
{
  public static String format(int millis)
  {
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
