/*
 * Abstract base for the per-screen UI tests: a subclass passes its screen's launcher title and
 * first two track titles, and every inherited test then runs against that screen. Before each test
 * a fresh RobolectricHost opens the screen from the launcher. Each tap, click or menu choice is
 * followed by host.run(), which drains the main looper and runs the services the action started.
 * Afterwards the state of the host's player and cache services can be checked. reopen destroys the
 * activity and opens it again on the same host, to show what a screen keeps.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every playlist screen does, tried as a user would from the launcher. A screen's test
 * names its title and its first two tracks; the third is the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest
{
  private final String title;
  private final String firstTrack;
  private final String secondTrack;
  /**
   * Its player and cache are the service instances the screen's binds reach, so tests read
   * playback and cache state from them.
   */
  RobolectricHost host;
  /**
   * Kept so that reopen can take the activity through pause, stop and destroy before opening a new
   * one.
   */
  ActivityController<? extends Activity> controller;
  Activity screen;

  PlaylistScreenTest(String title, String firstTrack, String secondTrack)
  {
    this.title = title;
    this.firstTrack = firstTrack;
    this.secondTrack = secondTrack;
  }

  /**
   * Runs before each test, so every test gets new service instances and a newly opened screen.
   */
  @Before
  public void open() throws Exception
  {
    host = new RobolectricHost();
    controller = host.open(title);
    screen = controller.get();
  }

  /**
   * Keeps the same host, so the player and cache services outlive the activity while the screen
   * itself is new.
   */
  void reopen() throws Exception
  {
    controller.pause().stop().destroy();
    controller = host.open(title);
    screen = controller.get();
  }

  /** The names of the playlist manager's results from now on. */
  List<String> playlistResults(String prefix)
  {
    final List<String> results = new ArrayList<String>();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
      filter.addAction(prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        results.add(intent.getAction().substring(prefix.length() + 10));
      }
    }, filter);
    return results;
  }

  /**
   * The screen binds the cache service and syncs its records: a first track flagged as on disk
   * whose file is gone loses the flag.
   */
  void assertTheCacheSyncClearsAGoneFile() throws Exception
  {
    // Flagging the first row's URI as on disk with no file behind it leaves a record that the
    // reopened screen's sync must clear.
    String uri = ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri;
    host.cache.setFileFlag(uri, true);
    reopen();
    assertTrue(!host.cache.isCached(uri));
  }

  String text(int id)
  {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows on
   * screen can be tapped.
   */
  void tapRow(int position) throws Exception
  {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    host.run();
  }

  void click(int id) throws Exception
  {
    screen.findViewById(id).performClick();
    host.run();
  }

  /**
   * Calls onContextItemSelected directly, with no menu opened: the group picks the action and the
   * item id carries the row, so (6, 2) asks about the third row.
   */
  void contextItem(int group, int position) throws Exception
  {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    host.run();
  }

  @Test
  public void listsItsTracksAndPlaysTheOneTapped() throws Exception
  {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    tapRow(1);
    assertEquals(secondTrack, text(R.id.track_title));
    // Shows 3:00 because RobolectricHost makes every source last 180000 ms.
    assertEquals("3:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.pause);
    assertTrue(host.player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void seekMovesTheTime() throws Exception
  {
    tapRow(0);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would: 65000 ms shows as 1:05 and
    // moves the player to second 65.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
    host.run();
    assertEquals("1:05", text(R.id.time_current));
    assertEquals(65, host.player.getCurrentPosition() / 1000);
  }

  @Test
  public void nextAndPreviousChangeTheTrack() throws Exception
  {
    tapRow(0);
    click(R.id.next);
    assertEquals(secondTrack, text(R.id.track_title));
    click(R.id.prev);
    assertEquals(firstTrack, text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatCycleAndSurviveReopening() throws Exception
  {
    // Repeat steps from off to one track to all tracks, and shuffle toggles. The steps after
    // reopening give the next values only if the modes were saved.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    reopen();
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatChosenFromTheMenuAreSaved() throws Exception
  {
    // Before any choice, the screen's mode preferences read as SEQUENTIAL and OFF, whether the
    // keys are unset or hold those values.
    SharedPreferences modes = screen.getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", Context.MODE_PRIVATE);
    assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", "SEQUENTIAL"));
    assertEquals("OFF", modes.getString("REPEAT_MODE", "OFF"));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
    host.run();
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
  }

  @Test
  public void trackInfoShowsTheStreamsListeners() throws Exception
  {
    contextItem(6, 2);
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    // The title text is the stream's track title and, after a blank line, "Song", the title that
    // StationServer.start was given.
    assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Song",
      ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 0 ("));
  }

  @Test
  public void setAsRingtoneAfterThePermissionSteps() throws Exception
  {
    AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    // Write-settings starts out denied, so the ringtone must go through the settings screen. The
    // loop skips any other activities started for a result before it.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextItem(1, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    while (!"android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.getAction())) {
      settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    }
    // Allowed before the result comes back, as if the user granted it there. Storage is granted
    // next, reported with result 0 (PERMISSION_GRANTED) and request code 1, which must match the
    // screen's request.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    screen.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
    host.run();
    // A default ringtone URI exists only if every step of the chain ran through to the write.
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void shareSendsWhatIsPlaying() throws Exception
  {
    // Row 2 is the live stream, so the shared text names the stream's URL.
    tapRow(2);
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals("Listening to Live Radio http://localhost:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void stopFromTheMenuStops() throws Exception
  {
    tapRow(0);
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    host.run();
    assertTrue(host.player.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void reopeningKeepsTheListPosition() throws Exception
  {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.scrollToPosition(2);
    host.run();
    int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    assertTrue(first > 0);
    reopen();
    list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
  }
}
