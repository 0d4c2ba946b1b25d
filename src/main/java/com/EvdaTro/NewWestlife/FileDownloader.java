/*
 * Runs one download at a time on the worker thread of an IntentService, using an HTTP GET. It
 * checks the status code and content type, then streams the body into a ".part" file and renames
 * that to TO_PATH. Each stage is announced by a local broadcast named BROADCAST plus a result
 * word, carrying a copy of the request's extras. Cancel intents are read in onStartCommand on the
 * main thread, and the downloading thread checks the shared cancelled map before starting and
 * between buffer reads.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads FROM_URI to TO_PATH through a temporary file and reports
 * by local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA = "com.EvdaTro.NewWestlife.extra.";
  private static final String BROADCAST = "com.EvdaTro.NewWestlife.FileDownloader.broadcast.";
  /** The time of the last cancel per URI; requests made before it are dropped. */
  private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();
  
  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancel is handled here so it is not queued behind the download being worked on
    if ((intent != null) && "com.EvdaTro.NewWestlife.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // A cancel without a TIMESTAMP is stamped with the current time, so it drops every request
      // for that URI made before now.
      cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  private static boolean isCancelled(Intent request)
  {
    Long cancelTime = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
    // Example: a cancel at 2000 drops a request stamped 1500 but not one stamped 2500; a request
    // without a TIMESTAMP counts as 0, so any cancel for its URI drops it.
    return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
  }
  
  protected void onHandleIntent(Intent intent)
  {
    // Cancel intents still reach this queue after onStartCommand, so any intent with an action is
    // skipped here; only action-less intents are downloads.
    if ((intent == null) || (intent.getAction() != null)) {
      return;
    }
    if (isCancelled(intent))
    {
      broadcast("CANCELLED", intent);
      return;
    }
    File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // Writing to a ".part" file means TO_PATH only ever holds a complete download, because it
    // appears only through the rename.
    File temp = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      // Keeps only the media type, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
      // missing header becomes "".
      String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if ((refused != null) && refused.contains(type)) {
        throw new IOException("Unacceptable type " + type);
      }
      // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
      long total = connection.getContentLengthLong();
      broadcast("DOWNLOADING", intent);
      long done = 0;
      // Because lastReport starts at 0, the first chunk always sends a PROGRESS broadcast, and
      // later ones are sent at least 500 ms apart.
      long lastReport = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
      {
        byte[] buffer = new byte[16384];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
        {
          if (isCancelled(intent))
          {
            // The stream is closed before the delete so the partial file is no longer held open;
            // the later close by try-with-resources does nothing more.
            out.close();
            temp.delete();
            broadcast("CANCELLED", intent);
            return;
          }
          out.write(buffer, 0, n);
          done += n;
          if (System.currentTimeMillis() - lastReport >= 500)
          {
            lastReport = System.currentTimeMillis();
            broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
          }
        }
      }
      // renameTo returns false instead of throwing, so the failure is turned into an IOException
      // to reach the ERROR path.
      if (!temp.renameTo(target)) {
        throw new IOException("Unable to write " + target);
      }
      broadcast("DOWNLOADED", intent);
    }
    catch (IOException e)
    {
      // A failed download never leaves a partial file behind; the ERROR broadcast adds the
      // exception message to the echoed extras.
      temp.delete();
      broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
  
  private void broadcast(String result, Intent request)
  {
    Intent intent = new Intent(BROADCAST + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets receivers tell which URI and path a result belongs to.
    intent.putExtras(request.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
