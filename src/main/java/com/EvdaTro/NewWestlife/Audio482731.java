/*
 * Runs an audio playlist screen. It shows the playlist in a RecyclerView, and a bound audio
 * service does the playback. onCreate either builds a fixed playlist from resource arrays at once
 * or asks the playlist manager service to load or expand a saved one. In that case
 * PlaylistManagerReceiver later swaps the result in, syncs it with the service and refreshes the
 * adapter. onStart binds the audio and cache services and registers three local receivers, and
 * onStop reverses each step, so binding and registration are paired within one start/stop cycle.
 * Player controls, shuffle and repeat modes kept in shared preferences, context-menu actions
 * (sounds, downloads, track info dialogs) and a background cache check all go through the shared
 * fields playlist, audioService and cacheService, any of which may still be null while loading or
 * binding.
 */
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the player buttons and also both the tap and
 * context-menu listener of the playlist adapter, which is why refreshPlaylistAdapter passes this
 * three times when it creates the adapter.
 */
public class Audio482731 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /*–– Overrides ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper, using the fixed key string passed
        // here.
        return Audio482731.helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482731_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music_controls stub, the recycler and the ad
        // layout that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and super is not called, so leaving through the home key triggers nothing
     * extra on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /*–– Resources ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    protected RecyclerView recyclerView;


    /*–– App constants and properties ––––––––––––––––––––––––––––––––––––––––––––*/

    // Activity
    private static final String ACTIVITY_TYPE = "Audio";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each one.
     */
    private static final int DIALOG_PLEASE_WAIT = 3;

    // Maximum age of a saved expandable playlist (one day)
    private static final long EXPANDABLE_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Launch intent extras
    private static final String EXTRA_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Status text
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    // Start-up state
    int accentColorIndex = -1;
    /**
     * When true, the next point at which both a playlist and a bound service exist
     * (refreshPlaylistAdapter or onServiceConnected) plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent, or -1 for none; it is consumed once: after it is acted
     * on, both autoplay paths reset it to -1.
     */
    private int autoPlayTrack = -1;

    // Saved state
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These keys are written in onSaveInstanceState and read back at the start of onCreate, before
     * the playlist decision that depends on them.
     */
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * True when the track arrays describe a playlist the manager service must expand; only then do
     * onRestart and onStop load or save through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needsRefresh;
    /**
     * Records that the refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressPending;

    // Refresh menu
    private MenuItem refreshMenuItem;

    // Track info to be restored
    private static final String EXTRA_TRACKINFO_ENABLED = "ShowingTrackInfo";
    /**
     * Keys for the track info dialog, so an open dialog, its scroll offset and a lookup in
     * progress survive recreation of the activity.
     */
    private static final String EXTRA_GETTING_TRACK_INFO_ID = "GettingTrackInfo";
    private static final String EXTRA_LAST_FAILED_URL = "LastBad7Html";
    private static final String EXTRA_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    // Track info to be shown
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view when state is saved and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners reset it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track asset info pending and task
    AudioItem pendingTrackItem;
    /**
     * URI of the last live stream whose metadata lookup returned the empty result, so
     * onPrepareDialog skips querying that stream again. It is volatile because it is written from
     * inside a metadata task callback and read on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * The running metadata task, kept so the wait dialog's cancel listener and onDestroy can
     * cancel it; result handling sets it back to null.
     */
    MetadataTask trackInfoTask;

    // Toolbar / UI customization
    private int toolbarColor, secondaryColor = -536870913, primaryColor = -536870913;

    // Playlist
    private Playlist playlist;
    /**
     * Each receiver is null while unregistered: onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so the null check also serves as the registration flag.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position of its track; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingRequestArg = -1;
    protected LinearLayoutManager layoutManager;

    // Audio player service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in playerConnection; it is null until the first connection and again
     * after onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind a second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound, serviceBinding;

    // Audio cache
    private AudioCacheService cacheService;
    private CacheLoader trackInfoLoader;
    private boolean cacheBound;
    /**
     * At most one sync task runs: startCacheTask creates one only while this is null, and onStop
     * cancels it and sets it to null so the next start can run a fresh one.
     */
    private CacheSyncTask cacheTask;

    // Miscellaneous
    private Toast toast = null;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configChanging;
    private static boolean enabled = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity for
     * isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker helper = new AndromoActivity.ParentActivityChecker();
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /*–– Player UI elements ––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    private ImageButton playButton, pauseButton;
    /**
     * These views are looked up lazily by the set*Text helpers and cached. onStop nulls titleView
     * and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;
    /**
     * Each blink tick shows the current time when this is true and hides it when false, then flips
     * it, so the text alternates every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so metadata callbacks that
     * post to it run their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable handed to BlinkHandler toggles the current time view; startBlinking and
     * stopBlinking drive it, and it does nothing before the time view has been found.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: each run copies the service position into the seek bar and time text, then
     * reposts itself after 1000 ms only while the service reports playing, so the loop stops on
     * its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Ends the loop when there is no bound service to ask for a position.
            if (audioService == null) {
                return;
            }
            // onStop nulls seekBar, which also ends the loop after the screen stops.
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has none; the bar then receives -1 and the text
            // shows "0:00".
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting through the seek bar view keeps the timer tied to the view that shows
                // the progress.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /*–– Lifecycle ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must set up the content view and toolbar first, since every lookup below
        // depends on them.
        super.onCreate(savedInstanceState);

        // Get local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio482731_activity_title);

        // Player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated here once; with NO_ID the inflated root keeps the id from
        // its own layout instead of the stub's, which onToolbarSwatchReady relies on when it finds
        // the controls by id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // A button cached earlier is kept; otherwise it is looked up, and clicks on any control
        // found are routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler is used without a null check, so audio_main must contain it; the layout
        // manager is also kept in a field for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the accent color index
        if (accentColorIndex == -1) {
            // The field starts at -1, so the default accent color index is fetched only when no
            // value is set yet.
            accentColorIndex = ColorPrefs.getDefaultColor(this);
        }

        // Get Extras
        boolean isGettingTrackInfo = false;
        // A non-null pendingTrackItem in the bundle means a track info lookup was running when the
        // activity was destroyed; isGettingTrackInfo carries that into the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    EXTRA_TRACKINFO_ENABLED);
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_FAILED_URL);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    EXTRA_GETTING_TRACK_INFO_ID);
            if (pendingTrackItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // Puts back the last title or status text at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);
            needsRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    EXTRA_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no automatic playback.
            autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // A fresh screen never starts with a pending play of track 0; only autoPlayTrack from the
        // intent can request playback here.
        autoPlayPending = false;

        // Get Playlist
        if (!Audio482731_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the track arrays decide the path: expandable playlists are
            // loaded through the manager service, and others are built on the spot.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio482731_track_types,
                    R.array.Audio482731_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The maximum age is 0L when a track info dialog was showing or being fetched,
                // otherwise the one-day limit of 86,400,000 ms.
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ?
                        0L : EXPANDABLE_PLAYLIST_MAX_AGE_MILLISECS);
            } else { // Playlist is not expandable so we can build it immediately
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types), using the modes from preferences
                // and the class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.path = "Audio482731/playlist_914577_245788_482731";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio482731_track_files,
                        R.array.Audio482731_track_titles,
                        R.array.Audio482731_track_descriptions,
                        R.array.Audio482731_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode(); // set shuffle mode from prefs
                tracksBuilder.repeatMode = getRepeatMode(); // set repeat mode from prefs
                tracksBuilder.playlistId = getClass().getName(); // set activity name
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {// Wait for Playlist to load:
            // After recreation the restored flags already hold, so they are only computed for a
            // fresh start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482731_track_types,
                        R.array.Audio482731_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts. If the menu does not
            // exist yet, startRefreshAnimation only sets startProgressPending.
            if (Audio482731_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad layout; onDelayedAdLoad repeats the same call
        // later.
        AdHelper.loadAd(this, adLayout);
        // Records the display rotation at creation time into the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default player colors
        applyToolbarColors(android.graphics.Color.WHITE);
    }

    /**
     * White means "no toolbar swatch yet": the primary color then comes from the toolbar theme's
     * text color, if that theme attribute resolves to a nonzero id. Otherwise the given color is
     * used directly. The parameter shadows the field, hence the explicit this.primaryColor.
     */
    private void applyToolbarColors(int primaryColor) {
        // Toolbar Swatch not ready. Set Default Color Text:
        if (primaryColor == android.graphics.Color.WHITE) {
            final int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor =
                        ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color defaults to the primary one and is replaced by the theme-derived
        // secondary color only when the toolbar theme attribute resolves.
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.primaryColor);
        }

        // Playback buttons and time texts get the primary color; the shuffle and repeat indicators
        // below get the secondary one, until updateShuffleIndicator or updateRepeatIndicator
        // recolors an active mode with the primary color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * A white toolbar color leaves the player background as it is; the text color is always passed
     * on, and a white text color falls back to the theme color in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != android.graphics.Color.WHITE) {
            this.toolbarColor = toolbarColor;
            // Change Player background color to same as Toolbar
            LinearLayout playerBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBackground != null) {
                playerBackground.setBackgroundColor(this.toolbarColor);
            }
        }
        // For example, a dark toolbar color with white text recolors the background, while the
        // controls keep the theme text color because white is read as "not ready".
        applyToolbarColors(textColor);
    }

    /**
     * With ACTIVITY_TYPE set to "Audio" this returns "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to AudioService
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already bound or in flight. BIND_AUTO_CREATE creates
        // the audio service if it is not running, and the intent carries the start action and
        // player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.EvdaTro.NewWestlife.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds alongside the player; cacheConnection loads its cache files and
        // starts the sync task once connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null) {
            // All five service actions go to one receiver. They are registered with the local
            // broadcast manager, so only broadcasts sent inside this app's process arrive.
            IntentFilter audioFilter = new IntentFilter("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.EvdaTro.NewWestlife.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The receiver was created on the line above, so this check always passes;
                // registration happens once per start because of the surrounding null check.
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register playlistManager receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the service connects, this shows the controls in their disabled "no track" state.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react on restart: an EXPANDED status triggers a fresh
        // expansion, and a SAVED status reloads within the one-day limit. Any other status leaves
        // the current playlist alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio482731_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPANDABLE_PLAYLIST_MAX_AGE_MILLISECS);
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
        // Saves the scroll position, the playback state and the current track to the activity's
        // private preferences each time the screen pauses.
        savePlaylistPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio482731_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the playlist to the manager for saving, unless the manager is already saving
            // or expanding.
            savePlaylist();
        }

        // Cancel cache task
        if (cacheTask != null) {
            // Cancels the cache sync so its background loop stops and onPostExecute skips the
            // adapter refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service
        if (serviceBound || serviceBinding) {
            // Unbinds a pending bind too. serviceBinding is cleared, so the next onStart binds
            // again.
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again; onServiceDisconnected is not
            // relied on here.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            // The cache service is unbound only when its connection has arrived, since cacheBound
            // is set in onServiceConnected.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            // Unregisters each receiver and nulls it, matching the null checks in onStart.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release player and UI references
        titleView = null;
        // The views are dropped so that updatePlayerUi and the text helpers look them up again
        // after a restart.
        seekBar = null;
        // Collapses the refresh action view and clears any pending start request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel pending track info task:
        if (trackInfoTask != null) {
            // Cancels a metadata lookup still running and drops its item, so nothing is left to
            // resume.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Release service reference:
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change, not a real exit, is tearing the activity down.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the pending item, the dialog fields, the refresh flags and the status text are
        // saved here; the playlist itself is reloaded or rebuilt in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        // Save item pending track info:
        if (pendingTrackItem != null) {
            // Saved only while a lookup is pending; onCreate treats its presence as "was getting
            // track info".
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO_ID,
                    pendingTrackItem);
        }
        // Save last failed ShoutCast request URL:
        savedInstanceState.putString(EXTRA_LAST_FAILED_URL, lastFailedUrl);

        // Save pending track info if dialog is visible:
        savedInstanceState.putBoolean(EXTRA_TRACKINFO_ENABLED,
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACKINFO_SCROLLY,
                        trackInfoScrollY);
            }
        }
        // The dialog text is saved even when the dialog is closed, so the fields are restored as
        // they were.
        savedInstanceState.putString(EXTRA_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACKINFO_DESCRIPTION,
                trackInfoDescription);

        // Save refresh state:
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS,
                startProgressPending);
        // needsRefresh and playlistExpandable are saved so onCreate can skip recomputing them
        // while the manager is still busy.
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needsRefresh);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE,
                playlistExpandable);

        // Save status text:
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate; this override only defers to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startPlaylistExpand() {
        // The application context keeps the activity out of the intent. The EXPAND action asks the
        // manager to build the full playlist, which comes back as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482731_PlaylistManager.class);

        // The starting playlist is built without tracks; it carries the path, the modes from
        // preferences and the class name as id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio482731/playlist_914577_245788_482731";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode(); // set shuffle mode from prefs
        builder.repeatMode = getRepeatMode(); // set repeat mode from prefs
        builder.playlistId = getClass().getName(); // set activity name

        Playlist startingPlaylist = builder.build();
        // The starting playlist is handed over through a static setter before the service is
        // started.
        Audio482731_PlaylistManager.setCurrentPlaylist(startingPlaylist);

        // The manager receives resource ids of the four parallel track arrays rather than their
        // contents.
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482731_track_files);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482731_track_titles);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482731_track_descriptions);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482731_track_types);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
                "Audio482731_playlist.json");
        // Asks the manager to save the playlist under the file name given above once expansion
        // finishes.
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Starts the expansion and then the refresh animation; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops the animation again.
        startService(intent);
        startRefreshAnimation();
    }

    /*–– Playlist UI ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    /**
     * Starts the cache sync once both the playlist and the cache service are there.
     */
    private void startCacheTask() {
        // Called after a playlist arrives and after the cache service connects, so whichever
        // happens last starts the sync. The null check keeps it to one task at a time.
        if (playlist != null && cacheService != null && cacheTask == null) {
            // The task reads the activity's fields through this back-reference, which must be set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Creates/updates the playlist adapter with the current playlist.
     */
    private void refreshPlaylistAdapter() {

        // If we don't have a RecyclerView, do nothing
        if (recyclerView == null) {
            // Without a recycler there is nothing to show, and the cache sync is not started
            // either.
            return;
        }
        // Each new playlist gets a cache check, provided no task is already running.
        startCacheTask();

        // Is there an adapter yet?
        if (recyclerView.getAdapter() == null) {
            // No, create one with the playlist
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio482731);
            // The adapter is created once; later calls only swap in the new playlist on the same
            // adapter.
            recyclerView.setAdapter(adapter);
        } else {
            // Yes, just refresh the adapter with the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the list position saved under "listIndex" by savePlaylistPosition, or 0 if none
        // is stored.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending automatic playback
        if (playlist != null && audioService != null) {
            // Autoplay needs both a playlist and a bound service. The intent's track plays if the
            // service is stopped, or paused on a different playlist; a paused track of this same
            // playlist is left as it is.
            if (autoPlayTrack >= 0) {
                boolean currentTrackEnabled = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !currentTrackEnabled); for example, a
                // service paused on this playlist gives false || (true && false), so nothing is
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !currentTrackEnabled) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when the condition above prevented playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Same rule as above, but for the generic pending request, which starts at track
                // 0.
                boolean currentTrackEnabled = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentTrackEnabled) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Both autoplay branches end here, so a pending request is cleared whether or not it
            // played.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative adapter positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the specified track.
     *
     * @param position The index of the track to play.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the local playlist first, so the adapter and the service see the
            // same selection.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter; without an adapter item or a bound service nothing is
        // started, although the index above has already changed.
        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (itemAdapter != null) ? (AudioItem) itemAdapter.getItem(position) : null;
        if (item != null && audioService != null) {

            // Set the new playlist and play at track index
            audioService.setPlaylist(playlist);
            // Every playback request from this screen sets player type 0 and turns resume off
            // before the service acts.
            audioService.playerType = 0;
            audioService.setResumeEnabled(false);
            // The service receives its own play action with the track index as an extra; the
            // playlist was already set on it directly above.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling titleView makes the next updatePlayerUi fetch the now-playing text from the
            // service again.
            titleView = null;

            // Bind to service if necessary
            if (!serviceBound) {
                // If the service is not bound yet, it is bound with the same play intent, and the
                // UI updates when onServiceConnected runs.
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls refresh immediately; later changes arrive through
            // AudioServiceReceiver.
            updatePlayerUi();
        }
    }

    /*–– Shuffle and repeat –––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    /**
     * Gets the shared preferences holding the audio player settings.
     *
     * @return The shared preferences object.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, separate from
        // getPreferences, which keeps the list position for this activity only.
        return getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and the stored
     * preference, in that order; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String resultText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * The local playlist is shuffled whenever SHUFFLE is chosen; choosing SEQUENTIAL only changes
     * the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String resultText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist instance. It is reshuffled only when
        // hasSameOrder reports that its order differs from the local one, or when there is no
        // local playlist.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        // Updates the indicator and stores the mode name under PLAYLIST_MODE for getShuffleMode.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * Gets the current repeat mode.
     *
     * @return One of the options in the {@link Playlist.RepeatMode} enumeration.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored enum name is parsed with valueOf and defaults to OFF; an unknown stored
            // name would make valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks below are reached only when no preferences object is returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return One of the options in the {@link Playlist.ShuffleMode} enumeration.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Parses the stored name, defaulting to SEQUENTIAL; the fallback chain below runs only
            // without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the shuffle indicator drawable based on the current mode.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable drawable;
            // SHUFFLE only recolors the current icon with the primary color; every other mode
            // resets the shuffle icon and uses the dimmer secondary color.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator drawable based on the current mode.
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable drawable;
            switch (repeatMode) {

                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain
                // repeat icon and differ only in color.
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the shuffle and repeat indicators from the saved modes.
     */
    private void updateModeIndicators() {
        // Both indicators are read from the stored preferences, not from the playlist or the
        // service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the position in the layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index from getCurrentIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*–– Options menu ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; keeping a reference lets the
        // refresh animation expand and collapse its action view.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed, such as an expansion already
            // running in onCreate.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always follow
        // the stored preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stop sends the service its stop action; the repeat items need a loaded playlist before
        // they change the mode.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Refresh saves the current scroll position first, then starts a new expansion
                // whose result replaces the playlist.
                savePlaylistPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always shows the "no current track" message, with no lookup of the current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:

                // The share text is built from the service's now-playing title, with the URI added
                // for remote items. If the service has no track, the local playlist's current item
                // is used, and as a last resort the accent color name is used.
                String listeningToText = "";
                // If we are playing playlist
                if (audioService != null && audioService.hasTrack()) {

                    // Does the item have a non-empty title?
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder counts as no title, so it is never shared as a
                    // song name.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        listeningToText = getString(
                                R.string.listening_to, trackTitle);
                    }
                    // For a remote item the URI is appended after a space; for example, a title
                    // "Song" becomes the "listening to" text for Song, followed by the stream URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no track is loaded in the service but the local playlist has a
                    // current index.
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                // If we didn't have a track, listening to what?
                if (listeningToText.length() == 0) {
                    // If no text was found, the "listening to" format is filled with the name
                    // ColorPrefs returns for accentColorIndex.
                    listeningToText = getString(R.string.listening_to,
                            ColorPrefs.getName(this, accentColorIndex));
                }


                // Make share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /*–– Context menu –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    /**
     * Whether the audio service is playing the playlist loaded into the adapter.
     *
     * @return {@code true} if the service's playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        // Gate used by the receiver, the controls and the buttons: true only when the service is
        // bound, a playlist exists and both playlists match.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id holds the row position and its group id holds the action (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info); onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; without one the generic
                // menu title is used.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offered as a ringtone only on devices that report a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes back through the item id set in populateContextMenu; -1 goes straight
        // to the base class.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;

            switch (item.getGroupId()) {

                case 1: // Set as ringtone

                    if (ringtoneMenuEnabled) {
                        // Where system settings are already writable, the storage permission step
                        // runs next; otherwise the write-settings screen comes first, and
                        // onActivityResult resumes with the stored code and position.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                            break;
                        }
                        requestSettingsPermission(1, position);
                    }
                    break;

                case 2: // Set as notification sound

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                            break;
                        }
                        requestSettingsPermission(2, position);
                    }
                    break;

                case 3: // Set as alarm sound

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                            break;
                        }
                        requestSettingsPermission(3, position);
                    }
                    break;

                case 4: // Share song title

                    if (shareMenuEnabled) {
                        // Shares the selected row's text; without a playlist or an item, a toast
                        // is shown instead and nothing is sent.
                        Intent shareIntent = null;
                        String songTitle;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                songTitle = getListeningToText(audioItem);
                                // If we didn't have a track, listening to what?
                                if (songTitle.length() == 0) {
                                    // Uses the accent color name when the item text comes back
                                    // empty, the same fallback as the toolbar share item.
                                    songTitle = getString(R.string.listening_to,
                                            ColorPrefs.getName(this, accentColorIndex));
                                }
                                // Make share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        songTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Show track info

                    // Track info starts by storing the item and showing the wait dialog;
                    // onPrepareDialog then starts the actual lookup for pendingTrackItem.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                    break;

                case 11: // Download and play

                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        // Downloads apply only to remote items that are not live streams.
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent apart from the one
                            // created for the playlist reload below, which takes another code.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;

                            // Create a PendingIntent to play
                            Intent playIntent = new Intent("com.EvdaTro.NewWestlife.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent names the track index, player type 0, the playlist
                            // id and the manager's action prefix, so playback can start later
                            // without this activity.
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio482731_PlaylistManager
                                            .getActionPrefix());

                            // The title is added only when present and non-empty.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TITLE",
                                        title);
                            }

                            // Create an intent to reload the playlist:
                            Intent playlistIntent = Audio482731_PlaylistManager.createLoadIntent(
                                    this, "Audio482731_playlist.json");
                            // A nested PendingIntent lets the later playback reload the saved
                            // playlist file through the manager.
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), playlistIntent, 0));

                            // The download service receives this PendingIntent for the moment the
                            // download is done.
                            PendingIntent downloadIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);
                            if (downloadIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay set carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(downloadItem.uri,
                                            false, true, downloadIntent);
                                } else {
                                    // Make download intent
                                    Intent cacheIntent = new Intent(
                                            "com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI",
                                            downloadItem.uri);
                                    cacheIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT",
                                            downloadIntent);
                                    // A null PendingIntent skips the download and shows the
                                    // "unable to start audio service" message instead.
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {
                            // Download-only uses the same remote, non-live rule, but without
                            // autoplay or a PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri);
                            } else {
                                Intent downloadOnlyIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadOnlyIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadOnlyIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", false);
                                startService(downloadOnlyIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; with none, the item is left as it
                    // is.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14: // Play

                    // Both play groups start the selected row through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Autoplay

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // Return to start
                    // Return to start needs a service. For the current track of this playlist it
                    // seeks to 0 and resets the stored progress; for any other row only the stored
                    // progress is reset.
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            // Resets the stored progress of a row that is not playing, so it
                            // starts from the beginning next time.
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            needNotify = true;
                        }
                        // The list is redrawn only when some progress was actually reset.
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            // Deletes through the bound cache service, or sends a DELETE intent
                            // when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCached(deleteItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.EvdaTro.NewWestlife.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /*–– Permissions and ringtones –––––––––––––––––––––––––––––––––––––––––––––––*/
    /**
     * Requests permission to set a ringtone, notification or alarm sound.
     *
     * @param requestCode       The type of sound to set, also used as the
     *                          permission request code.
     * @param pendingRequestArg The playlist position of the track to set.
     */
    private void requestRingtonePermission(int requestCode, int pendingRequestArg) {

        // Make sure permission to write external storage is granted
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = pendingRequestArg;
        // The code and position are stored first, because the dialog and permission callbacks
        // finish the request asynchronously. If WRITE_EXTERNAL_STORAGE is already granted, the
        // sound is set right away and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously:

                // Create and show dialog
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons: positive asks for the
                                // permission with the stored code, and anything else drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell the three sound
                                        // types apart.
                                        ActivityCompat.requestPermissions(Audio482731.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio482731.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio482731.this.pendingRequestCode = -1;
                                        Audio482731.this.pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog drops the pending request just as the
                                // negative button does.
                                Audio482731.this.pendingRequestCode = -1;
                                Audio482731.this.pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed,
                // lets make the request for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            // Save as selected ringtone type
            switch (requestCode) {
                // Codes 1 to 3 map to the ringtone, notification and alarm types; other codes set
                // nothing but still clear the pending values.
                case 1:
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clears the pending request once the sound has been set directly.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // The same listener is attached to OK and Cancel; it tells them apart by the button value
        // it receives.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Results of requesting permission to read/write external storage.
     *
     * @param requestCode  The request code passed in .
     * @param permissions  The permissions requested.
     * @param grantResults The grant results for the corresponding permissions which is
     *                     either PERMISSION_GRANTED or PERMISSION_DENIED.
     *                     Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as not granted.
        // The pending values are cleared after every outcome, including codes handled by the base
        // class.
        switch (requestCode) {
            case 1:
                // If request is granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Save as selected Ringtone
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Save as selected notification sound
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Save as selected alarm sound
                    setAsRingtone(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void requestSettingsPermission(int requestCode, int pendingRequestArg) {
        // Stores the code and position so onActivityResult can continue after the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = pendingRequestArg;

        // Make a dialog showing why we need permission
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets the user allow this package to
                                // modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EvdaTro.NewWestlife"));
                                // Request code 50 is the one onActivityResult checks for on
                                // return.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio482731.this.pendingRequestCode = -1;
                                Audio482731.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio482731.this.pendingRequestCode = -1;
                        Audio482731.this.pendingRequestArg = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for writing settings, so this is true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(Audio482731.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // On return from the settings screen, a request continues only if writing is now
            // allowed and both pending values are still set; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device has a phone radio, so that ringtones make sense.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a phone; PHONE_TYPE_NONE, as on a
        // device with no phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the service that sets the given track as a ringtone, notification or alarm sound.
     *
     * @param position     The playlist position of the track.
     * @param ringtoneType One of the {@link RingtoneManager} types.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in order (storage mounted, playlist present, valid position, not a live
        // stream, phone radio for ringtones), and the first one that fails shows its own toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type, and does
                    // the actual file work; its replies come back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Alarm is checked first, then ringtone and notification; any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /*–– Track info –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    private boolean isNewFailedUrl(String uri) {
        // True for a non-null URI that differs from the last failed one; for example, with
        // lastFailedUrl "a", "a" gives false and "b" gives true.
        return uri != null && !uri.equals(lastFailedUrl);
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadedTrack info) {
        // The task fields are cleared at once, but the dialog work is posted, because this can be
        // called from a task callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the wait dialog with the filled info dialog, starting at the top of
                    // its scroll view.
                    removeDialog(DIALOG_PLEASE_WAIT);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and its optional stream metadata.
     */
    private void setTrackInfo(AudioItem audioItem, LoadedTrack info) {
        // The empty result is recognised by identity with LoadedTrack.empty(), so only a real
        // stream result adds the stream section.
        if (info != null && info != LoadedTrack.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title, the item title, two line breaks and the song title are joined,
            // giving the item title and the current song on separate lines.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle =
                        audioItem.title + newLine + newLine
                                + info.getSongTitle();
            } else {
                trackInfoTitle =
                        audioItem.title;
            }
            // Stream section: online or offline from serverStatus != 0, then current and unique
            // listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast =
                    getString(info.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle =
                    audioItem.title;
            trackInfoShoutcast = "";
        }
        // Stream lookups fill no artist, album or year, so those sections are hidden by
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription =
                audioItem.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and then reused; onPrepareDialog refills them
        // before each display.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PLEASE_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running lookup and drops its item; with no
                // task, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) is shown with its heading and
        // divider only when its text is non-empty, and is hidden with GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "no title" text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only when there is a description to show.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // The lookup depends on the item: live streams query the stream unless their URL
            // failed before, bundled assets are opened from the assets, and anything else is read
            // as a file path.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose URL has failed before is not asked again; its dialog opens
                    // with only the item's own data.
                    if (isNewFailedUrl(audioItem.uri)) {
                        // Ask the stream for its metadata
                        this.pendingTrackItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(LoadedTrack info) {
                                // The empty result is a failed lookup.
                                if (info == LoadedTrack.empty()) {
                                    // The empty result marks this URL as failed, so the next
                                    // request for it skips the network.
                                    lastFailedUrl = audioItem.uri;
                                }
                                // The result, empty or not, goes to showTrackInfo, which clears
                                // the task and opens the dialog.
                                showTrackInfo(audioItem, info);
                            }
                        });
                        // Stored so the wait dialog's cancel listener and onDestroy can cancel
                        // this task.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // This URL failed before, so show what we have
                    showTrackInfo(audioItem, LoadedTrack.empty());
                    return;
                }
                // One callback serves both asset and file lookups.
                this.pendingTrackItem = audioItem;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataLoaded(LoadedTrack track) {
                        // An empty result shows only the item's own title and description.
                        if (track == LoadedTrack.empty()) {
                            showTrackInfo(audioItem, null);
                            return;
                        }
                        final String title = track.getSongTitle();
                        final String artist = track.artist;
                        final String album = track.album;
                        final String year = track.year;
                        // Cleared at once in the callback; the view updates are posted to the
                        // handler.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PLEASE_WAIT);
                                    // The embedded title wins when it is non-empty; otherwise the
                                    // playlist title is used.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through a file descriptor from the assets; everything
                // else takes the file path branch below.
                if (audioItem.isAsset()) { // This is a bundled asset
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String assetLocation = audioItem.uri;
                        // The playlist is null until a recreated screen's list arrives.
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set; for example, folder "music"
                        // and URI "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        assetLocation = folder != null &&
                                !"".equals(folder) ? folder + "/" + assetLocation : assetLocation;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetLocation)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, a basic dialog is shown right away with
                        // the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PLEASE_WAIT);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else is read through its URI as a file.
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Nothing to look up
            if (handler != null) {
                // No pending item means there is nothing to look up, so the wait dialog is simply
                // closed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PLEASE_WAIT);
                    }
                });
            }
        }
    }

    /*–– Broadcast receivers –––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the audio service, but only while it plays this playlist; state
         * changes update the buttons, blinking and seek bar and then redraw the rows, while
         * position and title broadcasts update single views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Broadcasts about a different playlist are dropped, so another screen's playback does
            // not change this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean updatePlaylistAdapter = false;

            if ("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.STATE");
                intent.getIntExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf parses it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the seek
                        // bar and time to zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Show pause button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        // Set seek bar max, current time and current position text and start progress
                        updatePlayerUi();

                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Playing refreshes the whole player UI, which also restarts the progress
                        // loop, and stops any blinking.
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:

                        // Show play button
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        startBlinking();
                        break;

                    // Stopped resets the seek bar and time; the bar is looked up again because
                    // onStop may have nulled it.
                    case Stopped:

                        // Reset UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Show play button
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // The title is cleared unless it already shows the "no track" placeholder.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Only state changes redraw the playlist rows; position and title updates leave
                // the rows alone.
                updatePlaylistAdapter = true;

            } else if ("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED".equals(action)) {

                // Get and update the seek bar position and seek position text
                if (seekBar != null) {
                    // Both the bar and the time text follow the position from the broadcast.
                    int seekPosition = intent.getIntExtra("com.EvdaTro.NewWestlife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Get and update the now playing text
                String trackTitle = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the "no track" placeholder; while the service
                // is stopped, a real title is replaced by an empty string.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(
                                    getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitleText(trackTitle);
                // Title changes never redraw the list.
                updatePlaylistAdapter = false;

            } else if (!"com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvdaTro.NewWestlife.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the title when
                // present.
                String errorMessage = intent.getStringExtra(
                        "com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

            // Rows are redrawn once at the end, after the state switch has updated the player.
            if (updatePlaylistAdapter) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists both replace the
     * local one and are synced with the service; NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when the playlist manager sends a broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is false without a service,
                // or when the service holds a different playlist; it stays true when the service
                // holds no playlist or one matching the old local one.
                boolean serviceUsesThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesThisPlaylist = false;
                }

                // The modes come from preferences, so a loaded playlist takes on the user's
                // current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist newPlaylist = Audio482731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state over before the adapter shows
                    // the new list.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    // Refresh shuffle and repeat mode indicators
                    updateModeIndicators();

                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    // When the service was on the old local playlist, it now gets the new
                    // instance.
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    // A paused track of this playlist blinks its time again, as it does after a
                    // reconnect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no saved playlist available, a full expansion starts instead.
                startPlaylistExpand();

            } else if ("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as for a loaded playlist, but without saving, since the expand
                // request already asked the manager to save.
                boolean serviceUsesThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio482731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    // Refresh shuffle and repeat mode indicators
                    updateModeIndicators();

                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Expansion is finished, so the refresh animation stops whether or not a playlist
                // arrived.
                stopRefreshAnimation();

            } else if ("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // There isn't anything to do in this case right now.

            } else if ("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusCode = intent.getStringExtra(
                        "com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                            // No action in this case
                            break;
                        case ERROR_SAVING:
                            // No action in this case
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist over to
     * the given playlist, then hands the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service plays the old local playlist, no index mapping is needed; only
                // its playback state is copied.
                if (!playingPlaylist.isSameAs(playlist)) {
                    // A service playing some unrelated playlist is left untouched, and the new
                    // playlist is not handed to it.
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if the item there is the
                    // service's current item; otherwise the item is searched for in the new
                    // playlist.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Searches by item first and falls back to the URI; with no current item
                        // the index becomes -1.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the service's track in the new playlist
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Not found, so then try the URI
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Set the synchronized track index:
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // An invalid index, such as -1 when the track was not found, leaves the
                        // new playlist's own index as it is.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Handing the playlist over makes the service and this screen share the same instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the cache service sends a broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Called when the ringtone service sends a broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvdaTro.NewWestlife.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /*––– Audio Service connection –––––––––––––––––––––––––––––––––––––––––––––––*/

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef, read through get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // Only serviceBound is set here; serviceBinding keeps its value until onStop clears
            // both flags.
            serviceBound = true;

            // Update music player UI with current song settings
            updatePlayerUi();

            // Is playback of this playlist paused?
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                // Blink the current time
                startBlinking();
            }

            // If we have a playlist set it active now
            if (playlist != null && audioService != null) {
                // If the service already holds this playlist, the service's instance is adopted so
                // both sides share one object and its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with the local one, without
                // starting playback; a different non-empty one is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set playlist and don't advance
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                }

                // Autoplay requests that waited for the connection run here once a playlist is
                // present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set shuffle and repeat indicators from the saved modes
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service first switches to the shared cache file, then merges this screen's
            // own file into it, and only then is the sync started.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio482731_cache.dat");
            // Starts the sync if a playlist is already present; otherwise refreshPlaylistAdapter
            // starts it when one arrives.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the loader reference when the cache service goes away.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /*–– Refresh animation –––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    private void startRefreshAnimation() {
        // If there is a refresh menu item start its animation
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the animation.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // The refresh menu item was not created yet so remember a need to run the animation
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists; the pending flag is cleared either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Gets the "Listening to" text.
     *
     * @param item The playlist item.
     * @return The complete text.
     */
    private String getListeningToText(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts that are present, appends the URI
        // for remote items, uses the URI alone when there is no title, and always wraps the result
        // in the "listening to" string.
        String listeningToText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song" with artist "A" and year "1999" but no album gives
                // "Song (A, 1999)"; with only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningToText = title;
            } else {
                // Without a title, the URI is the whole text; with neither, the format string is
                // filled with an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }
        listeningToText = getString(R.string.listening_to, listeningToText);
        return listeningToText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands the playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        serviceIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        serviceIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", 0);
                    }
                    serviceIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                // Pause and stop go to the service through its own actions; without a service the
                // taps do nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a short
                // toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop nulls the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, the player shows a disabled bar,
            // zero times, the "no track" title and the play button, and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With no track loaded, the bar is simply set to zero.
                if (audioService.hasTrack()) {

                    // Set maximum
                    seekBar.setMax(audioService.getDuration());

                    // Set current time and title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is fetched only when titleView is not cached yet or the status
                        // is empty or the placeholder, so a title set by a broadcast is not
                        // overwritten.
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }

                    // A position of -1 means the service has none, and the bar and time show zero.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop, which keeps reposting only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only while it plays this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag, filtered again through
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /*–– Playlist loading and saving –––––––––––––––––––––––––––––––––––––––––––––––*/

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver starts an
        // expansion in the second case.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.action.LOAD", null,
                this, Audio482731_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
                "Audio482731_playlist.json");
        // The age limit is 0L or one day, as chosen by the callers in onCreate and onRestart.
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482731.PlaylistManager.action.SAVE", null,
                this, Audio482731_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
                "Audio482731_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // started.
        Audio482731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*–– Audio cache –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    /**
     * Whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or for a null or empty name; otherwise the file itself is
        // checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Background pass over every playlist item: it makes each tracked cache entry agree with the
     * files on disk, starts queued downloads when allowed, marks other rows' PLAYING or STREAMING
     * states as STOPPED, and copies the service's play or pause state to the current row. It
     * returns whether anything changed, and onPostExecute redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Set by startCacheTask before execute; the background thread reads the playlist and
         * services through it.
         */
        Audio482731 activity;

        // Called on a background thread:
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUI = false;
            // The playlist is read once, so a playlist swapped in during the run does not affect
            // this pass.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Storage and download permissions are read once per pass and apply to every item.
                boolean useCache = NetworkUtils.isStorageAvailable();
                boolean queue = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used, so no row
                    // counts as current.
                    AudioItem highlightedItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int itemCount = playlist.size();
                    // The loop checks for cancellation before each item, so onStop ends the pass
                    // early.
                    for (int i = 0; i < itemCount &&
                            !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(highlightedItem);

                            // Process according to cache state:
                            if (activity.cacheService.isTracked(url)) {
                                // A tracked URL is assumed to have a cache item.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its file flag; an uncached DOWNLOADED entry
                                // gets the flag back if the file exists, or falls back to NONE if
                                // it does not.
                                if (cacheItem.cached) {
                                    boolean error = !(useCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (error) {
                                        activity.cacheService.setFileFlag(url, false);
                                        updateUI = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean error = !(useCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                        if (error) { // We no longer have the file
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        } else { // We still have the file
                                            activity.cacheService.setFileFlag(url, true);
                                        }
                                        updateUI = true;
                                    }
                                }
                                // The state is read from the cache item fetched above, before this
                                // pass's own changes to it.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads if allowed:
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    // Queued downloads start only for remote items that are not
                                    // live streams, and only when downloads are allowed.
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else {
                                    // A track marked as playing/streaming that isn't the current one is stopped:
                                    boolean playerError = state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING;
                                    if (playerError) {
                                        // A PLAYING or STREAMING state belongs only to the
                                        // service's current track of this list; any other row is
                                        // set to STOPPED.
                                        playerError = !sameList || !isCurrent;
                                        if (playerError) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            updateUI = true;
                                        }
                                    }
                                }
                            }

                            // The current row takes STREAMING or PLAYING while playing, or PAUSED
                            // while paused; a stopped service leaves its state as it is.
                            if (sameList && isCurrent) { // Update playing/paused state
                                if (activity.audioService.isPlaying()) {// Update playing state
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {// File is being played
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {// Update paused state
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Process according to cache state:
                    int itemCount = playlist.size();
                    // Without a service only the file reconciliation runs; player states are left
                    // untouched.
                    for (int i = 0; i < itemCount &&
                            !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean error = !(useCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (error) {
                                        activity.cacheService.setFileFlag(url, false);
                                        updateUI = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean error = !(useCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                        if (error) { // We no longer have the file
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        } else { // We still have the file
                                            activity.cacheService.setFileFlag(url, true);
                                        }
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because this raw AsyncTask works with Object.
            return Boolean.valueOf(updateUI);
        }

        // Called on the UI thread:
        @Override
        protected void onPostExecute(Object result) {
            boolean updateUI = ((Boolean) result).booleanValue();
            // A cancelled task, or a pass with no changes, leaves the list as it is.
            if (!isCancelled() && updateUI) {

                // Refresh the list to make changes visible
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Buttons show "playing" only when the service plays this playlist; exactly one of play
        // and pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*–– Toast easy display ––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    /**
     * Shows a {@link Toast} with the given message.
     *
     * @param message The message.
     */
    private void showToast(String message) {

        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {

            // Create the toast
            if (toast == null) {
                // A single Toast is reused, so a new message replaces the visible text instead of
                // queuing another toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the message
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*–– Player support –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––*/

    private void setTotalTimeText(String time) {
        // Looked up on first use and cached afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up on first use; the blink runnable and stopBlinking use the same cached view.
        if (currentTimeView == null) { // Hook it up!
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Last text passed to setTrackTitleText, saved across recreation; comparing it with the "no
     * track" string tells the placeholder apart from a real title.
     */
    private String statusText;

    private void setTrackTitleText(String text) {
        // The text is recorded even when the title view is not found yet, so it can be saved and
        // replayed.
        statusText = text;
        if (titleView == null) {// Hook it up!
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        // Starts the blinker that toggles the current time while playback is paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking is stopped only once the time view has been found, and the view is then forced
        // visible so it is not left hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
