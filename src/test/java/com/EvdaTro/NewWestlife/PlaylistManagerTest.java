/*
 * Drives the screens' playlist manager services directly, without any screen. Each test builds a
 * manager under Robolectric and sends it EXPAND, LOAD or CANCEL intents by calling onHandleIntent
 * or onStartCommand on the test thread. It then checks the local broadcasts sent back, which a
 * receiver registered by listen collects into received. A manager's current playlist is static per
 * class, set and read through static methods, so a test sets it before an expand and clears it
 * before a load. Feeds come from the StationServer started on localhost.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * One extra-key prefix is shared by every screen, for both the intents sent and the broadcasts
   * received, unlike the action prefix, which is per screen.
   */
  private static final String EXTRA = "com.EvdaTro.NewWestlife.PlaylistManager.extra.";
  /**
   * The looping tests find each screen's manager class by name as <screen>_PlaylistManager, and
   * expand looks up its <screen>_track_* arrays.
   */
  private static final String[] SCREENS = { "Audio482728", "Audio482730", "Audio482731", "Audio482732", "Audio482734", "Audio482735" };
  /**
   * JUnit makes a new instance per test, so this starts empty in each test; manager() also clears
   * it between loop rounds.
   */
  private final List<Intent> received = new ArrayList<Intent>();

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Starts the local feed and stream server once, before any test in the class.
    StationServer.start("Song");
  }

  /**
   * Registers a receiver for the five result broadcasts under one action prefix, such as prefix +
   * "broadcast.ERROR". It stays registered for the rest of the test, appending every match to
   * received in delivery order.
   */
  private void listen(String prefix)
  {
    IntentFilter filter = new IntentFilter();
    // An intent's categories must all appear in the filter, so this lets broadcasts that carry
    // CATEGORY_DEFAULT match as well as those with none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
      filter.addAction(prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, filter);
  }

  /**
   * Returns the name of the last result, the action's part after its final dot, so
   * "...broadcast.ERROR" gives ERROR. It throws if nothing was received.
   */
  private String lastAction()
  {
    // LocalBroadcastManager delivers through the main looper, so received stays empty until the
    // looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    String action = received.get(received.size() - 1).getAction();
    return action.substring(action.lastIndexOf('.') + 1);
  }

  /**
   * A playlist with an id and nothing else; tests use it as the current playlist before an expand
   * and as the content saved in the stale test.
   */
  private static Playlist parent(String screen)
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    builder.playlistId = "com.EvdaTro.NewWestlife." + screen;
    return builder.build();
  }

  /**
   * Builds an EXPAND intent naming the screen's four track arrays, the file to save to and a save
   * afterwards. getIdentifier gives 0 for an array that does not exist, so a misspelled screen
   * sends ids of 0 rather than failing here.
   */
  private static Intent expand(String prefix, String screen)
  {
    Context c = RuntimeEnvironment.getApplication();
    return new Intent(prefix + "action.EXPAND")
      .putExtra(EXTRA + "FILES_RES_ID", c.getResources().getIdentifier(screen + "_track_files", "array", c.getPackageName()))
      .putExtra(EXTRA + "TITLES_RES_ID", c.getResources().getIdentifier(screen + "_track_titles", "array", c.getPackageName()))
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", c.getResources().getIdentifier(screen + "_track_descriptions", "array", c.getPackageName()))
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", c.getResources().getIdentifier(screen + "_track_types", "array", c.getPackageName()))
      .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  /** The screen's playlist manager, created, with its results listened to from now on. */
  private Service manager(String screen) throws Exception
  {
    // Receivers from earlier loop rounds stay registered, but they filter on another screen's
    // prefix, so only this screen's results land in the cleared list.
    received.clear();
    listen(prefix(screen));
    Class<?> type = Class.forName("com.EvdaTro.NewWestlife." + screen + "_PlaylistManager");
    // create() runs only onCreate; nothing is handled until the test calls onHandleIntent or
    // RobolectricHost.handle.
    return Robolectric.buildService(type.asSubclass(Service.class)).create().get();
  }

  /**
   * The looping tests build the action prefix from the screen's name instead of calling each
   * class's static getActionPrefix.
   */
  private static String prefix(String screen)
  {
    return "com.EvdaTro.NewWestlife." + screen + ".PlaylistManager.";
  }

  /**
   * Builds a playlist straight from one screen's four resource arrays, with no service involved.
   */
  @Test
  public void aScreenWithoutFeedsBuildsItsPlaylistFromItsArrays()
  {
    Context c = RuntimeEnvironment.getApplication();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
    builder.path = "Audio482728/playlist_914577_245788_482728";
    builder.playlistId = "com.EvdaTro.NewWestlife.Audio482728";
    Playlist playlist = builder.addTracks(c, R.array.Audio482728_track_files, R.array.Audio482728_track_titles,
      R.array.Audio482728_track_descriptions, R.array.Audio482728_track_types).build();
    // Three tracks, the first an asset and the last a live stream; the screen tests assume the
    // same shape.
    assertEquals(3, playlist.size());
    assertEquals("com.EvdaTro.NewWestlife.Audio482728", playlist.id);
    assertEquals("Audio482728/playlist_914577_245788_482728", playlist.folder);
    assertTrue(playlist.getItem(0).isAsset());
    assertTrue(playlist.getItem(2).trackType.isLiveStream());
    // isExpandable is false for Audio482728's arrays and true for Audio482731's, the screen the
    // expand test uses.
    assertTrue(!Playlist.isExpandable(c, R.array.Audio482728_track_types, R.array.Audio482728_track_files));
    assertTrue(Playlist.isExpandable(c, R.array.Audio482731_track_types, R.array.Audio482731_track_files));
  }

  @Test
  public void expandFetchesTheFeedSavesItAndLoadReadsItBack()
  {
    String prefix = Audio482731_PlaylistManager.getActionPrefix();
    listen(prefix);
    Audio482731_PlaylistManager.setCurrentPlaylist(parent("Audio482731"));
    Audio482731_PlaylistManager manager = Robolectric.buildService(Audio482731_PlaylistManager.class).create().get();
    // Runs on the test thread, so the feed fetch and the save finish before this returns; only
    // broadcast delivery waits for the looper.
    manager.onHandleIntent(expand(prefix, "Audio482731"));
    shadowOf(Looper.getMainLooper()).idle();
    // Adding 10 also drops "broadcast.", so the first broadcast reads PLAYLIST_EXPANDED, sent
    // before the PLAYLIST_SAVED that lastAction finds at the end.
    assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().substring(prefix.length() + 10));
    assertEquals("PLAYLIST_SAVED", lastAction());
    Playlist expanded = Audio482731_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, expanded.size());
    assertEquals("Episode 1", expanded.getItem(0).title);
    assertEquals("http://localhost:8765/podcast/episode2.ogg", expanded.getItem(1).uri);

    // Cleared so that the current playlist after LOAD can only come from the saved file.
    Audio482731_PlaylistManager.setCurrentPlaylist(null);
    manager.onHandleIntent(Audio482731_PlaylistManager.createLoadIntent(manager, "Audio482731_playlist.json"));
    assertEquals("PLAYLIST_LOADED", lastAction());
    // The expanded playlist kept from before the clear is compared with the one read back.
    assertTrue(expanded.hasSameOrder(Audio482731_PlaylistManager.getCurrentPlaylist()));
    assertEquals(PlaylistStatus.FRESH, Audio482731_PlaylistManager.getStatus(manager));
  }

  @Test
  public void loadReportsStaleAndMissingPlaylists() throws Exception
  {
    String prefix = Audio482728_PlaylistManager.getActionPrefix();
    listen(prefix);
    Audio482728_PlaylistManager manager = Robolectric.buildService(Audio482728_PlaylistManager.class).create().get();
    // The same LOAD intent is sent twice, first with no file and then with a saved file whose
    // timestamp is rewritten.
    Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio482728_playlist.json")
      .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L);
    // No file exists yet, so the NOT_LOADED broadcast carries NOT_FOUND in its STATUS extra.
    manager.onHandleIntent(load);
    assertEquals("PLAYLIST_NOT_LOADED", lastAction());
    assertEquals(PlaylistStatus.NOT_FOUND.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));

    // Writes a real saved playlist under the name the load reads, in the service's files
    // directory.
    new Playlist.PlaylistStore(parent("Audio482728")).save(manager, "Audio482728_playlist.json");
    File file = manager.getFileStreamPath("Audio482728_playlist.json");
    String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    // Sets the timestamp to 1000 so the second load sees an old file. The pattern matches only
    // "timestamp": followed directly by digits, with no space.
    java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
    manager.onHandleIntent(load);
    assertEquals("PLAYLIST_NOT_LOADED", lastAction());
    // Index 1 is the second load's broadcast; this relies on exactly one broadcast coming before
    // it.
    assertEquals(PlaylistStatus.STALE.name(), received.get(1).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void anUnreadableSavedPlaylistIsALoadingError() throws Exception
  {
    for (String screen : SCREENS)
    {
      Service manager = manager(screen);
      // "{}" is valid JSON with none of a saved playlist's fields, so every manager must report
      // ERROR_LOADING rather than NOT_FOUND.
      java.nio.file.Files.write(manager.getFileStreamPath("unreadable.json").toPath(), "{}".getBytes("UTF-8"));
      // The manager's class is known only at run time, so handle reaches its onHandleIntent by
      // reflection.
      RobolectricHost.handle(manager, new Intent(prefix(screen) + "action.LOAD").putExtra(EXTRA + "FILENAME", "unreadable.json"));
      // Passing the screen as the message names the screen that failed.
      assertEquals(screen, "PLAYLIST_NOT_LOADED", lastAction());
      assertEquals(screen, PlaylistStatus.ERROR_LOADING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
  }

  @Test
  public void anExpandAfterACancelReportsTheCancelOnce() throws Exception
  {
    for (String screen : SCREENS)
    {
      Service manager = manager(screen);
      // setCurrentPlaylist is static, so it is invoked with a null target.
      manager.getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, parent(screen));
      // The cancel goes through onStartCommand, not onHandleIntent, so it is recorded before the
      // expand begins.
      manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
      RobolectricHost.handle(manager, expand(prefix(screen), screen));
      assertEquals(screen, "ERROR", lastAction());
      // Exactly one broadcast is expected: the ERROR carrying CANCELLED_EXPANDING, with no
      // EXPANDED or SAVED after it.
      assertEquals(screen, 1, received.size());
      assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
  }

  @Test
  public void cancelEndsARunningExpandWithTheCancelledStatus() throws Exception
  {
    String prefix = Audio482735_PlaylistManager.getActionPrefix();
    listen(prefix);
    Audio482735_PlaylistManager.setCurrentPlaylist(parent("Audio482735"));
    final Audio482735_PlaylistManager manager = Robolectric.buildService(Audio482735_PlaylistManager.class).create().get();
    final Intent expand = expand(prefix, "Audio482735");
    // The server is stopped so that a bare socket on its port can take the feed request and hold
    // it open while the cancel arrives.
    StationServer.stop();
    ServerSocket feedHost = new ServerSocket(StationServer.PORT);
    try
    {
      // The expand runs on its own thread because it blocks waiting for the feed's response.
      Thread worker = new Thread(() -> manager.onHandleIntent(expand));
      worker.start();
      // accept returns once the manager has connected, so the cancel lands while the request is in
      // progress.
      Socket request = feedHost.accept();
      manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
      // Closed first, so the connection's retry finds no host.
      feedHost.close();
      // Closing the accepted socket ends the request with no response, which lets the worker
      // finish; join waits for it before the checks.
      request.close();
      worker.join();
    }
    finally
    {
      // A second close has no effect if the try already closed it; the server is restarted for the
      // tests that follow.
      feedHost.close();
      StationServer.start("Song");
    }
    // lastAction idles the looper, which delivers the one broadcast the cancelled expand sent.
    assertEquals("ERROR", lastAction());
    assertEquals(1, received.size());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio482735_PlaylistManager.getStatus(manager));
  }
}
