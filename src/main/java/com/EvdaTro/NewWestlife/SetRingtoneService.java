/*
 * Each intent is handled on the IntentService worker thread. The handler reads the item, folder
 * and type extras, builds the media-store columns, and inserts a row. It then copies the source
 * bytes into that row's storage and makes the row the default sound for the type. Any IOException
 * or RuntimeException along the way replaces the result with ERROR and its message, so every
 * intent ends in exactly one broadcast.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} that copies a track (an asset in AUDIO_FOLDER, a file or a URL) to shared
 * storage, registers it with the MediaStore as a ringtone, notification or alarm sound
 * (RINGTONE_TYPE 1, 2 or 4) and makes it the default one; it broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
  private static final String PREFIX = "com.EvdaTro.NewWestlife.SetRingtoneService.";
  
  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }
  
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // With no RINGTONE_TYPE extra, the sound becomes the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result = new Intent(PREFIX + "RINGTONE_SET");
    try
    {
      // Any type other than ringtone or notification is stored in the alarms directory.
      String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
      // The display name is the last path segment, e.g. "music/track1.ogg" gives "track1.ogg"; a
      // URL string is split the same way.
      String name = new File(item.uri).getName();
      // Only asset reads use this path. For example, folder "Audio" with uri "track1.ogg" gives
      // "Audio/track1.ogg", while a null or empty folder leaves the uri as is.
      String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      File target = null;
      // From Android 10 the media store names the file; before, the file is written and named.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
      }
      else
      {
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The mkdirs result is ignored; if the directory is missing, opening the FileOutputStream
        // fails and is reported as ERROR.
        dir.mkdirs();
        target = new File(dir, name);
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
      }
      // The row must exist before the copy, because on Android 10 and later the output stream is
      // opened on this uri.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        throw new IOException("The media store refused " + name);
      }
      // The source is an asset (opened under the folder path), a URL stream, or a plain file. The
      // destination is the content resolver's stream when no target file was made, otherwise the
      // file itself. Try-with-resources closes both streams.
      try (InputStream in = item.isAsset() ? getAssets().open(path)
        : item.isUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        OutputStream out = target == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target))
      {
        // The whole source is read into memory, then written in one call.
        out.write(Playlist.PlaylistStore.readAll(in));
      }
      // Reached only after the copy succeeded, so a failed copy never becomes the default sound.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
    catch (IOException | RuntimeException e)
    {
      // The message may be null for exceptions that carry none.
      result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
    }
    // Sent on both outcomes, through the app-local broadcast manager.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
