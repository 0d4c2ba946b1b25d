/*
 * An IntentService that, one request at a time on its worker thread, loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, or saves a playlist to a
 * file. Each outcome goes out as a local broadcast, and the newest playlist is kept in a static
 * field that later EXPAND and SAVE requests read. Every status change is written to private shared
 * preferences, so other components can query it through the static getStatus helpers. A CANCEL
 * intent is acted on in onStartCommand, so it stops the loader or builder that is currently
 * running.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482734_PlaylistManager extends IntentService {
	/**
	 * Set after a successful load or expansion; read as the basis for EXPAND and as the playlist
	 * written by SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; a load checks it after finishing and an expansion checks it
	 * before building.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Prefixes the action names, and with its trailing dot removed it also names the shared
	 * preferences file that holds the status.
	 */
	public static String getActionPrefix() {
		return "com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio482734_PlaylistManager() {
		super("Audio482734_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or save still running is marked cancelled unless the recorded status is SAVING,
		// so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one at a time, so a queued
			// CANCEL would only be seen after the work it should stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String sPlaylistFilename = intent
						.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours (86,400,000 ms); createLoadIntent passes 0,
				// which accepts a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(
						"com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000L);
				if (sPlaylistFilename != null && !"".equals(sPlaylistFilename)) {
					Playlist playlist = loadPlaylist(sPlaylistFilename, maxAgeMillis);
					// A flag from any of the three cancellation sources discards the loaded
					// result.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
										sPlaylistFilename);
								broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result means loadPlaylist already recorded why (for example
							// STALE or NOT_FOUND), and that status is sent as the STATUS extra.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
									sPlaylistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sPlaylistFilename, (String) null);
					}
				} else {
					// A missing or empty filename fails at once without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sPlaylistFilename, (String) null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basisPlaylist = getCurrentPlaylist();
				if (basisPlaylist != null) {
					String sPlaylistID = basisPlaylist.id;
					Playlist expandedPlaylist = null;
					int iFilesResourceID = intent.getIntExtra(
							"com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", 0);
					int iTitlesResourceID = intent.getIntExtra(
							"com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", 0);
					int iDescriptionsResourceID = intent.getIntExtra(
							"com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int iTrackTypesResourceID = intent.getIntExtra(
							"com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String sPlaylistFilename = intent
							.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean bSaveAfterExpanding = !"".equals(sPlaylistFilename)
							&& intent.getBooleanExtra(
									"com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basisPlaylist.id);
						return;
					} else if (basisPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Keeping the basis id and title lets the expanded playlist replace
							// the current one under the same id.
							expander = new Playlist.PlaylistBuilder(basisPlaylist.id,
									basisPlaylist.title);
							if (expander != null) {
								String[] asFiles = resources.getStringArray(iFilesResourceID);
								String[] asTitles = resources.getStringArray(iTitlesResourceID);
								String[] asDescriptions = resources
										.getStringArray(iDescriptionsResourceID);
								String[] asTrackTypes = resources
										.getStringArray(iTrackTypesResourceID);
								// Copy some elements from original playlist
								expander.description = basisPlaylist.description;
								expander.author = basisPlaylist.author;
								expander.artworkUrl = basisPlaylist.artworkUrl;
								expander.version = basisPlaylist.version;
								expandedPlaylist = expander.addTracks(asFiles, asTitles, asDescriptions, asTrackTypes)
																 .build();
							}
						}
					}
					// A cancelled builder wins even if build() returned a playlist, so nothing is
					// published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, sPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which becomes current just
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes current only after AudioService has been handed it.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expansion broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (bSaveAfterExpanding) savePlaylist(expandedPlaylist, sPlaylistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, sPlaylistID);
					}
				} else {
					// EXPAND needs a current playlist from an earlier load or expansion.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds, is not cancelled and passes the age check.
	 * The start time is taken before the load, so age is measured from the request. Example: with
	 * maxAge 86,400,000 and a timestamp 90,000,000 ms before the start, the age exceeds the limit,
	 * the status becomes STALE and null is returned. A timestamp after the start time gives a
	 * negative age, which is rejected unless maxAge is zero or less.
	 */
	private Playlist loadPlaylist(final String sPlaylistFilename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, sPlaylistFilename);
				// A cancelled load sets no status here; the caller then records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = startTimeMillis - loader.timestamp;
					// A maximum age of zero or less accepts a playlist of any age
					if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller makes the playlist current and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename or an IOException all leave playlistSaved false,
	 * which ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String sPlaylistFilename) {
		boolean playlistSaved = false;
		if (playlist != null && sPlaylistFilename != null && !"".equals(sPlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL request can reach the store during the save.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null)
				try {
					loader.save(this, sPlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
							sPlaylistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					playlistSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sPlaylistFilename, (String) null);
		}
	}

	/**
	 * Records the status in the field and persists it. commit writes synchronously, so another
	 * component calling getStatus right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			if (sharedPreferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN
						.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, so any saved playlist is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String sPlaylistFilename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio482734_PlaylistManager.class);
		result.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
				sPlaylistFilename);
		result.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return result;
	}

	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when not null.
	 */
	private void broadcastError(final String sPlaylistFilename, final String sPlaylistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS", status.name());
		if (sPlaylistFilename != null)
			broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
					sPlaylistFilename);
		if (sPlaylistID != null)
			broadcastIntent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID",
					sPlaylistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
