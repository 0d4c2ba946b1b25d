/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome through local broadcasts and writes its progress as a status name to shared
 * preferences, which the static helpers read back. A load reads a file through a PlaylistStore and
 * keeps it only if its timestamp is within a maximum age, then publishes it as currentPlaylist. An
 * expand builds a new playlist from currentPlaylist's metadata and from string-array resources
 * named in the intent, replaces currentPlaylist with it, and can save it. A save writes
 * currentPlaylist to a named file. Cancel requests are handled on the main thread by setting flags
 * that the worker checks after each long step.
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

public class Audio482732_PlaylistManager extends IntentService {
    /**
     * These action strings and the broadcast strings below all start with the value returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the Audio482732 segment, so they do not start with
     * getActionPrefix(). Receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This preferences file holds only the last status name, stored under PREF_STATUS. setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and not reset in this instance. Any load or expand still queued
     * in the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so expand and save find the playlist published by an earlier intent or by
     * setCurrentPlaylist, even in a later service instance.
     */
    private static Playlist currentPlaylist;

    // Accessor methods
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Common prefix of the intent actions and broadcasts
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys.
        return "com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.";
    }

    public Audio482732_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio482732_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer because it needs the service context.
        // Broadcasts sent through it stay within this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a save in progress is not flagged
        // as cancelled when the service is destroyed. A load in progress is flagged.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isLoading() || fileStore.isSaving()) {
                fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent takes intents one
            // at a time. A cancel queued behind a long load would otherwise run only after that
            // load had finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.fileStore != null) {
                    this.fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy. Work in progress
                // on the worker thread only stops once it checks the flags set above.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so an empty name moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent passes 0 instead, which accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load returns, so a playlist read while a
                // cancel arrived is dropped. AudioService has already been told about it inside
                // loadPlaylist. The expander check also catches a builder cancelled earlier in
                // this instance.
                if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // broadcast to any listeners that the playlist is loaded
                    if (playlist != null) {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after a fresh, uncancelled load.
                        currentPlaylist = playlist;
                        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                        outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(outgoingIntent);
                    }
                }
                else {
                    // Reached when the file was stale, missing or failed to load. The status extra
                    // tells receivers which case it was, for example STALE for a file older than
                    // the limit.
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    outgoingIntent.putExtra(EXTRA_STATUS, status.name());
                    outgoingIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(outgoingIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever playlist is published statically. With none, it
                // fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId;

                // All four ids must be supplied. The default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename lets the flag through, but
                // savePlaylist then rejects the name and broadcasts ERROR_SAVING.
                boolean saveExpansion = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before this intent was handled stops the work before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                }
                else {
                    if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] typeCodes;

                            // The builder takes its id and title from the source, so the expanded
                            // playlist keeps the source id. The source's folder becomes the
                            // builder's path.
                            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                typeCodes = resources.getStringArray(trackTypesResId);

                                this.expander.author = sourcePlaylist.author;
                                this.expander.genre = sourcePlaylist.genre;
                                this.expander.path = sourcePlaylist.folder;
                                this.expander.description = sourcePlaylist.description;

                                // The tracks come only from the four resource arrays. The source
                                // playlist contributes its id, title and the metadata copied
                                // above.
                                playlist = this.expander.addTracks(files, titles, descriptions, typeCodes).build();
                            }
                        }
                    }
                }

                // A builder cancelled from onStartCommand during the build reports
                // CANCELLED_EXPANDING, even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast to any listeners

                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces its source, so a later ACTION_SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(outgoingIntent);
                        }

                        if (saveExpansion) {
                            // The save runs on this worker thread before the next queued intent.
                            // The status then ends as SAVED or ERROR_SAVING rather than EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input. With no current playlist or
                // no filename, the status goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, and the status field records
     * which it was. The local status only carries values into setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;

        // A new store is created for each load, so no state from an earlier load or save carries
        // over. Keeping it in the field lets onStartCommand and onDestroy flag it as cancelled.
        this.fileStore = new Playlist.PlaylistStore();

        if (this.fileStore != null) {
            try {
                final long presentMillis = System.currentTimeMillis();
                long fileMillis;
                long ageMillis;

                this.fileStore.load(this, filename);

                if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                    fileMillis = this.fileStore.timestamp;
                    // The age is the current time minus the file's timestamp. For example, with a
                    // limit of 86,400,000 ms, a file written 90,000,000 ms ago is STALE. A future
                    // timestamp gives a negative age and is also STALE unless the limit is 0 or
                    // less.
                    ageMillis = presentMillis - fileMillis;

                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent's cancellation check, so AudioService
                        // can hear of a playlist that is then dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                }
                else if (this.fileStore.hasFailed()) {
                    // A cancelled store sets no status here, so LOADING remains until
                    // onHandleIntent reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This store replaces fileStore, so a cancel request during the save flags this store.
            this.fileStore = new Playlist.PlaylistStore(playlist);
            final Intent outgoingIntent;

            if (this.fileStore == null) {
                return;
            }

            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the save is complete
                outgoingIntent = new Intent();
                outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                outgoingIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(outgoingIntent);

                // The return skips the error path below. That path is reached only for invalid
                // input or when save throws.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every call runs on the worker thread. commit writes synchronously, so the stored name is in
     * place before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, not the field, so callers outside the service get the last
        // recorded state.
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio482732_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Without this extra, the 24-hour default would
        // apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no maximum age

        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_ERROR);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra takes the field's value at send time, so each caller sets the status
        // before calling this method. The filename and playlist id extras are left out when they
        // are null.
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(outgoingIntent);
    }
}
