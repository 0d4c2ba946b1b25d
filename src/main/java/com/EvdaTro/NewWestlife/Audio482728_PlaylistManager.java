/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences and reports results through local broadcasts.
 * onStartCommand handles CANCEL at once by marking the current store and builder cancelled, while
 * onHandleIntent works through the queued LOAD, EXPAND and SAVE actions. The most recently loaded
 * or expanded playlist sits in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * call to setCurrentPlaylist must come first. Static helpers read the saved status from any
 * ContextWrapper and build the LOAD intent.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand
 * and save requests in a service on a separate handler thread.
 */
public class Audio482728_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy set cancel state on these objects while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the value that setStatus saves; onDestroy reads it so that a save in progress is not
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so once it is set, every later LOAD and EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances; a successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio482728_PlaylistManager() {
		super("Audio482728_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise a store that is still loading or saving is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// cancel is handled here so it is not queued behind the request being worked on
			if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf() without a start id stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL also reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
				// passes 0, which loadPlaylist treats as no limit.
				final long maxAge = intent.getLongExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist playlist = ((filename != null) && !"".equals(filename)
					? loadPlaylist(filename, maxAge)
					: null);
				// A null or empty filename skips the load and broadcasts ERROR_LOADING without a
				// filename.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load, so a CANCEL that arrives mid-load gives
				// CANCELLED_LOADING even when a playlist came back, and currentPlaylist is left
				// unchanged.
				if (cancelRequested
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// The STATUS extra carries the reason that loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once; if there is none, the error broadcast carries
				// neither a filename nor an id.
				final Playlist parent = currentPlaylist;
				String id = null;
				Playlist playlist = null;
				if (parent != null) {
					id = parent.id;
					// All four ids have to be supplied, because each is passed to getStringArray;
					// the default is 0.
					final int filesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test, so a requested save then
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)
						&& intent.getBooleanExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					}
					else if (parent != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the tracks are added, so a CANCEL that
							// arrives during the build reaches this builder.
							playlistExpander = new Playlist.PlaylistBuilder(parent.id, parent.title);
							if (playlistExpander != null) {
								String[] tracks = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descsId);
								String[] trackTypes = resources.getStringArray(typesId);
								playlistExpander.author = parent.author;
								playlistExpander.description = parent.description;
								playlistExpander.genre = parent.genre;
								playlistExpander.artworkUrl = parent.artworkUrl;
							    playlist = playlistExpander.addTracks(tracks, titles, descs, trackTypes).build();
							}
						}
					}
					// Checked after build() because a CANCEL can arrive while tracks are being
					// added; the built playlist is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the optional save runs
						// after currentPlaylist has been replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						if (saveAfter)
							savePlaylist(playlist, filename);

					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the store loads without being cancelled or failing and its age
	 * is within the limit; otherwise it returns null and leaves the reason in status. Example:
	 * with a limit of 86,400,000 and a timestamp 90,000,000 ms before t, the age exceeds the
	 * limit, giving STALE. A timestamp later than t gives a negative age, which is also STALE
	 * unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rc = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				final long t = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = (t - playlistStore.timestamp);
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						rc = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rc);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rc;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that CANCEL can reach it; onDestroy leaves it alone while
			// status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException ioe) {
				// After the exception, control falls out of the if and reports ERROR_SAVING.
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus calls made later in other
	 * components see the new value.
	 */
	private void setStatus(PlaylistStatus serviceStatus) {
		status = serviceStatus;
		final SharedPreferences sp = getSharedPreferences("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", serviceStatus.name());
				e.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name outside the enum makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				rc = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent rc = new Intent("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.LOAD", null, context, Audio482728_PlaylistManager.class);
    	rc.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
    	rc.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// no age limit
    	return rc;
	}

    /**
     * Sends the current status field, so each caller sets the status first, and every call site
     * does.
     */
    private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			i.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(i);
	}

    /**
     * Matches the action and broadcast names, but not the extra keys, which use the shorter
     * com.EvdaTro.NewWestlife.PlaylistManager prefix.
     */
    public static String getActionPrefix() {
    	return "com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.";
    }
}
