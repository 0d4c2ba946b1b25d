/*
 * Plays a two-asset playlist in AudioService under Robolectric's MediaPlayer shadow. Each local
 * broadcast is recorded as one string: the state, "ERROR " plus the message, or the now-playing
 * text. The send helper passes an action and a track index to onStartCommand, then idles the main
 * looper so preparation and broadcasts run. Tests assert the event order, the player state and the
 * playlist's current index.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String EXTRA = "com.EvdaTro.NewWestlife.extra.";
  private final List<String> events = new ArrayList<String>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp()
  {
    // The host's decoder: every source decodes as one second of sound.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
      filter.addAction("com.EvdaTro.NewWestlife.broadcast." + b);
    }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // A broadcast with STATE records the state; one with ERROR_MESSAGE records "ERROR " plus
        // the message; any other records its NOW_PLAYING_TEXT.
        String extra = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
          : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
          : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
        events.add(extra);
      }
    }, filter);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio482728", "Two tracks");
    builder.path = "Audio482728/playlist_914577_245788_482728";
    // Each array holds one value per track, in order: file, title, description and source kind.
    playlist = builder.addTracks(new String[] { "track1.ogg", "track2.ogg" }, new String[] { "One", "Two" },
      new String[] { "", "" }, new String[] { "asset", "asset" }).build();
    // A fresh service per test, so no state carries over between tests.
    service = Robolectric.buildService(AudioService.class).create().get();
    service.setPlaylist(playlist);
  }

  private void send(String action, int index)
  {
    service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
    // Runs everything the command posted before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void playPauseAndResume()
  {
    send(service.getPlayAction(), 1);
    // Playing index 1 first announces its title "Two", then Preparing, then Playing.
    assertEquals("[Two, Preparing, Playing]", events.toString());
    assertEquals("Two", service.getNowPlayingText());
    // Index -1 names no track, so pause and the later resume act on the current one, and the index
    // stays 1.
    send(service.getPauseAction(), -1);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    send(service.getPlayAction(), -1);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void nextAtTheLastTrackStopsUnlessRepeating()
  {
    send(service.getPlayAction(), 1);
    send(service.getNextAction(), -1);
    // With repeat off, next from the last track stops playback.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    send(service.getPlayAction(), 1);
    send(service.getNextAction(), -1);
    // ALL_TRACKS wraps next from index 1 back to 0 and keeps playing.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void aTrackEndsIntoTheNextByTheRepeatMode()
  {
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    send(service.getPlayAction(), 0);
    events.clear();
    // Every track lasts 1000 ms under the provider above, so idling 1100 ms passes one track's
    // end. With ONE_TRACK, track 0 restarts and repeats its three events.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("[One, Preparing, Playing]", events.toString());
    assertEquals(0, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    // With repeat off, the end of track 0 moves on to track 1.
    assertEquals(1, playlist.getCurrentIndex());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    // The end of the last track with repeat off stops the player.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }

  @Test
  public void stopLeavesNoPosition()
  {
    send(service.getPlayAction(), 0);
    send(service.getStopAction(), -1);
    assertEquals("Stopped", events.get(events.size() - 1));
    // After stop, the reported position is -1 instead of the last playing position.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void aTrackThatFailsToLoadIsReported()
  {
    String url = "http://localhost:8765/missing.ogg";
    // Makes setDataSource throw for this URL, as a failed load would.
    ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
    service.setPlaylist(new Playlist.PlaylistBuilder("x", "x").addTracks(new String[] { url },
      new String[] { "Missing" }, new String[] { "" }, new String[] { "url" }).build());
    send(service.getPlayAction(), 0);
    // The error text is the track title, a colon and the exception's message.
    assertTrue(events.contains("ERROR Missing: not found"));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }
}
