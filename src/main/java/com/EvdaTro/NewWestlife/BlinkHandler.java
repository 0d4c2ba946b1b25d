/*
 * Calls the runnable given to the constructor on the main thread at once, then every 500 ms until
 * stop(); calling start() again restarts the cycle rather than adding a second one.
 */
package com.EvdaTro.NewWestlife;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread every half second from start() until stop(). */
public class BlinkHandler extends Handler
{
  private final Runnable blink;
  private final Runnable tick = new Runnable()
  {
    public void run()
    {
      BlinkHandler.this.blink.run();
      postDelayed(this, 500);
    }
  };
  
  public BlinkHandler(Runnable blink)
  {
    super(Looper.getMainLooper());
    this.blink = blink;
  }
  
  public void start()
  {
    // Clearing any pending tick first means repeated start() calls never queue two loops, which
    // would double the blink rate.
    removeCallbacks(this.tick);
    post(this.tick);
  }
  
  public void stop()
  {
    removeCallbacks(this.tick);
  }
}
