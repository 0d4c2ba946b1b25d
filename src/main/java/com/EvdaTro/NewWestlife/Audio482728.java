/*
 * Shows a list of audio tracks with transport controls, and drives a bound AudioService for
 * playback and an AudioCacheService for downloads through intents and direct calls. In onCreate it
 * either builds a fixed playlist from resource arrays or asks Audio482728_PlaylistManager to load
 * or expand one. In the second case the list arrives later as a local broadcast, and
 * PlaylistManagerReceiver swaps it in and refreshes the rows. onStart binds both services and
 * registers three receivers; onStop unbinds the services and unregisters the receivers. Player
 * changes reach the screen through AudioServiceReceiver and a once-a-second progress runnable, and
 * the shuffle and repeat modes persist in SharedPreferences. Context menu actions set a track as a
 * ringtone, notification or alarm after a write-settings and storage permission chain, share track
 * text, open a metadata dialog filled by background tasks, and manage cached downloads.
 */
package com.EvdaTro.NewWestlife;

import android.Manifest;
import android.R;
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
 * The activity is its own listener for the transport buttons and for the adapter's row clicks and
 * context menus. That is why refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio482728 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  private static boolean dynamicColorsEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
  /**
   * Returned as the analytics activity type, and lowercased by getEventKey into the key
   * "audio_event".
   */
  private static String ANALYTICS_PREFIX = "Audio";
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * The list the adapter shows. onCreate builds it for a fixed list, and the manager's list
   * replaces it on PLAYLIST_LOADED or PLAYLIST_EXPANDED. When the player's own Playlist isSameAs
   * it on connect, that object replaces it, so later index changes are seen by both.
   */
  private Playlist playlist;
  /**
   * At most one sync task exists. startSyncTask starts one only while this is null, and only
   * onStop cancels and clears it, so after a task finishes no new one runs until the activity is
   * stopped and started again.
   */
  private PlaylistSyncTask syncTask;
  /**
   * True when the track resources must go through Audio482728_PlaylistManager, to be loaded or
   * expanded, instead of being built in place. It decides whether onRestart reloads and onStop
   * saves, and it survives recreation through saved state.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * The refresh menu item. It is null before the menu exists or when the menu dropped the item,
   * and startRefreshAnimation falls back to refreshPending while it is null.
   */
  private MenuItem refreshItem;
  /**
   * Remembers an animation request made before the refresh item existed. onCreateOptionsMenu
   * replays it, both animation methods clear it, and it is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh action; only expandable playlists set it.
   */
  private boolean needsRefresh;
  /**
   * True while the track-info dialog (id 2) should be visible. Its OK button or cancelling clears
   * it. It is saved so onCreate can pick a zero maximum age when it reloads the playlist.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it while the
   * dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for fresh
   * info.
   */
  int trackInfoScrollY;
  /**
   * These six strings fill the info dialog's sections, and a null or empty value hides its section
   * in onPrepareDialog. showTrackInfo fills the title, server text and description and empties
   * artist, album and year.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up. It is parcelled into saved
   * state, so after recreation the restored dialog's onPrepareDialog starts the fetch again.
   */
  AudioItem pendingItem;
  /**
   * The metadata fetch in flight. Cancelling progress dialog 3 or destroying the activity cancels
   * it, and showTrackInfo clears it once a result arrives.
   */
  MetadataTask metadataTask;
  /**
   * isNewMetadata compares this with a live stream's URI. When the two are equal, no stream
   * metadata is fetched and the dialog opens with LoadedTrack.empty(). The value travels through
   * saved state under "LastBad7Html".
   */
  volatile String lastMetadataHtml;
  /**
   * Stays -1 until onCreate fills it from ColorPrefs.getDefaultColor; the share fallbacks pass it
   * to ColorPrefs.getName.
   */
  private int stationId = -1;
  
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission,
   * with -1 for none. The type doubles as the permission request code, and both values are read
   * back in onRequestPermissionsResult and onActivityResult.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionValue = -1;
  private PlayerType playerType;
  /**
   * Set by playerConnection on connect and cleared in onDestroy. Every use checks it for null,
   * because the bind completes later than onStart.
   */
  private AudioService player;
  /**
   * Set by cacheConnection on connect. Code paths without it fall back to starting
   * AudioCacheService with an intent, except cancelling a download, which needs it.
   */
  private AudioCacheService cacheService;
  /**
   * A single Toast reused by showToast, so toggling a mode several times quickly replaces the
   * shown text instead of queueing one toast per tap.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Default tint 0xdfffffff is white at alpha 0xdf, which is 223 of 255, about 87 percent opaque.
   * applyThemeColors replaces it when the toolbar theme resolves. Primary tints the transport
   * icons and the texts, and marks an active shuffle or repeat mode.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat icons while their mode is off. It equals primaryColor unless
   * the toolbar theme yields a secondary color.
   */
  private int secondaryColor = 0xdfffffff;
  /**
   * playerBinding covers the gap between bindService and onServiceConnected, so onStart does not
   * bind a second time; onStop clears both flags.
   */
  private boolean playerBound;
  private boolean playerBinding;
  private boolean cacheBound;
  /**
   * Set to true here and not changed in this class; each one gates one context-menu entry and its
   * handler.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Non-null only between registration in onStart and unregistration in onStop.
   */
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Visibility the blinker applies on its next tick: true shows the label, false hides it.
   */
  private boolean blinkState;
  // Toggles the current-time label on and off while playback is paused
  private BlinkHandler timeBlinker = new BlinkHandler(new Runnable()
  {
    public final void run()
    {
      // setCurrentTimeText looks the label up lazily, so ticks before that lookup change nothing.
      if (Audio482728.this.currentTimeView != null)
      {
        if (Audio482728.this.blinkState) {
          Audio482728.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
          Audio482728.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio482728.this.blinkState = !Audio482728.this.blinkState;
      }
    }
  });
  /**
   * Created on the thread that constructs the activity, the main thread, so metadata callbacks can
   * post dialog work back onto it.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
   * and restored, and compared with the no_track string to decide whether new text may overwrite
   * it.
   */
  private String statusText;
  /**
   * Index requested by the launching intent's "AutoPlayTrack" extra, with -1 for none.
   * refreshPlaylistView or playerConnection consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Starts in STREAM mode with no bind in progress, so the first onStart binds both the player and
   * the cache service.
   */
  public Audio482728()
  {
    this.playerType = PlayerType.STREAM;
    this.playerBound = false;
    this.playerBinding = false;
    this.cacheBound = false;
    
    this.blinkState = false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * Names of the classes that count as parents of this activity, read from a string array
   * resource.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(
      com.EvdaTro.NewWestlife.R.array.activity_000_classes);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return ANALYTICS_PREFIX;
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.EvdaTro.NewWestlife.R.string.Audio482728_activity_title);
  }
  
  /**
   * Supplies audio_main, the layout whose views onCreate looks up; the controls arrive later
   * through the music_controls stub.
   */
  protected void setContentView()
  {
    setContentView(com.EvdaTro.NewWestlife.R.layout.audio_main);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Fetched before onStart, which registers three receivers on it. Every receiver here uses this
    // in-process LocalBroadcastManager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(com.EvdaTro.NewWestlife.R.string.Audio482728_activity_title);
    
    // The transport controls sit in a ViewStub. They are inflated before the buttons are looked
    // up, since findViewById cannot find them until then.
    ViewStub stub = (ViewStub)findViewById(com.EvdaTro.NewWestlife.R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(com.EvdaTro.NewWestlife.R.layout.music_controls);
      // With NO_ID the inflated controls keep the ids from their own layout.
      stub.setInflatedId(View.NO_ID);
      
      View audioControls = stub.inflate();
      // When inflation yields nothing, the stub is hidden so it takes no space.
      if (audioControls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are looked up once and kept; updatePlayButtons uses the same lazy
    // lookup when it toggles their visibility.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The layout must provide the recycler, since code below and in playTrackAt uses it without a
    // null check. setHasFixedSize(true) lets the RecyclerView skip resizing itself when adapter
    // contents change.
    this.recyclerView = ((RecyclerView)findViewById(com.EvdaTro.NewWestlife.R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    
    if (this.stationId == -1) {
      this.stationId = ColorPrefs.getDefaultColor(this);
    }
    // Becomes true when a track-info dialog was open, or an info fetch was in progress, before
    // recreation. It feeds the maximum age chosen for the playlist load below.
    boolean restoreTrackInfo = false;
    if (savedInstanceState != null)
    {
      // The keys read here match those written in onSaveInstanceState; renaming one side alone
      // loses that value on rotation.
      restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoreTrackInfo;
      this.lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoreTrackInfo = true;
      }
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A restored status or error line is shown right away instead of waiting for the player to
      // connect.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the manager is already loading or expanding, no second request is sent. This instance
    // waits for the manager's broadcast, which the receiver registered in onStart handles.
    if (!Audio482728_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Decided from the track types and files arrays. The expandable path hands the work to
      // Audio482728_PlaylistManager, and the other path builds the list right here.
      this.playlistExpandable = Playlist.isExpandable(this, com.EvdaTro.NewWestlife.R.array.Audio482728_track_types, com.EvdaTro.NewWestlife.R.array.Audio482728_track_files);
      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        
        // The maximum age is 0 when info was on screen or being fetched. Otherwise it is
        // 86,400,000 ms (24 × 60 × 60 × 1000), one day. It goes to the manager with the LOAD
        // request.
        long maxAge = this.showingTrackInfo ? 0L : 
          restoreTrackInfo ? 0L : 86400000L;
        loadPlaylist(maxAge);
      }
      else
      {
        // Fixed list: built synchronously from four parallel resource arrays (files, titles,
        // descriptions, types) and shown at once, so no manager broadcast is involved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio482728/playlist_914577_245788_482728";
        
        Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, com.EvdaTro.NewWestlife.R.array.Audio482728_track_files, com.EvdaTro.NewWestlife.R.array.Audio482728_track_titles, com.EvdaTro.NewWestlife.R.array.Audio482728_track_descriptions, com.EvdaTro.NewWestlife.R.array.Audio482728_track_types);
        
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The modes come from the persisted preferences, so the list starts in the mode the user
        // last picked.
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        // The class name is the playlist id. expandPlaylist uses the same id, so either path
        // yields a list tied to this activity.
        tracksBuilder.playlistId = getClass().getName();
        
        this.playlist = tracksBuilder.build();
        
        refreshPlaylistView();
      }
    }
    else
    {
      // On recreation these flags come from saved state instead; they are computed again only on a
      // fresh start.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, com.EvdaTro.NewWestlife.R.array.Audio482728_track_types, com.EvdaTro.NewWestlife.R.array.Audio482728_track_files);
        this.needsRefresh = this.playlistExpandable;
      }
      // The menu does not exist yet, so this only sets refreshPending, which onCreateOptionsMenu
      // turns into the running animation.
      if (Audio482728_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys change the music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // onDelayedAdLoad loads into this same container again.
    LinearLayout layout = (LinearLayout)findViewById(com.EvdaTro.NewWestlife.R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
    
    WindowManager windowManager = 
      (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 asks applyThemeColors to take its colors from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * Here -1 means take the primary color from the toolbar theme's text color; any other value is
   * used as given. When the theme attribute does not resolve, primary keeps its previous value,
   * starting at 0xdfffffff, and secondary equals primary. The transport icons and the texts get
   * primary, while shuffle and repeat get secondary. SRC_IN keeps each icon's shape and replaces
   * its color.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, com.EvdaTro.NewWestlife.R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = 
          ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // Secondary starts as primary so it still has a value when the theme lookup below fails.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, 
      com.EvdaTro.NewWestlife.R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(
        ThemeUtils.obtainStyle(this, themeId), this.primaryColor);
    }
    ImageView playIcon = 
      (ImageView)findViewById(com.EvdaTro.NewWestlife.R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = 
      (ImageView)findViewById(com.EvdaTro.NewWestlife.R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = 
      (TextView)findViewById(com.EvdaTro.NewWestlife.R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.primaryColor);
    }
    TextView currentText = 
      (TextView)findViewById(com.EvdaTro.NewWestlife.R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(this.primaryColor);
    }
    ImageView prevIcon = 
      (ImageView)findViewById(com.EvdaTro.NewWestlife.R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = 
      (ImageView)findViewById(com.EvdaTro.NewWestlife.R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = 
      (ImageView)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = 
      (ImageView)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = 
      (TextView)findViewById(com.EvdaTro.NewWestlife.R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * A primaryColor of -1 leaves the controls background as it is. The second argument goes on to
   * applyThemeColors as the color, where -1 again means use the theme.
   */
  protected void onToolbarSwatchReady(int primaryColor, int swatchId)
  {
    if (primaryColor != -1)
    {
      this.toolbarColor = primaryColor;
      LinearLayout controls = 
        (LinearLayout)findViewById(com.EvdaTro.NewWestlife.R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(swatchId);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  protected void onUserLeaveHint() {}
  
  private static String getEventKey()
  {
    // Example: the prefix "Audio" gives "audio_event".
    return ANALYTICS_PREFIX.toLowerCase() + "_event";
  }
  
  protected void onStart()
  {
    super.onStart();
    
    // Read on every start, so a preference change made elsewhere applies when the activity comes
    // back.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // playerBinding is set before bindService because onServiceConnected arrives later. Without
    // it, a second onStart in between would bind again.
    if ((!this.playerBound) && (!this.playerBinding))
    {
      this.playerBinding = true;
      Intent intent = new Intent(
        "com.EvdaTro.NewWestlife.audio.action.START");
      intent.setClass(this, AudioService.class);
      // Player type 0 here matches the 0 written to player.playerType everywhere in this class.
      intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service by the bind if it is not running.
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound becomes true only inside cacheConnection.onServiceConnected.
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      // One receiver covers the player's state, now-playing text, position, track and error
      // broadcasts. AudioServiceReceiver ignores them unless the player holds this activity's
      // playlist.
      IntentFilter filter = new IntentFilter(
        "com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED");
      filter.addAction("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED");
      filter.addAction("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED");
      filter.addAction("com.EvdaTro.NewWestlife.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      // Result broadcasts from SetRingtoneService, which setAsSound starts.
      IntentFilter filter = new IntentFilter(
        "com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      // Results of the manager's load, save and expand requests.
      IntentFilter filter = new IntentFilter(
        "com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Runs before the player is bound, so it normally shows the idle state; playerConnection calls
    // it again once the service is there.
    refreshPlaybackUi();
  }
  
  protected void onRestart()
  {
    super.onRestart();
    // Only a manager-backed list is refreshed here. An EXPANDED status triggers a new expansion, a
    // SAVED status reloads the saved file with a one-day maximum age, and other statuses do
    // nothing.
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio482728_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  protected void onPause()
  {
    super.onPause();
    
    // Saves the list scroll and the playback index on every pause, since an activity may be killed
    // once it is no longer in front.
    savePlaybackPosition();
    this.retainingConfig = false;
  }
  
  /**
   * Retries the ad in the same container onCreate used.
   */
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(
      com.EvdaTro.NewWestlife.R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
  }
  
  protected void onStop()
  {
    super.onStop();
    // The list is saved only when the manager is not already saving or expanding, so two writes to
    // the same JSON file are not requested at once.
    if ((this.playlistExpandable) && 
      (!Audio482728_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.syncTask != null)
    {
      // The task reads the player and the cache service, which are unbound below, so it is
      // cancelled first.
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // Unbinds a pending bind too; playerBinding is cleared, so the next onStart binds again.
    if ((this.playerBound) || (this.playerBinding))
    {
      unbindService(this.playerConnection);
      this.playerBound = false;
      this.playerBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    // Broadcasts sent while stopped are not received. The next onStart registers again, and
    // refreshPlaybackUi resyncs the controls.
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Clearing these cached views makes refreshPlaybackUi and setTrackTitle look them up afresh
    // after the next start.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  protected void onDestroy()
  {
    // Cancels any info fetch still running, since its callback posts dialog work through
    // showTrackInfo.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.player = null;
    
    super.onDestroy();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change in progress; onPause clears the flag again.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Written only when non-null, so otherwise onCreate reads null and does not restart the fetch.
    if (this.pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", this.lastMetadataHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", 
      this.showingTrackInfo);
    // The scroll is captured only while the dialog shows. Otherwise no key is written and onCreate
    // reads the default 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(com.EvdaTro.NewWestlife.R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", 
          this.trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", 
      this.trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", 
      this.trackArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", 
      this.trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", 
      this.trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", 
      this.refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", 
      this.needsRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", 
      this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Builds an empty list with the same path, modes and id as the fixed list and registers it as
   * the manager's current playlist. It then asks the manager to expand the four resource arrays
   * into it. SAVE_AFTER_EXPANDING asks for the result to be saved to the JSON file. The outcome
   * returns as PLAYLIST_EXPANDED or ERROR, whose handlers stop the animation started at the end.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(
      "com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.EXPAND");
    intent.setClass(getApplicationContext(), 
      Audio482728_PlaylistManager.class);
    
    Playlist expandList = null;
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio482728/playlist_914577_245788_482728";
    
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    expandList = builder.build();
    
    // The manager receives the list object through this static call rather than inside the intent.
    Audio482728_PlaylistManager.setCurrentPlaylist(expandList);
    
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID", com.EvdaTro.NewWestlife.R.array.Audio482728_track_files);
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID", com.EvdaTro.NewWestlife.R.array.Audio482728_track_titles);
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      com.EvdaTro.NewWestlife.R.array.Audio482728_track_descriptions);
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      com.EvdaTro.NewWestlife.R.array.Audio482728_track_types);
    
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482728_playlist.json");
    
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      true);
    
    startService(intent);
    
    startRefreshAnimation();
  }
  
  /**
   * The adapter is created once. Later calls only swap its playlist, so the RecyclerView keeps the
   * same adapter instance.
   */
  // Checks the playlist's cache records once both the playlist and the cache service are there
  private void startSyncTask()
  {
    // The task gets the activity through its field because it reads playlist, player and
    // cacheService from its background thread. Both refreshPlaylistView and the cache connection
    // call this, so whichever comes last starts the task.
    if ((this.playlist != null) && (this.cacheService != null) && (this.syncTask == null))
    {
      this.syncTask = new PlaylistSyncTask();
      this.syncTask.activity = this;
      this.syncTask.execute();
    }
  }
  
  private void refreshPlaylistView()
  {
    // Does nothing before onCreate has found the recycler.
    if (this.recyclerView == null) {
      return;
    }
    startSyncTask();
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
        this.playlist, com.EvdaTro.NewWestlife.R.layout.audio_list_row_audio482728);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences gives this activity's own preference file. savePlaybackPosition writes
    // "listIndex", so the list reopens at the last fully visible row, or at row 0 when nothing was
    // saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollPos = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(scrollPos);
      }
    }
    // Auto-play needs both the list and the bound player; without the player, playerConnection
    // handles the same request once it connects.
    if ((this.playlist != null) && (this.player != null))
    {
      // An explicit track starts only when the player is stopped, or paused on another playlist;
      // either way the request is consumed. Example: autoPlayTrack 3 while the player is paused on
      // this same list leaves playback alone and resets autoPlayTrack to -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean isCurrentPlaylist = 
          this.playlist.isSameAs(this.player.getPlaylist());
        if ((this.player.isStopped()) || (
          (this.player.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean isCurrentPlaylist = 
          this.playlist.isSameAs(this.player.getPlaylist());
        if ((this.player.isStopped()) || (
          (this.player.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  @Override
  public final void onPlaylistItemClick(int position)
  {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    
    getEventKey();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The list's current index is set first, so the adapter and later saves see the selection even
   * before a player is bound. The player then gets this list with resume off, plus a play action
   * carrying the index. If it is not bound, the same intent is used to bind, and
   * onServiceConnected refreshes the UI; otherwise refreshPlaybackUi runs at once.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = 
      (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? 
      (AudioItem)adapter.getItem(index) : 
      null;
    if ((item != null) && (this.player != null))
    {
      this.player.setPlaylist(this.playlist);
      this.player.playerType = 0;
      this.player.setResumeEnabled(false);
      
      Intent intent = new Intent(this.player.getPlayAction());
      intent.setClass(this, this.player.getClass());
      intent.putExtra(
        "com.EvdaTro.NewWestlife.extra.TRACK_INDEX", index);
      startService(intent);
      
      // A null titleView makes refreshPlaybackUi replace the title with the player's now-playing
      // text even when a status line is showing.
      this.titleView = null;
      if (!this.playerBound)
      {
        this.playerBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  private SharedPreferences getActivityPrefs()
  {
    // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
    // getPreferences, which holds the list scroll and the playback index.
    return getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the player, the list and the icon, then persists it. commit writes
   * synchronously, so the next getRepeatMode reads the new value. The menu passes null and changes
   * the mode silently, while the repeat button passes a message for a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
  {
    if (this.player != null) {
      this.player.setRepeatMode(repeat);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeat;
    }
    updateRepeatIcon(repeat);
    SharedPreferences prefs = getActivityPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Shuffling the activity's list reorders it at once. The player's list is shuffled separately
   * only when its order differs from the freshly shuffled list, so a player list already in that
   * order is not reshuffled into a second order.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist playerList = null;
    if (this.player != null) {
      playerList = this.player.getPlaylist();
    }
    if (playerList != null)
    {
      playerList.shuffleMode = shuffle;
      if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || 
        (!playerList.hasSameOrder(this.playlist)))) {
        playerList.shuffle();
      }
    }
    updateShuffleIcon(shuffle);
    SharedPreferences prefs = getActivityPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * The stored name is decoded with valueOf, which throws IllegalArgumentException for a name that
   * is not a constant. So whenever the preferences exist a mode is found, and the playlist, player
   * and OFF fallbacks apply only without them. Example: nothing stored gives the default name,
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getActivityPrefs();
    if (prefs != null)
    {
      String modeName = prefs.getString(
        "REPEAT_MODE", 
        Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeat == null) {
      if (this.playlist != null) {
        repeat = this.playlist.repeatMode;
      } else if (this.player != null) {
        repeat = this.player.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }
  
  /**
   * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getActivityPrefs();
    if (prefs != null)
    {
      String modeName = 
        prefs.getString(
        "PLAYLIST_MODE", 
        Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (shuffle == null) {
      if (this.playlist != null) {
        shuffle = this.playlist.shuffleMode;
      } else if (this.player != null) {
        shuffle = this.player.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible and the manager reports
   * -1. When a list exists it also stores the list's playback state name and current index.
   */
  private void savePlaybackPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * With showShareAction the share item is pinned to the toolbar with its icon; otherwise it is
   * removed. The refresh item stays only when needsRefresh. It is kept in refreshItem so the
   * animation methods can expand it, and a pending animation starts now that the item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.EvdaTro.NewWestlife.R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(com.EvdaTro.NewWestlife.R.id.share);
      if (shareItem != null)
      {
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.EvdaTro.NewWestlife.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(com.EvdaTro.NewWestlife.R.id.share);
    }
    if (this.needsRefresh)
    {
      this.refreshItem = menu.findItem(com.EvdaTro.NewWestlife.R.id.refresh);
      if (this.refreshPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(com.EvdaTro.NewWestlife.R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is shown, so the checked submenu items follow the stored modes even
    // after the transport buttons changed them. Example: a stored SHUFFLE checks shuffle_mode_on.
    // A repeat mode outside the three cases checks repeat_mode_off.
    MenuItem shuffleMode = menu.findItem(com.EvdaTro.NewWestlife.R.id.shuffle_mode);
    if (shuffleMode != null)
    {
      SubMenu shuffleMenu = shuffleMode.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        int selectId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? 
          com.EvdaTro.NewWestlife.R.id.shuffle_mode_off : 
          com.EvdaTro.NewWestlife.R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleMenu.findItem(selectId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(com.EvdaTro.NewWestlife.R.id.repeat_mode);
    if (repeatMode != null)
    {
      SubMenu repeatMenu = repeatMode.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeat = getRepeatMode();
        int selectId = 0;
        switch (repeat)
        {
        case OFF: 
          selectId = com.EvdaTro.NewWestlife.R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          selectId = com.EvdaTro.NewWestlife.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          selectId = com.EvdaTro.NewWestlife.R.id.repeat_mode_all;
          break;
        default: 
          selectId = com.EvdaTro.NewWestlife.R.id.repeat_mode_off;
        }
        MenuItem modeItem = repeatMenu.findItem(selectId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Cases that leave handled false fall through to super. The repeat items do so when there is
    // no playlist, and the shuffle items leave it false after changing the mode.
    boolean handled = false;
    
    switch (item.getItemId())
    {
    case com.EvdaTro.NewWestlife.R.id.goto_current_track: 
      Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.no_current_track, 
        Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The scroll and index are saved before the list is expanded again, so refreshPlaylistView can
    // return to the same row.
    case com.EvdaTro.NewWestlife.R.id.refresh: 
      savePlaybackPosition();
      expandPlaylist();
      
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case com.EvdaTro.NewWestlife.R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case com.EvdaTro.NewWestlife.R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case com.EvdaTro.NewWestlife.R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case com.EvdaTro.NewWestlife.R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case com.EvdaTro.NewWestlife.R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case com.EvdaTro.NewWestlife.R.id.share: 
      // The share text prefers the player: the listening_to string with the now-playing text,
      // unless that is the no_track text, followed by the URI of a URL item. Without a player
      // track it describes the list's current item. When nothing was produced it names the station
      // from ColorPrefs.
      String text = "";
      if ((this.player != null) && (this.player.hasTrack()))
      {
        String trackText = this.player.getNowPlayingText();
        if ((trackText != null) && (trackText.length() > 0) && 
          (!trackText.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track)))) {
          text = getString(com.EvdaTro.NewWestlife.R.string.listening_to, 
            trackText);
        }
        AudioItem currentChapter = this.player.getCurrentItem();
        if ((currentChapter != null) && (currentChapter.isUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentChapter.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = 
          getString(com.EvdaTro.NewWestlife.R.string.listening_to, 
          ColorPrefs.getName(this, this.stationId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
      handled = true;
      break;
    // Stop goes to the service as an action intent; the controls change only when the resulting
    // STATE_CHANGED broadcast arrives.
    case com.EvdaTro.NewWestlife.R.id.stop: 
      if (this.player != null)
      {
        Intent stopIntent = new Intent(this.player.getStopAction());
        stopIntent.setClass(this, this.player.getClass());
        startService(stopIntent);
      }
      handled = true;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  private boolean isPlayingCurrentPlaylist()
  {
    // True only when the player is bound and holds a list that isSameAs this activity's list. Most
    // playback UI updates and the service receiver depend on it.
    return (this.player != null) && 
      (this.playlist != null) && 
      (this.playlist.isSameAs(this.player.getPlaylist()));
  }
  
  /**
   * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
   * and its item id carries the row position; onContextItemSelected decodes both. An invalid
   * position adds nothing, and the ringtone entry needs voice telephony.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist != null) {
      if (this.playlist.isValidIndex(position))
      {
        AudioItem trackInfo = this.playlist.getItem(position);
        if (trackInfo != null)
        {
          menu.setHeaderTitle(trackInfo.title);
          menu.add(6, position, 0, com.EvdaTro.NewWestlife.R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(
            com.EvdaTro.NewWestlife.R.string.audio_context_menu_title);
        }
        if ((this.ringtoneAllowed) && 
          (hasVoiceTelephony())) {
          menu.add(1, position, 0, com.EvdaTro.NewWestlife.R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
          menu.add(2, position, 0, com.EvdaTro.NewWestlife.R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
          menu.add(3, position, 0, com.EvdaTro.NewWestlife.R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
          menu.add(4, position, 0, com.EvdaTro.NewWestlife.R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set by populateContextMenu. An id of -1 marks an item not
    // built that way, which super handles.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    boolean itemHandled = true;
    switch (item.getGroupId())
    {
    // Sound groups 1 to 3 need write-settings access first. With it they go on to the storage
    // permission step; without it the settings screen opens and onActivityResult resumes the
    // chain.
    case 1: 
      if (this.ringtoneAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2: 
      if (this.notificationAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3: 
      if (this.alarmAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    // Share builds its text with describeTrack and falls back to the station name when that text
    // is empty.
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem trackInfo = this.playlist.getItem(position);
          if (trackInfo != null)
          {
            String description = describeTrack(trackInfo);
            if (description.length() == 0) {
              description = 
                getString(com.EvdaTro.NewWestlife.R.string.listening_to, 
                ColorPrefs.getName(this, this.stationId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, 
              description);
          }
          else
          {
            Toast.makeText(this, 
              com.EvdaTro.NewWestlife.R.string.error_could_not_get_selected_item, 
              Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Stores the row as pendingItem and shows progress dialog 3. onPrepareDialog for id 3 starts
    // the fetch, and showTrackInfo replaces the progress dialog with the info dialog.
    case 6: 
      if (this.playlist != null)
      {
        AudioItem info = this.playlist.getItem(position);
        if (info != null)
        {
          info.trackType.isLiveStream();
          
          this.pendingItem = info;
          showDialog(3);
        }
      }
      break;
    // Downloads a remote, non-live track, through the bound cache service when present, or else by
    // starting AudioCacheService with a DOWNLOAD intent and autoplay off.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem info = this.playlist.getItem(position);
        if ((info != null) && 
          (info.isRemote()) && (!info.trackType.isLiveStream()))
        {
          if (this.cacheService != null) {
            this.cacheService.startDownload(info.uri);
          } else {
            Intent intent = new Intent(
              "com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD");
            intent.setClass(getApplicationContext(), 
              AudioCacheService.class);
            intent.putExtra(
              "com.EvdaTro.NewWestlife.extra.FROM_URI", info.uri);
            intent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    // Download, then play. A PLAY intent for AudioService carries the index, playlist id, manager
    // action prefix and title. It also carries a PendingIntent that asks the manager to load the
    // saved JSON playlist. The play intent, wrapped in its own PendingIntent, goes to the cache
    // service to fire after the download.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem info = this.playlist.getItem(position);
        if ((info != null) && 
          (info.isRemote()) && (!info.trackType.isLiveStream()))
        {
          // Each PendingIntent gets its own request code from RequestCodes.next(). Android matches
          // PendingIntents by request code and intent while ignoring extras, so a shared code with
          // flags 0 could return an earlier PendingIntent that still holds its old extras.
          int requestCode = 
            RequestCodes.next();
          Playlist list = this.playlist;
          String trackTitle = info.title;
          Intent playIntent = new Intent(
            "com.EvdaTro.NewWestlife.audio.action.PLAY");
          playIntent.setClass(this, AudioService.class);
          playIntent.putExtra(
            "com.EvdaTro.NewWestlife.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
          if (list != null) {
            playIntent.putExtra(
              "com.EvdaTro.NewWestlife.extra.PLAYLIST_ID", 
              list.id);
          }
          playIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYLIST_MANAGER_PREFIX", 
            Audio482728_PlaylistManager.getActionPrefix());
          if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            playIntent.putExtra("com.EvdaTro.NewWestlife.extra.TITLE", 
              trackTitle);
          }
          Intent loadIntent = 
            Audio482728_PlaylistManager.createLoadIntent(this, 
            "Audio482728_playlist.json");
          playIntent.putExtra(
            "com.EvdaTro.NewWestlife.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService(
            this, RequestCodes.next(), 
            loadIntent, 0));
          
          PendingIntent pendingPlayIntent = 
            PendingIntent.getService(this, requestCode, 
            playIntent, 0);
          if (pendingPlayIntent != null)
          {
            if (this.cacheService != null) {
              this.cacheService.downloadFile(info.uri, 
                false, true, pendingPlayIntent);
            } else {
              Intent intent = new Intent(
                "com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD");
              intent.setClass(getApplicationContext(), 
                AudioCacheService.class);
              intent.putExtra(
                "com.EvdaTro.NewWestlife.extra.FROM_URI", info.uri);
              intent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY", true);
              intent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT", 
                pendingPlayIntent);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, 
              com.EvdaTro.NewWestlife.R.string.error_unable_to_start_audio_service, 
              Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Cancelling a download needs the bound service; there is no intent fallback here.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem info = this.playlist.getItem(position);
        if (info != null) {
          this.cacheService.cancelDownload(info.uri);
        }
      }
      break;
    // Deletes the cached file through the service, or with a DELETE intent when the service is not
    // bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem info = this.playlist.getItem(position);
        if (info != null) {
          if (this.cacheService != null) {
            this.cacheService.deleteCached(info.uri);
          } else {
            Intent intent = 
              new Intent("com.EvdaTro.NewWestlife.AudioCache.action.DELETE");
            
            intent.setClass(getApplicationContext(), 
              AudioCacheService.class);
            intent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI", 
              info.uri);
            startService(intent);
          }
        }
      }
      break;
    // Groups 14 and 15 both start playback of the row.
    case 14: 
      playTrackAt(position);
      
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case 15: 
      playTrackAt(position);
      
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    // Pauses only when the row is the current track of the playlist the player holds; for other
    // rows nothing happens.
    case 16: 
      if ((this.player != null) && (this.playlist != null))
      {
        boolean doNext = false;
        boolean isCurrentPlaylist = 
          this.playlist.isSameAs(this.player.getPlaylist());
        if ((isCurrentPlaylist) && 
          (this.playlist.isCurrentIndex(position))) {
          doNext = true;
        }
        if (doNext)
        {
          this.player.playerType = 0;
          this.player.setResumeEnabled(false);
          Intent intent = new Intent(
            this.player.getPauseAction());
          intent.setClass(this, this.player.getClass());
          startService(intent);
        }
      }
      break;
    // Stops only when the row is the current track of the playlist the player holds; for other
    // rows nothing happens.
    case 17: 
      if ((this.player != null) && (this.playlist != null))
      {
        boolean doPrev = false;
        boolean isCurrentPlaylist = 
          this.playlist.isSameAs(this.player.getPlaylist());
        if ((isCurrentPlaylist) && 
          (this.playlist.isCurrentIndex(position))) {
          doPrev = true;
        }
        if (doPrev)
        {
          this.player.playerType = 0;
          this.player.setResumeEnabled(false);
          Intent intent = new Intent(
            this.player.getStopAction());
          intent.setClass(this, this.player.getClass());
          startService(intent);
        }
      }
      break;
    // Resets the row's saved progress to 0. For the playing track the player also seeks to 0; for
    // another row the cache service is required. Rows are redrawn only when something was reset.
    case 18: 
      if ((this.player != null) && (this.playlist != null))
      {
        boolean doReset = false;
        boolean isCurrentPlaylist = 
          this.playlist.isSameAs(this.player.getPlaylist());
        if ((isCurrentPlaylist) && 
          (this.playlist.isCurrentIndex(position)))
        {
          this.player.playerType = 0;
          this.player.setResumeEnabled(false);
          this.player.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
          }
          doReset = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
          doReset = true;
        }
        if (doReset)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    default: 
      itemHandled = super.onContextItemSelected(item);
    }
    return itemHandled;
  }
  
  /**
   * Stores the request, then either asks for storage permission or, when it is already granted,
   * sets the sound at once. The sound type serves as the permission request code, so
   * onRequestPermissionsResult can tell the three kinds apart. A rationale dialog comes first when
   * Android says one should be shown.
   */
  private void requestStoragePermission(int soundType, int position)
  {
    this.pendingPermissionType = soundType;
    this.pendingPermissionValue = position;
    // This branch runs while writing to storage is not yet allowed.
    if (ContextCompat.checkSelfPermission(this, 
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = 
          getString(com.EvdaTro.NewWestlife.R.string.file_save_permission_request);
        
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other button than BUTTON_POSITIVE, including BUTTON_NEGATIVE, drops the pending
            // request.
            case DialogInterface.BUTTON_POSITIVE: 
              // Uses the stored pending type as the request code; it stays set until a button is
              // pressed or the dialog is cancelled.
              ActivityCompat.requestPermissions(Audio482728.this, 
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                Audio482728.this.pendingPermissionType);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              Audio482728.this.pendingPermissionType = -1;
              Audio482728.this.pendingPermissionValue = -1;
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio482728.this.pendingPermissionType = -1;
            Audio482728.this.pendingPermissionValue = -1;
          }
        };
        showPermissionDialog(message, onClickListener, onCancel);
      }
      else
      {
        // No rationale is needed, so the system dialog is shown directly with the sound type as
        // request code.
        ActivityCompat.requestPermissions(this, 
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
          soundType);
      }
    }
    else
    {
      // Permission is already held, so the sound is set at once. Type 3 maps to TYPE_ALARM here,
      // as in onRequestPermissionsResult.
      switch (soundType)
      {
      case 1: 
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(position, RingtoneManager.TYPE_ALARM);
      }
      this.pendingPermissionType = -1;
      this.pendingPermissionValue = -1;
    }
  }
  
  /**
   * Both buttons share one listener that branches on the button pressed. Cancelling with back or
   * an outside touch runs onCancel instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this).setMessage(
      message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancel).create().show();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the sound type from requestStoragePermission. An empty grantResults, as
    // when the request is interrupted, counts as denied, and the pending request is cleared in
    // every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionValue = -1;
  }
  
  /**
   * Opens the system screen where the user lets this app modify system settings. The result
   * returns to onActivityResult with request code 50, and from there the storage step follows.
   */
  private void requestWriteSettingsPermission(int soundType, int position)
  {
    this.pendingPermissionType = soundType;
    this.pendingPermissionValue = position;
    
    String message = 
      getString(com.EvdaTro.NewWestlife.R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package: URI opens this app's own entry instead of the list of all apps.
          intent.setData(Uri.parse("package:com.EvdaTro.NewWestlife"));
          
          Audio482728.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          Audio482728.this.pendingPermissionType = -1;
          Audio482728.this.pendingPermissionValue = -1;
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Audio482728.this.pendingPermissionType = -1;
        Audio482728.this.pendingPermissionValue = -1;
      }
    };
    showPermissionDialog(message, onClickListener, onCancel);
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no separate write-settings grant, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * May be called from a metadata task's callback, so it clears the fetch state at once and posts
   * the dialog work to the main handler. With metadata, the song title follows the track title
   * after a blank line: "Station" and "Song" give "Station", an empty line, then "Song". A server
   * block lists status, listeners, peak, maximum and bitrate. Without metadata only the title and
   * description are shown.
   */
  private void showTrackInfo(final AudioItem item, final LoadedTrack info)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // Destroys the progress dialog instead of just dismissing it, so the next request builds
          // it anew and its prepare step runs again.
          Audio482728.this.removeDialog(3);
          
          if ((info != null) && (info != LoadedTrack.empty()))
          {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              Audio482728.this.trackTitle = 
                (item.title + sep + sep + info.getSongTitle());
            } else {
              Audio482728.this.trackTitle = item.title;
            }
            // A serverStatus of 0 reads as offline, and any other value as online.
            Audio482728.this.trackShoutcast = 
              (Audio482728.this.getString(info.serverStatus != 0 ? com.EvdaTro.NewWestlife.R.string.metadata_status_online : com.EvdaTro.NewWestlife.R.string.metadata_status_offline) + sep + 
              Audio482728.this.getString(com.EvdaTro.NewWestlife.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + 
              Audio482728.this.getString(com.EvdaTro.NewWestlife.R.string.metadata_peak_listeners, info.peakListeners) + sep + 
              Audio482728.this.getString(com.EvdaTro.NewWestlife.R.string.metadata_max_listeners, info.maxListeners) + sep + 
              Audio482728.this.getString(com.EvdaTro.NewWestlife.R.string.metadata_bitrate, info.bitrate));
          }
          else
          {
            Audio482728.this.trackTitle = item.title;
            Audio482728.this.trackShoutcast = "";
          }
          Audio482728.this.trackArtist = "";
          Audio482728.this.trackAlbum = "";
          Audio482728.this.trackYear = "";
          Audio482728.this.trackDescription = item.description;
          Audio482728.this.trackInfoScrollY = 0;
          
          // Set before showDialog so that onPrepareDialog fills the sections.
          Audio482728.this.showingTrackInfo = true;
          Audio482728.this.showDialog(2);
          
          Audio482728.this.isNewMetadata(item.uri);
        }
      });
    }
  }
  
  /**
   * Returns false for a null URI; otherwise true unless the URI equals lastMetadataHtml.
   */
  private boolean isNewMetadata(String urlStr)
  {
    boolean isNew = urlStr != null;
    if (isNew) {
      isNew = !urlStr.equals(this.lastMetadataHtml);
    }
    return isNew;
  }
  
  /**
   * Each dialog is created once per id and reused until removeDialog, and onPrepareDialog
   * refreshes it on every show. Id 3 is the indeterminate progress dialog shown while metadata
   * loads; id 2 is the track-info dialog.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(
        getString(com.EvdaTro.NewWestlife.R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling matters only while a fetch runs. The task is cancelled, the pending track
            // dropped, and the dialog removed so it is rebuilt next time.
            if (Audio482728.this.metadataTask != null)
            {
              Audio482728.this.metadataTask.cancel(true);
              Audio482728.this.metadataTask = null;
              
              Audio482728.this.pendingItem = null;
              
              Audio482728.this.removeDialog(3);
            }
          }
        });
      break;
    case 2: 
      // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
      // its scroll position.
      this.trackInfoView = LayoutInflater.from(this).inflate(
        com.EvdaTro.NewWestlife.R.layout.audio_track_info, null);
      
      dialog = new AlertDialog.Builder(this).setTitle(com.EvdaTro.NewWestlife.R.string.track_info_dialog_title).setView(
        this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int whichButton)
        {
          Audio482728.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Audio482728.this.showingTrackInfo = false;
        }
      }).create();
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section (artist, album, year, server, description) is shown only when its text is
      // non-empty. Heading, divider and text are hidden together with GONE.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        // Example: with only server text and a description set, the artist, album and year blocks
        // are gone, and the dialog shows the title, the server block and the description.
        View view = this.trackInfoView;
        
        TextView titleText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.title_text);
        if (titleText != null) {
          if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
            titleText.setText(this.trackTitle);
          } else {
            // An empty or null title shows track_has_no_title.
            titleText.setText(getString(com.EvdaTro.NewWestlife.R.string.track_has_no_title));
          }
        }
        View artistHeading = view.findViewById(com.EvdaTro.NewWestlife.R.id.artist_heading);
        View artistLine = view.findViewById(com.EvdaTro.NewWestlife.R.id.artist_line);
        TextView artistText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = view.findViewById(com.EvdaTro.NewWestlife.R.id.album_heading);
        View albumLine = view.findViewById(com.EvdaTro.NewWestlife.R.id.album_line);
        TextView albumText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = view.findViewById(com.EvdaTro.NewWestlife.R.id.year_heading);
        View yearLine = view.findViewById(com.EvdaTro.NewWestlife.R.id.year_line);
        TextView yearText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = view.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_heading);
        View shoutcastLine = view.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_line);
        TextView shoutcastText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = view.findViewById(com.EvdaTro.NewWestlife.R.id.description_heading);
        View descriptionLine = view.findViewById(com.EvdaTro.NewWestlife.R.id.description_line);
        TextView descriptionText = (TextView)view.findViewById(com.EvdaTro.NewWestlife.R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            final ScrollView scroll = (ScrollView)view.findViewById(com.EvdaTro.NewWestlife.R.id.scrollview);
            if (scroll != null) {
              // scrollTo is posted so it runs after the new text has been laid out. The saved
              // position is reapplied only here, when a description is shown.
              scroll.post(new Runnable()
              {
                public final void run()
                {
                  scroll.scrollTo(0, Audio482728.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
      }
    }
    else if (id == 3)
    {
      // Id 3 starts the fetch for pendingItem. Non-live tracks read their tags from an asset or a
      // file, and live streams query the stream unless its URI matches lastMetadataHtml.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (!item.trackType.isLiveStream())
        {
          this.pendingItem = item;
          
          MetadataTask.Callback callback = new MetadataTask.Callback()
          {
            public final void onMetadataLoaded(LoadedTrack result)
            {
              Audio482728.this.showTrackInfo(item, result);
            }
          };
          if (item.isAsset())
          {
            AssetMetadataTask assetTask = 
              new AssetMetadataTask(callback);
            this.metadataTask = assetTask;
            try
            {
              String path = item.uri;
              // Assets open relative to the playlist folder when one is set. Example: folder
              // "music" and URI "a.mp3" open "music/a.mp3".
              String folder = this.playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor fd = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[] { fd });
            }
            catch (IOException e)
            {
              // A missing asset still ends in the info dialog: showTrackInfo with null shows the
              // title and description.
              e.printStackTrace();
              
              this.metadataTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  public final void run()
                  {
                    Audio482728.this.showTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else
          {
            FileMetadataTask fileTask = 
              new FileMetadataTask(callback);
            this.metadataTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
        else
        {
          if (isNewMetadata(item.uri))
          {
            this.pendingItem = item;
            
            MetadataTask.Callback infoCallback = new MetadataTask.Callback()
            {
              public final void onMetadataLoaded(LoadedTrack result)
              {
                Audio482728.this.showTrackInfo(item, result);
              }
            };
            StreamMetadataTask loadTask = new StreamMetadataTask(
              infoCallback);
            this.metadataTask = loadTask;
            loadTask.execute(new String[] { item.uri });
          }
          else
          {
            // The URI matches the last one, so the dialog opens at once without server details.
            showTrackInfo(item, LoadedTrack.empty());
          }
        }
      }
      else if (this.handler != null) {
        // Nothing to load, as with a restored progress dialog that has no track. Removal is posted
        // so it happens after the show that triggered this prepare step.
        this.handler.post(new Runnable()
        {
          public final void run()
          {
            Audio482728.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen. If access was granted and a request is still pending,
    // the storage step follows; otherwise the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingPermissionValue != -1)) {
          requestStoragePermission(this.pendingPermissionType, this.pendingPermissionValue);
        }
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingPermissionValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean hasVoiceTelephony()
  {
    TelephonyManager telephonyManager = 
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
    // counts as none.
    return (telephonyManager == null) || 
      (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * soundType here is a RingtoneManager type, not the menu group. External storage must be
   * mounted, the row must exist and not be a live stream, and a ringtone needs voice telephony;
   * each failure shows a toast. The service's outcome comes back through SetRingtoneReceiver.
   */
  private void setAsSound(int position, int soundType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (this.playlist == null)
      {
        Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, 
          Toast.LENGTH_LONG).show();
        return;
      }
      AudioItem item = null;
      if (this.playlist.isValidIndex(position)) {
        item = this.playlist.getItem(position);
      }
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          Toast.makeText(this, 
            getString(com.EvdaTro.NewWestlife.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
            Toast.LENGTH_LONG).show();
          
          return;
        }
        if ((!hasVoiceTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, 
            com.EvdaTro.NewWestlife.R.string.unable_to_set_ringtone_on_wifi, 
            Toast.LENGTH_LONG).show();
          
          return;
        }
        // SetRingtoneService receives the item, the playlist's audio folder and the RingtoneManager
        // sound type. Its outcome is broadcast as RINGTONE_SET or ERROR.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(
          "com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_FOLDER", 
          this.playlist.folder);
        intent.putExtra(
          "com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_TYPE", 
          soundType);
        startService(intent);
        
        return;
      }
      Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      
      return;
    }
    String msgText = 
      getString(
      com.EvdaTro.NewWestlife.R.string.unable_to_set_no_external_storage, 
      getSoundTypeName(soundType));
    Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
  }
  
  /**
   * Gives the sound's label for the error toasts in setAsSound.
   */
  private String getSoundTypeName(int soundType)
  {
    String soundName = null;
    switch (soundType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      soundName = getString(com.EvdaTro.NewWestlife.R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      soundName = getString(com.EvdaTro.NewWestlife.R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      soundName = getString(com.EvdaTro.NewWestlife.R.string.alarm_sound);
      break;
    default: 
      // Only these three are valid. The context menu's 3 has to be mapped to TYPE_ALARM before
      // this is called.
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundName;
  }
  
  /**
   * Builds "Title (Album, Artist, Year)" from the parts that are present, adds the URI for URL
   * items, and wraps the result in the listening_to string. Example: title "Song", no album,
   * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title only the URI is used,
   * and a null item gives an empty description.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0))
      {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;
        boolean hasAlbum = 
          (trackAlbum != null) && (trackAlbum.length() > 0);
        boolean hasArtist = 
          (trackArtist != null) && (trackArtist.length() > 0);
        boolean hasYear = 
          (trackYear != null) && (trackYear.length() > 0);
        // The parentheses appear only when at least one of album, artist or year is present, and
        // commas go only between parts that exist.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          trackTitle = trackTitle + " (";
          if (hasAlbum)
          {
            trackTitle = trackTitle + trackAlbum;
            if (hasArtist) {
              trackTitle = trackTitle + ", " + trackArtist;
            }
            if (hasYear) {
              trackTitle = trackTitle + ", " + trackYear;
            }
          }
          else if (hasArtist)
          {
            trackTitle = trackTitle + trackArtist;
            if (hasYear) {
              trackTitle = trackTitle + ", " + trackYear;
            }
          }
          else if (hasYear)
          {
            trackTitle = trackTitle + trackYear;
          }
          trackTitle = trackTitle + ")";
        }
        if (item.isUrl())
        {
          if (trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }
          trackTitle = trackTitle + item.uri;
        }
        description = trackTitle;
      }
      else
      {
        String trackLocation = item.uri;
        if ((trackLocation != null) && (trackLocation.length() > 0)) {
          description = item.uri;
        }
      }
    }
    description = getString(com.EvdaTro.NewWestlife.R.string.listening_to, 
      description);
    
    return description;
  }
  
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    // Play hands the player this list and starts at its current index, or at 0 when there is no
    // list.
    int id = view.getId();
    if (id == com.EvdaTro.NewWestlife.R.id.play)
    {
      if (this.player != null)
      {
        this.player.setPlaylist(this.playlist);
        this.player.playerType = 0;
        
        Intent intent = new Intent(this.player.getPlayAction());
        intent.setClass(this, this.player.getClass());
        int currentIndex = this.playlist != null ? this.playlist
          .getCurrentIndex() : 0;
        intent.putExtra(
          "com.EvdaTro.NewWestlife.extra.TRACK_INDEX", currentIndex);
        intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
        
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == com.EvdaTro.NewWestlife.R.id.pause)
    {
      if (this.player != null)
      {
        Intent intent = new Intent(this.player.getPauseAction());
        intent.setClass(this, this.player.getClass());
        startService(intent);
      }
    }
    else if (id == com.EvdaTro.NewWestlife.R.id.stop)
    {
      if (this.player != null)
      {
        Intent intent = new Intent(this.player.getStopAction());
        intent.setClass(this, this.player.getClass());
        startService(intent);
      }
    }
    else
    {
      if (id == com.EvdaTro.NewWestlife.R.id.prev)
      {
        // Previous and next go to the service only while it plays this list. Otherwise they just
        // move the list's current index and redraw the rows, without starting playback.
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(this.player.getPreviousAction());
          intent.setClass(this, this.player.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
        }
      }
      else if (id == com.EvdaTro.NewWestlife.R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(this.player.getNextAction());
          intent.setClass(this, this.player.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, com.EvdaTro.NewWestlife.R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
        }
      }
      else if (id == com.EvdaTro.NewWestlife.R.id.indicator_shuffle)
      {
        // The shuffle button toggles between the two modes and shows a toast for the new one.
        Playlist.ShuffleMode shuffle = getShuffleMode();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
            getString(com.EvdaTro.NewWestlife.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
            getString(com.EvdaTro.NewWestlife.R.string.audio_shuffle_is_off));
        }
      }
      else if (id == com.EvdaTro.NewWestlife.R.id.indicator_repeat)
      {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
        // each step.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
            getString(com.EvdaTro.NewWestlife.R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
            getString(com.EvdaTro.NewWestlife.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, 
            getString(com.EvdaTro.NewWestlife.R.string.repeat_is_off));
        }
      }
    }
  }
  
  private void startRefreshAnimation()
  {
    // Expanding the refresh item's action view is the animation. Without the item, the request
    // waits in refreshPending.
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.refreshPending = false;
    }
    else
    {
      this.refreshPending = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    // Also clears any request that never got its menu item.
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshPending = false;
  }
  
  /**
   * Syncs the seek bar, times, title and buttons with the player. The seek bar is looked up on
   * every call, and without it nothing happens. When the player is unbound or holds another list,
   * the controls reset to an idle state with the no_track title.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(com.EvdaTro.NewWestlife.R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if ((this.player != null) && (isPlayingCurrentPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.player.hasTrack())
      {
        this.seekBar.setMax(this.player.getDuration());
        // The title is replaced only when the view was not yet looked up, no status is set, or the
        // status is the no_track text. So an error line from the service stays visible.
        if ((this.titleView == null) || (this.statusText == null) || 
          (this.statusText.equals(getString(com.EvdaTro.NewWestlife.R.string.no_track)))) {
          setTrackTitle(this.player.getNowPlayingText());
        }
        int position = this.player.getCurrentPosition();
        // -1 marks an unknown position or duration, shown as 0:00.
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          setCurrentTimeText(
            TimeFormatter.format(position));
        }
        else
        {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = this.player.getDuration();
        if (duration != -1) {
          setTotalTimeText(
            TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (this.player.isPlaying()) {
          // The updater is posted only while playing, and from then on it reschedules itself every
          // second.
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public final void onStopTrackingTouch(SeekBar seekBar) {}
        
        public final void onStartTrackingTouch(SeekBar seekBar) {}
        
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags seek, and only while the player holds this list; the time label
          // follows the drag either way.
          if ((fromUser) && (Audio482728.this.player != null))
          {
            if (Audio482728.this.isPlayingCurrentPlaylist()) {
              Audio482728.this.player.seekTo(progress);
            }
            Audio482728.this.setCurrentTimeText(
              TimeFormatter.format(progress));
          }
        }
      });
      updatePlayButtons(this.player.isPlaying());
    }
    else
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(com.EvdaTro.NewWestlife.R.string.no_track));
      resetTimeBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Asks the manager to load the saved JSON playlist. The answer comes back as PLAYLIST_LOADED, or
   * as PLAYLIST_NOT_LOADED, which the receiver answers with expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent(
      "com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.LOAD");
    intent.setClass(this, Audio482728_PlaylistManager.class);
    
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482728_playlist.json");
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      maxAgeMillis);
    startService(intent);
  }
  
  /**
   * The list goes to the manager through setCurrentPlaylist before the SAVE intent, since the
   * intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
      "com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.action.SAVE");
    intent.setClass(this, Audio482728_PlaylistManager.class);
    
    intent.putExtra(
      "com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME", "Audio482728_playlist.json");
    Audio482728_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  private void updatePlayButtons(boolean active)
  {
    int buttonState = 0;
    
    boolean isCurrentPlaylist = 
      isPlayingCurrentPlaylist();
    // Pause replaces play only when playback is active and the player holds this playlist. Exactly
    // one of the two buttons is visible.
    buttonState = (active) && (isCurrentPlaylist) ? 1 : 0;
    // A broadcast may reach this before onCreate's lookup kept the buttons, so they are looked up
    // here as well.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.play));
    }
    if (this.playButton != null) {
      if (buttonState != 0) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.EvdaTro.NewWestlife.R.id.pause));
    }
    if (this.pauseButton != null) {
      if (buttonState != 0) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes reset the plain shuffle drawable in the secondary color. SHUFFLE
   * keeps the drawable and only takes the primary color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
  {
    ImageButton shuffleIcon = 
      (ImageButton)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (shuffle)
      {
      case SEQUENTIAL: 
        shuffleIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_shuffle_black_24dp));

        shuffleIcon.setColorFilter(this.secondaryColor, 
          PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleIcon.setColorFilter(this.primaryColor, 
          PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_shuffle_black_24dp));
        
        shuffleIcon.setColorFilter(this.secondaryColor, 
          PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
   * color. OFF and unknown modes use the plain drawable in the secondary color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat)
  {
    ImageView repeatIcon = 
      (ImageView)findViewById(
      com.EvdaTro.NewWestlife.R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeat)
      {
      case ONE_TRACK: 
        repeatIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_one_black_24dp));
        
        repeatIcon.setColorFilter(this.primaryColor, 
          PorterDuff.Mode.SRC_IN);
        
        break;
      case ALL_TRACKS: 
        repeatIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
        
        repeatIcon.setColorFilter(
          ThemeUtils.getAttributeColor(this, 
          com.EvdaTro.NewWestlife.R.attr.colorPrimary));
        
        repeatIcon.setColorFilter(this.primaryColor, 
          PorterDuff.Mode.SRC_IN);
        
        break;
      case OFF: 
        repeatIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
        
        repeatIcon.setColorFilter(this.secondaryColor, 
          PorterDuff.Mode.SRC_IN);
        
        break;
      default: 
        repeatIcon.setImageDrawable(
          getResources().getDrawable(com.EvdaTro.NewWestlife.R.drawable.ic_repeat_black_24dp));
        
        repeatIcon.setColorFilter(this.secondaryColor, 
          PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void setTotalTimeText(String memored)
  {
    // The view is found once and cached; unlike titleView, onStop does not clear this cache.
    if (this.totalTimeView == null) {
      this.totalTimeView = 
        ((TextView)findViewById(com.EvdaTro.NewWestlife.R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(memored);
    }
  }
  
  private void setCurrentTimeText(String memored)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = 
        ((TextView)findViewById(com.EvdaTro.NewWestlife.R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(memored);
    }
  }
  
  private void setTrackTitle(String memored)
  {
    // statusText is set before the view lookup, so the text survives in saved state even without a
    // title view.
    this.statusText = memored;
    if (this.titleView == null) {
      this.titleView = 
        ((TextView)findViewById(com.EvdaTro.NewWestlife.R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(memored);
    }
  }
  
  private void resetTimeBlink()
  {
    if ((this.timeBlinker != null) && (this.currentTimeView != null))
    {
      // The label is forced visible, so stopping the blinker never leaves it hidden mid-blink.
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  // Hands the given playlist to the player, keeping the player's current track selected in it
  private void syncPlayerPlaylist(Playlist newList)
  {
    // If the player's list is a different object from this.playlist, the new list is handed over
    // only when it isSameAs that list. It then takes the player's current track. The player's
    // index is kept while it still points at the player's current item; otherwise the item is
    // searched in the new list by equality, then by URI. Example: a playing track moved from index
    // 4 to 5 is found at 5. The player's state is copied across last.
    if ((this.player != null) && (newList != null))
    {
      Playlist playerList = this.player.getPlaylist();
      if (playerList != null)
      {
        Playlist.ensureLoaded();
        if (!playerList.isSameObject(this.playlist))
        {
          if (!playerList.isSameAs(newList)) {
            return;
          }
          int currentIndex = playerList.getCurrentIndex();
          // -1 or a mismatch means the player's list no longer points at the item that is really
          // playing, so the index is searched for instead.
          if ((currentIndex == -1) || 
            (!AudioItem.areSame(
            playerList.getItem(currentIndex), this.player.getCurrentItem())))
          {
            AudioItem currentItem = this.player.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newList.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newList.indexOfUri(
                  currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index as it was.
          if (newList.isValidIndex(currentIndex)) {
            newList.setCurrentIndex(currentIndex);
          }
        }
        newList.playbackState = this.player.getState();
      }
      this.player.setPlaylist(newList);
      this.player.playerType = 0;
    }
  }
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * On connect the activity takes the service object, syncs the controls, and starts the blinker
   * if the player is paused on this list. A non-empty player list that isSameAs this one replaces
   * this.playlist, so activity and player share one object. An empty or missing player list
   * receives this activity's list instead. Any pending auto-play then starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      Audio482728.this.player = ((AudioService)binder.serviceRef.get());
      Audio482728.this.playerBound = true;
      
      Audio482728.this.refreshPlaybackUi();
      if ((Audio482728.this.player != null) && 
        (Audio482728.this.isPlayingCurrentPlaylist()) && 
        (Audio482728.this.player.getState() == AudioService.PlaybackState.Paused) && 
        (Audio482728.this.timeBlinker != null)) {
        Audio482728.this.timeBlinker.start();
      }
      if ((Audio482728.this.playlist != null) && (Audio482728.this.player != null))
      {
        Playlist playerList = Audio482728.this.player.getPlaylist();
        if ((playerList != null) && (playerList.size() != 0))
        {
          // A non-empty player list that differs from this one is left alone, so another list
          // keeps playing.
          if (Audio482728.this.playlist.isSameAs(playerList))
          {
            Audio482728.this.playlist = playerList;
            Audio482728.this.player.playerType = 0;
            Audio482728.this.player.setResumeEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio482728.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playerList);
            }
          }
        }
        else
        {
          Audio482728.this.player.setPlaylist(Audio482728.this.playlist);
          Audio482728.this.player.playerType = 0;
          Audio482728.this.player.setResumeEnabled(false);
        }
        // An explicit AutoPlayTrack wins over the generic request to start row 0.
        if (Audio482728.this.autoPlayTrack >= 0)
        {
          Audio482728.this.playTrackAt(Audio482728.this.autoPlayTrack);
          Audio482728.this.autoPlayTrack = -1;
          Audio482728.this.autoPlayPending = false;
        }
        else if (Audio482728.this.autoPlayPending)
        {
          Audio482728.this.playTrackAt(0);
          Audio482728.this.autoPlayPending = false;
        }
      }
      // Icons are refreshed last, from the stored modes.
      Audio482728.this.updateShuffleIcon(Audio482728.this.getShuffleMode());
      Audio482728.this.updateRepeatIcon(Audio482728.this.getRepeatMode());
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; the player reference stays until onDestroy.
      Audio482728.this.playerBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Points the cache at the shared audio_cache.dat file and merges this activity's
    // Audio482728_cache.dat into it. It then starts the sync task, now that the cache service
    // exists.
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      Audio482728.this.cacheService = ((AudioCacheService)binder.serviceRef.get());
      Audio482728.this.cacheBound = true;
      
      Audio482728.this.cacheService.switchToFile("audio_cache.dat");
      Audio482728.this.cacheService.loadAndMerge("Audio482728_cache.dat");
      Audio482728.this.startSyncTask();
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio482728.this.cacheBound = false;
      
      Audio482728.this.pendingLoader = null;
    }
  };
  // Updates the seek bar and elapsed time every second while playing
  private Runnable progressUpdater = new Runnable()
  {
    // A null seek bar, as after onStop, ends the chain, and so does a player that is no longer
    // playing.
    public final void run()
    {
      if (Audio482728.this.player != null)
      {
        if (Audio482728.this.seekBar != null)
        {
          int position = Audio482728.this.player.getCurrentPosition();
          if (position != -1)
          {
            Audio482728.this.seekBar.setProgress(position);
            Audio482728.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio482728.this.seekBar.setProgress(position);
            Audio482728.this.setCurrentTimeText("0:00");
          }
          if (Audio482728.this.player.isPlaying()) {
            Audio482728.this.seekBar.postDelayed(Audio482728.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private LocalBroadcastManager broadcastManager;
  private CacheLoader pendingLoader;
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.EvdaTro.NewWestlife.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    /**
     * Handles the manager's results. A loaded or expanded list replaces this.playlist, takes the
     * stored modes and goes to the player, and a missing saved list triggers expansion. Saves are
     * ignored, and an expansion error stops the refresh animation.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Checked before the swap. It is true when the player is bound and has either no list or
        // the old list, and then the new list replaces the player's list below.
        boolean wasPlaying = 
          (Audio482728.this.player != null) && 
          ((Audio482728.this.player.getPlaylist() == null) || 
          (Audio482728.this.player.getPlaylist()
          .isSameAs(Audio482728.this.playlist)));
        
        Playlist.RepeatMode repeat = Audio482728.this.getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio482728.this.getShuffleMode();
        Playlist loadedList = 
          Audio482728_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null)
        {
          Audio482728.this.playlist = loadedList;
          // The stored modes override whatever modes the loaded list carried.
          Audio482728.this.playlist.repeatMode = repeat;
          Audio482728.this.playlist.shuffleMode = shuffle;
          Audio482728.this.syncPlayerPlaylist(Audio482728.this.playlist);
          Audio482728.this.refreshPlaylistView();
          Audio482728.this.updateShuffleIcon(
            Audio482728.this.getShuffleMode());
          Audio482728.this.updateRepeatIcon(Audio482728.this.getRepeatMode());
          
          // Asks the manager to write the loaded list back to the JSON file.
          Audio482728.this.savePlaylist();
          if (wasPlaying)
          {
            Audio482728.this.player.setPlaylist(Audio482728.this.playlist);
            Audio482728.this.player.playerType = 0;
          }
          Audio482728.this.refreshPlaybackUi();
          if ((Audio482728.this.player != null) && 
            (Audio482728.this.isPlayingCurrentPlaylist()) && 
            (Audio482728.this.player.getState() == AudioService.PlaybackState.Paused) && 
            (Audio482728.this.timeBlinker != null)) {
            Audio482728.this.timeBlinker.start();
          }
        }
      }
      else if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list, so the list is built from the resource arrays instead.
        Audio482728.this.expandPlaylist();
      }
      else if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaying = 
          (Audio482728.this.player != null) && 
          ((Audio482728.this.player.getPlaylist() == null) || 
          (Audio482728.this.player.getPlaylist()
          .isSameAs(Audio482728.this.playlist)));
        
        Playlist.RepeatMode repeat = Audio482728.this.getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio482728.this.getShuffleMode();
        Playlist newList = 
          Audio482728_PlaylistManager.getCurrentPlaylist();
        if (newList != null)
        {
          Audio482728.this.playlist = newList;
          Audio482728.this.playlist.repeatMode = repeat;
          Audio482728.this.playlist.shuffleMode = shuffle;
          Audio482728.this.syncPlayerPlaylist(Audio482728.this.playlist);
          Audio482728.this.refreshPlaylistView();
          Audio482728.this.updateShuffleIcon(
            Audio482728.this.getShuffleMode());
          Audio482728.this.updateRepeatIcon(Audio482728.this.getRepeatMode());
          if (wasPlaying)
          {
            Audio482728.this.player.setPlaylist(Audio482728.this.playlist);
            Audio482728.this.player.playerType = 0;
          }
        }
        // Stopped even when no list came back.
        Audio482728.this.stopRefreshAnimation();
      }
      else if (!"com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.EvdaTro.NewWestlife.Audio482728.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = 
            intent.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS");
          if (statusName != null)
          {
            // The status name is decoded with valueOf. Only ERROR_EXPANDING leads to a change,
            // stopping the animation.
            PlaylistStatus status = 
              PlaylistStatus.valueOf(statusName);
            switch (status)
            {
            case ERROR_EXPANDING: 
              Audio482728.this.stopRefreshAnimation();
              break;
            case ERROR_LOADING: 
              break;
            case ERROR_SAVING: 
              break;
            }
          }
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    /**
     * Every player broadcast is ignored unless the player holds this activity's list, so another
     * list playing does not drive these controls.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio482728.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent
          .getStringExtra("com.EvdaTro.NewWestlife.extra.STATE");
        
        intent.getIntExtra(
          "com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 
          0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        // Playing refreshes everything, and Stopped zeroes the bar and clears a real title. Paused
        // starts the blinking time, and Preparing shows the upcoming title with the pause button.
        // The rows are redrawn after any state.
        switch (state)
        {
        case Playing: 
          Audio482728.this.refreshPlaybackUi();
          
          Audio482728.this.updatePlayButtons(true);
          
          Audio482728.this.resetTimeBlink();
          
          break;
        case Stopped: 
          if (Audio482728.this.seekBar == null) {
            Audio482728.this.seekBar = 
              ((SeekBar)Audio482728.this.findViewById(com.EvdaTro.NewWestlife.R.id.seekbar));
          }
          if (Audio482728.this.seekBar != null) {
            Audio482728.this.seekBar.setProgress(0);
          }
          Audio482728.this.setCurrentTimeText("0:00");
          Audio482728.this.updatePlayButtons(false);
          Audio482728.this.resetTimeBlink();
          if ((Audio482728.this.statusText != null) && 
            (!Audio482728.this.statusText.equals(Audio482728.this
            .getString(com.EvdaTro.NewWestlife.R.string.no_track)))) {
            // The no_track text is left alone; any other title is blanked.
            Audio482728.this.setTrackTitle("");
          }
          break;
        case Paused: 
          Audio482728.this.updatePlayButtons(false);
          if (Audio482728.this.timeBlinker != null) {
            Audio482728.this.timeBlinker.start();
          }
          break;
        case Preparing: 
          if (Audio482728.this.player != null) {
            Audio482728.this.setTrackTitle(Audio482728.this.player
              .getNowPlayingText());
          }
          Audio482728.this.updatePlayButtons(true);
          
          Audio482728.this.resetTimeBlink();
          if (Audio482728.this.seekBar != null) {
            Audio482728.this.seekBar.setProgress(0);
          }
          Audio482728.this.setCurrentTimeText("0:00");
        }
        RecyclerView.Adapter adapter = Audio482728.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio482728.this.seekBar != null)
        {
          // SEEK_POSITION falls back to 0 when the extra is missing.
          int position = intent
            .getIntExtra(
            "com.EvdaTro.NewWestlife.extra.SEEK_POSITION", 0);
          
          Audio482728.this.seekBar.setProgress(position);
          Audio482728.this.setCurrentTimeText(
            TimeFormatter.format(position));
        }
      }
      else if ("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent
          .getStringExtra("com.EvdaTro.NewWestlife.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text that arrives while the player is stopped is
        // blanked when a real title is showing.
        if ((text == null) || (text.length() == 0))
        {
          text = Audio482728.this.getString(com.EvdaTro.NewWestlife.R.string.no_track);
        }
        else if ((Audio482728.this.player != null) && 
          (Audio482728.this.player.getState() == AudioService.PlaybackState.Stopped) && 
          (Audio482728.this.statusText != null) && 
          (!Audio482728.this.statusText.equals(Audio482728.this
          .getString(com.EvdaTro.NewWestlife.R.string.no_track)))) {
          text = "";
        }
        Audio482728.this.setTrackTitle(text);
      }
      else if ((!"com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED".equals(action)) && 
        ("com.EvdaTro.NewWestlife.broadcast.ERROR".equals(action)))
      {
        // TRACK_CHANGED is ignored. An ERROR message replaces the title, and refreshPlaybackUi
        // keeps it until the status changes.
        String msg = intent
          .getStringExtra("com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE");
        if (msg != null) {
          Audio482728.this.setTrackTitle(msg);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reconciles the cache record of every row with the files and the player, off the main thread. A
   * cached flag is cleared when the file is gone or storage is unavailable, and a DOWNLOADED
   * record becomes cached when its file exists or NONE when it does not. With a player, QUEUED
   * downloads start when downloads are allowed, stale PLAYING or STREAMING marks become STOPPED,
   * and the current track is marked STREAMING, PLAYING or PAUSED. It returns whether anything
   * changed.
   */
  final class PlaylistSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    Audio482728 activity;
    
    PlaylistSyncTask() {}
    
    protected final Boolean doInBackground(Object... params)
    {
      boolean playlistChanged = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // Without available storage every file check below fails, so every cached flag gets
        // cleared.
        boolean connected = NetworkUtils.isStorageAvailable();
        boolean okForDownload = NetworkUtils.isDownloadAllowed();
        if (this.activity.player != null)
        {
          boolean isCurrentPlaylist = 
            this.activity.playlist.isSameAs(this.activity.player.getPlaylist());
          // When the player holds another list, the rows are compared against
          // AudioItem.emptyItem(), and the current-track steps below also require
          // isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? 
            this.activity.player.getCurrentItem() : 
            AudioItem.emptyItem();
          
          int count = this.activity.playlist.size();
          // The loop stops early once the task is cancelled, as happens in onStop.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  boolean exists = 
                    (connected) && 
                    (this.activity.cacheService != null) && 
                    (cacheItem.fileName != null) && 
                    (cacheItem.fileName.length() > 0) && 
                    (new File(
                    this.activity.cacheService
                    .getFilePath(uri)).exists());
                  if (!exists)
                  {
                    this.activity.cacheService.setFileFlag(uri, false);
                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean exists = 
                    (connected) && 
                    (this.activity.cacheService != null) && 
                    (cacheItem.fileName != null) && 
                    (cacheItem.fileName.length() > 0) && 
                    (new File(
                    this.activity.cacheService
                    .getFilePath(uri)).exists());
                  if (exists) {
                    this.activity.cacheService.setFileFlag(uri, true);
                  } else {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((okForDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) && 
                    (!item.trackType.isLiveStream())) {
                    this.activity.cacheService
                      .startDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || 
                  (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || 
                  (!isCurrentItem)))
                {
                  // A PLAYING or STREAMING mark on any row other than the player's current track
                  // becomes STOPPED.
                  this.activity.cacheService
                    .setState(uri, CacheItem.CacheState.STOPPED);
                  playlistChanged = true;
                }
              }
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                if (this.activity.player.isPlaying())
                {
                  if (this.activity.player.isStreaming()) {
                    this.activity.cacheService.setState(uri, 
                      CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setState(uri, 
                      CacheItem.CacheState.PLAYING);
                  }
                  playlistChanged = true;
                }
                else if (this.activity.player.isPaused())
                {
                  this.activity.cacheService.setState(uri, 
                    CacheItem.CacheState.PAUSED);
                  
                  playlistChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player only the file checks run; download and play states are left as they
          // are.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  boolean exists = 
                    (connected) && 
                    (this.activity.cacheService != null) && 
                    (cacheItem.fileName != null) && 
                    (cacheItem.fileName.length() > 0) && 
                    (new File(
                    this.activity.cacheService
                    .getFilePath(uri)).exists());
                  if (!exists)
                  {
                    this.activity.cacheService.setFileFlag(uri, false);
                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean exists = 
                    (connected) && 
                    (this.activity.cacheService != null) && 
                    (cacheItem.fileName != null) && 
                    (cacheItem.fileName.length() > 0) && 
                    (new File(
                    this.activity.cacheService
                    .getFilePath(uri)).exists());
                  if (exists) {
                    this.activity.cacheService.setFileFlag(uri, true);
                  } else {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return Boolean.valueOf(playlistChanged);
    }
    
    protected final void onPostExecute(Boolean result)
    {
      // Runs on the main thread, and redraws the rows only when the task was not cancelled and
      // something changed.
      if ((!isCancelled()) && (result.booleanValue()) && 
        (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    protected final void onCancelled() {}
  }
}
