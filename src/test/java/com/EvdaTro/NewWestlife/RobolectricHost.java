package com.EvdaTro.NewWestlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device does for the app, done under Robolectric: the station's server runs, shared
 * storage is mounted, every audio source decodes as three minutes of sound with the tags it holds,
 * binds reach the live player and cache services, and started services do their work.
 */
final class RobolectricHost
{
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService player = Robolectric.buildService(AudioService.class).create().get();
  final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

  RobolectricHost() throws Exception
  {
    StationServer.start("Song");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    readTags();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      new Intent("com.EvdaTro.NewWestlife.audio.action.START").setClass(app, AudioService.class),
      new ComponentName(app, AudioService.class), player.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
      new ComponentName(app, AudioCacheService.class), cache.onBind(null));
  }

  /**
   * The decoder's tag reading: a file descriptor stands for its file at an offset, and the Vorbis
   * comments (TITLE, ARTIST, ALBUM, DATE) of the Ogg stream found there are what the retriever
   * reads from it.
   */
  private static void readTags() throws Exception
  {
    Field fdNumber = FileDescriptor.class.getDeclaredField("fd");
    fdNumber.setAccessible(true);
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      try
      {
        Path file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fdNumber.getInt(fd)));
        String key = file + "@" + offset;
        byte[] head = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"))
        {
          in.seek(offset);
          in.read(head);
        }
        ByteBuffer ogg = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int at = new String(head, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7;
        at += 4 + ogg.getInt(at);
        int count = ogg.getInt(at);
        at += 4;
        for (int i = 0; i < count; i++)
        {
          String comment = new String(head, at + 4, ogg.getInt(at), StandardCharsets.UTF_8);
          at += 4 + ogg.getInt(at);
          String[] names = { "ALBUM", "ARTIST", "TITLE", "DATE" };
          int[] retrieverKeys = { 1, 2, 7, 8 };
          for (int k = 0; k < names.length; k++)
          {
            if (comment.startsWith(names[k] + "=")) {
              ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key), retrieverKeys[k],
                comment.substring(names[k].length() + 1));
            }
          }
        }
        return key;
      }
      catch (Exception e)
      {
        return fd + "@" + offset;
      }
    });
  }

  /** Opens the launcher and, from it, the screen with the given title, as a user would. */
  ActivityController<? extends Activity> open(String title) throws Exception
  {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    if (title == null) {
      return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }
    ListView list = (ListView) launcher.findViewById(android.R.id.list);
    for (int i = 0; i < list.getCount(); i++)
    {
      if (title.equals(list.getItemAtPosition(i))) {
        list.performItemClick(list.getChildAt(i), i, i);
      }
    }
    Intent screen = shadowOf(launcher).getNextStartedActivity();
    if (screen == null) {
      throw new IllegalArgumentException("No screen titled " + title);
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
      Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
    run();
    return controller;
  }

  /** Runs the main looper and the started services' work until nothing is left. */
  void run() throws Exception
  {
    for (int quiet = 0; quiet < 20; )
    {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null)
      {
        quiet++;
        Thread.sleep(5);
        continue;
      }
      quiet = 0;
      Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
      if (type == AudioService.class) {
        player.onStartCommand(next, 0, 1);
      } else if (type == AudioCacheService.class) {
        // Robolectric lists the bind among the started intents; it starts nothing.
        if (next.getAction() != null) {
          cache.onStartCommand(next, 0, 1);
        }
      } else {
        // An IntentService's work runs here, in order; only a cancel takes its own path, as the
        // services handle it in onStartCommand.
        Service service = Robolectric.buildService(type, next).create().get();
        if ((next.getAction() != null) && next.getAction().endsWith(".CANCEL")) {
          service.onStartCommand(next, 0, 1);
        }
        handle(service, next);
      }
    }
  }

  /** An IntentService's work on one intent, run on this thread. */
  static void handle(Service service, Intent intent) throws Exception
  {
    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service, intent);
  }
}
