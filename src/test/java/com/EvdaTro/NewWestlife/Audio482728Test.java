package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio482728Test
{
  private RobolectricHost host;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  @Before
  public void open() throws Exception
  {
    host = new RobolectricHost();
    controller = host.open("Playlist 482728");
    screen = controller.get();
  }

  private String text(int id)
  {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void tapRow(int position) throws Exception
  {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    host.run();
  }

  private void click(int id) throws Exception
  {
    screen.findViewById(id).performClick();
    host.run();
  }

  private void contextItem(int group, int position) throws Exception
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
    assertEquals("Second Track", text(R.id.track_title));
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
    assertEquals("Second Track", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("First Track", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatCycleAndSurviveReopening() throws Exception
  {
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    controller.pause().stop().destroy();
    screen = host.open("Playlist 482728").get();
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsTheStreamsListeners() throws Exception
  {
    contextItem(6, 2);
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Song",
      ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 0 (0 unique)"));
  }

  @Test
  public void setAsRingtoneAfterThePermissionSteps() throws Exception
  {
    AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextItem(1, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    while (!"android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.getAction())) {
      settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    }
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    screen.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
    host.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void shareSendsWhatIsPlaying() throws Exception
  {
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
    controller.pause().stop().destroy();
    screen = host.open("Playlist 482728").get();
    list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
  }
}
