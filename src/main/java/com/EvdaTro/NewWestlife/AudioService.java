/*
 * Keeps one MediaPlayer per track. play releases the old player, selects and announces the
 * playlist item, builds a new player and prepares it asynchronously, and onPrepared starts it.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it with playerType, and runs a once-a-second position ticker only while Playing. A PLAY for
 * another playlist waits until onPlaylistLoaded delivers it, reaching the service through
 * instance.
 */
package com.EvdaTro.NewWestlife;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the screens' playlists with a MediaPlayer. It is bound with the START action and driven by
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
  MediaPlayer.OnSeekCompleteListener
{
  public enum PlaybackState { Playing, Preparing, Paused, Stopped }
  
  private static final String ACTION = "com.EvdaTro.NewWestlife.audio.action.";
  private static final String EXTRA = "com.EvdaTro.NewWestlife.extra.";
  private static final String BROADCAST = "com.EvdaTro.NewWestlife.broadcast.";
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set in onCreate, and cleared in onDestroy only if it still points at this service.
   */
  private static AudioService instance;
  
  /** The PLAYER_TYPE of the last request, sent back with each state change. */
  public int playerType;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer mediaPlayer;
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText = "";
  private boolean resumeEnabled;
  private int resumePosition;
  /** The playlist a PLAY waits for after firing its PLAYLIST_LOAD_INTENT, and the track to play. */
  private String awaitedPlaylistId;
  private int awaitedIndex = -1;
  private final Runnable positionTicker = new Runnable()
  {
    public void run()
    {
      // The ticker reposts itself only while Playing. setState removes it and posts it again, so
      // at most one copy is pending.
      if (AudioService.this.state == PlaybackState.Playing)
      {
        broadcastPosition();
        mainHandler.postDelayed(this, 1000);
      }
    }
  };
  
  /** A playlist manager loaded a playlist: a PLAY that waits for it plays it now. */
  static void onPlaylistLoaded(final Playlist playlist)
  {
    // Runs on the main thread. A playlist with another id, or one that arrives when no PLAY is
    // waiting, is ignored.
    mainHandler.post(new Runnable()
    {
      public void run()
      {
        AudioService service = instance;
        if ((service != null) && (playlist != null) && (playlist.id != null)
          && playlist.id.equals(service.awaitedPlaylistId))
        {
          service.awaitedPlaylistId = null;
          service.playlist = playlist;
          service.play(service.awaitedIndex);
        }
      }
    });
  }
  
  /** A playlist manager expanded the given playlist; the screens hand the result over themselves. */
  static void onPlaylistExpanded(Playlist playlist) {}
  
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }
  
  public void onDestroy()
  {
    release();
    mainHandler.removeCallbacks(this.positionTicker);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }
  
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioService>(this);
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent == null ? null : intent.getAction();
    // A restart without an intent or action does nothing.
    if (action == null) {
      return START_NOT_STICKY;
    }
    // The extra is optional; without it, the previous player type stays.
    this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
    // -1 means no track was given. PLAY then resumes a paused player, or else plays the playlist's
    // current index, using 0 when that index is negative.
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    if (action.equals(getPlayAction()))
    {
      String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      // The load is fired only when the requested playlist differs from the loaded one, and the
      // index is kept for onPlaylistLoaded. When the id matches, the branches below play directly.
      if ((playlistId != null) && (load != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id)))
      {
        this.awaitedPlaylistId = playlistId;
        this.awaitedIndex = index;
        try
        {
          load.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          broadcastError(e.toString());
        }
      }
      else if ((index == -1) && (this.state == PlaybackState.Paused))
      {
        this.mediaPlayer.start();
        setState(PlaybackState.Playing);
      }
      else if (this.playlist != null)
      {
        play(index == -1 ? Math.max(this.playlist.getCurrentIndex(), 0) : index);
      }
    }
    else if (action.equals(getPauseAction()))
    {
      if (this.state == PlaybackState.Playing)
      {
        this.mediaPlayer.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (action.equals(getStopAction()))
    {
      stop();
    }
    else if (action.equals(getNextAction()) && (this.playlist != null))
    {
      // NEXT passes MANUAL to advance, while a track that ends passes TRACK_ENDED. When advance
      // returns false, the player stops.
      if (this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        play(this.playlist.getCurrentIndex());
      } else {
        stop();
      }
    }
    else if (action.equals(getPreviousAction()) && (this.playlist != null))
    {
      this.playlist.previous();
      play(this.playlist.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }
  
  private void play(int index)
  {
    // The old player is released before the index check, so an invalid index also ends the current
    // track through stop.
    release();
    if ((this.playlist == null) || !this.playlist.isValidIndex(index))
    {
      stop();
      return;
    }
    this.playlist.setCurrentIndex(index);
    this.currentItem = this.playlist.getItem(index);
    this.nowPlayingText = this.currentItem.title;
    // Listeners hear about the new track and title before preparation starts, even if setting the
    // data source then fails.
    broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.nowPlayingText));
    this.mediaPlayer = new MediaPlayer();
    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    this.mediaPlayer.setOnPreparedListener(this);
    this.mediaPlayer.setOnCompletionListener(this);
    this.mediaPlayer.setOnErrorListener(this);
    this.mediaPlayer.setOnSeekCompleteListener(this);
    try
    {
      if (this.currentItem.isAsset())
      {
        String path = this.currentItem.uri;
        // An asset uri is relative to the playlist's folder when one is set: folder shows with uri
        // a.mp3 opens shows/a.mp3.
        if ((this.playlist.folder != null) && !"".equals(this.playlist.folder)) {
          path = this.playlist.folder + "/" + path;
        }
        AssetFileDescriptor fd = getAssets().openFd(path);
        this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      }
      else
      {
        this.mediaPlayer.setDataSource(this.currentItem.uri);
      }
      // Preparing is broadcast before prepareAsync, so onPrepared's Playing always comes after it.
      setState(PlaybackState.Preparing);
      this.mediaPlayer.prepareAsync();
    }
    catch (Exception e)
    {
      // Any failure here, a missing asset included, releases the half-built player and reports the
      // track title with the message.
      release();
      broadcastError(this.currentItem.title + ": " + e.getMessage());
      setState(PlaybackState.Stopped);
    }
  }
  
  private void stop()
  {
    // The position is taken before release. While Preparing or Stopped, getCurrentPosition gives
    // -1, which is saved as 0.
    this.resumePosition = Math.max(getCurrentPosition(), 0);
    release();
    this.nowPlayingText = "";
    setState(PlaybackState.Stopped);
  }
  
  private void release()
  {
    if (this.mediaPlayer != null)
    {
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
  }
  
  public void onPrepared(MediaPlayer mp)
  {
    // resumePosition is used once and then cleared, so only the first track after a stop resumes,
    // and only after setResumeEnabled(true).
    if (this.resumeEnabled && (this.resumePosition > 0)) {
      mp.seekTo(this.resumePosition);
    }
    this.resumePosition = 0;
    mp.start();
    setState(PlaybackState.Playing);
  }
  
  public void onCompletion(MediaPlayer mp)
  {
    if (this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
      play(this.playlist.getCurrentIndex());
    } else {
      stop();
    }
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    broadcastError(this.currentItem.title + ": error " + what + "/" + extra);
    stop();
    // Returning true tells MediaPlayer the error has been handled, so it does not also call
    // onCompletion.
    return true;
  }
  
  private void setState(PlaybackState newState)
  {
    this.state = newState;
    if (this.playlist != null) {
      // The playlist carries the state too, so code holding the playlist can read it without the
      // service.
      this.playlist.playbackState = newState;
    }
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
      .putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    mainHandler.removeCallbacks(this.positionTicker);
    if (newState == PlaybackState.Playing) {
      mainHandler.post(this.positionTicker);
    }
  }
  
  private void broadcastPosition()
  {
    broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
  }
  
  private void broadcastError(String message)
  {
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }
  
  private void broadcast(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  
  public Playlist getPlaylist()
  {
    return this.playlist;
  }
  
  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }
  
  /** Whether the next track that starts resumes at the position the player was stopped at. */
  public void setResumeEnabled(boolean enabled)
  {
    this.resumeEnabled = enabled;
  }
  
  public AudioItem getCurrentItem()
  {
    return this.currentItem;
  }
  
  public PlaybackState getState()
  {
    return this.state;
  }
  
  public boolean hasTrack()
  {
    return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused);
  }
  
  public boolean isPlaying()
  {
    return this.state == PlaybackState.Playing;
  }
  
  public boolean isPaused()
  {
    return this.state == PlaybackState.Paused;
  }
  
  public boolean isStopped()
  {
    return this.state == PlaybackState.Stopped;
  }
  
  public boolean isStreaming()
  {
    return hasTrack() && this.currentItem.trackType.isLiveStream();
  }
  
  public String getNowPlayingText()
  {
    return this.nowPlayingText;
  }
  
  /** The position in ms, -1 when no track is loaded. */
  public int getCurrentPosition()
  {
    // Only Playing and Paused query the player; Preparing and Stopped give -1 here and 0 from
    // getDuration.
    return hasTrack() ? this.mediaPlayer.getCurrentPosition() : -1;
  }
  
  public int getDuration()
  {
    return hasTrack() ? this.mediaPlayer.getDuration() : 0;
  }
  
  public void seekTo(int position)
  {
    if (hasTrack())
    {
      this.mediaPlayer.seekTo(position);
    }
  }
  
  public void onSeekComplete(MediaPlayer mp)
  {
    broadcastPosition();
  }
  
  public Playlist.RepeatMode getRepeatMode()
  {
    // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
    return this.playlist == null ? Playlist.RepeatMode.OFF : this.playlist.repeatMode;
  }
  
  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
  }
  
  public Playlist.ShuffleMode getShuffleMode()
  {
    return this.playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : this.playlist.shuffleMode;
  }
  
  public String getPlayAction()
  {
    // Each action is ACTION plus a verb, for example com.EvdaTro.NewWestlife.audio.action.PLAY;
    // onStartCommand compares against these getters.
    return ACTION + "PLAY";
  }
  
  public String getPauseAction()
  {
    return ACTION + "PAUSE";
  }
  
  public String getStopAction()
  {
    return ACTION + "STOP";
  }
  
  public String getNextAction()
  {
    return ACTION + "NEXT";
  }
  
  public String getPreviousAction()
  {
    return ACTION + "PREVIOUS";
  }
}
