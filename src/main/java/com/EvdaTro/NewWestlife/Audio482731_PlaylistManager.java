/*
 * An IntentService that loads, expands and saves playlists on its worker thread and keeps the last
 * result in a static field that other components read. LOAD reads a stored playlist and accepts it
 * only if it is young enough. EXPAND rebuilds the current playlist with tracks from string-array
 * resources and can then save it. SAVE writes the current playlist. Each step records a
 * PlaylistStatus in shared preferences, which the static helpers read, and reports its outcome by
 * local broadcast. CANCEL is handled on the main thread in onStartCommand and sets flags that the
 * worker checks after each step.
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

/*
 * Asynchronously loads and saves playlists and expands them to include additional data. 
 */
public class Audio482731_PlaylistManager extends IntentService {

	/*
	 * The playlist last loaded or expanded by this PlaylistManager
	 */
	private static Playlist currentPlaylist;
	/**
	 * Static, so it is shared by every instance of the service and by callers that seed the
	 * playlist before sending EXPAND or SAVE.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Broadcasting
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefix for every action and broadcast action string below, keeping them unique to this
	 * service.
	 */
	public static String getActionPrefix() {
		return "com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.";
	}

	/*
	 * Actions.
	 */
	private static final String LOAD = getActionPrefix()+"action.LOAD";
	private static final String EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String SAVE = getActionPrefix()+"action.SAVE";
	private static final String CANCEL = getActionPrefix()+"action.CANCEL";

	/*
	 * Broadcast actions
	 */
	private static final String PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getActionPrefix()+"broadcast.ERROR";

	/*
	 * Extras
	 */
	// local
	private static final String FILENAME = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME";			// String
	/**
	 * Ages of zero or less make loadPlaylist accept a stored playlist of any age.
	 */
	private static final String MAX_AGE_MILLISECS = "com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS";		// long
	/**
	 * Resource ids of string arrays passed to PlaylistBuilder.addTracks during EXPAND; each is
	 * read with a default of 0 when the extra is absent.
	 */
	private static final String FILES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// broadcast
	private static final String PLAYLIST_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID";		// String
	/**
	 * Carries status.name() at the moment a PLAYLIST_NOT_LOADED or ERROR broadcast is built.
	 */
	private static final String STATUS = "com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS";					// PlaylistStatus.name()

	/*
	 * Shared preferences holding the last status
	 */
	private static final String PREFERENCES = "com.EvdaTro.NewWestlife.Audio482731.PlaylistManager";

	/*
	 * Status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, and both sides read or cancel these objects; loadPlaylist and
	 * savePlaylist replace loader on each call.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/*
	 * Default constructor called by system
	 */
	public Audio482731_PlaylistManager() {
		super("Audio482731_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A store in use while status is SAVING is not marked cancelled here; any other in-flight
		// load or save is.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() ||
			   (loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() ||
			    expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	} 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is checked here, before super queues the intent, so it can interrupt the work in
		// progress instead of waiting behind it; the queued CANCEL later matches no branch in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio482731_PlaylistManager.CANCEL.equals(action)) {
				cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Not executed on UI thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio482731_PlaylistManager.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio482731_PlaylistManager.FILENAME);
				// Without the extra, the age limit is 24 hours; createLoadIntent sends 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(Audio482731_PlaylistManager.MAX_AGE_MILLISECS, 86400000L);                         // 24 hours
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// The flags are checked after loading because a CANCEL may arrive while load runs;
				// the ERROR broadcast then carries CANCELLED_LOADING.
				if (cancelled ||
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio482731_PlaylistManager.PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(Audio482731_PlaylistManager.FILENAME, fileName);
						broadcast.putExtra(Audio482731_PlaylistManager.PLAYLIST_ID, newPlaylist.id);
				    	broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction(Audio482731_PlaylistManager.PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio482731_PlaylistManager.STATUS,status.name());
				broadcast.putExtra(Audio482731_PlaylistManager.FILENAME, fileName);
		    	broadcastManager.sendBroadcast(broadcast);
		    	return;
			}
			if (Audio482731_PlaylistManager.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Resources res = getResources();
				// Expansion starts from whatever playlist was last loaded or expanded; if none
				// exists the branch is skipped and the ERROR_EXPANDING broadcast at the end
				// carries no id.
				final Playlist oldPlaylist = currentPlaylist;	// Basic playlist
				Playlist newPlaylist = null;
				String id = null;
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					final int filesId = intent.getIntExtra(Audio482731_PlaylistManager.FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Audio482731_PlaylistManager.TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Audio482731_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Audio482731_PlaylistManager.TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio482731_PlaylistManager.FILENAME);
					// An empty name disables saving; a null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(Audio482731_PlaylistManager.SAVE_AFTER_EXPANDING, false);
			    	if (cancelled) {
			    		newPlaylist = null;
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylist == null ? null : oldPlaylist.id);
						return;
			    	} else if (oldPlaylist != null && res != null) {
    					// The builder keeps the old id and title, and the lines below copy the
    					// remaining metadata, so only the track list differs from the old
    					// playlist.
    					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
    					if (expander != null) {
    						String[] files = res.getStringArray(filesId);
    						final String[] titles = res.getStringArray(titlesId);
    			    		final String[] descriptions = res.getStringArray(descriptionsId);
    			    		final String[] trackTypes = res.getStringArray(trackTypesId);
    			    		expander.description = oldPlaylist.description;
    			    		expander.artworkUrl = oldPlaylist.artworkUrl;
    			    		expander.author = oldPlaylist.author;
    			    		expander.version = oldPlaylist.version;
    			    		newPlaylist = expander.addTracks(
    								files, 
    			    				titles, 
    			    				descriptions,
    			    				trackTypes
    							).build();
    					}
			    	} 
					// Checked after build because onStartCommand or onDestroy may call
					// expander.cancel() while tracks are added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
						return;
					} 
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio482731_PlaylistManager.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService.onPlaylistExpanded, and before the
							// broadcast is sent.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(Audio482731_PlaylistManager.PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							
						}
						// Saving runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(newPlaylist, fileName);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			if (Audio482731_PlaylistManager.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist; a null playlist or a missing file name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio482731_PlaylistManager.FILENAME));
				return;
			}
		}
	}
	/**
	 * Returns a playlist only when the store loads without failing or being cancelled and passes
	 * the age test; NOT_FOUND, STALE and ERROR_LOADING are left in status for the caller to
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistStore();
    	if (loader != null) {
    		Playlist newPlaylist = null;
        	try { 
        		// Holds the current time until the load finishes, then becomes the stored
        		// playlist's age.
        		long loadedFileTimeStamp = System.currentTimeMillis();
        		loader.load(this, fileName);
        		// A cancelled store leaves status at LOADING and a failed one ends in ERROR_LOADING;
        		// both return null.
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// playlist not usable
        			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		} else {
		        	// Example: now 1,000,000 ms and stored timestamp 400,000 gives an age of
		        	// 600,000, within the 86,400,000 default, so the playlist is FRESH. A
		        	// timestamp later than now gives a negative age, which is STALE unless the
		        	// limit is zero or less.
		        	loadedFileTimeStamp -= loader.timestamp;
					if (maxAgeMillisecs <= 0 ||
						(loadedFileTimeStamp >= 0
					  && loadedFileTimeStamp <= maxAgeMillisecs)) {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
        		}
			} catch (FileNotFoundException e) {
				// Must come before the IOException handler, because FileNotFoundException is a
				// subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return newPlaylist;
    	}
		return null;
	}
	/**
	 * Wraps the playlist in a new store held in loader, so onDestroy and CANCEL can reach it.
	 * Success sends PLAYLIST_SAVED and returns; any rejected input or IOException falls through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistStore(playlist);
        	if (loader == null) {
        		return;
        	}
        	try { 
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(Audio482731_PlaylistManager.PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio482731_PlaylistManager.FILENAME, fileName);
		    	broadcastManager.sendBroadcast(broadcast);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Writes both the volatile field and shared preferences. commit() writes synchronously, so
	 * getStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(Audio482731_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, so the service does not need to be running; it is
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Audio482731_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * True only while an EXPAND is between its EXPANDING and final status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING is included because an expansion may be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Builds a LOAD intent whose zero age limit makes loadPlaylist accept the stored file however
	 * old it is.
	 */
	static android.content.Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(Audio482731_PlaylistManager.LOAD, null, context, Audio482731_PlaylistManager.class);
		intent.putExtra(Audio482731_PlaylistManager.FILENAME, fileName);
		intent.putExtra(Audio482731_PlaylistManager.MAX_AGE_MILLISECS, 0L);                         // use current file
		return intent;
	}
	/**
	 * STATUS is always attached; the file name and playlist id are added only when known, so
	 * receivers must handle their absence.
	 */
	private void broadcastError(String fileName, String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio482731_PlaylistManager.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio482731_PlaylistManager.STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(Audio482731_PlaylistManager.FILENAME, fileName);
		}
		if (id != null) {
			broadcast.putExtra(Audio482731_PlaylistManager.PLAYLIST_ID, id);
		}
    	broadcastManager.sendBroadcast(broadcast);
    	return;
	}
}
