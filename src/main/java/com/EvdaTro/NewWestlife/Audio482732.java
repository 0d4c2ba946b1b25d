/*
 * Runs a playlist screen with a track list and play, pause, seek, shuffle and repeat controls,
 * while playback happens in a bound AudioService and downloads in a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or requested from
 * Audio482732_PlaylistManager. The manager's answer arrives as a local broadcast and goes into the
 * list adapter, and also into the service when that holds no playlist or the same one. onStart
 * binds both services and registers the receivers, and onStop undoes both. Service state comes
 * back through broadcasts, a one-second progress poll and CacheSyncTask.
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
 * Audio player screen with a playlist, playback controls and track info.
 */
public class Audio482732 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Helper for checking whether the parent activity is reachable
     */
    private static AndromoActivity.ParentActivityChecker sharedHelper = new AndromoActivity.ParentActivityChecker();

    /**
     * The status text (used for persistence)
     */
    private String statusText;

    /**
     * Set only in playerConnection.onServiceConnected from the binder and cleared in onDestroy, so
     * it is null before the first connection; onServiceDisconnected leaves the reference in place
     * and only clears serviceBound. Code that talks to the player checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it, and
     * onStop unregisters and nulls it. The null check in onStart is what keeps a second onStart
     * from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared on disconnect or in
     * onStop after unbinding; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * Null until the cache service connects. Several context-menu actions fall back to sending an
     * intent to AudioCacheService when it is null, so downloads and deletes still work before the
     * bind completes.
     */
    private AudioCacheService cacheService;

    /**
     * Follows the same lifecycle as audioServiceReceiver: registered in onStart, unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop, so playlist results that arrive while the
     * screen is stopped are not seen here; onRestart asks the manager for its status again to make
     * up for that.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart needs it. All three receivers go through it, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync runs at a time: startSyncTask creates a task only while this is null, and
     * onStop cancels it and sets it back to null.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * -1 means no color yet; onCreate replaces it with the ColorPrefs default. Its name is what
     * the share texts fall back to when no track can be described.
     */
    int brandColor = -1;
    /**
     * True while the track info dialog is up. The dialog's OK button and cancel clear it. It is
     * saved across recreation, and when it was true onCreate loads the playlist with a maximum age
     * of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text. It is saved only while the dialog shows,
     * reset to 0 for freshly loaded info, and applied by a posted scrollTo once the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * trackTitle to trackDescription hold the text of the track info dialog. fillTrackInfo writes
     * them and onSaveInstanceState and onCreate carry them across recreation. A null or empty
     * value hides that row in onPrepareDialog, except for the title, which falls back to a "no
     * title" string.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info is being fetched. Context group 6 sets it before showDialog(3),
     * onPrepareDialog(3) starts the fetch from it, and loading, failure or cancelling the progress
     * dialog clears it. It is saved as a parcelable, and a non-null value on restore counts as
     * showing track info.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is kept so that the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * The stream address whose last metadata lookup came back empty. hasNewHtml compares against
     * it so that address is not queried again; volatile makes a write from another thread visible
     * to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the manager service, the refresh menu item is kept, onStop saves the playlist and
     * onRestart may reload or expand it. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts the playlist at track
     * 0, and every path that does so clears it again.
     */
    private boolean needsPlaylistSync;
    private boolean retainingConfig;

    /**
     * Looked up once in onCreate and dereferenced without a null check in playTrack,
     * refreshPlaybackUi and the receivers, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded as a progress indicator. It is null until
     * onCreateOptionsMenu runs, and stays null when the refresh action is removed, in which case
     * start and stop only update the flag.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that came before the menu existed;
     * onCreateOptionsMenu starts the animation when it sees the flag. It is saved across
     * recreation so the request survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate sets it
     * to true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Treats a missing TelephonyManager as a phone, so only a device that reports PHONE_TYPE_NONE
     * counts as having no telephony. That result hides the ringtone context entry and makes
     * setAsSound refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mTelephony == null || mTelephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The current active playlist
     */
    private Playlist playlist;
    private CacheLoader cacheSession;

    /**
     * UI elements
     */
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by setCurrentTimeText, setTotalTimeText and
     * setTrackTitle. titleView is nulled in onStop and in playTrack, and a null titleView makes
     * refreshPlaybackUi rewrite the title from the service's now-playing text.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * pendingRequestCode and pendingItemId carry the sound type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index across the rationale dialog, the system permission request and
     * the write-settings screen. -1 means nothing is pending, and each path resets both to -1 when
     * it finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast is reused for feedback from the mode buttons
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Replaced in applyColors from the toolbar theme or the toolbar swatch. It tints play, pause,
     * prev, next, the title and the times, and the shuffle and repeat indicators while their mode
     * is active.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Taken from the theme as derived from primaryColor, or equal to it when the theme gives none.
     * It tints the shuffle and repeat indicators while their mode is off.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Last toolbar swatch color, applied as the background of the controls bar in
     * onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * serviceBound becomes true on connection; bindingInProgress is set just before each
     * bindService and is cleared only in onStop. onStart binds only when both are false, so after
     * a disconnect nothing rebinds until onStop has run and reset both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Index requested by the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter handles it first resets it to -1, so the track is
     * started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * These feature switches start as true and are not changed in this class. The first four
     * decide which context-menu entries exist and are checked again when an entry is chosen;
     * showShareAction keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the paused blink; the blink runnable flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the activity's main thread.
     * Metadata callbacks use it to run dialog changes there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * AudioService event handler. Updates the controls when the
     * service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Only acts while the service holds this screen's playlist. STATE_CHANGED drives the
         * buttons, blink and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
         * and ERROR rewrite the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Returning here keeps the idle state that refreshPlaybackUi set when another playlist
            // owns the player, so its events cannot move this screen's controls.
            if (!isServicePlayingPlaylist()) {
                // The service isn't playing our playlist, so don't update here.
                return;
            }

            if ("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED".equals(action)) {
                String stateTypeName = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.STATE");
                intent.getIntExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid state.
                switch (AudioService.PlaybackState.valueOf(stateTypeName)) {
                    // A full refresh reads duration and position from the service and restarts the
                    // one-second progress poll. startBlink ends any paused blink and leaves the
                    // time visible.
                    case Playing: {
                        logPlaybackRefresh();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    }
                    // A track is being prepared, so the title takes the service's text and
                    // position and time go back to zero before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused keeps the last position and makes the current time blink until
                    // another state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    }
                    // The title is cleared only when it is not already the "no track" text.
                    // Pressing stop during playback therefore leaves an empty label, while an idle
                    // screen keeps its "no track" label.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // may have just pressed stop; clear text
                        if (statusText != null && !statusText.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Runs after every state change so the adapter can redraw which row is playing.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged(); // mark playing track in list
                }

            } else if ("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is applied to the seek bar directly, so it must use the same units as
                // the maximum that refreshPlaybackUi takes from audioService.getDuration(); a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.EvdaTro.NewWestlife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    logSeekBarState();
                }
            } else if ("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlayingText();
                String labelText = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the "no track" string. A non-empty text while the
                // service is Stopped becomes "" unless the label already reads "no track". Any
                // other text is shown as sent.
                if (labelText == null || labelText.length() == 0) {
                    labelText = getString(com.EvdaTro.NewWestlife.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If the service has stopped, clear the label
                    if (statusText != null && !statusText.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track))) {
                        labelText = "";
                    }
                }
                setTrackTitle(labelText);
            } else if ("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.EvdaTro.NewWestlife.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the label
                // unchanged.
                String message = intent.getStringExtra("com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvdaTro.NewWestlife.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's current playlist; only LOADED also saves
         * it and refreshes the playback controls. NOT_LOADED falls back to expandPlaylist, and an
         * ERROR with ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. If the service had none or the same one, it is switched to the new
                // playlist below.
                boolean hasServicePlaylistLoaded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences rather than from the old playlist, so the user's stored
                // modes win over whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through this static accessor rather than
                // through the broadcast; null means there is nothing to install.
                Playlist loadedPlaylist = Audio482732_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Synchronize the new playlist with our stored shuffle/repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the state of the former playlist to the new playlist
                    applyLoadedPlaylist(playlist);

                    // Re-set adapter with the new playlist
                    refreshAdapter();

                    // Update all UI elements
                    updateModeIndicators();
                    // Writes the freshly loaded playlist, with its modes and the index carried
                    // over, back through the manager; savePlaylist also publishes it as the
                    // manager's current playlist.
                    savePlaylist();

                    // This flag can only be true when audioService was non-null, so the call below
                    // cannot see a null service.
                    if (hasServicePlaylistLoaded) {
                        // Use this new playlist in the service also
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    logPlaybackRefresh();
                    refreshPlaybackUi();
                    logSeekBarState();

                    // Brings back the paused blink, because refreshPlaybackUi has just made the
                    // time steady.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                    refreshCacheState();
                }
            } else if ("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to load the playlist, so expand it now
                expandPlaylist();

            } else if ("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, but without saving, since the expand request
                // asks the manager to save after expanding, and without the playback-control
                // refresh.
                boolean hasServicePlaylistLoaded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio482732_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Synchronize the new playlist with our stored shuffle/repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the state of the former playlist to the new playlist
                    applyLoadedPlaylist(playlist);

                    // Re-set adapter with the new playlist
                    refreshAdapter();

                    // Update all UI elements
                    updateModeIndicators();

                    if (hasServicePlaylistLoaded) {
                        // Use this new playlist in the service also
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshCacheState();
                }
                // Stops the spinner even when no playlist was delivered, so a failed expansion
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Unknown status names make PlaylistStatus.valueOf throw. Only ERROR_EXPANDING
                // changes anything visible; save and load errors return silently.
                String statusText = intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheState();
        }
    }

    /**
     * AudioService connect/disconnect handler.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is a ServiceBinder; any other binder causes a ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes at once so a session that was already running shows its position and
            // buttons before any broadcast arrives.
            refreshPlaybackUi();
            logSeekBarState();

            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            // Synchronize the current playlist with the one in the service, if necessary
            if (playlist != null && audioService != null) {
                // A non-empty service playlist is replaced only when it is the same as ours, and
                // then the service's instance is adopted. A different non-empty one is left alone,
                // so this screen's controls stay idle. An empty or missing one is given our
                // playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlists
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        // refreshCacheState() returns false, so this passes false to
                        // setResumeEnabled.
                        audioService.setResumeEnabled(refreshCacheState());
                        refreshCacheState();

                        // The adapter is switched to the same instance so the list shows the
                        // service's order and current track.
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(refreshCacheState());
                }
                refreshCacheState();
                // A requested auto-play track wins over needsPlaylistSync; either branch clears
                // the sync flag, and the auto-play index is reset so it plays once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }

            // Runs even when there is no playlist, so the indicators always match the stored modes
            // after a connection.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // bindingInProgress stays true, so onStart does not rebind until onStop has reset
            // both.
            serviceBound = false;
        }
    };

    /**
     * AudioCacheService connect/disconnect handler.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The store file is selected before the per-screen cache file is merged into it; then
            // the sync starts, which needs both a playlist and this service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio482732_cache.dat");
            // Does nothing if the playlist is not there yet; refreshAdapter calls it again once
            // the playlist arrives.
            startSyncTask();
            refreshCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache reference itself is left set; cacheBound going false is what lets onStart
            // bind again.
            cacheBound = false;
            cacheSession = null;
            refreshCacheState();
        }
    };

    /**
     * Blinks the current time while paused
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        // Each run flips the current-time view between VISIBLE and INVISIBLE; nothing happens
        // before that view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so with blinkOn false the first run
                // hides the time and the next one shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * For updating the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the poll ends by
        // itself on pause or stop. onStop nulls seekBar, which ends it as well.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get service's seek position
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the time label shows 0:00
                    // instead of formatting it.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update every 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                logSeekBarState();
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, and
     * recyclerView must be found before refreshAdapter can run. Saved state is restored before
     * deciding how to get the playlist, because the load age depends on whether track info was
     * showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The controls bar is a ViewStub filled with the music_controls layout at runtime; NO_ID
        // leaves the inflated root with its own layout id instead of the stub's id.
        setToolbarTitle(com.EvdaTro.NewWestlife.R.string.Audio482732_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(com.EvdaTro.NewWestlife.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.EvdaTro.NewWestlife.R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If the stub didn't inflate into a layout, hide it
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Media controls
        if (playButton == null) {
            // Buttons found here are kept in fields that updatePlayPauseButtons reuses; any view
            // missing from the layout is skipped rather than failing.
            playButton = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // prev, next, shuffle and repeat share this activity as click listener; onClick tells them
        // apart by view id.
        ImageButton v = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.EvdaTro.NewWestlife.R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still the -1 sentinel.
        if (brandColor == -1) {
            brandColor = ColorPrefs.getDefaultColor(this);
        }

        // Also true when a metadata fetch was in flight at save time, so a restored screen treats
        // the info dialog as wanted and loads the playlist with age 0.
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applies the saved title before any service broadcast can arrive.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always starts false here; nothing in this class sets it true.
        needsPlaylistSync = false;
        // While the manager is busy no second request is sent; this screen just waits for its
        // broadcast.
        if (!Audio482732_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.EvdaTro.NewWestlife.R.array.Audio482732_track_types,
                    com.EvdaTro.NewWestlife.R.array.Audio482732_track_files);

            // An expandable playlist is requested asynchronously and arrives as PLAYLIST_LOADED,
            // or as PLAYLIST_NOT_LOADED, which triggers an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load up to a day old:
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same path and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio482732/playlist_914577_245788_482732";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_files,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_titles,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_descriptions,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_types);
                // The builder returned by addTracks gets the stored modes, so a new playlist
                // starts in the user's last shuffle and repeat setting.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // Uses the class name as playlist id, the same as expandPlaylist.
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter, starts the cache sync when possible and restores the saved
                // list scroll position.
                refreshAdapter();
            }
        } else {
            // The manager is loading or expanding the playlist; monitor it, update UI
            if (savedInstanceState == null) {
                // Recomputed only without saved state, because a restored instance already has
                // both flags from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_types,
                        com.EvdaTro.NewWestlife.R.array.Audio482732_track_files);
            }
            // The menu may not exist yet, in which case startRefreshAnimation only records the
            // request for onCreateOptionsMenu.
            if (Audio482732_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons change the media volume, not ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Also reloaded from onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.EvdaTro.NewWestlife.R.id.contentAdLayout));

        // Track display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is read only when a display exists.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means take the primary color from the toolbar theme. Since -1 is also the int value of
     * opaque white (0xFFFFFFFF), a white color passed in takes the theme path too. The secondary
     * color starts equal to the primary one and is replaced by the theme's secondary color when
     * the theme resolves.
     */
    private void applyColors(int color) {
        // Obtain primaryColor
        if (color == -1) {
            int appTheme = ThemeUtils.resolveResourceId(this, com.EvdaTro.NewWestlife.R.attr.toolbar_theme);
            if (appTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, appTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int appTheme = ThemeUtils.resolveResourceId(this, com.EvdaTro.NewWestlife.R.attr.toolbar_theme);
        if (appTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, appTheme), primaryColor);
        }

        // Primary tints the main controls and text; the shuffle and repeat indicators start in the
        // secondary color and are recolored by mode in updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView iv;
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls bar background alone; the text color is always passed on,
     * so -1 there also falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int wantToolbarBackground, int toolbarTextColor) {
        if (wantToolbarBackground != -1) {
            swatchColor = wantToolbarBackground;
            LinearLayout ll = (LinearLayout) findViewById(com.EvdaTro.NewWestlife.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.EvdaTro.NewWestlife.R.string.Audio482732_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(com.EvdaTro.NewWestlife.R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.EvdaTro.NewWestlife.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player and the cache services, registers the three receivers, and draws the
     * controls in the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress is set before bindService so that a second onStart, or playTrack, does
        // not bind again while the connection is still pending.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent audioServiceIntent = new Intent("com.EvdaTro.NewWestlife.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register for broadcasts from AudioService which will reflect the
            // current track and track-player state changes
            IntentFilter filter = new IntentFilter("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED");
            filter.addAction("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvdaTro.NewWestlife.broadcast.ERROR");
            // Only categories on an incoming intent must appear in the filter, so adding DEFAULT
            // does not exclude broadcasts sent without categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register for broadcasts from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state right away; onServiceConnected redraws once the service is known.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed here. If the manager reports EXPANDED, the playlist
     * is expanded again. If it reports SAVED, it is reloaded with a maximum age of one day
     * (86,400,000 ms = 24 × 60 × 60 × 1000). Any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load if a day-old has passed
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
        // Stores the list position that refreshAdapter scrolls back to the next time the adapter
        // is set up.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.EvdaTro.NewWestlife.R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels the cache sync, unbinds
     * both services and unregisters all receivers. The cached view references are dropped last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save is queued during its
        // own work.
        if (playlistExpandable && !Audio482732_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            // cancel(true) also interrupts the background thread; the loops in doInBackground
            // check isCancelled() on each item.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is released too; both flags are reset so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null seekBar makes progressUpdater stop reposting, and a null titleView makes the next
        // refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels the in-flight metadata fetch before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is refreshed and written only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // A null value is stored as null and read back as null, so it is safe to write it always.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // The manager gets an empty playlist with this screen's path, modes and id as its current
        // playlist, plus the resource ids needed to expand it. The result comes back as
        // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spinner started
        // here.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio482732_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio482732/playlist_914577_245788_482732";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Must happen before startService, because the service reads the current playlist when it
        // handles the intent later.
        Audio482732_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID",
                com.EvdaTro.NewWestlife.R.array.Audio482732_track_files);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID",
                com.EvdaTro.NewWestlife.R.array.Audio482732_track_titles);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.EvdaTro.NewWestlife.R.array.Audio482732_track_descriptions);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.EvdaTro.NewWestlife.R.array.Audio482732_track_types);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482732_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which later LOAD
        // requests read.
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts the cache sync once both the playlist and the cache service are there.
     */
    private void startSyncTask() {
        // Needs both inputs, so it is called from refreshAdapter (playlist ready) and from
        // cacheConnection (service ready); whichever comes second actually starts the task.
        if (playlist != null && cacheService != null && syncTask == null) {
            syncTask = new CacheSyncTask();
            // Must be set before execute, because doInBackground dereferences activity right away.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. After that, the saved
     * list position is restored and any pending auto-play or sync play is started, but only once
     * the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        startSyncTask();
        // Populate the list
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as context, click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, com.EvdaTro.NewWestlife.R.layout.audio_list_row_audio482732));
        } else {
            // playlist may have been reloaded
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
        if (myPrefs != null) {
            // Reads the index that savePlaybackState stored; without one the list starts at the
            // top.
            int scrollPosition = myPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: the service paused on this same playlist is not restarted and the auto-play
            // index is simply consumed. If it is paused on another playlist, or stopped, the
            // requested track starts.
            if (this.autoPlayTrack >= 0) {
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without auto-play or a pending sync there is nothing to start, and the flag is
                // already false.
                if (!needsPlaylistSync) {
                    return;
                }
                // Don't start playing if the service already has this playlist paused
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist)) {
                    playTrack(0);
                }
            }
            needsPlaylistSync = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The index is set on the playlist first, so the list shows the selection even when nothing
     * can play yet. Playback starts only when the adapter has an item at that index and the
     * service is known. If the service is not bound, the play intent also serves as the bind
     * intent and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if ((a != null ? (AudioItem) a.getItem(trackIndex) : null) != null && audioService != null) {
            // Tell service to play this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Resume is turned off before the play intent is sent.
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces refreshPlaybackUi to replace the title with the service's now-playing text.
            titleView = null;

            // Bind to the service in case we haven't bound yet
            if (!serviceBound) {
                // Set before bindService, as in onStart, so no second bind is attempted meanwhile.
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Preferences holding the repeat and shuffle modes
     */
    private SharedPreferences getPrefs() {
        // The preference file name is not specific to this screen, so any code opening the same
        // name shares these modes.
        return getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, and stores the mode
     * name under REPEAT_MODE. A toast is shown only for a non-empty message, so menu choices
     * passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences myPrefs = getPrefs();
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", value.name());
                // commit() writes synchronously, so an immediately following getRepeatMode already
                // sees the new value.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled on SHUFFLE. The service's playlist is reshuffled only when
     * its order differs from ours; after onServiceConnected has adopted the service's instance,
     * both are the same object and the first shuffle has already reordered it.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            // Update the service playlist also
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences myPrefs = getPrefs();
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", value.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Preferences come first, with OFF when nothing is stored. RepeatMode.valueOf throws on an
     * unknown stored name. The playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences myPrefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (myPrefs != null) {
            result = Playlist.RepeatMode.valueOf(myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Works like getRepeatMode but with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences myPrefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (myPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(myPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Save list position and current track index
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
            // list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity, unlike the shared mode file from
            // getPrefs.
            SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
            if (myPrefs != null) {
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The share item is kept and pinned to the bar only when showShareAction is set. The refresh
     * item is kept only when needRefreshAction is set, and then a deferred spinner request is
     * started as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.EvdaTro.NewWestlife.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(com.EvdaTro.NewWestlife.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.EvdaTro.NewWestlife.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.EvdaTro.NewWestlife.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.EvdaTro.NewWestlife.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Clearing refreshItem makes startRefreshAnimation and stopRefreshAnimation touch only
            // the flag.
            menu.removeItem(com.EvdaTro.NewWestlife.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.EvdaTro.NewWestlife.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.EvdaTro.NewWestlife.R.id.shuffle_mode_off
                        : com.EvdaTro.NewWestlife.R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        item = menu.findItem(com.EvdaTro.NewWestlife.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ALL_TRACKS and ONE_TRACK checks the "off" entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = com.EvdaTro.NewWestlife.R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS: {
                        checkedId = com.EvdaTro.NewWestlife.R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = com.EvdaTro.NewWestlife.R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case com.EvdaTro.NewWestlife.R.id.refresh: {
                // The list position is saved before expansion, so refreshAdapter can scroll back
                // after the new playlist is installed.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always answers with the "no current track" toast.
            case com.EvdaTro.NewWestlife.R.id.goto_current_track: {
                Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case com.EvdaTro.NewWestlife.R.id.share: {
                // The text prefers the service's current track: the now-playing name wrapped in
                // listening_to, then a space and the item's uri when it is a URL item. Otherwise
                // it describes the playlist's current item. Example: a name N with a URL item
                // gives listening_to(N) followed by a space and the uri.
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Share the track the service is playing
                    String trackName = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a track name.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track))) {
                        trackDescription = getString(com.EvdaTro.NewWestlife.R.string.listening_to, trackName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the brand color through ColorPrefs.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(com.EvdaTro.NewWestlife.R.string.listening_to, ColorPrefs.getName(this, brandColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Counts any state, paused or stopped included, as long as the service holds a playlist that
     * isSameAs ours.
     */
    private boolean isServicePlayingPlaylist() {
        // Compare the playlist in the service to the one we have
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id is the action, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, Menu.NONE, com.EvdaTro.NewWestlife.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.EvdaTro.NewWestlife.R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; devices reporting no phone type never see it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, com.EvdaTro.NewWestlife.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, com.EvdaTro.NewWestlife.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, com.EvdaTro.NewWestlife.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, com.EvdaTro.NewWestlife.R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The row index comes from the item id set by populateContextMenu; -1 is passed on to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // The fetch itself starts in onPrepareDialog(3), which reads pendingItem,
                        // so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Without write-settings access the user is sent to the system screen first;
                    // onActivityResult resumes the storage-permission step afterwards.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Start a share intent to share this track
                            String trackDescription = describeTrack(audioItem);
                            // Falls back to naming the brand color when describeTrack gives an
                            // empty text.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(com.EvdaTro.NewWestlife.R.string.listening_to, ColorPrefs.getName(this, brandColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }

                }
                break;
            }
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live tracks can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next, so
                        // the play and load pending intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist originating = playlist;
                        String title = audioItem.title;
                        // This play intent goes to AudioService only when the download completes;
                        // it carries the index, the playlist id and a pending intent for the
                        // manager's load of the saved JSON file.
                        Intent playIntent = new Intent("com.EvdaTro.NewWestlife.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
                        if (originating != null) {
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_ID", originating.id);
                        }
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482732_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482732_PlaylistManager.createLoadIntent(this, "Audio482732_playlist.json");
                        playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads without autoplay are limited to remote, non-live tracks as well.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pausing and stopping apply only when the chosen row is the current track of the
            // playlist the service holds.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    // For the playing track, the player seeks to 0 and the stored progress is
                    // reset; for any other row only the stored progress is reset, and only while
                    // the cache service is bound. The list is redrawn only when something was
                    // reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true keeps the selection from going on to other handlers.
        return true; // do not propagate events
    }

    /**
     * With storage permission granted, the sound is set at once and the pending values are
     * cleared. Otherwise the type and index wait in the pending fields, either behind a rationale
     * dialog or in a direct permission request whose request code is the type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemId = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the type here, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio482732.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later
                                // onActivityResult has nothing to resume.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(com.EvdaTro.NewWestlife.R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // onRequestPermissionsResult will handle the response to this request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other type only clears the pending values.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission. An empty results array
        // counts as denied, and the pending values are cleared for every request code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the type and index, then offers to open the system write-settings screen for this
     * package. Its result comes back to onActivityResult with request code 50; declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingItemId = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvdaTro.NewWestlife"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(com.EvdaTro.NewWestlife.R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) this access needs no runtime grant, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void onTrackInfoLoaded(final AudioItem item, final LoadedTrack track) {
        // Cleared on the calling thread right away; the dialog swap is posted, because dialogs
        // must be changed on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The progress dialog is removed rather than dismissed, so the next showDialog(3)
            // builds a fresh one. The scroll offset is reset for the new text before the info
            // dialog appears.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null address is never new; any non-null address differing from the last failed one is.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * These are managed dialogs: each is created once per id until removeDialog, and
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The content view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.EvdaTro.NewWestlife.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(com.EvdaTro.NewWestlife.R.string.track_info_dialog_title)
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
            // Indeterminate progress shown while track info loads. Cancelling it stops the task
            // and removes the dialog only when a task is running.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.EvdaTro.NewWestlife.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
        // Runs on every showDialog(2), so the fields are applied to the view each time. Each
        // optional row shows or hides its heading, divider line and text together, depending on
        // whether the value is non-empty.
        if (id == 2) {
            // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                // An empty or null title falls back to the track_has_no_title string instead of
                // hiding the row.
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.title_text);
                if (tv != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(getString(com.EvdaTro.NewWestlife.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.scrollview);
                        // The scroll is posted, because scrolling before layout has no effect
                        // while the text has no height yet.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Getting track info: start the task that fetches it
            final AudioItem item = this.pendingItem;
            // A live stream is queried only when its address differs from the last one that
            // failed; otherwise it is reported empty at once. Assets and plain files go to their
            // own metadata tasks, and every branch returns after starting one.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.Callback shoutcastListener = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(LoadedTrack result) {
                                // An empty result marks this address in lastBadHtml and is passed
                                // on as null.
                                if (result == LoadedTrack.empty()) {
                                    // Remember this address so we don't try to load it again
                                    lastBadHtml = item.uri;
                                    result = null;
                                }
                                onTrackInfoLoaded(item, result);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(shoutcastListener);
                        // Save task so it can be cancelled if needed
                        pendingTask = task;
                        // The task is stored in pendingTask before execute, so a cancel of the
                        // progress dialog can reach it.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, LoadedTrack.empty());
                    return;
                }

                this.pendingItem = item;
                MetadataTask.Callback metadataListener = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataLoaded(LoadedTrack result) {
                        // Completion of both the asset and the file task goes through this
                        // callback to onTrackInfoLoaded.
                        onTrackInfoLoaded(item, result == LoadedTrack.empty() ? null : LoadedTrack.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    // Save task so it can be cancelled if needed
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the info dialog still shows, with just
                        // the item's own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(metadataListener);
                // Save task so it can be cancelled if needed
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next pass of the main thread.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Completes the ringtone setting after the user returns from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // Granted means the stored request continues with the storage-permission step; refused
            // clears it. Nothing happens when either pending value is already -1.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid index, a track that is
     * not a live stream, and telephony for the ringtone type. Each failure shows its own toast;
     * only when all pass is SetRingtoneService started with the item, its folder and the type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(com.EvdaTro.NewWestlife.R.string.unable_to_set_live_stream,
                                this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Copying the file is done by a service, off the UI thread
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder goes along with the item.
                            intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.EvdaTro.NewWestlife.R.string.unable_to_set_no_external_storage,
                    this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types reach this method from setAsSound; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.EvdaTro.NewWestlife.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.EvdaTro.NewWestlife.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.EvdaTro.NewWestlife.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Produces the listening_to text for one item. With a title, album, artist and stream title
     * are added in that order when non-empty: title "T", album "A", no artist and stream title "S"
     * give "T (A, S)". URL items then get a space and the uri. Without a title the uri alone is
     * used, and with neither the text is "".
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcastTitle = item.shoutcastTitle;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showShoutcastTitle = (shoutcastTitle != null && shoutcastTitle.length() > 0);

                // The parentheses are added only when at least one extra field is present, so a
                // bare title stays unwrapped.
                if (showAlbum || showArtist || showShoutcastTitle) {
                    // "<track name> (<album>, <artist>, <title>)"
                    trackName = trackName + " (";
                    if (showAlbum) {
                        trackName += album;
                        if (showArtist) {
                            trackName += ", " + artist;
                        }
                        if (showShoutcastTitle) {
                            trackName += ", " + shoutcastTitle;
                        }
                    } else if (showArtist) {
                        trackName += artist;
                        if (showShoutcastTitle) {
                            trackName += ", " + shoutcastTitle;
                        }
                    } else if (showShoutcastTitle) {
                        trackName += shoutcastTitle;
                    }
                    trackName += ")";
                }
                if (item.isUrl()) {
                    // Add URL
                    trackDescription = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                } else {
                    trackDescription = trackName;
                }
            } else {
                // A nameless URL
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // Every path goes through listening_to, even when the inner text is "".
        return getString(com.EvdaTro.NewWestlife.R.string.listening_to, trackDescription);
    }

    /*
     * Handles the playback control buttons
     */
    @Override
    public void onClick(View v) {
        // Play always hands our playlist to the service and plays its current index, or 0 without
        // a playlist. Prev and next go to the service only when it holds our playlist; otherwise
        // they just move the list selection. Shuffle toggles; repeat cycles OFF → ONE_TRACK →
        // ALL_TRACKS → OFF.
        if (v == null) {
            return;
        }
        int viewId = v.getId();

        if (viewId == com.EvdaTro.NewWestlife.R.id.play) {
            if (audioService != null) {
                // Pressing play takes the player over for this screen even if it held another
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == com.EvdaTro.NewWestlife.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == com.EvdaTro.NewWestlife.R.id.stop) {
            if (audioService != null) {
                // Tell the service to stop the current stream
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == com.EvdaTro.NewWestlife.R.id.prev) {
            if (isServicePlayingPlaylist()) {
                // Tell AudioService to play previous track
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                // Just move through the list
                if (playlist != null) {
                    // Without the service on our playlist, only the local current index moves and
                    // the list is redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.EvdaTro.NewWestlife.R.id.next) {
            if (isServicePlayingPlaylist()) {
                // Tell AudioService to play next track
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                // Just move through the list
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == com.EvdaTro.NewWestlife.R.id.indicator_shuffle) {
            // Decides from the stored mode rather than the playlist, so the toggle works with no
            // playlist or service.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.EvdaTro.NewWestlife.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.EvdaTro.NewWestlife.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.EvdaTro.NewWestlife.R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.EvdaTro.NewWestlife.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.EvdaTro.NewWestlife.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.EvdaTro.NewWestlife.R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Start and stop the refresh action's progress animation
     */
    private void startRefreshAnimation() {
        // An expanded action view serves as the progress indicator. Without the menu item, the
        // request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start it when the menu is ready
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also cancels a request that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, which restores the reference onStop cleared. When the service
     * holds our playlist, the bar, times, title and buttons follow the service, and the poll
     * starts while it plays. Otherwise everything shows the idle "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(com.EvdaTro.NewWestlife.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar is reset but left enabled, and the seek listener is
                // still installed.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no status exists, or
                    // the status is the "no track" placeholder, so an error message from the
                    // service stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call that sees playback posts another poll start.
                    if (audioService.isPlaying()) {
                        // update progress bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Changing the progress by hand seeks the service
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek the player, and only while it holds our playlist;
                    // progress set by the poll or broadcasts comes with fromUser false and does
                    // not seek. Each refresh installs a new listener, replacing the previous one.
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Play and pause visibility follow the service even when it has no track.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service is null, or it isn't playing this playlist
                seekBar.setEnabled(false);
                // Disabling the bar keeps the user from seeking a player that is not playing this
                // playlist.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.EvdaTro.NewWestlife.R.string.no_track));
                // Stops a paused blink left over from earlier playback.
                startBlink();

                // Lets the adapter clear any "playing" marking.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the playlist, accepting a cached copy
     * up to the given age.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        // The manager decides between its saved file and a fresh load using the maximum age. Its
        // answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.LOAD", null, this,
                Audio482732_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482732_playlist.json");
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.EvdaTro.NewWestlife.Audio482732.PlaylistManager.action.SAVE", null, this,
                Audio482732_PlaylistManager.class);
        intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482732_playlist.json");
        // Published before startService, because the manager saves whatever its current playlist
        // is when it handles the intent.
        Audio482732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when the service is playing and holds our playlist; otherwise play shows.
     * Example: isPlaying true for another playlist still shows play. Exactly one of the two
     * buttons ends up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If the service is playing this playlist, show pause instead of play
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL and any other
            // mode reset the shuffle icon and tint it secondary.
            switch (value) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView repeatIndicator = (ImageView) findViewById(com.EvdaTro.NewWestlife.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ALL_TRACKS and ONE_TRACK are tinted primary; ONE_TRACK also gets the repeat-one
            // icon. OFF and any other mode get the plain repeat icon in the secondary color.
            switch (value) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, com.EvdaTro.NewWestlife.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A single Toast is reused, so rapid mode taps replace its text instead of queueing several
     * toasts. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Creates blank Toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the value is saved in
     * onSaveInstanceState and compared against the "no track" string elsewhere.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.EvdaTro.NewWestlife.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Stops the paused blink and makes the time visible again. It does nothing before
     * currentTimeView has been looked up by setCurrentTimeText.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cached file name is treated as a filesystem path; the check needs the cache service and
     * a non-empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * With real metadata, the title becomes the item title, two line separators and the song title
     * (or the item title alone if the song title is empty). The stream block is five lines: online
     * or offline from serverStatus != 0, current and unique listeners, peak, maximum and bitrate.
     * Without metadata only the item title remains and the stream block is "".
     */
    private void fillTrackInfo(AudioItem item, LoadedTrack track) {
        if (track != null && track != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline + track.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = getString(track.serverStatus != 0 ? com.EvdaTro.NewWestlife.R.string.metadata_status_online : com.EvdaTro.NewWestlife.R.string.metadata_status_offline) + newline +
                    getString(com.EvdaTro.NewWestlife.R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline +
                    getString(com.EvdaTro.NewWestlife.R.string.metadata_peak_listeners, track.peakListeners) + newline +
                    getString(com.EvdaTro.NewWestlife.R.string.metadata_max_listeners, track.maxListeners) + newline +
                    getString(com.EvdaTro.NewWestlife.R.string.metadata_bitrate, track.bitrate);
        } else {
            // Use track name, clear extended data
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared, so those rows stay hidden in the info dialog;
        // the description always comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.EvdaTro.NewWestlife.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void blinkCurrentTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist
     * over to a newly loaded playlist, then hands it to the service.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly. When its
        // playlist is neither ours nor the new one, the method returns without touching the
        // service. When it is ours, only the playback state is copied, with no index transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // Mismatched playlists, don't do anything
                        return;
                    }
                    // Example: if the old index is -1 or its item is no longer what the service
                    // plays, the service's current item is searched in the new playlist, first as
                    // an item and then by uri. If it now sits at 5, index 5 is set; if it is not
                    // found, the new index is left as it was.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state so the saved playlist and the list show the same play
                // state as the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean logPlaybackRefresh() {
        return true;
    }

    private static boolean logSeekBarState() {
        return false;
    }

    private static boolean logNowPlayingText() {
        return true;
    }

    private static boolean refreshCacheState() {
        return false;
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and
     * the player. Can be cancelled when the screen leaves the foreground.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute. doInBackground reads playlist, cacheService and audioService
         * of this activity from the background thread.
         */
        Audio482732 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // The playlist and cache service checked here are read again from the activity inside
            // the loops.
            Playlist currentPlaylist = activity.playlist;
            boolean changeEvent = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // These two flags are read once per run and apply to every item.
                boolean allowCache = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, current is AudioItem.emptyItem(), so no
                    // item counts as current.
                    boolean showPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on our playlist, its current item is compared with each
                    // row; otherwise AudioItem.emptyItem() stands in as current.
                    AudioItem current = showPlaying ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    changeEvent = false;
                    // Stops between items as soon as the task is cancelled, so onStop does not
                    // have to wait for a long playlist.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A cached item whose file is gone, or whose storage is not
                                // available, loses its cached flag.
                                if (cacheItem.cached) {
                                    // Mark as not cached if the file is gone
                                    if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFileFlag(fromUri, false);
                                        changeEvent = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item without the flag gets the flag when its
                                    // file exists; otherwise it falls back to NONE. Either way the
                                    // list needs a redraw.
                                    if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFileFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changeEvent = true;
                                }
                                CacheItem.CacheState nextState = cacheItem.state;
                                // Queued downloads start only while downloads are allowed, and only
                                // for downloadable, non-live items. An item left PLAYING or STREAMING
                                // that is no longer current becomes STOPPED.
                                if (downloadAllowed && nextState == CacheItem.CacheState.QUEUED) {
                                    // Queued downloads start only while downloads are allowed, and
                                    // only for remote, non-live items.
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((nextState == CacheItem.CacheState.PLAYING || nextState == CacheItem.CacheState.STREAMING)
                                        && (!showPlaying || !isCurrent)) {
                                    // Not the current item of this playlist any more
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changeEvent = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while playing and PAUSED
                            // while paused. A stopped player leaves its state unchanged and does
                            // not count as a change.
                            if (showPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changeEvent = true;
                            }
                        }
                    }
                } else {
                    // No player: only the downloaded states can be checked
                    int count = activity.playlist.size();
                    // Without a player only the file checks run. A cached item with its file
                    // present, or an uncached item in any state other than DOWNLOADED, is skipped
                    // without counting as a change.
                    changeEvent = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFileFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFileFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changeEvent = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // The cache service is not bound yet
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any item changed.
            return Boolean.valueOf(changeEvent);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground and redraws the list only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

            // If an item changed, refresh the list
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

}
