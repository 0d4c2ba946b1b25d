/*
 * Counts up from 1 through an atomic increment, so concurrent callers never get the same code.
 */
package com.EvdaTro.NewWestlife;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh PendingIntent request code on each call, so no PendingIntent replaces another. */
public class RequestCodes
{
  private static final AtomicInteger last = new AtomicInteger();
  
  public static int next()
  {
    return last.incrementAndGet();
  }
}
