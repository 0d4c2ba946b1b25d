/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService
 * and reports each outcome to the app through local broadcasts. LOAD, EXPAND and SAVE intents are
 * queued to onHandleIntent, while CANCEL is acted on at once in onStartCommand by setting a flag
 * and cancelling the in-flight store or builder held in fields. The static currentPlaylist links
 * the steps: a successful load or expand sets it, and later EXPAND and SAVE requests read it.
 * Status changes made through setStatus are also written to SharedPreferences, so other components
 * can query progress through the static getStatus helpers.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482730_PlaylistManager extends IntentService
{
  /**
   * Obtained in onCreate; every result and error goes out through it, so broadcasts reach only
   * receivers inside this app.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
   */
  private volatile PlaylistStatus status;
  /**
   * Only ever set to true, by CANCEL, so once set, every LOAD or EXPAND still handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the store for the latest load or save, so CANCEL and onDestroy can mark it cancelled
   * from the main thread.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  /**
   * Holds the builder for the latest expansion, so it can be cancelled from the main thread.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static so it outlives a single service instance and stays readable through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio482730_PlaylistManager()
  {
    super("Audio482730_PlaylistManager");
    // Kept only in memory; nothing is written to preferences until setStatus is first called.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Needs a Context, so it is fetched here rather than in the constructor.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While SAVING, playlistStore is the store doing the write, so destroying the service does
    // not mark it cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
      this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    // The builder is cancelled only while it is running or still pending.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
      // intent arrives, whereas onHandleIntent would see it only after the queued work had
      // finished.
      if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.playlistStore != null)
          this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename check, so a reader of the stored status sees LOADING even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
        // defaults to a maximum age of one day
        long maxAge = intent.getLongExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename gives ERROR_LOADING, and the error broadcast then carries no
        // filename extra.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the flag, the store, or a builder left from an earlier expansion being cancelled
        // makes this load report CANCELLED_LOADING, and currentPlaylist is then not replaced even
        // if a playlist was read.
        if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result carries status STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored so that a later EXPAND or SAVE works on this playlist.
            currentPlaylist = playlist;
            loaded.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(loaded);
          }
        }
        else
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
          notLoaded.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(notLoaded);
        }
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the last loaded or expanded playlist.
        Playlist source = currentPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = source.id;
        boolean saveAfter = false;
        int filesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs both the flag and a filename that is not empty.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfter = true;
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // A fresh builder, keeping the source id and title, replaces the field, so a CANCEL
            // arriving during the build reaches this one.
            this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] types = resources.getStringArray(typesId);
              this.playlistExpander.author = source.author;
              this.playlistExpander.path = source.folder;
              this.playlistExpander.artworkUrl = source.artworkUrl;
              this.playlistExpander.genre = source.genre;
              // The four string arrays are passed together, in that order, to addTracks.
              expanded = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
            }
          }
        }
        // The builder may have been cancelled from the main thread during addTracks or build.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast goes out.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcaster.sendBroadcast(expandedIntent);
          }
          // The save runs after the broadcast, so the status moves from EXPANDED through SAVING to
          // SAVED or ERROR_SAVING.
          if (saveAfter)
            savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // A new store for each load, kept in the field so that cancellation can reach it.
    this.playlistStore = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.playlistStore != null)
    {
      try
      {
        // The time is taken before the read, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        // If the store was cancelled, the status stays LOADING here, and the caller's cancellation
        // check turns it into CANCELLED_LOADING.
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds
          // maxAge, so the status becomes STALE and null is returned. A timestamp later than now
          // gives a negative age, which is also STALE.
          long age = now - this.playlistStore.timestamp;
          // a non-positive maximum age accepts a stored playlist of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one, because FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistStore(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved = new Intent();
        saved.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(saved);
        // Returning here skips the error path; a failed save falls through to ERROR_SAVING.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the stored status is current before processing goes on.
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager", Context.MODE_PRIVATE);
    // UNKNOWN is returned when no status has been written yet.
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted status, so it reflects the last setStatus call even after this service
    // has stopped.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.LOAD", null, context, Audio482730_PlaylistManager.class);
    intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 skips the staleness test, so a stored playlist loads whatever its timestamp.
    intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whichever status was set last, for example ERROR_SAVING or CANCELLED_EXPANDING.
    intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    // Actions and broadcasts start with this prefix; extra keys use
    // "com.EvdaTro.NewWestlife.PlaylistManager." without Audio482730.
    return "com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.";
  }
}
