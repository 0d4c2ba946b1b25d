/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistStore, rejects it as stale when it is older than a maximum age, and makes it
 * the static current playlist. An expand builds a new playlist from that current one plus
 * string-array resources, and may save it. A save writes the current playlist to a file, and every
 * status change is also written to shared preferences so the static query methods can read it from
 * another component. Cancel requests are handled on the main thread in onStartCommand, which flags
 * the running store and builder that the worker thread checks afterwards.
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

public class Audio482735_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance while the process lives; load and expand
     * replace it on success, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read in onDestroy and broadcastError; its name
     * is sent as the status extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever store was made last, by a load or by a save, so onDestroy and a cancel
     * request reach the one in use; volatile because the main thread reads it while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel request on the main thread and never cleared, so once set, every later load
     * or expand handled by this same service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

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

        // Must be set before any intent is handled, because every result and error is sent through
        // this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is mid-save while status is SAVING is left running; otherwise an active
        // store is flagged by setting its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {

                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        // Only a builder that is still pending or running is cancelled; a finished one is left as
        // is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, which is why cancel is
     * handled here: a queued cancel would only run after the load or expand it should stop. The
     * cancel intent is still passed to super, so it is queued too and reaches the empty branch of
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // onDestroy then repeats the cancellation for any store or builder still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so load, expand and save
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Published before any checks so getStatus and isLoadingOrExpanding report the
                // load while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sends
                // 0, which turns the staleness check off.
                final long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                              DEFAULT_MAX_AGE_MILLISECONDS);

                // A missing or empty filename ends the load at once with ERROR_LOADING in the
                // error broadcast, and no store is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns because a cancel can arrive on the main
                // thread at any time; any of the three flags turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentToBroadcast =
                                new Intent();

                        intentToBroadcast.setAction(
                BROADCAST_ACTION_PLAYLIST_LOADED);

                        intentToBroadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist already sees the loaded playlist.
                        currentPlaylist =
                                playlist;

                        // The filename goes under the same key the request used, since
                        // BROADCAST_EXTRA_FILENAME equals EXTRA_FILENAME.
                        intentToBroadcast.putExtra(
                BROADCAST_EXTRA_FILENAME, filename);

                        intentToBroadcast.putExtra(
                EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }
                } else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intentToBroadcast =
                            new Intent();

                    intentToBroadcast.setAction(
                BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

                    intentToBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);

                    intentToBroadcast.putExtra(
                BROADCAST_EXTRA_STATUS, status.name());

                    intentToBroadcast.putExtra(
                            BROADCAST_EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentToBroadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The source for expansion is whatever currentPlaylist holds now, set by an
                // earlier load, expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist =
                        currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                // Kept so the error broadcasts below can name the playlist the expansion started
                // from.
                final String sourceType = playlist.id;

                // Each ID must name a string-array resource; 0, the default when the extra is
                // absent, is not a valid resource ID, and getStringArray throws
                // Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename: flag true with "" gives false. A
                // null filename passes the empty-string test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false/* defaultValue */);

                Playlist newPlaylist = null;

                // A cancel that arrived before this point stops the expansion before any resources
                // are read, and reports the source playlist's ID.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so onDestroy and a cancel request on the main
                            // thread can reach it; the new playlist takes the source's ID and
                            // title, and below its author, genre, description and artwork URL.
                            expander =
                                    new Playlist.PlaylistBuilder(
                                            playlist.id,
                                            playlist.title);

                            if (expander != null) {
                                final String[] fileNames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] tracks =
                                        resources.getStringArray(trackTypesResId);

                                expander.author =
                                        playlist.author;
                                expander.genre =
                                        playlist.genre;
                                expander.description =
                                        playlist.description;
                                expander.artworkUrl =
                                        playlist.artworkUrl;

                                newPlaylist =
                                        expander.addTracks(
                                                fileNames, titles, descriptions, tracks).build();
                            }
                        }
                    }
                }

                // Checked after build, so a cancel during expansion drops newPlaylist and reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, sourceType);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, before it replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent intentToBroadcast =
                                new Intent();

                        intentToBroadcast.setAction(
                                BROADCAST_ACTION_PLAYLIST_EXPANDED);

                        intentToBroadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has been handed the new playlist; from
                        // here a later ACTION_SAVE writes this expanded playlist.
                        currentPlaylist =
                                newPlaylist;

                        intentToBroadcast.putExtra(
                EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }

                    // Runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                } else {
                    // Reached when getResources returned null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, sourceType);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; when nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the store read it without cancel or failure and it is fresh;
     * every other path returns null. On return the status is FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                final long currentTimestamp = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled()) {
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    long ageMilliseconds =
                            currentTimestamp - loader.timestamp;

                    // With a limit of 86,400,000 and a store timestamp two days back, the age is
                    // 172,800,000, over the limit, so the result is STALE and null; a timestamp
                    // later than the clock gives a negative age, also STALE. A limit of 0 or less
                    // skips the check.
                    if (maxAgeMilliseconds > 0 &&
                        (ageMilliseconds < 0 ||
                        ageMilliseconds > maxAgeMilliseconds)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist =
                                loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {

                // Caught first because FileNotFoundException is a subclass of IOException, so a
                // missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reports SAVED with the filename, or ERROR_SAVING through broadcastError for a null playlist,
     * a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the store field, so onDestroy sees this save and, while status is SAVING,
        // leaves it alone.
        loader =
                new Playlist.PlaylistStore(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores only the enum name, which getStatus turns back into the enum; commit writes
     * synchronously, so a component reading the preferences right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences statusPrefs =
                getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor editor =
                    statusPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * Works from any context, even when the service is not running, and returns UNKNOWN when
     * nothing has been stored yet. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper activity)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs =
                activity.getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);

        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            result =
                    PlaylistStatus.valueOf(
                            statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper activity)
    {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each query reads the preferences afresh, so it reflects the last status written by any
     * instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
        final PlaylistStatus status = getStatus(activity);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
        final PlaylistStatus status = getStatus(activity);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public Audio482735_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio482735_PlaylistManager");
    }


    private static final String EXTRA_PLAYLIST_ID
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_EXTRA_STATUS
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME";

    /**
     * Requests and broadcasts carry the filename under this one key.
     */
    private static final String BROADCAST_EXTRA_FILENAME = EXTRA_FILENAME;


    private static final String EXTRA_MAX_AGE_MILLISECONDS
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 86,400,000 milliseconds; the product fits in int before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS =
            24 * 60 * 60 * 1000; /* 1 day */

    private static final String EXTRA_FILES_RES_ID
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Names both the shared-preferences file that holds the status and, through getActionPrefix,
     * the start of every action and broadcast name.
     */
    private static final String ACTIVITY_NAME =
            "com.EvdaTro.NewWestlife.Audio482735.PlaylistManager";


    /**
     * 返回本服务的 action 和广播名称共用的前缀
     */
    public static String getActionPrefix() {
        return ACTIVITY_NAME + ".";
    }

    //////////////////////
    // ACTIONS
    //

    static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Acted on only in onStartCommand; the queued copy reaches onHandleIntent and does nothing
     * there.
     */
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";


    /////////////
    // BROADCAST
    //
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent by broadcastError for every failure and cancellation; receivers tell the cases apart by
     * the status extra.
     */
    static final String BROADCAST_ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";


    /**
     * Builds an explicit intent for this service with a max age of 0, so a playlist loaded through
     * it is never rejected as stale.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, c,
                                   Audio482735_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, /* maxAgeMilliseconds */ 0L);

        return result;
    }


    /**
     * Callers set the failing status first, since the status extra is read from the field at send
     * time. Filename and playlist ID extras are added only when non-null, so an expansion with no
     * current playlist sends the status alone.
     */
    private void broadcastError(String filename, String prevPlaylistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }

        if (prevPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, prevPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
