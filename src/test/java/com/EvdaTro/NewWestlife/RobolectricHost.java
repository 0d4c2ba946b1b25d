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
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device does for the app, done under Robolectric: the station's server runs, shared storage is mounted, every
 * audio source decodes as three minutes of sound, binds reach the live player and cache services,
 * and started services do their work.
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
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      new Intent("com.EvdaTro.NewWestlife.audio.action.START").setClass(app, AudioService.class),
      new ComponentName(app, AudioService.class), player.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
      new ComponentName(app, AudioCacheService.class), cache.onBind(null));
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
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, next);
      }
    }
  }
}
