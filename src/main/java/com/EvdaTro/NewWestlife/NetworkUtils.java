/*
 * Gives static checks the app uses before caching: whether a network is connected, whether the
 * cache folder exists or can be made, and whether a download may start.
 */
package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Connection and storage checks for the cache, which its callers make without a Context. */
public final class NetworkUtils
{
  /** The running application, which the framework knows without a Context from the caller. */
  static Context appContext()
  {
    try
    {
      // Calls the static currentApplication of ActivityThread by reflection, passing a null
      // receiver; any failure becomes an unchecked IllegalStateException.
      return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public static boolean isOnline()
  {
    ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo gives null when no network is active, which counts as offline.
    return (info != null) && info.isConnected();
  }
  
  /** True when the cache folder can hold files. */
  public static boolean isStorageAvailable()
  {
    File dir = new File(AudioCacheMap.EMPTY.getCacheDir());
    // Returns true if the folder already exists, or if mkdirs creates it together with any missing
    // parents; a plain file at that path gives false.
    return dir.isDirectory() || dir.mkdirs();
  }
  
  public static boolean isDownloadAllowed()
  {
    return isOnline();
  }
}
