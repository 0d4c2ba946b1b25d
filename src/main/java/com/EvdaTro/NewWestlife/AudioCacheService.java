/*
 * Keeps a record of downloaded audio files per cache file in AudioCacheMap objects, and
 * coordinates the helper services that download files and save, load or update those records.
 * Requests arrive as start-command actions or as calls on the public methods. Results come back as
 * local broadcasts to four receivers, which update item states in currentMap, forward app-level
 * AudioCache broadcasts and drive the foreground download notification. Methods share currentMap
 * and currentFileName, the static cacheMaps registry used by every instance in the process, the
 * savingFile and loadingFile guards, and the pendingDownloads set with the activeDownloads
 * counter. onCreate must run before anything broadcasts, because it sets localBroadcastManager and
 * registers the receivers; onDestroy unregisters them and flushes unsaved changes.
 */
package com.EvdaTro.NewWestlife;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.EvdaTro.NewWestlife.AudioCacheMap.ItemDeleteListener;
import com.EvdaTro.NewWestlife.CacheItem.CacheState;
import com.EvdaTro.NewWestlife.CacheLoader.CacheStatusListener;
import com.EvdaTro.NewWestlife.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder built around this instance, and the same instance also handles
 * start commands, so both paths share currentMap and the download counters.
 */
public class AudioCacheService extends Service implements CacheLoader
{
    /**
     * Raised once for each download that downloadFile starts. The finished,
     * cancelled and error handlers lower it. On reaching 0 or below it is reset to 0, unsaved
     * changes are flushed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Listens for FileDownloader progress and outcome broadcasts. Like the other three receivers,
     * it is registered in onCreate only while null, and unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receives AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives AudioCacheSaver results; savingFile decides which of them are acted on.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receives AudioCacheLoader results, both for plain loads and for merge-and-delete loads
     * started by loadAndMerge.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener; statusChangeListener calls it after the local STATUS_CHANGE
     * broadcast whenever it is non-null.
     */
    private CacheStatusListener statusListener;

    /**
     * Name of the cache file whose save is in flight, or empty when there is none.
     * startSaveService drops a second request for the same name, and the saver receiver ignores
     * results for any other name, clearing this on saved, cancelled or error.
     */
    private String savingFile;
    /**
     * Name of the cache file whose plain load is in flight, or empty. startLoadService skips a
     * repeat of the same name; the loader receiver clears it on LOADED for the current file, on
     * CANCELLED, on FILE_NOT_FOUND and on ERROR.
     */
    private String loadingFile;
    /**
     * Load to start once the save in flight ends. Each saver outcome starts it and resets it to
     * empty, and startLoadService clears it when it loads that same name.
     */
    private String pendingLoadFile = "";
    /**
     * Cache file that currentMap belongs to; empty until switchToFile or switchCache sets it. It
     * is the default for SAVE_CACHE and LOAD_CACHE, and each download carries it so results can be
     * matched back to the map that started them.
     */
    private String currentFileName = "";
    /**
     * Stamped by statusChangeListener and by the loader receiver whenever something changes;
     * hasUnsavedChanges compares it with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Set from the TIMESTAMP echoed in a SAVED result. Example: a change at 1000 and a save
     * requested at 1200 and then confirmed give 1000 > 1200, which is false, so the map is clean;
     * a change at 1300 makes it dirty again.
     */
    private long lastSaveMillis;

    /**
     * Keys of downloads in flight. It is set to null whenever its last key is removed, and
     * addPending recreates it on demand, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Map that all item getters and setters work on. switchCache and the LOADED handler replace
     * it, and onDestroy sets it to null, which is why each public accessor checks it first.
     */
    AudioCacheMap currentMap;
    /**
     * Process-wide registry of maps by cache file name, shared by every instance of this service
     * and created lazily by registerMap. A ConcurrentHashMap cannot hold null keys or values, so
     * registerMap removes the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to each map this service creates or adopts. It turns a map's deletion result into a
     * DELETED broadcast, or into an ERROR broadcast whose message includes the path.
     */
    private ItemDeleteListener deleteListener = new ItemDeleteListener()
    {
        @Override
        public final void onItemDeleted( final String key, final String path, final boolean success )
        {
            if ( success )
            {
                broadcastDeleted( key, path );
            }
            else
            {
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates a working map at construction, so the field is non-null before onCreate; onCreate
     * keeps this map and attaches the status listener.
     */
    public AudioCacheService()
    {
        super();
        currentMap = new AudioCacheMap( deleteListener );
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind( final Intent intent )
    {
        return true;
    }

    /**
     * Each bind creates a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind( final Intent intent )
    {
        return new ServiceBinder<>( this );
    }

    /**
     * Builds the notification builder once and then reuses it. downloadFile resets its content
     * text to empty and the PROGRESS handler sets text and progress, so settings carry over
     * between builds. The channel id must match the channel created in onCreate on API 26 and up;
     * ongoing and alert-once keep progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Attached to the current map in onCreate and switchCache. Each reported change stamps
     * lastChangeMillis, which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the
     * state name and key before calling the optional statusListener.
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged( String key, CacheState state )
        {
            lastChangeMillis = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.EvdaTro.NewWestlife.extra.STATUS", state.name() );
            intent.putExtra( "com.EvdaTro.NewWestlife.extra.FILE", key );
            localBroadcastManager.sendBroadcast( intent );
            if ( statusListener != null )
            {
                statusListener.onStatusChanged( key, state );
            }
        }
    };

    /**
     * Sets things up in a fixed order: the broadcast manager first, since the receivers are
     * registered through it, then the notification channel, the map and its listener, and finally
     * the four receivers. Each filter adds CATEGORY_DEFAULT, because an incoming intent matches
     * only if the filter lists every category the intent carries.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only on API 26 and up; below that, the builder's channel id
        // is ignored. The channel has low importance, is hidden on the lock screen, and shows no
        // badge, lights or vibration.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
        {
            CharSequence name = getString( R.string.audio_manager_notification_channel );
            NotificationChannel channel = new NotificationChannel( "audio_cache", name, NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // Replaces the map only if it is missing or is the EMPTY instance, so anything the
        // constructor's map already holds is kept.
        if ( currentMap == null || currentMap == AudioCacheMap.EMPTY )
        {
            currentMap = new AudioCacheMap( deleteListener );
        }
        // From here on, state changes in this map are stamped and broadcast.
        currentMap.statusListener = statusChangeListener;

        if ( downloaderReceiver == null )
        {
            // One receiver handles all five downloader broadcasts: downloaded, downloading,
            // progress, cancelled and error.
            IntentFilter downloaderReceiverFilter =
                    new IntentFilter( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.DOWNLOADED" );
            downloaderReceiverFilter.addAction( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.DOWNLOADING" );
            downloaderReceiverFilter.addAction( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.PROGRESS" );
            downloaderReceiverFilter.addAction( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.CANCELLED" );
            downloaderReceiverFilter.addAction( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.ERROR" );
            downloaderReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( downloaderReceiver, downloaderReceiverFilter );
            }
        }

        if ( saverReceiver == null )
        {
            IntentFilter saverFilter =
                    new IntentFilter( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.SAVED" );
            saverFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.CANCELLED" );
            saverFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.ERROR" );
            saverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null )
            {
                localBroadcastManager.registerReceiver( saverReceiver, saverFilter );
                // No save is in flight yet, so the guard starts empty.
                savingFile = "";
            }
        }
        if ( loaderReceiver == null )
        {
            IntentFilter loaderFilter =
                    new IntentFilter( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.LOADED" );
            loaderFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            loaderFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.CANCELLED" );
            loaderFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.ERROR" );
            loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( loaderReceiver, loaderFilter );
                // No plain load is in flight yet, so the guard starts empty.
                loadingFile = "";
            }
        }
        if ( updaterReceiver == null )
        {
            // Updater results use their own action names, SAVED included, so they never reach the
            // saver receiver.
            IntentFilter updaterFilter =
                    new IntentFilter( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.SAVED" );
            updaterFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterFilter.addAction( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.ERROR" );
            updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
            {
                localBroadcastManager.registerReceiver( updaterReceiver, updaterFilter );
            }
        }
    }

    /**
     * Dispatches on the intent's action, so every start intent must carry one or action.equals
     * throws. START_NOT_STICKY means a killed service is not recreated just to receive a null
     * intent. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        String action = intent.getAction();
        if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.START" ) )
        {
            // nothing to do
        }
        else if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.SAVE_CACHE" ) )
        {
            String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
            // A missing or empty FILENAME falls back to currentFileName. If that is empty too, the
            // name stays null or empty and startSaveService ignores the request.
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
            {
                // default to current file
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped while lastChangeMillis is not later
            // than lastSaveMillis; without it, the current map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.ONLY_IF_CHANGED", false );
            if ( !onlyIfChanged || hasUnsavedChanges() )
            {
                saveCache( fileName );
            }
            // NOTE: empty, null or missing value defaults to current file
        }
        else if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.LOAD_CACHE" ) )
        {
            String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
            {
                // default to current file
                fileName = currentFileName;
            }
            // Ignored if the name is still empty or the same file is already loading.
            startLoadService( fileName );
        }
        else if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.SET_ITEM" ) )
        {
            // nothing to do
        }
        else if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD" ) )
        {
            // FROM_URI doubles as the item key in the map. OVERWRITE forces a new download even
            // when the file is already on disk. The AUTOPLAY_INTENT is fired after completion only
            // when AUTOPLAY is set.
            String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", false );
            PendingIntent pendingIntent = intent.getParcelableExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT" );
            downloadFile( key, overwrite, autoplay, pendingIntent );
        }
        else if ( action.equals( "com.EvdaTro.NewWestlife.AudioCache.action.DELETE" ) )
        {
            // Deletes the downloaded file for that key, under the conditions checked in
            // deleteCached.
            String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
            deleteCached( key );
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName only when there are unsaved changes. It is
     * called from onDestroy and whenever the last counted download ends; with no current file
     * name, startSaveService does nothing.
     */
    private void flushIfChanged()
    {
        if ( hasUnsavedChanges() )
        {
            long nowMillis = System.currentTimeMillis();
            startSaveService( currentFileName, currentMap );
        }
    }

    /**
     * The current map is saved under whatever name is given. startSaveService also registers it
     * under that name, so findMap for that name returns the current map afterwards.
     */
    private void saveCache( String fileName )
    {
        startSaveService( fileName, currentMap );
    }

    /**
     * Registers the map before starting AudioCacheSaver, so findMap for fileName returns it while
     * the save runs. TIMESTAMP is the request time, echoed back in SAVED to set lastSaveMillis. A
     * request for the name already being saved is dropped, not queued. ContextCompat uses
     * startForegroundService on API 26 and up and startService below.
     */
    private void startSaveService( String fileName, AudioCacheMap map )
    {
        if ( fileName != null && fileName.length() > 0 && map != null && !fileName.equals( savingFile ) )
        {
            // start save service
            Intent saver = new Intent( this, AudioCacheSaver.class );
            registerMap( fileName, map );
            saver.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", fileName );
            saver.putExtra( "com.EvdaTro.NewWestlife.extra.TIMESTAMP", System.currentTimeMillis() );
            savingFile = fileName;
            ContextCompat.startForegroundService( this, saver );
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that name is already loading. A plain LOADED
     * result is applied only if the file is still current when it arrives.
     */
    final void startLoadService( String fileName )
    {
        if ( fileName != null && fileName.length() > 0 && !fileName.equals( loadingFile ) )
        {
            // start load service
            Intent loader = new Intent( this, AudioCacheLoader.class );
            loader.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", fileName );
            loadingFile = fileName;
            startService( loader );
            if ( fileName.equals( pendingLoadFile ) )
            {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Null or empty file names are ignored; a null map removes the entry for that name, and any
     * other map replaces it.
     */
    public static void registerMap( String file, AudioCacheMap map )
    {
        if ( file != null && file.length() > 0 )
        {
            if ( cacheMaps == null )
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null )
            {
                if ( map != null )
                {
                    cacheMaps.put( file, map );
                }
                else
                {
                    cacheMaps.remove( file );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findMap( String fileName )
    {
        AudioCacheMap map = null;
        if ( fileName != null && fileName.length() > 0 && cacheMaps != null )
        {
            map = cacheMaps.get( fileName );
        }
        return map;
    }

    /**
     * Merges an older cache file with the current map. It throws on a null name, and it skips the
     * current file and any file that markNotFound has flagged notfound_ in shared preferences. The
     * loader runs with MERGE_AND_DELETE, so a successful LOADED merges the file, deletes it and
     * flags it, and later calls then skip it.
     */
    final public void loadAndMerge( String fileName )
    {
        if ( fileName.length() > 0 )
        {
            boolean notFound = false;
            if ( fileName.length() > 0 )
            {
                SharedPreferences prefs = getSharedPreferences( AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );
                if ( prefs != null )
                {
                    // Same key format that markNotFound writes.
                    String savedKey = "notfound_" + fileName;
                    notFound = prefs.getBoolean( savedKey, false );
                }
            }
            if ( !notFound && !fileName.equals( currentFileName ) )
            {
                Intent loader = new Intent( this, AudioCacheLoader.class );
                loader.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", fileName );
                loader.putExtra( "com.EvdaTro.NewWestlife.extra.MERGE_AND_DELETE", true );
                startService( loader );
            }
        }
    }

    /**
     * Makes the map for fileName current. A registered map is adopted, and with merge the old
     * current map's entries are merged into it first; without one, a map is prepared, registered
     * and loaded.
     */
    private void switchCache( String fileName, boolean merge )
    {
        AudioCacheMap map = findMap( fileName );

        if ( map == null )
        {
            // With merge the current map keeps its entries and is registered under the new name.
            if ( !merge || currentMap == null )
            {
                currentMap = new AudioCacheMap( deleteListener );
            }
            currentMap.statusListener = statusChangeListener;
            registerMap( fileName, currentMap );
            // The map is registered first so lookups by this name work during the load. The
            // LOADED handler later calls switchCache with merge to fold in entries gathered
            // meanwhile.
            startLoadService( fileName );
        }
        else
        {
            // Listeners are reattached because a registered map may never have had them, or may
            // have had them cleared when an earlier instance's onDestroy detached them.
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if ( merge )
            {
                if ( currentMap != null && map != currentMap )
                {
                    map.mergeFrom( currentMap );
                }
            }
            currentMap = map;
        }
        // Set in both branches, so later saves, LOAD_CACHE defaults and download tags all use the
        // new name.
        currentFileName = fileName;
    }

    /**
     * Switches the current cache file. It throws on a null name, ignores an empty one and returns
     * early for the current name. If a current name is set, the current map is registered and
     * saved under it, and the new file gets its own map with no merge. With no current name, the
     * entries gathered so far are merged into the new file's map; for example, downloads made
     * before any file is chosen end up recorded under the first file switched to.
     */
    final public void switchToFile( String fileName )
    {
        if ( fileName.length() > 0 )
        {
            if ( currentMap != null )
            {
                if ( fileName.equals( currentFileName ) )
                {
                    return;
                }
                if ( currentFileName != null && currentFileName.length() > 0 )
                {
                    registerMap( currentFileName, currentMap );
                    saveCache( currentFileName );
                }
                else
                {
                    switchCache( fileName, true );
                    return;
                }
            }

            switchCache( fileName, false );
        }
    }

    /**
     * Both stamps start at 0, so a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING broadcast for a key already added leaves it
     * unchanged.
     */
    private void addPending( String key )
    {
        if ( pendingDownloads == null )
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( key );
    }

    /**
     * Returns false for a null key or a null set instead of throwing.
     */
    final boolean isPending( String key )
    {
        return ( pendingDownloads != null && key != null && pendingDownloads.contains( key ) );
    }

    /**
     * Convenience form with no overwrite, autoplay or callback intent.
     */
    final public boolean startDownload( String key )
    {
        return downloadFile( key, false, false, null );
    }

    /**
     * Returns true when a download was started, is already pending, or the file is already on
     * disk. Returns false for an empty key, no current map, or no connection. Only a started
     * download is counted in activeDownloads.
     */
    final public boolean downloadFile( String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
    {
        // Checked before the key test; isPending returns false for a null key, which then reaches
        // the false return below.
        if ( isPending( key ) )
        {
            // already pending, ignore
            return true;
        }
        if ( currentMap == null || key == null || key.length() == 0 )
        {
            return false;
        }

        // check if the file's already in hand
        if ( !overwrite && currentMap.isCached( key ) )
        {
            // Without overwrite, an item the map reports as cached is reused only if its file
            // still exists; a missing file falls through to a fresh download.
            String path = currentMap.getFilePath( key );
            File f = new File( path );
            if ( f.exists() )
            {
                // state might already be set, but just in case...
                currentMap.setState( key, CacheState.READY );

                Intent intent = new Intent();
                intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", key );
                intent.putExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH", path );
                localBroadcastManager.sendBroadcast( intent );
                return true;
            }
        }

        // When offline, returns false before any state is changed or counted.
        if ( !NetworkUtils.isOnline() )
        {
            return false;
        }

        // Marked QUEUED, one of the two states cancelDownload accepts as cancellable.
        currentMap.setState( key, CacheState.QUEUED );

        String dir = currentMap.getCacheDir();
        File d = new File( dir );
        // Creates the cache directory and any missing parents before a path inside it is handed to
        // the downloader.
        d.mkdirs();

        // The path is stored in the map before the download starts, so getFilePath answers while
        // the download runs.
        String path = currentMap.createFilePath( key );
        currentMap.setFilePath( key, path );

        Intent download = new Intent( this, FileDownloader.class );
        download.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", key );
        download.putExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH", currentMap.getFilePath( key ) );
        download.putExtra( "com.EvdaTro.NewWestlife.extra.ACCEPT_HEADER", "audio/*" );
        download.putExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", autoplay );
        // Tags the download with the current cache file. The downloader receiver compares this
        // with currentFileName, and if the file was switched in the meantime it has
        // AudioCacheUpdater record the result in the file named here.
        download.putExtra( "com.EvdaTro.NewWestlife.extra.AUDIO_CACHE_FILENAME", currentFileName );
        download.putExtra( "com.EvdaTro.NewWestlife.extra.TIMESTAMP", System.currentTimeMillis() );
        if ( autoplayIntent != null )
        {
            download.putExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT", autoplayIntent );
        }
        download.putExtra( "com.EvdaTro.NewWestlife.extra.OVERWRITE", false ); // NOTE: shouldn't get this far if exists and not overwrite
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add( "text/html" );
        download.putStringArrayListExtra( "com.EvdaTro.NewWestlife.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes );
        // The shared builder's text is cleared so that a file name left from an earlier PROGRESS
        // update is not shown.
        Notification not = getNotificationBuilder()
                .setContentText( "" )
                .build();
        // Each started download raises the count once. startForeground with the same id replaces
        // the one shared notification rather than adding another.
        activeDownloads++;
        startForeground( R.id.audio_download_notification, not );
        startService( download );
        // Marked pending, so a repeated request for the key returns true without starting the
        // download again.
        addPending( key );
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and the request goes to FileDownloader
     * tagged with the current cache file. The counter is lowered when the CANCELLED broadcast
     * arrives.
     */
    final public void cancelDownload( final String fromUri )
    {
        if ( currentMap == null || fromUri == null || fromUri.length() <= 0 )
        {
            return;
        }

        CacheState state = currentMap.getState( fromUri );
        if ( state == CacheState.QUEUED || state == CacheState.DOWNLOADING )
        {
            Intent cancel = new Intent( "com.EvdaTro.NewWestlife.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
            cancel.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", fromUri );
            cancel.putExtra( "com.EvdaTro.NewWestlife.extra.TIMESTAMP", System.currentTimeMillis() );
            cancel.putExtra( "com.EvdaTro.NewWestlife.extra.AUDIO_CACHE_FILENAME", currentFileName );
            startService( cancel );
            // NOTE: don't remove from "pending", wait for cancellation event
        }
    }

    /**
     * Returns true when the map reports the item cached, even if its path is empty and nothing is
     * deleted. Returns false for no map, an empty key, no connection or an uncached item. A file
     * on disk is deleted asynchronously by FileDeleteTask; only a successful delete clears the
     * file flag, sets READY and broadcasts DELETED, and a failure sends ERROR with the path.
     */
    final public boolean deleteCached( final String fromUri )
    {
        if ( currentMap == null || fromUri == null || fromUri.length() <= 0 )
        {
            return false;
        }

        if ( !NetworkUtils.isOnline() )
        {
            return false;
        }
        if ( currentMap.isCached( fromUri ) )
        {
            final String path = currentMap.getFilePath( fromUri );
            if ( path != null && path.length() > 0 )
            {
                File file = new File( path );
                if ( file.exists() )
                {
                    new FileDeleteTask( new DeleteResultListener()
                    {
                        @Override
                        public void onResult( boolean success )
                        {
                            if ( success )
                            {
                                currentMap.setFileFlag( fromUri, false );
                                currentMap.setState( fromUri, CacheState.READY );
                                broadcastDeleted( fromUri, path );
                            }
                            else
                            {
                                broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
                            }
                        }
                    } ).execute( path );
                }
                else
                {
                    // The file is already gone, so the flag is cleared right away and no DELETED
                    // broadcast is sent.
                    currentMap.setFileFlag( fromUri, false );
                    currentMap.setState( fromUri, CacheState.READY );
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    final public CacheItem getCacheItem( String fromUri )
    {
        CacheItem item;

        if ( currentMap != null )
        {
            item = currentMap.getItem( fromUri );
        }
        else
        {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * False when there is no map; otherwise the map decides.
     */
    final public boolean isTracked( String fromUri )
    {
        boolean result = false;
        if ( currentMap != null )
        {
            result = currentMap.isTracked( fromUri );
        }
        return result;
    }

    final public boolean isCached( String fromUri )
    {
        boolean result = false;
        if ( currentMap != null )
        {
            result = currentMap.isCached( fromUri );
        }
        return result;
    }

    /**
     * This setter and the next two do nothing when there is no map, for example after onDestroy.
     */
    final public void setFileFlag( String key, boolean value )
    {
        if ( currentMap != null )
        {
            currentMap.setFileFlag( key, value );
        }
    }

    final public void setProgress( String key, int progress )
    {
        if ( currentMap != null )
        {
            currentMap.setProgress( key, progress );
        }
    }

    final public void setState( String key, CacheState state )
    {
        if ( currentMap != null )
        {
            currentMap.setState( key, state );
        }
    }

    /**
     * Returns an empty string when there is no map, otherwise whatever the map holds for the key.
     */
    final public String getFilePath( String key )
    {
        String path = "";
        if ( currentMap != null )
        {
            path = currentMap.getFilePath( key );
        }
        return path;
    }

    /**
     * Receivers are unregistered first, so no late result reaches a service that is being torn
     * down. flushIfChanged must run before currentMap is cleared, because it saves that map. The
     * map stays in the static registry, so its listeners are detached to stop it calling into this
     * instance.
     */
    @Override
    public void onDestroy()
    {
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }
        if ( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }
        if ( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        flushIfChanged(); // save pending changes

        if ( currentMap != null )
        {
            currentMap.statusListener = null; // detach listeners
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved( final Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Sent for a finished download, either by the downloader receiver or after AudioCacheUpdater
     * has recorded the download.
     */
    final void broadcastDownloaded( String key, String path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", key );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent once a loaded or merged map is in place.
     */
    final void broadcastLoaded( String fileName )
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Used for both save and load cancellations, which share this action and carry only the file
     * name.
     */
    final void broadcastCancelled( String fileName )
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted( String key, String path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", key );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Generic error with an empty FILE and no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Error that names the key and carries a readable message.
     */
    final void broadcastErrorMessage( String key, String message )
    {
        Intent intent = new Intent();
        intent.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.EvdaTro.NewWestlife.extra.FILE", key );
        localBroadcastManager.sendBroadcast( intent );
    }

    /// Save a shared-prefs flag indicating a file does not exist
    private static void markNotFound( Context context, String file )
    {
        // Writes the same notfound_ key that loadAndMerge reads, in the preferences file named
        // after this class; apply writes to disk in the background. Null or empty names write
        // nothing.
        if ( file != null && file.length() > 0 )
        {
            SharedPreferences prefs = context.getSharedPreferences( AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    String savedKey = "notfound_" + file;
                    editor.putBoolean( savedKey, true );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result counts as belonging to the current file when its
     * AUDIO_CACHE_FILENAME equals currentFileName; otherwise it is still applied if the current
     * map tracks the key. Only matched results change item states, the pending set or the counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            // The cache file the download was started for, as tagged by downloadFile.
            String intentFile = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.AUDIO_CACHE_FILENAME" );
            if ( intentFile != null && intentFile.equals( currentFileName ) )
            {
                isCurrentFile = true;
            }
            // NOTE: we need to track states even if not for the current file
            if ( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
                if ( key != null && key.length() > 0 )
                {
                    // Keys from another cache file are still followed if the current map knows
                    // them.
                    if ( isCurrentFile || currentMap.isTracked( key ) )
                    {
                        // update cache state
                        String path = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH" );
                        currentMap.setState( key, CacheState.DOWNLOADING );
                        // Added here as well, so a download this instance did not start is still
                        // removed from the set when it ends.
                        addPending( key );
                        // broadcast status
                        Intent forward = new Intent();
                        forward.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.DOWNLOADING" );
                        forward.addCategory( Intent.CATEGORY_DEFAULT );
                        forward.putExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI", key );
                        forward.putExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH", path );
                        localBroadcastManager.sendBroadcast( forward );
                    }
                }
            }
            if ( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
                if ( key != null && key.length() > 0 )
                {
                    if ( isCurrentFile || currentMap.isTracked( key ) )
                    {
                        // update cache state and file flag
                        String path = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH" );
                        currentMap.setFileFlag( key, true );
                        currentMap.setState( key, CacheState.DOWNLOADED );
                        // check if anything else needs to be done
                        if ( intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", false ) )
                        {
                            // If the caller's PendingIntent has been cancelled, the exception is
                            // swallowed and nothing is fired.
                            PendingIntent onReady = intent.getParcelableExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT" );
                            if ( onReady != null )
                            {
                                // check if the context passed a callback intent to fire
                                try
                                {
                                    onReady.send();
                                }
                                catch ( PendingIntent.CanceledException exc )
                                {
                                }
                            }
                            // TODO: broadcast an implicit intent to be handled by other components?
                        }
                        // stop foreground notification as required
                        boolean wasCounted = isCurrentFile;
                        // Decided before the key is removed, since isPending would be false
                        // afterwards. Example: two counted downloads give activeDownloads 2. The
                        // first finish lowers it to 1 and the notification stays; the second
                        // lowers it to 0, flushes the map and removes the notification.
                        wasCounted = wasCounted || isPending( key );
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        if ( wasCounted )
                        {
                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                    // update the cache file the download was started for
                    if ( !isCurrentFile )
                    {
                        // For a download tagged with another cache file, AudioCacheUpdater records
                        // it there, whether or not the current map tracks the key. All extras are
                        // copied first, then AUTOPLAY, the file name, KEY and PATH are set
                        // explicitly.
                        String path = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH" );
                        if ( intentFile != null && intentFile.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0 )
                        {
                            // start task to update the other cache file
                            Intent update = new Intent( "com.EvdaTro.NewWestlife.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class );
                            if ( intent != null )
                            {
                                // preserve extras
                                update.putExtras( intent.getExtras() );
                            }
                            // A download tracked in the current map was autoplayed above already.
                            update.putExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", false ) && !currentMap.isTracked( key ) );
                            update.putExtra( "com.EvdaTro.NewWestlife.extra.AUDIO_CACHE_FILENAME", intentFile );
                            update.putExtra( "com.EvdaTro.NewWestlife.extra.KEY", key );
                            update.putExtra( "com.EvdaTro.NewWestlife.extra.PATH", path );
                            // Started as a foreground service; its result comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService( AudioCacheService.this, update );
                        }
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
                if ( key != null && key.length() > 0 )
                {
                    if ( isCurrentFile || currentMap.isTracked( key ) )
                    {
                        // Bytes so far and the total; both default to 0 when absent.
                        long progress = intent.getLongExtra( "com.EvdaTro.NewWestlife.extra.PROGRESS_BYTES", 0 );
                        long total = intent.getLongExtra( "com.EvdaTro.NewWestlife.extra.TOTAL_BYTES", 0 );
                        String fileString = "";
                        String path = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.TO_PATH" );
                        if ( path != null )
                        {
                            // Shows only the file name: the text after the last slash or, failing
                            // that, after the last backslash. Example: /data/cache/a1.mp3 gives
                            // a1.mp3, and a path with no separator is shown whole.
                            int fileIndex = path.lastIndexOf( '/' );
                            if ( fileIndex < 0 )
                            {
                                fileIndex = path.lastIndexOf( '\\' );
                            }
                            if ( fileIndex >= 0 )
                            {
                                fileString = path.substring( fileIndex + 1 );
                            }
                            else
                            {
                                fileString = path;
                            }
                        }

                        // Byte counts are cast to int for the progress bar. Example: a total of
                        // 2,000,000 with progress of 500,000 shows the bar a quarter full.
                        Notification not = getNotificationBuilder()
                                .setContentText( fileString )
                                .setProgress( (int) total, (int) progress, false )
                                .build();
                        // Posting with the id passed to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify( R.id.audio_download_notification, not );
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
                if ( key != null && key.length() > 0 )
                {
                    if ( isCurrentFile || currentMap.isTracked( key ) )
                    {
                        // The state is set for any matched key, but the count is lowered only for
                        // the current file or a pending key.
                        currentMap.setState( key, CacheState.CANCELLED );
                        if ( isCurrentFile || isPending( key ) )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove( key );
                                if ( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground( true );
                            }
                        }
                        // TODO: broadcast cancellation?
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FROM_URI" );
                if ( key != null && key.length() > 0 )
                {
                    if ( isCurrentFile || currentMap.isTracked( key ) )
                    {
                        currentMap.setState( key, CacheState.ERROR );
                        // A message from the downloader is forwarded with the key; without one, a
                        // generic error is sent.
                        String message = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE" );
                        if ( message != null && message.length() > 0 )
                        {
                            Intent forward = new Intent();
                            forward.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.ERROR" );
                            forward.addCategory( Intent.CATEGORY_DEFAULT );
                            forward.putExtra( "com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE", message );
                            forward.putExtra( "com.EvdaTro.NewWestlife.extra.FILE", key );
                            localBroadcastManager.sendBroadcast( forward );
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Releases the pending key and the count in the same way as for a finished
                        // or cancelled download, keeping activeDownloads in step.
                        if ( isCurrentFile || isPending( key ) )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove( key );
                                if ( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /// local receiver for the results of recording a finished download
    /// in a cache file other than the current one
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles the results of recording a download in another cache file. The downloader
         * receiver set AUTOPLAY here only when the current map did not track the key, so autoplay
         * fires at most once per download.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.KEY" );
                if ( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.PATH" );
                    // check if anything else needs to be done
                    if ( intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY", false ) )
                    {
                        PendingIntent onReady = intent.getParcelableExtra( "com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT" );
                        if ( onReady != null )
                        {
                            // check if the context passed a callback intent to fire
                            try
                            {
                                onReady.send();
                            }
                            catch ( PendingIntent.CanceledException exc )
                            {
                            }
                        }
                        // TODO: broadcast an implicit intent to be handled by other components?
                    }
                    // Only a key that is still pending releases the count; either way, DOWNLOADED
                    // is broadcast with the recorded path.
                    if ( isPending( key ) )
                    {
                        // stop foreground notification as required
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground( true );
                        }
                    }
                    else
                    {
                        broadcastDownloaded( key, path );
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.KEY" );
                if ( key != null && key.length() > 0 )
                {
                    // A cancelled update releases the count for a pending key but sends no
                    // broadcast; the error branch below does the same.
                    if ( isPending( key ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground( true );
                        }
                        // TODO: broadcast cancellation?
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String key = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.KEY" );
                if ( key != null && key.length() > 0 )
                {
                    if ( isPending( key ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground( true );
                        }
                        // TODO: broadcast error?
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile and ignores results for any other name. Each outcome
     * clears savingFile so the same name can be saved again, then starts any pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String file = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                if ( file != null && file.equals( savingFile ) )
                {
                    // Stamped with the request's time, so a change made while the save ran still
                    // counts as unsaved; earlier ones stay saved until the next stamp.
                    lastSaveMillis = intent.getLongExtra( "com.EvdaTro.NewWestlife.extra.TIMESTAMP", 0 );
                    Intent forward = new Intent();
                    forward.setAction( "com.EvdaTro.NewWestlife.AudioCache.broadcast.SAVED" );
                    forward.addCategory( Intent.CATEGORY_DEFAULT );
                    forward.putExtra( "com.EvdaTro.NewWestlife.extra.FILENAME", file );
                    localBroadcastManager.sendBroadcast( forward );

                    savingFile = "";
                    // The pending load begins only after the save has ended.
                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 )
                    {
                        startLoadService( pendingLoadFile );
                        pendingLoadFile = "";
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String file = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                if ( file != null && file.equals( savingFile ) )
                {
                    broadcastCancelled( file );
                    savingFile = "";
                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 )
                    {
                        startLoadService( pendingLoadFile );
                        pendingLoadFile = "";
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String file = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                if ( file != null && file.equals( savingFile ) )
                {
                    // A failed save leaves lastSaveMillis unchanged, so the changes still count as
                    // unsaved and the next flush tries again.
                    broadcastError();
                    savingFile = "";
                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 )
                    {
                        startLoadService( pendingLoadFile );
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED is applied only if the file is still current. A
     * merge-and-delete LOADED comes from loadAndMerge and folds that older file into the current
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                if ( fileName != null && fileName.length() > 0 )
                {
                    boolean mergeAndDelete = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.MERGE_AND_DELETE", false );
                    if ( mergeAndDelete )
                    {
                        boolean needsSave = false;
                        if ( fileName != null && fileName.length() > 0 )
                        {
                            // Only a file other than the current one is merged, and only if a map
                            // is registered under its name when the result arrives; otherwise
                            // nothing changes and no broadcast is sent.
                            if ( !fileName.equals( currentFileName ) )
                            {
                                AudioCacheMap map = findMap( fileName );
                                if ( map != null )
                                {
                                    // merge statuses since file may have been updated
                                    if ( map != null )
                                    {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusChangeListener;
                                        if ( map != currentMap )
                                        {
                                            if ( currentMap != null )
                                            {
                                                // The current map's entries are merged into the
                                                // loaded map, which then becomes current and is
                                                // registered under the current file name, so that
                                                // name now points at the merged map.
                                                map.mergeFrom( currentMap );
                                            }
                                        }
                                        currentMap = map;
                                        registerMap( currentFileName, currentMap );
                                    }
                                    // get fully qualified path name
                                    File file = getFileStreamPath( fileName );
                                    String path = file.getAbsolutePath();
                                    // delete the old map file
                                    if ( file.exists() )
                                    {
                                        // The old file is deleted asynchronously and its result is
                                        // not used. The notfound_ flag and the registry removal
                                        // below make later loadAndMerge calls and findMap lookups
                                        // skip this file.
                                        new FileDeleteTask( new DeleteResultListener()
                                        {
                                            @Override
                                            public void onResult( boolean success )
                                            {
                                                // result not needed
                                            }
                                        } ).execute( path );
                                    }
                                    markNotFound( AudioCacheService.this, fileName );
                                    // remove file from the cached maps
                                    if ( fileName != null && fileName.length() > 0 )
                                    {
                                        if ( cacheMaps != null )
                                        {
                                            cacheMaps.remove( fileName );
                                        }
                                    }
                                    needsSave = true;
                                }
                            }
                        }
                        if ( needsSave )
                        {
                            // Stamping a change marks the merged map as unsaved, so the next flush
                            // writes it under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded( fileName );
                        }
                    }
                    else if ( fileName.equals( currentFileName ) )
                    {
                        // switchCache with merge adopts the map registered under this name, folds
                        // in the entries gathered while loading, and makes it current.
                        switchCache( fileName, true );
                        if ( fileName.equals( pendingLoadFile ) )
                        {
                            pendingLoadFile = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded( fileName );
                        // Cleared only after switchCache. If no map is registered, the load that
                        // switchCache would start is then skipped as a repeat of the one in
                        // flight.
                        loadingFile = "";
                    }
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                // Only the plain load in flight is cancelled here; merge loads never set
                // loadingFile.
                if ( fileName != null && fileName.equals( loadingFile ) )
                {
                    broadcastCancelled( fileName );
                    loadingFile = "";
                }
                return; // only one broadcast will be processed
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.MERGE_AND_DELETE", false );
                // A missing merge source is flagged, so loadAndMerge stops asking for it; a
                // missing plain load is reported as an error.
                if ( mergeAndDelete )
                {
                    // mark file as not found
                    markNotFound( AudioCacheService.this, fileName );
                }
                else if ( fileName != null && fileName.equals( loadingFile ) )
                {
                    broadcastError(); // file not found is really an error
                    loadingFile = "";
                }
                return;
            }
            if ( "com.EvdaTro.NewWestlife.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.EvdaTro.NewWestlife.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.EvdaTro.NewWestlife.extra.MERGE_AND_DELETE", false );
                // A failed merge load is not flagged, so a later loadAndMerge can try the same
                // file again.
                if ( mergeAndDelete )
                {
                    // nothing to do
                }
                else if ( fileName != null && fileName.equals( loadingFile ) )
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
}
