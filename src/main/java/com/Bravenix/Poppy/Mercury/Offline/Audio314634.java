/*
 * Shows a playlist of audio tracks, controls a bound playback service through intents, and mirrors
 * that service's state in a seek bar, a title, play and pause buttons and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or requested from a
 * playlist-manager service, which loads, expands and saves it and reports back by broadcasts that
 * PlaylistManagerReceiver adopts and hands to the playback service. onStart binds the playback
 * service and registers three receivers; onStop unregisters them, saves an expandable playlist and
 * unbinds; onPause stores the list position. Long-pressing a row opens a menu whose ringtone,
 * notification and alarm entries pass through a write-settings grant and a storage permission
 * grant before SetRingtoneService is started, while track info is fetched in background tasks
 * started from onPrepareDialog. The playlist, audioService and cacheService fields are shared by
 * the receivers, the dialogs and CacheCheckTask.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.Bravenix.Poppy.Mercury.Offline.AudioService.PlaybackState;
import com.Bravenix.Poppy.Mercury.Offline.CacheItem.CacheState;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.AdvanceReason;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.PlaylistExpander;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.PlaylistOrigin;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.RepeatMode;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener and as the adapter's item and context-menu listener, so
 * taps and long presses on rows call back into this instance.
 */
public class Audio314634 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; showing the progress dialog
	 * starts the metadata fetch, and the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_INDETERMINATE = 3;

	/**
	 * These request codes must keep the same values as CONTEXT_MENU_RINGTONE,
	 * CONTEXT_MENU_NOTIFICATION_SOUND and CONTEXT_MENU_ALARM_SOUND (1, 2, 3), because
	 * setAsWithPermission passes the context-menu group id as the permission request code and
	 * onRequestPermissionsResult switches on these constants.
	 */
	private static final int REQUEST_SET_AS_RINGTONE = 1;
	private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult; it
	 * must differ from 1 to 3 so onActivityResult can tell it apart from the permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Menu group ids; onContextItemSelected picks the action from the group id, while the item id
	 * carries the playlist position of the long-pressed row.
	 */
	static final int CONTEXT_MENU_RINGTONE = 1;
	static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_REMOTE_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_PLAY = 14;
	static final int CONTEXT_MENU_PLAY_TRACK = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_SEEK_TO_ZERO = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	private static boolean firstLaunch = true;

	/**
	 * Utility for checking whether a given theme is active
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/** The action bar's background color. */
	private int toolbarColor;

	/** The text displayed as the track title in the music controls. */
	private String statusText;

	/** Bound service that manages audio playback. */
	private AudioService audioService;

	/**
	 * Receives broadcasts from the AudioService, intended to tell us the
	 * currently-playing stream.
	 */
	private AudioServiceReceiver audioReceiver;

	/** When true, cacheService is bound. */
	private boolean cacheBound;

	/** Bound service that manages audio caching. */
	private AudioCacheService cacheService;

	/** Receives broadcasts from the SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receives broadcasts from PlaylistManager. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop; doInBackground checks isCancelled between items, so
	 * cancel(true) stops the loop at the next row.
	 */
	private Audio314634.CacheCheckTask cacheCheckTask;

	/**
	 * The view at the top of the dialog that displays TrackInfo. We keep this
	 * around so we can populate the title and description text fields.
	 */
	private View trackInfoView;

	/** When showingTrackInfo is true, trackInfoScrollY has the scroll position. */
	int trackInfoScrollY;

	/** Values for the TextViews in the track info dialog. */
	String trackInfoTitle;
	/**
	 * Like the other track info fields, an empty or null value makes onPrepareDialog hide that
	 * section's heading, line and text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Set to the AudioItem when TrackInfo is being fetched. */
	AudioItem pendingTrackItem;

	/** Fetches TrackInfo in the background. */
	TrackInfoTask trackInfoTask;

	/** The last stream URI whose metadata was shown. */
	volatile String lastMetadataHtml;

	/** When true, the playlist can be expanded by the PlaylistManager. */
	private boolean playlistExpandable;

	/** When true, play the first track once the playlist is ready. */
	private boolean refreshPending;

	/**
	 * Where this Activity's current instance has been retained, so we don't have
	 * to reload its data.
	 */
	private boolean retainingInstance;

	/**
	 * The adapter set on this view is always a PlaylistAdapter created in setupAdapter, and
	 * several methods cast it back; CacheCheckTask also reaches it through its owner to redraw
	 * rows.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reference to the action bar's refresh action, so we can manipulate it
	 * (animate it or remove it).
	 */
	private MenuItem refreshMenuItem;

	/** When true, start the refresh animation once the action is available. */
	private boolean progressAnimating;

	/** Whether the refresh action is shown. */
	private boolean needRefreshAction;

	/** When true, show the track info dialog after reopening the page. */
	boolean showingTrackInfo;

	/** The current media playlist. */
	private Playlist playlist;

	private CacheHelper downloadTracker;

	/** Playback position control. */
	private SeekBar seekBar;

	/** Formatted current play position, as m:ss or h:mm:ss. */
	private TextView currentTimeView;

	/** Formatted total playable duration, as m:ss or h:mm:ss. */
	private TextView totalTimeView;

	/** Text view displaying trackTitle. */
	private TextView trackTitleView;

	/**
	 * Looked up lazily and cached; updatePlaybackButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** The resource ID of the app's name. */
	int appNameRes = -1;

	/** Type of permission last requested, for use in onActivityResult. */
	private int pendingPermissionType = -1;

	/** Last item index acted upon, for use in onActivityResult. */
	private int pendingItemIndex = -1;

	/** Play as stream or podcast? */
	private PlayerMode playerType = PlayerMode.STREAM;

	/** Currently visible Toast, if any. */
	private Toast toast = null;

	/** Primary color, used to tint some icons. */
	private int primaryColor = 0xdfffffff;

	/** Secondary color, used to tint some icons. */
	private int secondaryColor = 0xdfffffff;

	/** True when our bound AudioService is active. */
	private boolean serviceBound = false;

	/** True while we wait for the AudioService binding. */
	private boolean serviceStarting = false;

	/** When true, enables ringtone menu item. */
	private boolean ringtoneEnabled = true;

	/** When true, enables notification menu item. */
	private boolean notificationEnabled = true;

	/** When true, enables alarm menu item. */
	private boolean alarmEnabled = true;

	/** When true, enables share menu item. */
	private boolean shareEnabled = true;

	/** True when the Share action is shown in the action bar. */
	private boolean shareMenuVisible = true;

	/** Visibility toggle for the blinking current time. */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; track info results
	 * from background tasks go through it before they touch dialogs or views.
	 */
	private final Handler mainHandler = new Handler();

	/** Display rotation at creation time. */
	private int displayRotation = -1;

	/** Connection to the service that manages audio playback. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread once bindService succeeds, and adopts or hands over the playlist
		// depending on which one the service already holds.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder holding an AudioService; any other binder fails
			// this cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The other methods test audioService for null rather than serviceBound before they
			// talk to the service.
			serviceBound = true;

			// Now that audioService is set, the seek bar can be enabled and given the track's
			// duration and position; before binding, updateSeekBar only disables it.
			updateSeekBar();

			// A paused service makes the current time blink so the pause is visible on screen.
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			// Without a local playlist there is nothing to compare or hand over, so only the icons
			// are refreshed below.
			if (playlist != null && audioService != null) {
				// A null or empty service playlist means the service has nothing worth keeping, so
				// ours is handed to it in the else branch.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// audioService has a playlist; if it is ours, use its state
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service's instance is adopted so the list shows its current index
						// and row states. retryCount and auto play are reset every time the
						// service's playlist is set, as elsewhere in this class.
						playlist = servicePlaylist;
						// Clearing the retry count and auto play on every playlist hand-over keeps
						// a previous track's retries and pending auto play from applying to this
						// one.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// The adapter may still hold the activity's old instance; pointing it at
						// the service's instance makes rows show the service's current index and
						// states.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If audio service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// When playback was asked for before the service was bound, the first track starts
				// now and the flag is cleared so it starts only once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Shuffle and repeat icons are redrawn from the stored modes, which can fall back to
			// the service's modes when no preferences are available.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Connection to the service that manages audio caching. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Like the playback binder, this one must be a ServiceBinder whose reference holds an
			// AudioCacheService, or the cast fails.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// With cacheService set, the context-menu actions call the cache service directly
			// instead of sending it intents.
			cacheBound = true;

			// Passes this screen's cache data file name to the cache service once it is bound.
			cacheService.requestSave("Audio314634_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// downloadTracker is dropped together with the binding.
			downloadTracker = null;
		}
	};

	/** Blinks the current time while paused. */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// Runs on each tick of the blink handler; without a looked-up time view there is
			// nothing to toggle.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so ticks alternate: false hides the time,
				// the next tick shows it, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates seekBar with current playback position. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has no position yet; the text then falls
					// back to 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The next update is scheduled only while playing, so pausing or stopping ends
					// the chain; updateSeekBar starts it again, and onStop nulling seekBar also
					// ends it.
					if (audioService.isPlaying()) {
						// Fire another update in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Initialize this Activity
	 * 
	 * @param savedInstanceState
	 *            the saved instance state, or null
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets up the content view and toolbar, so the findViewById calls below
		// depend on this running first.
		super.onCreate(savedInstanceState);

		// Title string from resources; getActivityTitleForAnalytics reads the same resource.
		setToolbarTitle(R.string.Audio314634_activity_title);

		// The music controls are inflated into the stub once; a later onCreate finds no stub and
		// keeps what is already there.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Apply the music controls layout to the view stub
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			// If the view stub's layout could not be inflated, then hide it
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let a button already cached in the field be reused; otherwise it is
		// looked up here.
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

		// Find the RecyclerView; elements are always the same size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since this view is used here and in many methods
		// without a null check; fixed size lets the list skip relayout when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name label as not yet looked up.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getLabelId(this);
		}

		// True when a metadata fetch was running or the track info dialog was open before
		// recreation; it selects the playlist load age below.
		boolean trackInfoPending;
		// Restore the activity state
		if (savedInstanceState != null) {
			// Restores whether the info dialog was open, so onPrepareDialog fills it again when
			// the managed dialog is re-shown.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Restores the last stream URI whose metadata was fetched; isNewHtml compares new URIs
			// against it.
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Example: a restored pending item gives true regardless of showingTrackInfo; with no
			// pending item, the value equals showingTrackInfo.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

			// Track Info views' text values
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			// Track Info ScrollView's Y value
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title text survives recreation and is shown at once, before the service is bound
			// again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Ensure progress indicator is correct
			progressAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			// Restores the refresh item's state so onCreateOptionsMenu keeps or removes it and
			// restarts its animation.
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Reset on every creation; only onServiceConnected and setupAdapter read and clear it.
		refreshPending = false;

		// When the playlist manager is idle the activity decides here how to get a playlist; when
		// it is busy, its broadcast will bring one and only flags are set.
		if (!Audio314634_PlaylistManager.isLoadingOrExpanding(this)) {
			// Can the playlist be expanded?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio314634_track_types,
					R.array.Audio314634_track_files);
			// An expandable playlist is owned by the playlist manager: loadPlaylist asks for the
			// saved copy and the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues the
			// work.
			if (playlistExpandable) {
				// An expandable playlist keeps the refresh action in the menu so the user can
				// expand it again.
				needRefreshAction = true;

				// Load the playlist; accept any age while the track info
				// dialog is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// No, playlist is static; load it from resources
				PlaylistExpander expander = new PlaylistExpander(this);
				// Identity string for the playlist; expandPlaylist sets the same id, so
				// isSamePlaylist can match playlists from both paths.
				expander.id = "Audio314634/playlist_795048_697570_314634";
				PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio314634_track_files,
						R.array.Audio314634_track_titles,
						R.array.Audio314634_track_descriptions,
						R.array.Audio314634_track_types);
				// The stored shuffle and repeat modes are applied before build so the playlist
				// starts in the mode the user last chose.
				resourceExpander.origin = PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// A static playlist needs no broadcast, so it is built and shown right here.
				playlist = resourceExpander.build();
				setupAdapter();
			}
		} else {
			// PlaylistManager is loading or expanding the playlist
			if (savedInstanceState == null) {
				// Without saved state the flags are recomputed from the resources; with saved
				// state they were restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio314634_track_types,
						R.array.Audio314634_track_files);
			}
			// While expanding, the refresh action animates; a plain load leaves it still.
			if (Audio314634_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control to affect music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fills the content ad container found in the layout.
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Display rotation at creation is stored in displayRotation.
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 takes the primary text color of the toolbar theme; onToolbarSwatchReady may later
		// replace it with a swatch color.
		applyToolbarColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position, player state and current index each time the screen loses
		// focus, so setupAdapter can scroll back later.
		savePlaybackState();

		// retainingInstance is set in onRetainCustomNonConfigurationInstance and reset on every
		// pause.
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No playlist manager activity pending: save the playlist
		if (playlistExpandable
				&& !Audio314634_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, so two writes
			// of the same file do not overlap.
			savePlaylist();
		}

		// A running cache check is stopped since its results would only redraw a list that is no
		// longer visible.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// onServiceConnected never clears serviceStarting, so this flag stays true after any bind
		// from onStart or playTrack; the connection is therefore released here and onStart binds
		// again.
		if (serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Receivers are dropped here and the fields nulled so onStart registers fresh ones;
		// registering twice would deliver each broadcast twice.
		if (audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached title view makes the next updateSeekBar set the title again from the
		// service.
		trackTitleView = null;

		// With seekBar null, a pending progressUpdater run finds no seek bar and does not
		// reschedule itself; updateSeekBar looks it up again.
		seekBar = null;

		// Also clears progressAnimating, so the animation does not restart from that flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A metadata fetch still running would call back into a destroyed activity, so it is
		// cancelled here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The blink handler is stopped so it no longer toggles the time view.
		pendingTrackItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The binding was already released in onStop; only the reference is dropped here.
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to the manager's status on return: EXPANDED starts
		// expandPlaylist, SAVED reloads the saved copy if at most one day old, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio314634_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the stream or podcast mode from preferences on every start.
		playerType = PodcastPreferences.getPlayerMode(this);

		// Start our service if it's not already running
		if (!serviceBound && !serviceStarting) {
			// Marked before binding so a second onStart, or playTrack, does not bind again while
			// the connection is pending.
			serviceStarting = true;
			Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, this,
					AudioService.class);
			// The player type extra is always 0 on this screen; onClick sends the same value when
			// playing.
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
			// finishes the setup.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback broadcasts for state, now-playing text, position, track change and error all
		// reach AudioServiceReceiver, which ignores them unless the service plays this screen's
		// playlist.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Receives the results of SetRingtoneService started by setAsSound.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Registers for every status the playlist manager announces: loaded, not loaded, saved,
		// expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Update the seek bar with current position
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon when shareMenuVisible is true, and
		// removed from the menu otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; keeping a reference lets start
		// and stopRefreshAnimation swap its action view.
		if (needRefreshAction) {
			// Get a reference to the Refresh action, so we can animate or
			// remove it.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restart the animation we might have interrupted
			if (progressAnimating) {
				// The item exists now, so a pending animation is started and progressAnimating is
				// cleared by startRefreshAnimation.
				startRefreshAnimation();
			}
		} else {
			// Without a refresh item the animation methods only update progressAnimating.
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to a base-class overload of onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode each time the menu opens; any mode
		// but SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Maps the stored repeat mode to its radio item; anything unexpected checks off.
				RepeatMode mode = loadRepeatMode();
				int checkedId;
				switch (mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending item is stored so that, after recreation, the re-shown progress dialog can
		// restart the fetch from it in onPrepareDialog.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Saved even when null, so a restored activity compares against the same last URI.
		outState.putString("LastBad7Html", lastMetadataHtml);

		// The dialog's scroll position is read from its ScrollView only while the dialog is open
		// and its view exists.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If Track Info isn't showing, trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			// trackInfoScrollY is refreshed from the live view, so onPrepareDialog scrolls back to
			// where the user was.
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Track Info TextView values
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Progress indicator in action bar
		outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		// The refresh action's visibility and the expandable flag survive recreation, so onCreate
		// can skip recomputing them while the manager is busy.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the base class builds the retained object, and reset in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** When true, the "material" theme is active. */
	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the theme checker reports the material theme.
		return themeChecker.isTheme(this, "material");
	}

	/** When true, add a Toolbar to the Activity; otherwise, don't. */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Populate dialog when shown
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen
			// the dialog after the user closed it.
			dialog = new AlertDialog.Builder(this).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Mark the dialog as no longer showing
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Mark the dialog as no longer showing
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_PROGRESS_INDETERMINATE:
			// Cancelling this dialog aborts a running fetch and removes the dialog, so the next
			// showDialog builds a fresh one and starts a new fetch.
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// The listener acts only while a fetch task is set; showTrackInfo clears the task once
			// a result arrives.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						// If a metadata load is in progress, abort it.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS_INDETERMINATE);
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

	/**
	 * Returns the current activity type, for use in analytics.
	 * 
	 * @return the name of this activity's type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns the current activity title, for use in analytics.
	 * 
	 * @return the name of this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio314634_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Layout for this Activity */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no swatch background, so the controls keep their current color; otherwise the
		// music controls take the toolbar color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// A -1 foreground makes applyToolbarColors fall back to the toolbar theme's text color.
		applyToolbarColors(foregroundColor);
	}

	/** Plays a track from the playlist. */
	private void playTrack(int selectedIndex) {
		// Update playlist with current selection
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}

		// The adapter supplies the row item; with no adapter, or no service, only the playlist's
		// current index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedTrack = adapter != null ? (AudioItem) adapter
				.getItem(selectedIndex) : null;
		if (selectedTrack != null && audioService != null) {
			// The service always gets this playlist before playing, with retries and auto play
			// reset as in the other hand-overs.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Create a player start/play intent with the selected track
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The service is told which row to play by index, so it must hold the same playlist
			// set just above.
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", selectedIndex);
			// startService delivers the play command while the binding below keeps the service
			// reachable from this screen.
			startService(intent);

			// Forces updateSeekBar to set the title from the service's now-playing text for the
			// new track.
			trackTitleView = null;

			// Ensure the service is bound and the seek bar position is updated
			if (!serviceBound) {
				// A service that was unbound is bound with the same intent; onServiceConnected
				// then refreshes the controls.
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// When already bound, the seek bar is refreshed at once for the new track.
				updateSeekBar();
			}
		}
	}

	/**
	 * Plays the track that was tapped in the list.
	 * 
	 * @param position
	 *            playlist index of selected track
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);

			String action = getAnalyticsEventName();
			String label = getActivityTitleForAnalytics();
		}
	}

	/** Returns the analytics event name for this activity type (Audio). */
	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Fills the context menu shown when a user long-presses a track.
	 * 
	 * @param menu
	 *            the menu to be constructed
	 * @param position
	 *            the position of the item selected
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist produce no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedTrack = playlist.getItem(position);

			if (selectedTrack != null) {
				menu.setHeaderTitle(selectedTrack.title);

				// Each entry uses the action as group id and the row position as item id;
				// onContextItemSelected reads them back in that order.
				menu.add(CONTEXT_MENU_REMOTE_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only devices with a phone display the RINGTONE option
			if (ringtoneEnabled
					&& hasCellularPhone()) {
				// Ringtone appears only when ringtoneEnabled and hasCellularPhone both hold; the
				// other sound entries need only their own flag.
				menu.add(CONTEXT_MENU_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		// This is the playlist position given to menu.add in onCreateItemContextMenu, not a resource
		// id. The group id chooses the action.
		int contextTrackIndex = item.getItemId();
		// An item id of -1 carries no row position and goes to the base class.
		if (contextTrackIndex != -1) {
			// Unknown group ids return the base class's answer directly from the default branch;
			// handled ones fall through to processed = true.
			switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound takes two grants: write-settings first, checked here, then
					// storage permission inside setAsWithPermission.
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_RINGTONE,
								contextTrackIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE,
								contextTrackIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND,
								contextTrackIndex);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_MENU_NOTIFICATION_SOUND,
								contextTrackIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_ALARM_SOUND,
								contextTrackIndex);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_MENU_ALARM_SOUND, contextTrackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selectedTrack = playlist
								.getItem(contextTrackIndex);
						if (selectedTrack != null) {
							// formatTrackLabel already wraps the text in the listening_to string;
							// the app name is used only if that result is empty.
							String status = formatTrackLabel(selectedTrack);
							String message = status.length() == 0
									? getString(R.string.listening_to,
											AppInfo.getName(this, appNameRes))
									: status;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_REMOTE_INFO:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(contextTrackIndex);
					if (selectedTrack != null) {
						boolean isLiveStream = selectedTrack.type.isLiveStream();

						// onPrepareDialog reads pendingTrackItem when the progress dialog appears,
						// so it must be set before showDialog.
						pendingTrackItem = selectedTrack;
						showDialog(DIALOG_PROGRESS_INDETERMINATE);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(contextTrackIndex);
					if (selectedTrack != null && selectedTrack.isCacheable()
							&& !selectedTrack.type.isLiveStream()) {
						// A bound cache service is called directly; otherwise a download intent
						// starts the service with the URI and auto play set.
						if (cacheService != null) {
							// The last argument differs from the plain download entry below: true
							// here, false there.
							cacheService.download(selectedTrack.uri, false, true);
						} else {
							Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", selectedTrack.uri);
							intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", true);
							startService(intent);
						}

						String action = getAnalyticsEventName();
						String label = getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(contextTrackIndex);
					if (selectedTrack != null && selectedTrack.isCacheable()
							&& !selectedTrack.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedTrack.uri, false, false);
							// This break leaves the switch, skipping the intent path and reaching
							// processed = true.
							break;
						}
						Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", selectedTrack.uri);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem selectedTrack = playlist.getItem(contextTrackIndex);
					if (selectedTrack != null) {
						cacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_TRACK:
				// Both play entries play the long-pressed row.
				playTrack(contextTrackIndex);

				String action = getAnalyticsEventName();
				String label = getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the long-pressed row is the current track of this
				// same playlist in the service; otherwise nothing is sent.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextTrackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextTrackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_SEEK_TO_ZERO:
				if (audioService != null && playlist != null) {
					boolean changed;
					// Current track of this playlist: seek to 0 and reset the cached progress. Any
					// other row: only the cached progress is reset. With no cache service and no
					// match, nothing changes and no redraw happens.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(contextTrackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(contextTrackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(contextTrackIndex), 0);
						changed = true;
					} else {
						changed = false;
					}

					// Rows are redrawn so the reset progress shows.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(contextTrackIndex);
					if (selectedTrack != null) {
						if (cacheService != null) {
							cacheService.delete(selectedTrack.uri);
							// As in the download case, this break skips the intent fallback.
							break;
						}
						Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", selectedTrack.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen; the result code is not used and the grant is
		// checked again.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission to write settings acquired
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					// With the grant in place the pending request continues with the storage
					// permission step.
					setAsWithPermission(pendingPermissionType, pendingItemIndex);
				}
			} else {
				// Permission to write settings denied
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
		// loses the ringtone option.
		boolean hasPhone = tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Continues the pending ringtone, notification or alarm request once the
	 * storage permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code here is the context-menu group id passed by setAsWithPermission, and
		// pendingItemIndex still holds the row.
		switch (requestCode) {
		case REQUEST_SET_AS_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_AS_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_AS_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/** From API 23 on, writing system settings needs an explicit grant. */
	private boolean canWriteSettings() {
		// Below API 23 the grant comes with the install, so the check always passes there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Only shows a message that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is stored before expanding so setupAdapter can scroll back to it when
		// the expanded playlist arrives.
		case R.id.refresh:
			// Save the list position prior to expanding the playlist
			savePlaybackState();

			expandPlaylist();

			String action = getAnalyticsEventName();
			String label = getActivityTitleForAnalytics();

			handled = true;
			break;
		// The repeat entries apply only with a playlist; without one handled stays false and the
		// base class gets the item.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			// Example: service playing "Song" from a remote item gives the listening_to text for
			// "Song", a space, then the URI; without a service track the playlist's current item
			// is formatted; with neither, the app name is used.
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				// Prefer to offer specific track information, if possible
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, title);
				}
				// Append the source URI of a remote item
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Share the current item, if there is no current audioService
				status = formatTrackLabel(playlist.getCurrentItem());
			}
			// If we didn't get a track title, use the app name.
			String message = status.length() == 0
					? getString(R.string.listening_to,
							AppInfo.getName(this, appNameRes))
					: status;

			// Shares plain text through the system chooser for ACTION_SEND.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			// Shuffle entries change the mode but report false, so the base class also sees the
			// item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// The base class is consulted only when no branch handled the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the selected track as the notification, ringtone or alarm sound.
	 * 
	 * @param selectedIndex
	 *            playlist index of the track
	 * @param audioType
	 *            ringtone, notification or alarm type
	 */
	private void setAsSound(int selectedIndex, int audioType) {
		// Setting a sound needs mounted external storage; otherwise a message names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedTrack;
				// An invalid index yields null and the could-not-get-item message.
				if (playlist.isValidIndex(selectedIndex)) {
					selectedTrack = playlist.getItem(selectedIndex);
				} else {
					selectedTrack = null;
				}
				if (selectedTrack != null) {
					// Live streams and, on a device with no phone, ringtones are refused with a
					// message; everything else goes to SetRingtoneService.
					if (selectedTrack.type.isLiveStream()) {
						// A live stream can't be used as a sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(audioType)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasCellularPhone()
							&& audioType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type; its result comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", selectedTrack);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			// External storage not available
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(audioType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setAsWithPermission(int requestedTask, int selectedIndex) {
		// The task and row are stored first because the dialog, permission and settings callbacks
		// finish the request later from these fields.
		pendingPermissionType = requestedTask;
		pendingItemIndex = selectedIndex;
		// Without storage permission, a rationale dialog is shown when the system asks for one,
		// otherwise the permission is requested at once; the grant arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored task value, which
									// onRequestPermissionsResult matches against
									// REQUEST_SET_AS_RINGTONE and the other two.
									ActivityCompat
											.requestPermissions(
													Audio314634.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// User declined
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// User cancelled -- don't continue
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestedTask);
			}
		} else {
			// WRITE_EXTERNAL_STORAGE has already been granted
			switch (requestedTask) {
			// Permission already granted: the task value picks the RingtoneManager type and the
			// sound is set at once.
			case CONTEXT_MENU_RINGTONE:
				setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Nothing waits for a callback here, so the pending request is cleared immediately.
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestedTask,
			int selectedIndex) {
		// Stored so onActivityResult can continue once the user returns from the settings screen.
		pendingPermissionType = requestedTask;
		pendingItemIndex = selectedIndex;
		// OK opens the system write-settings screen; cancel, the back key or a negative answer
		// drop the pending request.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open the system screen that grants write settings access
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI is a fixed string, so it must match the app's
							// package for the settings screen to open this app's entry.
							intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
							// The result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User declined
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled -- don't continue
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onPermitListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves the OK and Cancel buttons, and callers tell them apart by the
		// which argument.
		new AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok, onPermitListener).setNegativeButton(android.R.string.cancel,
				onPermitListener).setOnCancelListener(onCancelListener).create().show();
	}

	/** Display a Single Line Toast. */
	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a quick series of mode changes replaces its text
			// instead of queueing one toast after another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the playlist to the service and asks it to play the current index, or
			// index 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Unlike playTrack, auto play is left as the service has it here; only the
					// retry count is reset.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Create a player start/play intent with the current track
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
					startService(intent);

					String action = getAnalyticsEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not
				// the playlist's field.
				ShuffleMode mode = loadShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = loadRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/** Asks the PlaylistManager to load the saved playlist, if not older than maxAge. */
	private void loadPlaylist(long maxAge) {
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
		// makes the receiver expand the playlist instead.
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.LOAD", null,
				this, Audio314634_PlaylistManager.class);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314634_playlist.json");
		// Maximum accepted age of the saved file in milliseconds, as chosen by the callers: one
		// day, or 0 while track info is being restored.
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Stores the playlist through the PlaylistManager. */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.SAVE", null,
				this, Audio314634_PlaylistManager.class);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314634_playlist.json");
		// The playlist is handed over through the manager's static slot before the intent, which
		// itself names only the file.
		Audio314634_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Asks the PlaylistManager to expand the playlist from its resources. */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio314634_PlaylistManager.class);
		// The seed playlist carries only identity, owner and modes; the track arrays go to the
		// manager as resource-id extras.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio314634/playlist_795048_697570_314634";
		expander.origin = PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's static slot is set before the service starts, so the service receives this
		// seed along with the intent.
		Audio314634_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio314634_track_files);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio314634_track_titles);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio314634_track_descriptions);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio314634_track_types);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314634_playlist.json");
		// The expanded playlist is also saved to the same file, so a later load finds it.
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	/** Shows the playlist in the list, and starts playback when pending. */
	private void setupAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter; later calls only swap its playlist, keeping the
			// same adapter on the view.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio314634));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// The position comes from the activity's private preferences written by
				// savePlaybackState, 0 when none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused AND a different playlist): a stopped service always
				// starts track 0, a paused one only when it holds another playlist, and a playing
				// one is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/** Stops the animation of the refresh action. */
	private void stopRefreshAnimation() {
		// Removing the action view brings back the plain refresh icon.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressAnimating = false;
	}

	/** Animates the refresh action, or remembers to once it exists. */
	private void startRefreshAnimation() {
		// When the menu item exists the spinner replaces its icon and no start is pending.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressAnimating = false;
		} else {
			// The menu is not built yet, so onCreateOptionsMenu starts the animation once the item
			// exists.
			progressAnimating = true;
		}
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a
			// name that matches no constant.
			String repeatModeName = preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		// valueOf either returns a constant or throws, so this fallback runs only when
		// getSharedPreferences returned null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		// As with repeat mode, reached only without preferences; the playlist's mode comes first,
		// then the service's, then SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Applies a shuffle mode to both playlists, stores it and shows the message. */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			// The mode is set on our playlist and, for SHUFFLE, its order is reshuffled at once.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist gets the same mode; it is reshuffled only when its order differs
		// from ours or we have no playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// The icon is updated before the mode is stored, so the button reflects the choice even if
		// no preferences are available.
		updateShuffleIcon(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so loadShuffleMode reads the new value right after
				// this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Applies a repeat mode, stores it and shows the message. */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The mode goes to the service, the playlist, the icon and the preferences, in that order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and only tints it with primaryColor; SEQUENTIAL
			// and any other mode reset the drawable and use secondaryColor.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the plain repeat drawable
			// and differ only by tint.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				// The final setColorFilter call decides the tint, which is primaryColor.
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Shows the stored shuffle and repeat modes on their buttons. */
	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/** Tints the music controls; -1 takes the color from the toolbar theme. */
	private void applyToolbarColors(int color) {
		// Example: with -1 and a toolbar theme set, primaryColor becomes that theme's primary text
		// color; with a swatch color, that color is used as is.
		if (color == -1) {
			int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeRes));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor starts equal to primaryColor and is replaced by the toolbar theme's
		// secondary text color when a theme resolves.
		secondaryColor = primaryColor;
		int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			secondaryColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.getThemedContext(this, toolbarThemeRes), primaryColor);
		}
		// Transport buttons, title and times use the primary color; the shuffle and repeat
		// indicators get the secondary one, and updateShuffleIcon and updateRepeatIcon later
		// retint them by mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Remember the first visible position in the list
			int firstVisiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example in an empty list, position 0 is stored.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEd = preferences.edit();
				if (prefsEd != null) {
					prefsEd.putInt("listIndex",
							firstVisiblePosition);

					if (playlist != null) {
						// Player state and current index are written with the list position in one
						// commit.
						prefsEd.putString("playerState",
								playlist.playerState.name());

						int activeTrack = playlist.getCurrentIndex();
						prefsEd.putInt("currentTrack", activeTrack);
					}

					prefsEd.commit();
				}
			}
		}
	}

	/** Shows the current playback state in the seek bar and time views. */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and nothing else is updated.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the service's duration and progress its position, both in the units
					// TimeFormatter formats; -1 from either shows as 0:00.
					seekBar.setMax(audioService.getDuration());
					// The title is only set when the cached view is gone, which onStop and
					// playTrack arrange.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second progressUpdater chain while playing.
					if (audioService.isPlaying()) {
						// Update the position again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only changes from touch seek the service
				// and update the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				// Play and pause buttons follow the service's playing flag.
				updatePlaybackButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Resets the seek bar and the current time. */
	private void resetSeekBar() {
		// Falls back to a lookup when onStop cleared the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Stops blinking and shows the current time. */
	private void stopBlinking() {
		// Nothing happens until the time view has been looked up; afterwards the time is left
		// visible even if a tick had hidden it.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Sets up the play or pause button each time the player state changes. */
	private void updatePlaybackButtons(boolean show) {
		// Example: show true while the service holds another playlist gives playing false, so play
		// is visible and pause hidden.
		final boolean playing = show
				&& isPlayingPlaylist();

		ImageButton button;

		// Toggle visibility of the Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		button = playButton;
		if (button != null) {
			if (playing) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}

		// Toggle visibility of the Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		button = pauseButton;
		if (button != null) {
			if (playing) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True whenever the service holds this same playlist, whether playing, paused or stopped;
		// it checks identity, not playback.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** True when the cached copy of the given URI exists on disk. */
	private boolean cachedFileExists(String uri) {
		// Empty or null URIs and an unbound cache service count as not cached.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/** Hands our playlist to the service, keeping the service's current track. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service's playlist does not match the current
		// one but isSamePlaylist newPlaylist, the selected track is carried over. It returns early,
		// leaving the service untouched, when the service holds an unrelated playlist.
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist takes newPlaylist as is, with no index or state carried
			// over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// In the receivers playlist already points at newPlaylist, so this compares the
				// service's playlist with the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service's index is 3 but its row 3 is not the track the service
					// is playing, so the playing item is searched in newPlaylist by item, then by
					// URI; -1 if not found.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new playlist takes the service's playback state so rows draw playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// The service is pointed at the new playlist with retries reset.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private String formatTrackLabel(AudioItem selectedTrack) {
		String status;
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
		// remote item adds a space and its URI; the result is wrapped in listening_to.
		if (selectedTrack != null) {
			String title = selectedTrack.title;

			if (title != null && title.length() > 0) {
				status = title;
				String artist = selectedTrack.artist;
				String album = selectedTrack.album;
				String year = selectedTrack.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Append artist, album and year in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					// The parenthesis holds whichever of artist, album and year are non-empty,
					// joined by ", ".
					String label = title + " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					status = label + ")";
				}
				// For remote items, provide the URI as well
				if (selectedTrack.isRemote()) {
					// For a remote item the URI follows the title after a space.
					if (status.length() > 0) {
						status += " ";
					}
					status += selectedTrack.uri;
				}
			} else {
				// Without a title, use the URI
				String uri = selectedTrack.uri;
				// Without a title the URI is used, and an empty or null URI gives an empty label
				// inside listening_to.
				if (uri != null && uri.length() > 0) {
					status = selectedTrack.uri;
				} else {
					status = "";
				}
			}
		} else {
			status = "";
		}

		// Always wrapped, even when empty, so callers get the listening_to string with the label
		// inside.
		return getString(R.string.listening_to, status);
	}

	/** True when the given URI differs from the last one whose metadata was shown. */
	private boolean isNewHtml(String html) {
		// Null URIs never count as new.
		return html != null && !html.equals(lastMetadataHtml);
	}

	/** Fills the track info fields from the item and its stream metadata. */
	private void setTrackInfo(AudioItem selectedTrack, AudioInfoResult trackInfo) {
		// The result is compared by reference with the value from empty(); anything else supplies
		// song title and listener statistics.
		if (trackInfo != null && trackInfo != AudioInfoResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			// Example: item title "Station" and song "Tune" give "Station", two line separators,
			// then "Tune".
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = selectedTrack.title + lineSep
						+ lineSep + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = selectedTrack.title;
			}
			// Builds the online or offline line followed by current and unique listeners, peak,
			// maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners)).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners)).append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners)).append(lineSep)
					.append(getString(R.string.metadata_bitrate,
							trackInfo.bitrate)).toString();
		} else {
			trackInfoTitle = selectedTrack.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
		// description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedTrack.description;
	}

	/**
	 * Display the track info dialog.
	 * 
	 * @param selectedTrack
	 *            the selected track
	 * @param trackInfo
	 *            the metadata of the track's stream
	 */
	void showTrackInfo(final AudioItem selectedTrack,
			final AudioInfoResult trackInfo) {
		// The fetch is forgotten at once, so cancelling the progress dialog after this no longer
		// tries to abort it.
		trackInfoTask = null;
		pendingTrackItem = null;
		// The dialog work is posted to the main thread, so this method can be called from a task
		// callback on any thread.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// Track info has returned; hide the progress dialog
					removeDialog(DIALOG_PROGRESS_INDETERMINATE);

					// The fields are filled before showDialog so onPrepareDialog reads the new
					// values.
					setTrackInfo(selectedTrack, trackInfo);
					// A newly fetched result starts at the top of the dialog.
					trackInfoScrollY = 0;
					// For rotation
					showingTrackInfo = true;
					// showingTrackInfo is true at this point, so onPrepareDialog fills the views.
					showDialog(DIALOG_TRACK_INFO);

					// Compares the shown item's URI with lastMetadataHtml; the result is not kept.
					isNewHtml(selectedTrack.uri);
				}
			});
		}
	}

	/** Empties the track info fields and the saved scroll position of the track info dialog. */
	void clearTrackInfo() {
		// Blanking every field makes onPrepareDialog hide all optional sections and show the
		// no-title text.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/** Nothing to do here: onPrepareDialog fills the views from the fields when it is shown. */
	void updateTrackInfoViews() {
	}

	/** Forgets the finished fetch and its item, as showTrackInfo does. */
	void refreshTrackInfoState() {
		// Matches the first two steps of showTrackInfo, without showing anything.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs call this on every show, so the views are refilled from the fields each
		// time, including after recreation.
		super.onPrepareDialog(id, dialog);
		// The info dialog is filled only when showingTrackInfo is set and its view was inflated in
		// onCreateDialog.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView) 
						trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					// Display the song's title if available
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleView.setText(trackInfoTitle);
					} else {
						trackInfoTitleView
								.setText(R.string.track_has_no_title);
					}
				}

				// Hide the artist if not available
				View heading = 
						trackInfoView.findViewById(R.id.artist_heading);
				// Each optional section has a heading, a divider line and a text view; a null or
				// empty field hides all three with GONE, otherwise the text is set and all three
				// shown.
				View line = (View) 
						trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) 
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				// Hide the album if not available
				heading = trackInfoView.findViewById(R.id.album_heading);
				// The album, year, shoutcast and description sections below repeat the artist
				// section's pattern.
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				// Hide the year if not available
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				// Hide the shoutcast if not available
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				// Hide the description if not available
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scroll = (ScrollView) 
								trackInfoView.findViewById(R.id.scrollview);
						// The scroll position is restored only inside the description branch,
						// after layout, so with no description the dialog opens at the top.
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_PROGRESS_INDETERMINATE) {
			// Start fetching the track info of the pending item
			final AudioItem selectedTrack = pendingTrackItem;
			// Showing the progress dialog starts the fetch for pendingTrackItem; with no item the
			// dialog is removed below.
			if (selectedTrack != null) {
				if (selectedTrack.type.isLiveStream()) {
					// A live stream is fetched from its URL only when its URI differs from
					// lastMetadataHtml; otherwise the info dialog opens at once with empty
					// metadata.
					if (isNewHtml(selectedTrack.uri)) {
						pendingTrackItem = selectedTrack;
						// The result calls showTrackInfo, which posts to the main thread itself.
						TrackInfoFromUrlTask.ProgressListener listener = new TrackInfoFromUrlTask.ProgressListener() {
							@Override
							public void onResult(AudioInfoResult trackInfo) {
								showTrackInfo(selectedTrack, trackInfo);
							}
						};
						// Fetch the stream metadata on a background thread
						TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(
								listener);
						// Kept so the progress dialog's cancel listener and onDestroy can cancel
						// it.
						trackInfoTask = task;
						task.execute(new String[] { selectedTrack.uri });
					} else {
						showTrackInfo(selectedTrack, AudioInfoResult.empty());
					}
				} else {
					pendingTrackItem = selectedTrack;
					// Assets are read through a file descriptor from the asset manager; other
					// items are read by URI in the local task.
					if (selectedTrack.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								new Audio314634_TagInfoListener(this, selectedTrack));
						trackInfoTask = task;
						try {
							String uri = selectedTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Prepend the playlist folder, if any
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the URI as is.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							// A missing asset still closes the progress dialog and opens the info
							// dialog with empty metadata.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(selectedTrack, AudioInfoResult.empty());
									}
								});
							}
						}
					} else {
						// Non-asset, non-stream items hand their URI string to the local tag
						// reader.
						LocalTrackInfoTask task = new LocalTrackInfoTask(
								new Audio314634_TagInfoListener(this, selectedTrack));
						trackInfoTask = task;
						task.execute(new String[] { selectedTrack.uri });
					}
				}
			} else if (mainHandler != null) {
				// Posted rather than called so the dialog being prepared is removed after this
				// show completes.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS_INDETERMINATE);
					}
				});
			}
		}
	}

	/** Shows the given text as the track title. */
	private void setTrackTitle(String title) {
		// statusText is also what onSaveInstanceState stores and onCreate shows again.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String curr) {
		// The view is looked up lazily and cached in the field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(curr);
		}
	}

	private void setTotalTime(String last) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(last);
		}
	}

	private String getSoundTypeName(int soundType) {
		String name;
		// Only the three RingtoneManager types have names; setAsSound passes only these.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Registered in onStart for the playlist manager's five actions; runs on the main thread, so
	 * it can touch views and fields directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Responds to the playlist-status events of the PlaylistManager.
		 * 
		 * @param context
		 *            ignored
		 * @param intent
		 *            playlist-manager broadcast event
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// still holds the one being replaced, so it can follow the new one.
				boolean preservePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes override whatever the loaded playlist carries.
				RepeatMode repeatMode = loadRepeatMode();

				ShuffleMode shuffleMode = loadShuffleMode();

				// The manager passes the loaded playlist through its static slot; a null slot
				// leaves everything unchanged.
				Playlist savedPlaylist = Audio314634_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state into the new playlist before
					// the list shows it.
					syncWithServicePlaylist(playlist);

					setupAdapter();

					// Update the shuffle and repeat icons
					updateModeIcons();

					// Save the current playlist
					savePlaylist();

					// Re-hands the playlist only if the service was following the old one; a
					// service playing another playlist keeps it.
					if (preservePlaylist) {
						// Set the audioService to point to the new playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refreshes the seek bar and buttons for the adopted playlist, then blinks the
					// time if the service is paused on it.
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist triggers a fresh expansion from resources.
				expandPlaylist();
			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Use the expanded playlist and stop the progress animation
				boolean preservePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The expanded playlist is adopted the same way as a loaded one, except that it is
				// not saved again here, since the expand request already asks for a save.
				RepeatMode repeatMode = loadRepeatMode();

				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist savedPlaylist = Audio314634_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					setupAdapter();

					// Update the shuffle and repeat icons
					updateModeIcons();

					if (preservePlaylist) {
						// Set the audioService to point to the new playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The animation stops even when the slot is empty, so a finished expansion never
				// leaves the spinner running.
				stopRefreshAnimation();
			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned into PlaylistStatus; only ERROR_EXPANDING changes
				// anything, by stopping the animation.
				String statusName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop animating the refresh menu item
						stopRefreshAnimation();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every playback broadcast is ignored unless the service holds this screen's playlist.
			if (isPlayingPlaylist()) {
				if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent
							.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
					int playerType = intent
							.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
					PlaybackState state = PlaybackState
							.valueOf(value);
					switch (state) {
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlaybackButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar, shows play and blanks the title unless it
					// already reads no_track.
					case Stopped:
						resetSeekBar();

						updatePlaybackButtons(false);

						stopBlinking();

						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the seek bar, which restarts the once-a-second position
					// updates.
					case Playing:
						updateSeekBar();

						updatePlaybackButtons(true);

						stopBlinking();
						break;
					// Paused shows play and blinks the current time until playback resumes or
					// stops.
					case Paused:
						updatePlaybackButtons(false);

						startBlinking();
						break;
					default:
						break;
					}

					// Rows are redrawn after any state change so each row's play state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when missing.
					if (seekBar != null) {
						int position = intent
								.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Show the current metadata text
					String nowPlayingText = intent
							.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");
					// Example: non-empty text while the service is stopped and the title is
					// something other than no_track becomes ""; null or empty text shows no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action)) {
					// A playback error replaces the title with its message; a null message leaves
					// the title alone.
					String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						statusText = errorMessage;
						setTrackTitle(statusText);
					}
				}
			}
		}
	}

	/** Brings the cache states of the playlist's items in line with playback. */
	final class CacheCheckTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio314634 owner;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed;

			if (owner.playlist != null && owner.cacheService != null) {
				// Read once per run; both flags feed the finished and queued checks below.
				boolean allowsDelete = ConnectivityChecker.isMobileNetwork();
				boolean allowsDownload = ConnectivityChecker.isOnWifi();

				// With a playback service, item cache states are synced with what it is playing;
				// without one, only stale finished flags are cleared.
				if (owner.audioService != null) {
					boolean servicePlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current track so no row matches it.
					AudioItem currentTrack = servicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = owner.playlist.size();
					changed = false;
					// Stops early when cancelled; listSize is read once, before the loop.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameTrackItem = item.isSameTrack(currentTrack);
							// Only URIs the cache service knows about have their finished flag or
							// state checked.
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A finished item whose file is gone is no longer finished
								if (cacheItem.finished && !(allowsDelete && owner.cachedFileExists(uri))) {
									// Example: a finished item keeps its flag only when
									// allowsDelete is true and its file exists; with allowsDelete
									// false every finished item is reset.
									owner.cacheService.setFinished(uri, false);
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading only while allowsDownload is
								// true, and only when cacheable and not a live stream.
								if (allowsDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!servicePlaying || !isSameTrackItem)) {
									// Any row still marked playing or streaming that is not the
									// service's current track of this playlist goes back to
									// STOPPED.
									owner.cacheService.setState(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, otherwise unchanged.
							if (servicePlaying && isSameTrackItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(uri, CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setState(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The same finished-flag rule as above, applied to every row.
					int listSize = owner.playlist.size();
					changed = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).finished
									&& !(allowsDelete && owner.cachedFileExists(uri))) {
								owner.cacheService.setFinished(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				// Without a playlist or a bound cache service nothing is checked and no redraw
				// follows.
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so the adapter can be notified here.
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
