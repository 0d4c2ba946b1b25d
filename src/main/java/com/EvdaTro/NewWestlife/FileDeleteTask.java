/*
 * Deletes every path on a background thread and passes one combined success flag to the listener
 * on the main thread.
 */
package com.EvdaTro.NewWestlife;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths in the background and reports whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteResultListener
  {
    void onResult(boolean success);
  }
  
  private final DeleteResultListener listener;
  
  public FileDeleteTask(DeleteResultListener listener)
  {
    this.listener = listener;
  }
  
  protected Boolean doInBackground(String... paths)
  {
    boolean deleted = true;
    for (String path : paths) {
      // The non-short-circuit &= still tries every path after a failure; one failed delete makes
      // the result false, and no paths at all gives true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }
  
  protected void onPostExecute(Boolean deleted)
  {
    this.listener.onResult(deleted);
  }
}
