package com.EvdaTro.NewWestlife;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks so PlaylistAdapter can report row taps
 * and ask this activity to fill a row's context menu; the control buttons also use this activity
 * as their View.OnClickListener.
 */
public class Audio482734 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    
    // DATA    
    private static boolean defaultEnabled = true;
    /**
     * One checker held statically and so shared by every instance of this activity;
     * isParentReachable passes it this activity and a fixed key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Holds the swatch color last painted behind the controls bar; it changes only when
     * onToolbarSwatchReady receives a vibrant color other than -1.
     */
    private int controlsBackgroundColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so changing the parent list needs
        // only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, restored in onCreate, and compared with the no_track string to decide
     * whether service updates may overwrite the title.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482734_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal is lowercased by getEventName, giving "audio_event".
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // onCreate later dereferences the R.id.recycler view from the content without a null
        // check, so the audio_main layout must keep that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // SERVICES
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the connection drops;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set when the cache connection is made. Context-menu actions call it directly when it is set
     * and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Same register-in-onStart, unregister-and-null-in-onStop pairing as the audio receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; paired with onStart
     * and onStop like the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here goes through this local manager, so only broadcasts sent inside this
     * app's process arrive.
     */
    private LocalBroadcastManager localBroadcastManager;

    // ASYNC TASKS
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; startCacheSync assigns it. Every read of the playlist, the
         * cache service and the audio service goes through this reference.
         */
        Audio482734 activity;

        /**
         * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and this
         * override does nothing, so a cancelled sync leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground, true when any cache entry was changed.
            // Redrawing the list here runs on the UI thread, so rows show the new state icons.
            Boolean changed = (Boolean)result;
            // cacheSyncTask is not cleared on completion, so startCacheSync will not start another
            // sync until onStop sets the field back to null.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states in line with the files on disk and with the track the player is on
        @Override
        protected final Object doInBackground(Object[] objArr) {
            // With no playlist or no bound cache service the loop is skipped and false is
            // returned, so onPostExecute does not redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and download availability are read once per run and then applied to
                // every track in the loop.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                // With the player bound, the loop also mirrors the player's state onto the current
                // track and stops stale playing states; without it, the else branch only repairs
                // the file flags.
                if (activity.audioService != null) {
                    // When the service is on another playlist, no track here counts as current:
                    // currentItem becomes AudioItem.emptyItem(), and every track marked PLAYING or
                    // STREAMING is set to STOPPED below.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends the
                    // sync after the current track rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Only tracked URIs get their flags repaired; an untracked URI still
                            // reaches the playback-state block below.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A track flagged as cached whose file is gone, or whose storage
                                // is not available, loses the flag. For example, a file deleted
                                // from disk gives setFileFlag(uri, false) and changed = true.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched before the updates
                                // above, so the decisions below use the state as it was at the
                                // start of this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is remote and not a live stream, so live streams are never
                                // queued into a file download.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the URI is tracked: a playing current track
                            // becomes STREAMING or PLAYING depending on isStreaming, and a paused
                            // one becomes PAUSED.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing: continue skips changed = true, so no state is
                                    // written for that track and no redraw is caused by it.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: no download is started and no playing state is stopped;
                    // only the cached flag and the DOWNLOADED state are reconciled with disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file still exists needs nothing, and
                                // continue keeps changed untouched.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setFileFlag(uri, false);
                                } else {
                                    // States other than DOWNLOADED without the flag are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the generic Object result back to Boolean.
            return Boolean.valueOf(changed);
        }
    }
    
    // PRIVATE ELEMENTS
    private View trackInfoView;
    /**
     * Null means no sync has been started since the last onStop; startCacheSync creates one only
     * while null, and onStop cancels it and clears the field.
     */
    private Audio482734.CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track-info dialog, read from the live dialog in
     * onSaveInstanceState and reapplied once the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the track-info dialog; fillTrackInfo or resetTrackInfo writes them,
     * updateTrackInfoViews shows them, and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running. It is saved as a parcelable, and a restored non-null
     * value makes onCreate treat the info dialog as still in use.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; showTrackInfo clears it when results arrive, and cancelling the
     * progress dialog or onDestroy cancels it.
     */
    MetadataTask metadataTask;
    /**
     * volatile so a write from another thread is seen by UI-thread reads. A live stream whose URI
     * equals this value is not queried again and gets an empty track in the dialog.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding through the playlist manager; it picks the manager
     * path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player service are ready, and
     * the flag is reset after that attempt.
     */
    private boolean autoPlayFirst;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The list shows the playlist through PlaylistAdapter; layoutManager supplies the first fully
     * visible position saved in onPause and restored in refreshPlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; null until the menu is created, and null when
     * needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can show it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu; onCreate sets it for expandable playlists and
     * the instance state preserves it.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog (id 2) is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. It is replaced by the manager's loaded or expanded list, and by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;

    private CacheLoader pendingLoader;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from ColorPrefs.getDefaultColor; ColorPrefs.getName(this,
     * stationId) then gives the fallback text for shares.
     */
    int stationId = -1;

    /**
     * Request type 1 ringtone, 2 notification, 3 alarm, or -1 for none; the target is the track
     * index. Both return to -1 when a permission flow ends, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;
    /**
     * One toast is reused, so quick taps on the shuffle or repeat buttons replace the visible text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors keep these defaults until applyToolbarColors runs at the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * serviceBinding is set as soon as bindService is issued and serviceBound once the connection
     * arrives; onStop unbinds if either is set, so a bind that is still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches, all true here; each gates both the context-menu entry and the action it
     * triggers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    /**
     * Flipped on every blink tick; the tick shows the current-time view when it is true and hides
     * it when it is false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so its posted runnables run on the UI thread; lookup callbacks
     * use it to show the dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    
    // CODE

    private static String getEventName() {
        // Lowercasing the literal gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482734_activity_title);

        ViewStub controlsStub;
        // The controls bar is inflated from a ViewStub; with the inflated id set to View.NO_ID the
        // inflated root keeps the id from its own layout.
        controlsStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            // A failed inflation leaves the stub hidden so the screen shows no empty controls
            // area.
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while the fields are null; updatePlayPauseButtons uses the
        // same lazy pattern.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is used without a null check, so this screen needs a recycler view in
        // its layout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet chosen, so a value already set is kept.
        if (stationId == -1) {
            stationId = ColorPrefs.getDefaultColor(this);
        }
        boolean restoreTrackInfo;
        // restoreTrackInfo is true when dialog 2 was open or a lookup was in flight. That choice
        // picks the playlist max age below.
        if (savedInstanceState != null) {
            // Keys are read back exactly as onSaveInstanceState writes them, including
            // "LastBad7Html"; renaming one side breaks restore.
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending lookup interrupted by recreation also counts as showing track info, which
            // forces the zero max age below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown at once, before the player service reconnects and
            // updatePlaybackUi may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the refresh-indicator state and the menu and playlist decisions
            // made before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }
        Intent intent = getIntent();
        long maxAge;
        if (intent != null) {
            // The track index the caller wants played; refreshPlaylistAdapter or the player
            // connection consumes it, whichever finds both the playlist and the service ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // to PlaylistManagerReceiver delivers the list instead.
        if (!Audio482734_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-types and track-files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482734_track_types, R.array.Audio482734_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours. A restore with a track-info
                // dialog open passes a max age of 0 instead.
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built right here from the four resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio482734/playlist_914577_245788_482734";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio482734_track_files, R.array.Audio482734_track_titles, R.array.Audio482734_track_descriptions, R.array.Audio482734_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist builds its template with the
                // same id, path and modes.
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio482734_track_types, R.array.Audio482734_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            // An expansion already running shows the refresh indicator, or records that it is
            // wanted if the menu does not exist yet.
            if (Audio482734_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
            
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here from the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int color) {
        // -1 means take the text color of the toolbar theme style; any other value is used as
        // given. Because -1 is also opaque white (0xFFFFFFFF), passing white resolves the theme
        // color instead.
        if (color == -1) {
            int attrValueResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrValueResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attrValueResId));
            }
        } else {
            themeColor = color;
        }
        // inactiveColor starts equal to themeColor and is replaced by the theme's secondary color
        // when the toolbar theme attribute resolves, with themeColor passed to getSecondaryColor
        // as its second argument.
        inactiveColor = themeColor;
        int secondaryAttrRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryAttrRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, secondaryAttrRes), themeColor);
        }
        // Play, pause, previous, next, title and both time labels take themeColor; the shuffle and
        // repeat icons take inactiveColor until the indicator updates tint an active mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no vibrant color, so the controls bar keeps its background.
        if (vibrantColor != -1) {
            controlsBackgroundColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The muted color tints the controls; -1 there falls back to the theme color.
        applyToolbarColors(mutedColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is refreshed each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bindService while a bind is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, the same type every play
            // request here uses.
            Intent intent = new Intent("com.EvdaTro.NewWestlife.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false; its connection callback loads
        // the cache files and starts the sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart without onStop does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // At this point the services are usually not connected yet, so the screen shows the
        // no-track state until playerConnection calls updatePlaybackUi again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: EXPANDED status re-expands, SAVED
        // reloads the saved file with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio482734_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here records the list position, playback state name and current index before the
        // activity can be stopped.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so a save does
        // not overlap one in progress.
        if (playlistExpandable && !Audio482734_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled and cleared so the next start can run a new one with fresh
        // services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again after the next start.
        titleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears progressWhenReady so a stale indicator is not
        // shown on return.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled so its callback has no activity to report to.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when non-null; onCreate then reads null from a missing
        // key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is omitted and onCreate's getInt default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollviewObject = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewObject != null) {
                trackInfoScrollY = scrollviewObject.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full playlist, saving it
     * afterwards to the JSON file, and shows the refresh indicator; the result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482734_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio482734/playlist_914577_245788_482734";
        playlistbuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getPlaylistMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.playlistId = getClass().getName();
        // The template playlist is handed over before startService, so it is in place by the time
        // the intent is delivered.
        Audio482734_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482734_track_files);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482734_track_titles);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482734_track_descriptions);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482734_track_types);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482734_playlist.json");
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING is set, so a later onRestart that finds SAVED status reloads the
        // expanded list from the file.
        startService(intent);
        showRefreshing();
    }

    /**
     * Starts the cache sync once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        // Called both when the playlist is set and when the cache service connects; whichever
        // comes last starts the one sync, since all three conditions must hold.
        if (playlist != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistAdapter() {
        // No recycler means onCreate has not reached its setup, so nothing can be shown yet.
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482734));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position savePlaylistPosition stored under "listIndex" in the
        // activity's own preferences.
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int index = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay needs both the playlist and the player; when the service is not yet bound,
        // playerConnection runs the same autoplay logic on connect.
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isActive() || (isPaused() && !sameList). An
                // active service always gets the requested track; a paused one gets it only when
                // it is paused on some other playlist.
                if (audioService.isPlaying() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the player state kept it from playing,
                // so it is never retried.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPlaying() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        // A negative index means no valid row, and the click is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The playlist's current index is set first, so the list highlights the track even when
        // the service is not ready.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Before the first refreshPlaylistAdapter there is no adapter, the item stays null and
        // nothing is sent to the service.
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null) {
            audioitem = (AudioItem) playlistadapter.getItem(index);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not yet bound, the play intent is also used to bind; once bound, the UI is
            // refreshed now and the title view is looked up again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getActivityPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String msg) {
        // The mode is applied to the service, to this playlist and to the indicator, then
        // persisted, so getRepeatMode reads it back after a restart.
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getActivityPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getRepeatMode called right after sees the new
                // name.
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and show no toast; the repeat button passes text, which appears
        // in the reused toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String msg) {
        // Choosing SHUFFLE reshuffles this playlist every time; SEQUENTIAL only changes the mode
        // field.
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shufflemode;
            // The service's playlist is shuffled again only when hasSameOrder reports a different
            // order from ours, or when ours is null.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getActivityPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored by enum name, which getPlaylistMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getActivityPrefs();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null) {
            // The fallbacks below run only when the preferences object is null; a stored name that
            // is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        // Fallback order is this playlist's mode, then the service's, then OFF.
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedpreferences = getActivityPrefs();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null) {
            // Same pattern as getRepeatMode with SEQUENTIAL as the default name; fallback order is
            // this playlist, then the service, then SEQUENTIAL.
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 comes back when no item is fully visible or the list is empty, and it is stored
            // as 0 so the restore always scrolls to a real position.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // Playback state is stored by enum name with the current index, and only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (showShareMenu) {
            MenuItem sharemenuitem = menu.findItem(R.id.share);
            if (sharemenuitem != null) {
                sharemenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharemenuitem != null) {
                    sharemenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharemenuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a pending indicator request is
        // shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; SEQUENTIAL selects off
        // and any other mode selects on.
        MenuItem shufflemenuitem = menu.findItem(R.id.shuffle_mode);
        if (shufflemenuitem != null) {
            SubMenu shufflesubmenu = shufflemenuitem.getSubMenu();
            if (shufflesubmenu != null) {
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                MenuItem shufflemodeitem = shufflesubmenu.findItem(shufflemode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shufflemodeitem != null) {
                    shufflemodeitem.setChecked(true);
                }
            }
        }
        MenuItem repeatmenuitem = menu.findItem(R.id.repeat_mode);
        if (repeatmenuitem != null) {
            SubMenu repeatsubmenu = repeatmenuitem.getSubMenu();
            if (repeatsubmenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks repeat_mode_all; any
                // other mode leaves repeat_mode_off checked.
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatmodeitem = repeatsubmenu.findItem(checkedId);
                if (repeatmodeitem != null) {
                    repeatmodeitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: 
                // Share text comes from the service when it has a track, otherwise from this
                // playlist's current item, and finally from the station name when nothing else
                // gave text.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is ignored. For a URL track the URI is
                    // appended after a space, giving the listening_to text followed by the stream
                    // address.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeNowPlaying(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the ColorPrefs name for
                // stationId.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorPrefs.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                return handled;

            case R.id.stop: 
                // Stop is sent to the service as an intent; with no service bound the tap still
                // counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                return handled;

            // handled is true here, so the final return short-circuits and super never sees this
            // item. The shuffle items leave handled false and reach super.
            case R.id.goto_current_track: 
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: 
                // The list position is saved before expansion, so refreshPlaylistAdapter can
                // scroll back to it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                return handled;

            case R.id.shuffle_mode_off: 
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on: 
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off: 
                // The repeat items act only with a playlist present; without one they fall through
                // and reach super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    return handled;
                }
                break;

            case R.id.repeat_mode_single: 
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    return handled;
                }
                break;

            case R.id.repeat_mode_all: 
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    return handled;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True only when both the service and the playlist exist and the service's playlist
        // matches this one through isSameAs; most controls and the service receiver depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }    

    @Override
    public final void populateContextMenu(ContextMenu contextmenu, int index) {
        // An out-of-range index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextmenu.setHeaderTitle(audioItem.title);
            // The group id carries the action and the item id carries the track index;
            // onContextItemSelected reads both back. Here group 6 is info, 1 ringtone, 2
            // notification, 3 alarm and 4 share.
            contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on a device isPhone accepts.
        if (ringtoneEnabled && isPhone()) {
            contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index, and -1 goes straight to super.
        int index = menuitem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuitem);
        }
        Intent intent = null;
        AudioItem audioitem;
        // Each group id selects one action on the track at index; the default case passes unknown
        // groups to super.
        switch (menuitem.getGroupId()) {
            // Pause acts only when the service plays this playlist and the selected row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Stop follows the same check as pause: same playlist and current row only.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Groups 15 and 14 both play the selected track through playTrack.
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Downloads only remote, non-live tracks; when the cache service is not bound, an
            // intent starts it with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    audioitem = playlist.getItem(index);
                    if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioitem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when done: the play request rides as
            // a PendingIntent that the cache service fires, together with a PendingIntent to
            // reload this playlist.
            case 11:
                if (playlist != null) {
                    audioitem = playlist.getItem(index);
                    if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps each one distinct, since
                        // PendingIntent matching ignores extras and would otherwise reuse an
                        // earlier intent with other extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioitem.title;
                        Intent playIntent = new Intent("com.EvdaTro.NewWestlife.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_MANAGER_PREFIX", Audio482734_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TITLE", audioTitle);
                        }
                        // The load intent reads the same JSON file the manager saves, wrapped as
                        // its own PendingIntent with another new request code.
                        Intent loadIntent = Audio482734_PlaylistManager.createLoadIntent(this, "Audio482734_playlist.json");
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // DOWNLOAD starts the service with AUTOPLAY true and the play
                        // PendingIntent attached.
                        if (serviceIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioitem.uri, false, true, serviceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioitem = playlist.getItem(index);
                    if (audioitem != null) {
                        cacheService.cancelDownload(audioitem.uri);
                    }
                }
                break;

            // Resets the stored progress to 0. If this row is the track the service is on, the
            // player also seeks to 0; with no cache service a track not being played is left alone
            // and no redraw happens.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                        progressReset = true;
                    } else {
                        progressReset = false;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    audioitem = playlist.getItem(index);
                    if (audioitem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioitem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Storing pendingItem before showDialog(3) matters, because onPrepareDialog reads it
            // to start the lookup.
            case 6:
                if (playlist != null) {
                    audioitem = playlist.getItem(index);
                    if (audioitem != null) {
                        audioitem.trackType.isLiveStream();
                        pendingItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Share text comes from describeNowPlaying for the selected row; a missing playlist or
            // item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioitem = playlist.getItem(index);
                        if (audioitem != null) {
                            String msg = describeNowPlaying(audioitem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ColorPrefs.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups 3, 2 and 1 share one chain: with write-settings allowed it goes straight to
            // the storage permission, otherwise the settings screen comes first and
            // onActivityResult resumes the chain.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        // Every handled group returns true, even when its conditions stopped the action.
        return true;
    }

    private void requestStoragePermission(int requestType, int target) {
        // The pending values are stored first, because the rationale dialog and the permission
        // result both read them later.
        pendingPermissionRequest = requestType;
        pendingPermissionTarget = target;
        // The request type doubles as the runtime permission
        // request code, which is why onRequestPermissionsResult switches on the same 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, the request is made only after the user confirms the
            // dialog; otherwise it is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int whichButton) {
                        switch (whichButton) {
                            // Any other button than the positive one, or
                            // cancelling, drops the pending request so a later result cannot act
                            // on a stale target.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio482734.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }

                });
            } else {
                // The request type is the request code here as well, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
            // The pending values stay set so onRequestPermissionsResult can use the target.
            return;
        }
        // Already granted: act at once. Request type 3 (alarm) maps to TYPE_ALARM, matching
        // the labels in getRingtoneTypeLabel; types 1 and 2 map to themselves.
        switch (requestType) {
            case 1:
                saveRingtone(target, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                saveRingtone(target, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                saveRingtone(target, RingtoneManager.TYPE_ALARM);
                break;
        }
        // After a direct save the pending values are cleared, ending the flow.
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by whichButton; a back press or
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored target is used with the granted request; a denial writes nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, including ones handed to super,
        // so nothing carries into a later flow.
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int target) {
        // The values are stored so the chain can continue from onActivityResult after the system
        // settings screen.
        pendingPermissionRequest = requestType;
        pendingPermissionTarget = target;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this app's write-settings permission;
                        // request code 50 routes the result to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvdaTro.NewWestlife"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }

        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no such runtime
        // grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        // Clearing these first marks the lookup as finished; the dialog work is posted because
        // lookup callbacks may run off the UI thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, the fields are filled, the scroll offset is
                    // reset to 0 and the info dialog is shown; removeDialog(3) makes the next
                    // showDialog(3) build a new progress dialog.
                    removeDialog(3);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(String s) {
        // True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null any
        // non-null URI counts as new.
        return s != null && !s.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Two managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while a
        // lookup runs.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can find its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, but
                // only when a lookup is running.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields while track info is shown.
     */
    void updateTrackInfoViews() {
        // Each section is shown only when its text is non-empty and hidden (GONE) otherwise,
        // heading and divider included.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A missing title shows the track_has_no_title text instead of hiding the row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description text is laid out;
                    // without a description no saved offset is applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the track-info fields and scrolls the dialog back to the top.
     */
    void resetTrackInfo() {
        // Empty strings hide every optional section in updateTrackInfoViews, as null would.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so dialog 2 refreshes its views and dialog 3 starts a new
        // lookup each time it is shown.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for stream info unless its URI equals lastBadHtml, in
                // which case an empty track is shown and the dialog holds the title only.
                if (item.trackType.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio482734_StreamInfoListener streamInfoCallback = new Audio482734_StreamInfoListener(this, item);
                        AudioLoadCallback streamInfoTask = new AudioLoadCallback(streamInfoCallback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                    } else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    // Files and assets are read for tags; the asset task needs an
                    // AssetFileDescriptor while the file task takes the URI.
                    pendingItem = item;
                    Audio482734_TrackTagsCallback fileInfoCallback = new Audio482734_TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(fileInfoCallback);
                        metadataTask = assetInfoTask;
                        try {
                            String pathToAsset = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                pathToAsset = folder + "/" + pathToAsset;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(pathToAsset)
                            });
                        } catch (IOException e) {
                            // openFd throws for a missing asset or one stored compressed; the
                            // dialog then falls back to the title-only runnable.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio482734_TitleOnlyTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileInfoTask = new FileMetadataTask(fileInfoCallback);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to look up, so the failure runnable is
                // posted.
                handler.post(new Audio482734_TrackInfoFailure(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings request code. If the permission is now granted the chain
        // continues to storage with the stored values, otherwise the flow is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTarget);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhone() {
        // TELEPHONY_SERVICE gives the TelephonyManager; PHONE_TYPE_NONE marks a device without
        // phone radio.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so
        // the ringtone option is still offered.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void saveRingtone(int target, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone device; each failure shows a toast naming the sound
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,  getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(target)) {
                item = playlist.getItem(target);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type; its RINGTONE_SET or ERROR broadcast arrives at
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their label strings for the failure toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only these three are valid; any other type throws IllegalArgumentException from
                // inside the toast calls above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private String describeNowPlaying(AudioItem audioitem) {
        // Builds share text from the item's fields and always wraps it in the listening_to string,
        // so even a null item yields that string with empty text.
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            // With a title, present artist, album and year are added in brackets, comma separated.
            // For example title "Song", artist "Band", no album and year "1999" give "Song (Band,
            // 1999)".
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A URL item also gets its URI appended after a space.
                if (audioitem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioitem.uri;
                }
                text = title;
            } else {
                // Without a title the URI alone is used when it is non-empty.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
       // Transport buttons go to the service only when it plays this playlist; otherwise next and
       // previous move the local index.
       if (view == null) {
            return;
       }
       switch (view.getId()) {
            case R.id.next: 
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this list, next advances the playlist locally with
                    // the MANUAL reason and redraws the rows so the highlight moves; nothing
                    // plays.
                    playlist.advance(Playlist.AdvanceReason.MANUAL); 
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) 
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }               
                break;

            // Mirrors next: the service's previous action when it plays this list, otherwise
            // playlist.previous and a redraw.
            case R.id.prev: 
            if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous(); 
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) 
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }               
                break;

            // Pause is sent only with a service bound.
            case R.id.pause: 
                if (audioService == null) 
                    break;
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                break;

            case R.id.play: 
                if (audioService == null) 
                    break;
                // Play hands this playlist to the service and asks for its current index, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop: 
                if (audioService != null) 
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                break;

            case R.id.indicator_repeat: 
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    case OFF: 
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK: 
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS: 
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            case R.id.indicator_shuffle: 
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            break;
        }
    }

    private void showRefreshing() {
        // With the refresh item present its action view is expanded now; otherwise
        // progressWhenReady makes onCreateOptionsMenu do it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void hideRefreshing() {
        // progressWhenReady is cleared even without a menu item, so a later menu creation does not
        // show a stale indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looked up again by every updatePlaybackUi and cleared in onStop.
     */
    private SeekBar seekBar;

    // -----------------------------------------------------------------------
    // QUICK UI HELPERS
    // -----------------------------------------------------------------------

    private void updatePlaybackUi() {
        // Without a seek bar in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) 
            return;

        // When the service is missing or plays another list, the controls reset to zero times, the
        // no_track title and the play button, and blinking stops.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) 
                adapter.notifyDataSetChanged();
            return;
        } 

        // Active case: max becomes the duration, the title may be replaced, the position and
        // totals are shown, and progressUpdater ticks while playing.
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when its view was reset, nothing was set, or no_track is
            // shown; for example an error message set by the service receiver stays on screen.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) 
                setTrackTitle(audioService.getNowPlayingText());
            // -1 means the position is not known, which shows 0:00 with an empty bar.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // An unknown duration of -1 shows 0:00 as the total.
            int duration = audioService.getDuration();
            if (duration != -1) 
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");
            
            // One tick is scheduled a second ahead; progressUpdater keeps rescheduling itself
            // while the service is playing.
            if (audioService.isPlaying()) 
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is the one playing; the time label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) 
                        audioService.seekTo(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button shows only when playing and the service plays this list; otherwise the
        // play button shows, so exactly one is visible.
        if (playing && isPlaylistPlaying()) { 
            showPause = true;
        } else {
            showPause = false;
        }
        // The buttons are looked up lazily here too, for calls that come before onCreate found
        // them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only tints the current icon; SEQUENTIAL and any other mode reset the shuffle
            // drawable with the inactive tint.
            switch (shufflemode) {
                case SHUFFLE: 
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL: 
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: 
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageIndicator != null) {
            // OFF and unknown modes use the plain repeat icon with inactiveColor; ALL_TRACKS uses
            // the same icon in themeColor.
            switch (repeatmode) {
                case OFF: 
                    imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS: 
                    imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: 
                    // ONE_TRACK swaps in the repeat-one drawable to tell it apart from ALL_TRACKS.
                    imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: 
                    imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void showToast(String s) {
        // Empty or null text shows nothing.
        if (s == null || s.length() <= 0) {
            return;
        }
        // The toast is created once with empty text and reused afterwards.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    private void setTotalTime(String s) {
        // The view is found lazily and cached; a layout without it makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * BlinkHandler runs this runnable while started; the Paused state starts it and stopTitleBlink
     * stops it.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Blinks the current-time view by toggling between VISIBLE and INVISIBLE,
            // which keeps its layout space.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void stopTitleBlink() {
        // When currentTimeView has not been looked up yet, it returns without calling stop;
        // otherwise the view is left VISIBLE after stopping.
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean hasCachedFile(String uri) {
        // False for an unbound cache service or an empty URI; otherwise the file at the cache
        // service's path for that URI must exist.
        return cacheService != null && uri != null && uri.length() > 0 && (new File(cacheService.getFilePath(uri))).exists(); 
    }

    private void fillTrackInfo(AudioItem audioitem, LoadedTrack loadedtrack) {
        // A null track or one equal by reference to LoadedTrack.empty() gives the item title alone
        // and clears the server text.
        if (loadedtrack == null || loadedtrack == LoadedTrack.empty()) {
            trackInfoTitle = audioitem.title;
            trackInfoShoutcast = "";
        } else {
            // Android's line separator is "\n", so title "Radio" with song "Tune" gives "Radio", a
            // blank line, then "Tune".
            String separator = System.getProperty("line.separator");
            if (loadedtrack.getSongTitle().length() > 0) {
                trackInfoTitle = audioitem.title + separator + separator + loadedtrack.getSongTitle();
            } else {
                trackInfoTitle = audioitem.title;
            }
            // Status lines in order: online or offline from a non-zero serverStatus, current of
            // max listeners, peak, max listeners and bitrate, one per line.
            trackInfoShoutcast = getString(loadedtrack.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator  + getString(R.string.metadata_current_listeners, loadedtrack.currentListeners, loadedtrack.maxListeners) + separator + getString(R.string.metadata_peak_listeners, loadedtrack.peakListeners) + separator + getString(R.string.metadata_max_listeners, loadedtrack.maxListeners) + separator + getString(R.string.metadata_bitrate, loadedtrack.bitrate);

        }
        // Artist, album and year are always empty here, so those sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    private void loadPlaylist(long maxAge) {
        // LOAD reads the saved JSON file if it is younger than maxAge; the manager replies
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.action.LOAD", null,
                this, Audio482734_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482734_playlist.json");
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands a reloaded playlist to the service, keeping the track the service is on
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) 
            return;
        
        // A service with no playlist just gets the argument; when it has one, the playback state
        // is copied onto the argument before it is handed over.
        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            // Playlist.ensureLoaded runs before the comparisons below.
            Playlist.ensureLoaded();
            // When the service's list matches this.playlist, only the state is copied; when it
            // matches neither this.playlist nor the argument, the method returns and the service
            // is left alone.
            if (!playerPlaylist.isSameAs(this.playlist)) {
                if (!playerPlaylist.isSameAs(playlist)) {
                    return;
                }
                // The service's current index is kept when the item there is still the one the
                // service plays; for example index 4 holding that item gives index 4 in the
                // argument.
                int index = playerPlaylist.getCurrentIndex();
                // Otherwise the service's item is searched in the argument, first with indexOf and
                // then by URI; no match leaves -1.
                if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null) {
                        index = playlist.indexOf(audioitem);
                        if (index == -1) {
                            index = playlist.indexOfUri(audioitem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An invalid index leaves the argument's current index unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = audioService.getState();
        }
        // The service takes the argument with player type 0, the type used for every request here.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
    }

    private void savePlaylist() {
        // SAVE writes the current playlist object to the JSON file; the PLAYLIST_SAVED reply is
        // ignored by the receiver.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.action.SAVE", null,
                this, Audio482734_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482734_playlist.json");
        // The playlist is handed over before startService, so the manager has it when the SAVE
        // intent arrives.
        Audio482734_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service or seek bar the tick ends and is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // An unknown position of -1 is passed to setProgress, which clamps it to 0,
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next tick is scheduled only while playing, so pausing or stopping ends
                    // the ticks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // reference that gives null.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reconnecting while this list is paused restarts the blinking time view.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // When the service already holds the same non-empty list, its instance is adopted so
            // both share one object; an empty or missing service list receives ours instead.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A non-empty service list that is a different playlist is left with the service.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) 
                            playlistadapter.setPlaylist(playerPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                }
                // A pending autoplay track wins over autoPlayFirst, and both are cleared after
                // this attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn once the service is known, since the mode getters can fall
            // back to its modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // serviceBinding keeps its value, so onStop still unbinds after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // On connect the shared cache file is selected first, then this screen's cache file is
            // merged in, and only then does the sync start.
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio482734_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // The pending loader is dropped along with the service it used.
            pendingLoader = null;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's list with the stored modes, NOT_LOADED
            // triggers expansion, an ERROR with ERROR_EXPANDING hides the indicator, and SAVED is
            // ignored.
            String action = intent.getAction();
            if ("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHoldsList = true;
                // && binds tighter than ||: the flag is false with no service, or when the service
                // holds a different list; a service with no list still counts and receives the new
                // one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) { 
                    serviceHoldsList = false;
                }
                // Modes are read before the playlist is swapped, so the stored preferences win
                // over those inside the loaded list.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Audio482734_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's current playlist becomes this screen's playlist; a null result
                    // leaves everything as it was.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncPlaylist runs before the adapter refresh so the service and the list
                    // agree on the current track before rows redraw.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    
                    // The service receives the new list only if it held this screen's list or none
                    // before the swap.
                    if (serviceHoldsList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // A full UI refresh follows, and a paused player restarts the blinking time
                    // view.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else {
                // Nothing saved, or the save is too old: the list is rebuilt from the track
                // arrays.
                if ("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                    return;
                }
                // Same adoption as LOADED, without the save and UI refresh, then the refresh
                // indicator is hidden.
                if ("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean serviceHoldsList = true;
                    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) { 
                        serviceHoldsList = false;
                    }
                    Playlist.RepeatMode repeatmode = getRepeatMode();
                    Playlist.ShuffleMode shufflemode = getPlaylistMode();
                    Playlist loadedPlaylist = Audio482734_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatmode;
                        playlist.shuffleMode = shufflemode;
                        syncPlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getPlaylistMode());
                        updateRepeatIndicator(getRepeatMode());
                        
                        if (serviceHoldsList) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }
                    // Hidden even when the manager had no playlist, so the indicator never stays
                    // up after an expansion ends.
                    hideRefreshing();
                } else {
                    // SAVED needs no action.
                    if (!"com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("com.EvdaTro.NewWestlife.Audio482734.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                // The status extra is parsed by enum name; a name outside
                                // PlaylistStatus makes valueOf throw IllegalArgumentException.
                                switch (PlaylistStatus.valueOf(status)) {
                                case ERROR_SAVING: 
                                    return;

                                case ERROR_LOADING: 
                                    return;

                                case ERROR_EXPANDING: 
                                    hideRefreshing();
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player broadcast is ignored unless the service plays this playlist, so another
            // screen's playback cannot change these controls.
            String action = intent.getAction();
            // isPlaylistPlaying also requires a bound service, so broadcasts arriving before the
            // connection are dropped.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.STATE");
                intent.getIntExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf; a missing STATE extra makes it throw.
                AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(state);
                switch (playbackstate) {
                // Playing refreshes the whole UI, shows the pause button and stops blinking.
                case Playing: 
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                // Preparing shows the new title and the pause button and zeroes the progress while
                // the track loads.
                case Preparing: 
                    if (audioService != null) 
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) 
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // Stopped looks the seek bar up again if onStop cleared it, zeroes time and
                // progress, and shows the play button.
                case Stopped: 
                    if (seekBar == null) 
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // The title is cleared unless it shows no_track, so a stopped player leaves an
                    // empty title rather than the old track name.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) 
                        setTrackTitle("");
                    break;

                // Paused shows the play button and starts blinking the current-time view.
                case Paused: 
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so their play state icons follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                    adapter.notifyDataSetChanged();
            } else {
                if ("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.EvdaTro.NewWestlife.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }                
                    return;
                }
                if ("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.NOW_PLAYING_TEXT");
                    String title;
                    // Empty text shows no_track. While stopped, new text is replaced by an empty
                    // title unless no_track is already shown; for example text "Song" after a stop
                    // gives "".
                    if (text == null || text.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        boolean stopped = false;
                        if (audioService != null) {
                            AudioService.PlaybackState currentState = audioService.getState();
                            if (currentState == AudioService.PlaybackState.Stopped) {
                                stopped = true;
                            }
                        }
                        title = text;
                        if (stopped) {
                            if (statusText != null) {
                                boolean noTrack = statusText.equals(getString(R.string.no_track));
                                if (!noTrack) 
                                    title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                    return;
                }
                // TRACK_CHANGED needs no action here; ERROR shows its message as the title, and
                // updatePlaybackUi then keeps it because the title is not no_track.
                if (!"com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.EvdaTro.NewWestlife.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE");
                        if (message != null) 
                            setTrackTitle(message);
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvdaTro.NewWestlife.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
