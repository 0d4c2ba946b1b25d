/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks which
 * tracks have local copies. onStart binds both services and registers three local broadcast
 * receivers; onStop saves, cancels the cache sync and undoes all of that, so every use of
 * audioService or cacheService must allow for null. Loading, saving and expanding the playlist go
 * to Audio482735_PlaylistManager as service intents, and the results come back as PLAYLIST_*
 * broadcasts that replace the shared playlist field and push it to the service. Repeat and shuffle
 * modes live in shared preferences and are mirrored onto both the local playlist and the service's
 * playlist.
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
 * Playlist screen activity. It receives clicks from the transport buttons (play, pause, prev,
 * next, shuffle, repeat), and row taps and context menu requests from PlaylistAdapter, which is
 * given this activity as both listeners.
 */
public class Audio482735 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentActivityChecker themeHelper = new AndromoActivity.ParentActivityChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 means not resolved yet; onCreate fills it from ColorPrefs.getDefaultColor, and the share
	 * actions use ColorPrefs.getName of it as fallback text when no track can be described.
	 */
	int accentColor = -1;
	private int swatchColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private Toast toast = null;
	private SeekBar seekBar;
	/**
	 * Tint for the control icons and time texts until applyToolbarColors replaces it with the
	 * toolbar theme's text color or with a swatch color.
	 */
	private int tintColor = -536870913;
	/**
	 * Weaker variant of tintColor, derived in applyToolbarColors; used for the shuffle and repeat
	 * indicators while their mode is off.
	 */
	private int dimmedTintColor = -536870913;
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) should be on screen. It is saved in the bundle, read
	 * back in onCreate, set by showTrackInfo and cleared by the dialog's OK button or by cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text. onSaveInstanceState reads it from the live ScrollView,
	 * and onPrepareDialog scrolls back to it; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched behind the progress dialog (id 3). It is parcelled into
	 * the bundle, so onCreate can tell a fetch was running and avoid the 24 hour playlist cache
	 * age in that case.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled and cleared in onDestroy and when the progress dialog
	 * is cancelled; showTrackInfo clears it once a result arrives.
	 */
	MetadataTask loadTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. Opening track info for it again
	 * skips the network fetch. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need remote expansion according to Playlist.isExpandable. It
	 * selects loading through the playlist manager instead of building the playlist from
	 * resources, and it enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Playlist shown in the list. The manager broadcasts replace it, and onServiceConnected swaps
	 * it for the service's own instance when both have the same identity.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set when onServiceConnected runs; cleared by onStop and onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Also set by playTrack when it binds right after starting the service.
	 */
	private boolean bindingPending = false;
	/**
	 * These four flags decide which context menu entries populateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share item and pins it to the bar, or
	 * removes it.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Set when the framework asks for a non-configuration instance (a configuration change in
	 * progress); cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Visibility the blinker's next tick applies to the current time text; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cleared in onCreate. When true, onServiceConnected or refreshPlaylistView plays track 0 once
	 * both the service and the playlist are available.
	 */
	private boolean playOnLoad;
	/**
	 * Whether the refresh item stays in the options menu. It is true for expandable playlists and
	 * is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Refresh menu item, kept so showRefreshAction and hideRefreshAction can expand or collapse
	 * its action view. It is null before the menu exists and when refresh was removed from the
	 * menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress that came before the menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Track position waiting for a permission before it can become a ringtone, notification or
	 * alarm sound; -1 means nothing is waiting.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Context menu group of the waiting sound request: 1 ringtone, 2 notification, 3 alarm, or -1
	 * for none. It also serves as the storage permission request code.
	 */
	private int ringtoneType = -1;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so posted
	 * runnables may touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is played once
	 * when the service and the playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced in onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// toggles the current time text on and off while playback is paused
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flip for the next tick, so the text alternates between visible and invisible
				// while the blinker runs.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service for the playback position and mirrors it in the seek bar and the current
	 * time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				// -1 means the service has no position, so the text shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				// Reposts itself after 1000 ms only while playing, so the polling loop ends by
				// itself after pause or stop; refreshPlayback starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reacts to results from Audio482735_PlaylistManager. On load or expansion it adopts the
	 * manager's current playlist and shows it; on failure to expand it ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist field is replaced, because afterwards the
				// comparison would be against the new list. The service takes the new list only if
				// it has none or is playing the old one, so a list from another screen keeps
				// playing.
				boolean playLoadedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				// Read from preferences before the swap, so the loaded list keeps the user's
				// current modes instead of whatever modes were stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio482735_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded list back through the manager, which also
					// registers it as the manager's current playlist.
					savePlaylist();
					if (playLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayback();
					// A paused session of this list needs the time text blinking again after the
					// views were refreshed.
					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// if playlist was never saved or saved playlist expired, expand now
				expandPlaylist();
			} else if ("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded list, without an explicit save: expandPlaylist
				// asks the manager to save after expanding.
				boolean playLoadedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio482735_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Ends the refresh progress whether or not a new list arrived.
				hideRefreshAction();
			} else if ("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must hold the name of a PlaylistStatus constant; Enum.valueOf
				// throws for a name that is not one. Only an expansion error changes the UI, by
				// stopping the refresh progress.
				String statusValue = intent
						.getStringExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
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
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls: playback state, position, now playing text
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a list from another screen are ignored, so this screen's controls
			// only ever show its own playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.EvdaTro.NewWestlife.extra.STATE");
				intent.getIntExtra(
						"com.EvdaTro.NewWestlife.extra.PLAYER_TYPE",
						0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// missing or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);
				switch (playbackState) {
				// Preparing already shows the pause button and resets the progress to 0:00, so the
				// controls react before audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only if something other than the no track text is
					// shown.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// refreshPlayback reads the duration as the seek bar maximum and restarts the
					// one second polling.
					refreshPlayback();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused makes the current time text blink until a Preparing, Playing or
					// Stopped broadcast stops it.
					startBlinking();
					break;
				default:
					break;
				}
				// Rows show per-track play state, so the whole list is redrawn after any state
				// change. recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int pos = intent
							.getIntExtra(
									"com.EvdaTro.NewWestlife.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.EvdaTro.NewWestlife.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no track string. While the service is stopped, a
				// new text blanks a shown title rather than replacing it.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.EvdaTro.NewWestlife.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.EvdaTro.NewWestlife.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Names of the activities that may act as this screen's parent, taken from a string array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482735_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class's onCreate runs first; it is expected to call setContentView(), which
		// inflates audio_main, before the lookups below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio482735_activity_title);
		// The music controls come from a ViewStub. Setting the inflated id to NO_ID keeps the id
		// from the inflated layout's root, which onToolbarSwatchReady looks up as music_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View stubView = controlsStub.inflate();
			if (stubView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them often; the others are only wired to onClick.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows never change the RecyclerView's own size, which lets it skip relayout when the
		// adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		Intent intent = null;

		if (accentColor == -1) {
			accentColor = ColorPrefs.getDefaultColor(this);
		}

		boolean gotTrackInfo = false;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A parcelled item means a metadata fetch was running when the screen was destroyed.
			if (pendingItem != null) {
				gotTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String savedStatusText = savedInstanceState
					.getString("StatusText");
			// Shows the previous title at once, before the service reconnects.
			if (savedStatusText != null) {
				setTrackTitle(savedStatusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnLoad = false;
		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the list. On a fresh start the expandability is worked out here, and on
		// recreation it came from the bundle.
		if (Audio482735_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio482735_track_types,
						R.array.Audio482735_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio482735_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio482735_track_types,
					R.array.Audio482735_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before it
				// widens to long. The day-long age is only passed when no track info was showing
				// or loading; otherwise 0 is passed.
				long keepInterval = 0;
				if (!showingTrackInfo && !gotTrackInfo) {
					keepInterval = 1000 * 60 * 60 * 24; // 24 hours
				}
				loadPlaylist(keepInterval);
			} else {
				// Non-expandable lists are built at once from the resource arrays for files,
				// titles, descriptions and track types, with the stored shuffle and repeat modes
				// and the class name as the playlist id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.path = "Audio482735/playlist_914577_245788_482735";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio482735_track_files,
						R.array.Audio482735_track_titles,
						R.array.Audio482735_track_descriptions,
						R.array.Audio482735_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// set volume to media stream instead of ring stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ad is loaded into the content ad layout at once; onDelayedAdLoad loads it again
		// later.
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's text color as tint.
		applyToolbarColors(-1);
	}

	/**
	 * Colors the music control icons and texts. swatchColor -1 selects the toolbar theme's text
	 * color; any other value is used as is. If the theme attribute resolves to 0, the previous
	 * tint stays. Shuffle and repeat get the dimmed color; updateShuffleIcon and updateRepeatIcon
	 * brighten them for active modes.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
			}
		} else {
			tintColor = swatchColor;
		}
		dimmedTintColor = tintColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			dimmedTintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainStyle(this, themeResId), tintColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(tintColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(tintColor);
		}

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start, so a change made on another screen is picked up.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingPending stops a second bindService before onServiceConnected arrives. It is reset
		// in onStop, which unbinds.
		if (!serviceBound && !bindingPending) {
			// if not already bound to service, bind now
			bindingPending = true;
			Intent intent = new Intent("com.EvdaTro.NewWestlife.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Bound on each start while not connected; onServiceConnected then loads the cache
			// files and starts the cache sync.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each start registers each receiver once.
		if (audioReceiver == null) {
			// register audio service broadcast receiver if necessary
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			// register set ringtone service broadcast receiver if necessary
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// register playlist manager broadcast receiver if necessary
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The service may not be connected yet, in which case this shows the disabled no track
		// state until onServiceConnected refreshes again.
		refreshPlayback();
	}

	@Override
	protected void onRestart() {
		// Coming back from the background, an expandable list is refreshed according to the
		// manager's stored status: an expanded list is expanded again, and a saved one is loaded
		// if it is less than a day old.
		super.onRestart();
		if (playlistExpandable)	{
			AdHelper.refresh();
			PlaylistStatus status = Audio482735_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long keepInterval = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist(keepInterval);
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
		// Stores the list scroll position and the playlist's state and current index in
		// preferences, so refreshPlaylistView can scroll back.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is saving or expanding already, which
		// would write it anyway.
		if (playlistExpandable) {
			if (!Audio482735_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling stops the background loop at its next isCancelled check; clearing the field
		// lets startCacheTask start a new sync later.
		if (cacheTask != null ) {
			cacheTask.cancel (true) ;
			cacheTask = null;
		}

		// A bind still in flight is also undone, since bindService was already called for it.
		if (serviceBound || bindingPending) {
			// disconnect bound audio service
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			// unregister audio service broadcast receiver
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			// unregister set ringtone service broadcast receiver
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			// unregister playlist manager broadcast receiver
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on next use.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// A cancelled metadata task is dropped, and the service reference is released with the
		// activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match the reads in onCreate. The scroll offset is taken from the live
		// dialog only while track info is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receives the AudioService instance through ServiceBinder.serviceRef and reconciles the
	 * service's playlist with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayback(); // update play/pause buttons
			// A paused session of this list restarts the blinking time text.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service holds a non-empty list with the same identity, this screen adopts the
			// service's instance so both share one object. If the service has no list or an empty
			// one, it gets this screen's list. A different non-empty list from another screen is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null
						&& activePlaylist.size() != 0) {
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					// reassign playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeEnabled(false);
				}
				// An explicit auto play track wins over playOnLoad; both are consumed, so later
				// reconnects do not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrack(0);
					playOnLoad = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService instance; it points the service at the shared cache file,
	 * merges this screen's cache file into it, then starts the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio482735_cache.dat");
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private void expandPlaylist() {
		// expands playlist remotely, saves locally
		Intent intent = new Intent(
				"com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio482735_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio482735/playlist_914577_245788_482735";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Playlist playlist = builder.build();
		Audio482735_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482735_track_files);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio482735_track_titles);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio482735_track_descriptions);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482735_track_types);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
				"Audio482735_playlist.json");
		intent.putExtra(
				"com.EvdaTro.NewWestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshAction();
	}

	/**
	 * Starts the cache sync once both the playlist and the cache service are there.
	 */
	private void startCacheTask() {
		// Both inputs can arrive in either order, from refreshPlaylistView or from the cache
		// connection, so each calls this; a running task is not started twice.
		if (playlist != null && cacheService != null && cacheTask == null) {
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
	}

	/**
	 * Shows the current playlist and handles any pending auto play. The adapter is created once
	 * and later only given the new list, and the scroll position saved by savePlaylistPosition is
	 * restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		startCacheTask();
		Playlist activePlaylist = null;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio482735));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				// The requested track plays only if the service is stopped, or paused on a
				// different list; a paused session of this same list is not restarted.
				// autoPlayTrack is cleared either way.
				if (autoPlayTrack >= 0) {
					activePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist
							.isSameAs(activePlaylist);
					if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playOnLoad) {
					activePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist
							.isSameAs(activePlaylist);
					if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing to auto play, so playOnLoad is left as it is.
					return;
				}
				playOnLoad = false;
			}
		}

	}

	@Override
	public final void onPlaylistItemClick(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String action = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current, then starts it through the service with a TRACK_INDEX intent. The
	 * item is taken from the adapter; if it is null or the service is not connected, only the
	 * current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// replace all tracks in service each time needed if cache
				// already loaded in case user downloads track while listening
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setResumeEnabled(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX",
						index);
				startService(intent);
				// The next setTrackTitle looks the title view up again.
				titleView = null;
				if (!serviceBound) {
					// for faster startup, starts service then binds to it
					bindingPending = true;
					// If not bound yet, the play intent also serves as the bind intent.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayback();
				}
			}
		}
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE preferences under a fixed file name. The list
	 * position uses getPreferences() instead, which belongs to this activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EvdaTro.NewWestlife.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and preferences.
	 * commit() writes synchronously, so getRepeatMode reads the new value at once. A null or empty
	 * toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies a shuffle mode. Turning shuffle on shuffles the local list; the service's list is
	 * shuffled only if its order differs from the local list, so when both are the same object it
	 * is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!activePlaylist.hasSameOrder(playlist)) {
						activePlaylist.shuffle();
					}
				} else {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Preferences win, with OFF as the stored default. The playlist and service fallbacks only
	 * apply when no preferences object is returned. A stored value that names no RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is fully visible; it is stored as 0.
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = null;
		// The share item is pinned to the toolbar with a share icon when enabled, and removed
		// otherwise.
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that can be refreshed; a progress request made
		// before the menu existed is replayed now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		String action;
		String label;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, so the list returns there after the refreshed
			// playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			action = getEventName();
			label = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			// With a track in the service, the text is the listening_to string with the now
			// playing text, followed by the uri for URL items. Otherwise the local current item is
			// described. If both give nothing, the accent color's name fills the listening_to
			// string.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ColorPrefs.getName(
						this, accentColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		// The repeat entries count as handled only when a playlist exists; the shuffle entries
		// leave handled false, so super also sees them.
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and holds a list with the same identity as this
	 * screen's list; most control logic uses this to tell this screen's session from another
	 * screen's.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					// The ringtone entry only appears on devices with a phone radio.
					if (hasPhoneService()) {
						menu.add(1, position, 0,
								R.string.audio_context_menu_ringtone);
					}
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position set in populateContextMenu.
		int trackPosition = menuItem.getItemId();
		if (trackPosition != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// The sound requests need the system write settings permission first; only
					// then is external storage permission checked, and the sound is set once both
					// are granted.
					if (canWriteSettings()) {
						ensureStoragePermission(1, trackPosition);
					} else {
						ensureWriteSettingsPermission(1, trackPosition);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, trackPosition);
					} else {
						ensureWriteSettingsPermission(2, trackPosition);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, trackPosition);
					} else {
						ensureWriteSettingsPermission(3, trackPosition);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String message = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist
								.getItem(trackPosition);
						if (item != null) {
							// describeTrack wraps its text in listening_to; the accent color name
							// is used only if that result is empty.
							message = describeTrack(item);
							if (message.length() == 0) {
								message = getString(
										R.string.listening_to,
										ColorPrefs.getName(this,
												accentColor));
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackPosition);
					if (item != null) {
						item.trackType.isLiveStream();
						// showDialog(3) shows the progress dialog, and onPrepareDialog starts the
						// metadata fetch for pendingItem.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackPosition);
					// Download and play, for remote tracks that are not live streams. The callback
					// asks AudioService to play this position of this playlist, carrying a
					// PendingIntent that reloads the saved playlist first. Each PendingIntent gets
					// its own request code from RequestCodes.next(), so the two are not merged
					// into one.
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						int audioRequestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = item.title;
						Intent intent;
						Intent callbackIntent = new Intent(
								"com.EvdaTro.NewWestlife.audio.action.PLAY", null, this,
								AudioService.class);
						callbackIntent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX",
								trackPosition);
						callbackIntent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							callbackIntent.putExtra(
									"com.EvdaTro.NewWestlife.extra.PLAYLIST_ID",
									playlist.id);
						}
						callbackIntent
								.putExtra(
										"com.EvdaTro.NewWestlife.extra.PLAYLIST_MANAGER_PREFIX",
										Audio482735_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							callbackIntent.putExtra("com.EvdaTro.NewWestlife.extra.TITLE",
									title);
						}
						intent = Audio482735_PlaylistManager.createLoadIntent(this,
								"Audio482735_playlist.json");
						callbackIntent
								.putExtra(
										"com.EvdaTro.NewWestlife.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(),
												intent, 0));
						PendingIntent audioIntent = PendingIntent
								.getService(this, audioRequestCode,
										callbackIntent, 0);
						if (audioIntent != null) {
							// A connected cache service starts the download directly; otherwise an
							// intent starts AudioCacheService with the uri and the autoplay
							// callback.
							if (cacheService != null) {
								cacheService.downloadFile(item.uri,
										false, true, audioIntent);
							} else {
								intent = new Intent(
										"com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.EvdaTro.NewWestlife.extra.FROM_URI",
										item.uri);
								intent.putExtra(
										"com.EvdaTro.NewWestlife.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.EvdaTro.NewWestlife.extra.AUTOPLAY_INTENT",
										audioIntent);
								startService(intent);
							}
							String action = getEventName();
							String label = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackPosition);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						// Download without autoplay, with the same remote, not live stream rule as
						// group 11.
						if (cacheService != null) {
							cacheService.startDownload(item.uri);
						} else {
							Intent intent = new Intent(
									"com.EvdaTro.NewWestlife.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.EvdaTro.NewWestlife.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackPosition);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				playTrack(trackPosition);
				String action = getEventName();
				String label = getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackPosition);
				action = getEventName();
				label = getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop only act on the current track of this screen's session in the
				// service.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackPosition)) {
					audioService.playerType = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackPosition)) {
					audioService.playerType = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Restart from the beginning. For the playing track the service seeks to 0; in
				// both branches the cache service's stored progress for the track is reset to 0,
				// so a later play starts from the beginning.
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackPosition)) {
						audioService.playerType = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService
									.setProgress(playlist.getTrackUri(trackPosition),
											0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getTrackUri(trackPosition), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackPosition);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
						} else {
							Intent intent = new Intent(
									"com.EvdaTro.NewWestlife.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.EvdaTro.NewWestlife.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every handled group returns true; any other group goes to super in the default
			// branch.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Remembers the request, then ensures WRITE_EXTERNAL_STORAGE. The group number 1 to 3 is used
	 * as the permission request code so onRequestPermissionsResult knows which sound was asked
	 * for. With the permission granted, group 3 maps to sound type 4: an alarm request for track 5
	 * calls setTrackAsSound(5, 4).
	 */
	private void ensureStoragePermission(int ringtoneType, int trackIndex) {
		this.ringtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// request permission with rationale
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio482735.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Audio482735.this.ringtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or dismissing the rationale drops the pending
									// request.
									Audio482735.this.ringtoneType = -1;
									Audio482735.this.pendingTrackIndex = -1;
									break;
								default:
									Audio482735.this.ringtoneType = -1;
									Audio482735.this.pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio482735.this.ringtoneType = -1;
								Audio482735.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// request permission without rationale
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);
			}
		} else {
			// permission already granted
			switch (ringtoneType) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			this.ringtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the group number from ensureStoragePermission; a grant sets the
		// sound, with group 3 mapped to type 4. The pending request is cleared afterwards whatever
		// the outcome, including for codes passed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		ringtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system page where the user can let this package modify
	 * system settings. The result comes back in onActivityResult with request code 50, which
	 * resumes the pending request.
	 */
	private void ensureWriteSettingsPermission(int ringtoneType,
			int trackIndex) {
		this.ringtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open Android settings app for managing write
							// settings
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.EvdaTro.NewWestlife"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							Audio482735.this.ringtoneType = -1;
							Audio482735.this.pendingTrackIndex = -1;
							break;
						default:
							Audio482735.this.ringtoneType = -1;
							Audio482735.this.pendingTrackIndex = -1;
							break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio482735.this.ringtoneType = -1;
						Audio482735.this.pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no separate write settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Posts to the UI thread, which drops the progress dialog and fills the track info fields.
	 * With song metadata, the title is the item title, a blank line and the song title, and the
	 * stream block lists online state, listeners, peak and maximum listeners and bitrate. Without
	 * metadata only the item title is shown. Artist, album and year are always cleared here, so
	 * their sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final LoadedTrack info) {
		loadTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (info != null && info != LoadedTrack.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ newline
									+ newline
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(
								info.serverStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										info.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from the last stream which gave no metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 2 is the track info dialog, inflated once and filled in onPrepareDialog; id 3 is the
		// progress dialog shown while metadata loads.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog also stops the fetch and forgets the
							// pending item.
							if (loadTask != null) {
								loadTask.cancel(true);
								loadTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Runs each time the info dialog is shown. Each section (title, artist, album, year,
		// stream status, description) shows its heading, divider and text only when its value is
		// non-empty and hides all three otherwise; an empty title shows the no title text.
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = null;
				View heading = null;
				View line = null;
				text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// set value if available
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// otherwise hide section
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// set value if available
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// otherwise hide section
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// set value if available
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// otherwise hide section
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					// set value if available
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// otherwise hide section
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// restore the saved scroll position of the info text
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the text;
							// scrolling earlier would have no content to move.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// start loading metadata now
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					String html = item.uri;
					if (isNewHtml(html)) {
						pendingItem = item;
						// fetch metadata
						MetadataTask.Callback listener = new MetadataTask.Callback() {
							@Override
							public void onMetadataLoaded(LoadedTrack info) {
								// A stream that gave no info is not asked again.
								if (info == LoadedTrack.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						loadTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// A stream known to give no metadata shows the title only, without a
						// network request.
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingItem = item;
					MetadataTask.Callback listener = new MetadataTask.Callback() {
						@Override
						public void onMetadataLoaded(LoadedTrack info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						loadTask = assetTask;
						try {
							String filename = item.uri;
							// The playlist is null until a recreated screen's list arrives.
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed: folder "a" and uri "b.mp3" open the
							// asset "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadedTrack.empty());
									}
								});
							}
							return;
						}
					} else {
						FileMetadataTask nextTask = new FileMetadataTask(listener);
						loadTask = nextTask;
						nextTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, for instance after recreation cleared it, the progress
				// dialog is simply removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		// Back from the write settings page. If the permission is now granted, the pending request
		// goes on to the storage permission step; otherwise it is dropped.
		case 50:
			// Result from permission request to change system settings
			if (canWriteSettings()) {
				if (ringtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(ringtoneType, pendingTrackIndex);
				}
			} else {
				ringtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A device without a telephony manager is treated as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Asks SetRingtoneService to install a track as ringtone (1), notification (2) or alarm (4)
	 * sound, passing the item, the playlist folder and the type. External storage must be mounted,
	 * live streams are refused, and the ringtone type needs phone service; each refusal shows a
	 * toast.
	 */
	private void setTrackAsSound(int which, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// streaming radio
						String toastMessage = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG)
								.show();
					} else {
						if (hasPhoneService() || ringtoneType != 1) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.EvdaTro.NewWestlife.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.EvdaTro.NewWestlife.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							// devices without phone service can't take a ringtone
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the types 1, 2 and 4 used by setTrackAsSound have names; any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Builds share text for one item. An untitled item is described by its uri. A titled one gets
	 * the non-empty artist, album and year in parentheses, separated by commas, and URL items get
	 * the uri appended. Example: title "Song", artist "A", album "B" gives "Song (A, B)". The
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if (item != null) {
			// describe track
			trackName = item.title;
			if (trackName == null || trackName.length() == 0) {
				trackName = "";
				String tempName = item.uri;
				if (tempName != null && tempName.length() > 0) {
					trackName = item.uri;
				}
			} else {
				String artistTitle = item.artist;
				String albumTitle = item.album;
				String albumYear = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artistTitle != null && artistTitle.length() > 0) {
					hasArtist = true;
				}
				if (albumTitle != null && albumTitle.length() > 0) {
					hasAlbum = true;
				}
				if (albumYear != null && albumYear.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artistTitle;
						if (hasAlbum) {
							trackName += ", " + albumTitle;
						}
						if (hasYear) {
							trackName += ", " + albumYear;
						}
					} else if (hasAlbum) {
						trackName += albumTitle;
						if (hasYear) {
							trackName += ", " + albumYear;
						}
					} else if (hasYear) {
						trackName += albumYear;
					}
					trackName += ")";
				}
				if (item.isUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			switch (view.getId()) {
			case R.id.play:
				// Play restarts the current track of the local list, or track 0 without a list,
				// after handing the list to the service.
				if (audioService != null) {
					// replace all tracks in service each time needed if cache
					// already loaded in case user downloads track while
					// listening
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.EvdaTro.NewWestlife.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.EvdaTro.NewWestlife.extra.PLAYER_TYPE",
							0);
					startService(intent);
					String action = getEventName();
					String label = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays this list, prev and next go to the service; otherwise
				// only the local cursor moves and the list is redrawn to show it.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Spins the refresh item's action view, or remembers the request in progressPending when the
	 * menu is not there yet.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
	 * bar is looked up fresh because onStop nulls it. It is only enabled for this screen's
	 * session, with the track duration as maximum; otherwise all controls reset to the no track
	 * state.
	 */
	private void refreshPlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean trackLoaded = audioService
						.hasTrack();
				if (trackLoaded) {
					seekBar.setMax(audioService.getDuration());
					// The service's now playing text replaces the title only if no title view is
					// cached yet or the no track text is shown, so an error message set by the
					// receiver is kept.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter
								.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter
								.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one second polling loop; progressUpdater ends it itself once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only within this screen's session;
						// progress changes made by code also call this listener.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is not older than maxAgeMillis; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// loads playlist from local storage
		Intent intent = new Intent(
				"com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.action.LOAD", null, this,
				Audio482735_PlaylistManager.class);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
				"Audio482735_playlist.json");
		intent.putExtra(
				"com.EvdaTro.NewWestlife.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// saves playlist to local storage
		Intent intent = new Intent(
				"com.EvdaTro.NewWestlife.Audio482735.PlaylistManager.action.SAVE", null, this,
				Audio482735_PlaylistManager.class);
		intent.putExtra("com.EvdaTro.NewWestlife.PlaylistManager.extra.FILENAME",
				"Audio482735_playlist.json");
		// The manager saves whatever list is registered as current, so the list is registered
		// before the save request is sent.
		Audio482735_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of the play and pause buttons is visible; pause only while playing this screen's
	 * own playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = false;
		if (isPlaying && isPlayingPlaylist())
			showPauseButton = true;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on uses the full tint; off and any other mode show the shuffle icon with the dimmed
	 * tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(dimmedTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorView
						.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(dimmedTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the full tint, OFF
	 * and anything else the dimmed tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
			case OFF:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(dimmedTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				indicatorView
						.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicatorView
						.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(dimmedTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid toggles replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when no view exists, because it is saved in the bundle and
		// compared against the no track text elsewhere.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The text is forced visible, so a stop in the middle of a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only with a connected cache service, a non-empty path and an existing file at that
	 * path.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// hands the new playlist to the service, keeping the current track if the service plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureLoaded();
				// A service list that is neither this screen's list nor the new one is left
				// unchanged, and the method returns before setPlaylist. A list matching only
				// newPlaylist has its current track carried over.
				if (!activePlaylist.isSameAs(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by uri: a current item at index 3 that became index 5 in the new list
					// yields 5. An index that is not valid in the new list is not applied.
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list starts with the service's real playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// brings the cache states of the playlist's tracks in line with the stored files and the playback state
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the sync changed a cache entry and the task was not
			// cancelled.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean storageReady = NetworkUtils.isStorageAvailable();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Outside this screen's session no track counts as current, so every stale
					// playing mark is cleared.
					AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.emptyItem();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
										cacheService.setFileFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										cacheService.setFileFlag(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										cacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// state and does not count as a change.
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file flags are checked; playback marks
					// stay as they are.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setFileFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										cacheService.setFileFlag(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
