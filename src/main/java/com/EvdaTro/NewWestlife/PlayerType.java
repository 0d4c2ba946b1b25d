/*
 * Holds a single value, STREAM; no other playback mode exists.
 */
package com.EvdaTro.NewWestlife;

/** How the screens play their tracks. */
public enum PlayerType
{
  STREAM
}
