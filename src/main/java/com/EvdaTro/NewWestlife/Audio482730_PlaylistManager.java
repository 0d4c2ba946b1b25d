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

/**
 * onHandleIntent handles one intent at a time on a worker thread, while onStartCommand runs on the
 * main thread. That is how CANCEL takes effect during a running LOAD or EXPAND, and why the shared
 * fields are volatile.
 */
public class Audio482730_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static, so it outlives each service instance; replaced only after a successful load or expand,
   * or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio482730_PlaylistManager()
  {
    super("Audio482730_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While SAVING, playlistLoader is the store doing the write, so destroying the service does
    // not mark it cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      // cancelled is never reset within this instance, so any later LOAD or EXPAND it handles
      // reports as cancelled.
      if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.CANCEL".equals(str))
      {
        this.cancelled = true;
        if (this.playlistLoader != null)
          this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        stopSelf();
      }
    }
    // CANCEL is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str5 = paramIntent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
        // defaults to a maximum age of one day
        long l = paramIntent.getLongExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Null and empty names both end as ERROR_LOADING; a null name adds no FILENAME extra to
        // the error broadcast.
        if ((str5 == null) || ("".equals(str5)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str5, null);
          return;
        }
        Playlist localPlaylist3 = loadPlaylist(str5, l);
        // Cancellation is checked after loading because a cancelled load also returns null. This
        // way it reports CANCELLED_LOADING, not NOT_LOADED.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str5, null);
          return;
        }
        // A null result carries status STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist3 != null)
        {
          if (localPlaylist3 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // Set before broadcasting so receivers read the new playlist.
            currentPlaylist = localPlaylist3;
            localIntent3.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", str5);
            localIntent3.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcaster.sendBroadcast(localIntent3);
          }
        }
        else
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", str5);
          this.broadcaster.sendBroadcast(localIntent2);
        }
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
          return;
        }
        String str2 = localPlaylist1.id;
        boolean bool = false;
        // Each resource id defaults to 0, and getStringArray(0) throws
        // Resources.NotFoundException, so callers must supply all four.
        int i = paramIntent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool = true;
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistBuilder localPlaylistBuilder = this.playlistExpander;
              localPlaylistBuilder.author = localPlaylist1.author;
              localPlaylistBuilder.path = localPlaylist1.folder;
              localPlaylistBuilder.artworkUrl = localPlaylist1.artworkUrl;
              localPlaylistBuilder.genre = localPlaylist1.genre;
              // Arrays go in the order files, titles, descriptions, track types.
              localPlaylist2 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Checked before the null test so a cancelled build reports CANCELLED_EXPANDING rather
        // than ERROR_EXPANDING.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, str2);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent1.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcaster.sendBroadcast(localIntent1);
          }
          // Saving runs after the EXPANDED broadcast; a failed save sends a separate ERROR with
          // ERROR_SAVING.
          if (bool)
            savePlaylist(localPlaylist2, str4);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, str2);
        }
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or an empty filename this ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null unless the file loads, is neither cancelled nor failed, and is fresh. With
   * maximum age 86400000 and lastModified 25 hours back, the age is 90000000 ms, so the status is
   * STALE. A lastModified in the future also gives STALE.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Stored in the field before load so a CANCEL from onStartCommand can mark this store.
    this.playlistLoader = new Playlist.PlaylistStore();
    Playlist.PlaylistStore localPlaylistStore = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistStore != null)
    {
      try
      {
        long l = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long l2 = l - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts a stored playlist of any age
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // Caught ahead of IOException, its superclass, so a missing file is told apart from a read
        // error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistStore(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Stored with a blocking commit so the static getStatus readers in other components see it at
   * once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager", 0);
    // UNKNOWN when nothing was ever written; valueOf throws IllegalArgumentException for a stored
    // name that is not a PlaylistStatus.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.action.LOAD", null, paramContext, Audio482730_PlaylistManager.class);
    localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", paramString);
    // Maximum age 0 accepts a stored playlist of any age; the one-day default applies only when
    // this extra is absent.
    localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Sends the current status, so setStatus must run before each call.
    localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    // Actions and broadcasts start with this prefix; extra keys use
    // "com.EvdaTro.NewWestlife.PlaylistManager." without Audio482730.
    return "com.EvdaTro.NewWestlife.Audio482730.PlaylistManager.";
  }
}
