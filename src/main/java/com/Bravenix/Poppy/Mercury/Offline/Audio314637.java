package com.Bravenix.Poppy.Mercury.Offline;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons and its own listener for row taps
 * and row context menus. The fields below are shared between these callbacks, the two service
 * connections, the three broadcast receivers and the background task.
 */
public class Audio314637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme is the
	 * material one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and the stop handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playbackConnection and cleared in onDestroy. Almost every player
	 * action checks it for null and does nothing without it.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with an intent
	 * instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop, so it never outlives the visible screen.
	 */
	private CacheStateTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
	 * to fill and measure the track info views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text. It is saved across recreation and reapplied with a
	 * posted scrollTo when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is looking up. It is saved as a parcelable, so a recreated
	 * activity can start the lookup again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared as soon as a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Read by isNewStatus: a stream URI equal to this value skips the network lookup and shows
	 * empty stream info. It is saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the playlist comes through Audio314637_PlaylistManager instead of being built in
	 * onCreate. It gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the playlist and the service are ready. onCreate clears
	 * it, and refreshTrackList and the connection clear it again after acting.
	 */
	private boolean pendingExpand;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item. It is null before the menu exists or when needRefresh is false, and
	 * in that case spinner requests are parked in startProgressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner start asked for before refreshItem existed; onCreateOptionsMenu replays it
	 * once the item is found.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh action in the options menu. It is saved with the instance state and set
	 * only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the views only when it is
	 * set, and the OK button or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The local playlist. After a service connection or a manager broadcast it may be the very
	 * object the service holds, so changes made here can reach the service.
	 */
	private Playlist playlist;
	private CacheHelper cacheObserver;
	/**
	 * These view references are looked up lazily on first use; onStop clears seekBar and
	 * titleView, so both are looked up again on the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app label. It is read once in onCreate and names the app in share text
	 * when a track gives nothing; -1 means it has not been read.
	 */
	int fallbackText;
	/**
	 * The ringtone request (1 ringtone, 2 notification, 3 alarm) and row index, kept across the
	 * permission dialogs and results. A value of -1 in both means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private PlayerMode playerMode;
	/**
	 * A single reused toast, so a quick series of mode changes replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast toast;
	/**
	 * Accent marks the transport controls and active shuffle or repeat, and icon color marks
	 * inactive mode icons. applyToolbarColors replaces these initial values from the theme or the
	 * toolbar swatch.
	 */
	private int accentColor;
	private int iconColor;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart does not bind twice, and onStop unbinds only when a bind was requested.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Switches for the row context menu entries and the toolbar share action; all of them start
	 * enabled in the constructor.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Phase of the time label blink; the blinker runnable shows the label when it is true and
	 * hides it when it is false, then flips it.
	 */
	private boolean blinkOn;
	/**
	 * Created in the constructor, which runs on the main thread for an activity, so lookup results
	 * posted through it update views on that thread.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Started while playback is paused and stopped on play, stop or destroy.
	 */
	private BlinkHandler progressBlinker;
	private Runnable progressUpdater;

	/**
	 * Control buttons are handled by view id. Play, pause and stop go to the service as intents,
	 * while prev and next either go to the service or only move the local selection when the
	 * service plays another list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.playerService != null) {
					// The local playlist is handed over first so that the service resolves the
					// index sent below against this list; retryCount is reset for a fresh start.
					this.playerService.setPlaylist(this.playlist);
					this.playerService.retryCount = 0;
					Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
					// With no playlist the index falls back to 0.
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio314637.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service changes the track. Otherwise
				// only the selection in the list moves and the rows are redrawn, and nothing
				// starts playing.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; any mode other than SEQUENTIAL is treated
				// as on and turns shuffle off.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step stored and
				// announced by setRepeatMode.
				switch (this.getRepeatMode()) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the field defaults and builds the two service connections and the two runnables before
	 * onCreate runs, so every later callback can rely on them being non-null.
	 */
	public Audio314637()
	{
		// -1 marks an unread label id and no pending ringtone request.
		this.fallbackText = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerMode = PlayerMode.STREAM;
		this.toast = null;
		this.accentColor = -536870913;
		this.iconColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareActionEnabled = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.rotation = -1;
		// On connect the service comes from the binder's reference, then the seek bar and the
		// blink are synced and the playlists are reconciled. A non-empty service playlist that is
		// the same playlist replaces the local one, so both share one object; an empty or missing
		// one receives the local playlist with autoplay off.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio314637.this.playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio314637.this.serviceBound = true;
				Audio314637.this.updateSeekBar();
				// A service that is already paused when the connection arrives starts the time
				// label blinking right away.
				if (Audio314637.this.playerService.getState() == AudioService.PlaybackState.Paused) {
					Audio314637.this.startBlinking();
				}
				if (Audio314637.this.playlist != null && Audio314637.this.playerService != null) {
					Playlist servicePlaylist = Audio314637.this.playerService.getPlaylist();
					// A non-empty service playlist that is a different playlist is left alone, and
					// the local one is not changed either.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio314637.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio314637.this.playlist = servicePlaylist;
							Audio314637.this.playerService.retryCount = 0;
							Audio314637.this.playerService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio314637.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio314637.this.playerService.setPlaylist(Audio314637.this.playlist);
						Audio314637.this.playerService.retryCount = 0;
						Audio314637.this.playerService.setAutoPlay(false);
					}
					// A pending automatic start plays track 0 only here, after the service has
					// been given or has shared a playlist.
					if (Audio314637.this.pendingExpand) {
						Audio314637.this.playTrack(0);
						Audio314637.this.pendingExpand = false;
					}
				}
				// The icons come from the stored modes, so they are right even when the service
				// playlist replaced the local one.
				Audio314637.this.updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio314637.this.serviceBound = false;
			}
		};
		// On connect the cache service loads its entries from this activity's own cache data file;
		// on disconnect the cache observer is dropped with the binding flag.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio314637.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio314637.this.cacheServiceBound = true;
				Audio314637.this.cacheService.loadCache("Audio314637_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio314637.this.cacheServiceBound = false;
				Audio314637.this.cacheObserver = null;
			}
		};
		// Toggles the current time label to make it blink while paused
		this.progressBlinker = new BlinkHandler(new Runnable() {
			@Override
			public final void run() {
				if (Audio314637.this.currentTimeView != null) {
					// INVISIBLE is used rather than GONE, so the label keeps its space and the
					// controls row does not shift while it blinks.
					if (Audio314637.this.blinkOn) {
						Audio314637.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio314637.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio314637.this.blinkOn = !Audio314637.this.blinkOn;
				}
			}
		});
		// Copies the service position to the seek bar and time label and, while the service
		// reports playing, posts itself again on the seek bar after 1000 ms. Once playback pauses
		// or stops no new post is made, so the loop ends by itself.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio314637.this.playerService != null) {
					if (Audio314637.this.seekBar != null) {
						int position = Audio314637.this.playerService.getPosition();
						// A position of -1 means none is known, and the label then shows 0:00.
						if (position != -1) {
							Audio314637.this.seekBar.setProgress(position);
							Audio314637.this.setCurrentTimeText(Audio314637.formatTime(position));
						} else {
							Audio314637.this.seekBar.setProgress(position);
							Audio314637.this.setCurrentTimeText("0:00");
						}
						if (Audio314637.this.playerService.isPlaying()) {
							Audio314637.this.seekBar.postDelayed(Audio314637.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the listening_to share text: the title followed by the non-empty artist, album and
	 * year in parentheses, separated by commas, plus the URI for remote items. Example: title
	 * Song, artist A, empty album and year 1999 give Song (A, 1999). With no title the URI alone
	 * is used, and a null item, or no title and no URI, gives an empty inner text that is still
	 * wrapped by listening_to.
	 */
	private String buildTitle(AudioItem item)
	{
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					title = text + ")";
				}
				// Only reached when a title exists, so a remote item shows both the title and its
				// address, separated by one space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return this.getString(R.string.listening_to, title);
	}

	/**
	 * Runs the sound request once external storage writing is granted. With the grant,
	 * setAsRingtone runs at once with the RingtoneManager type for the code; otherwise a rationale
	 * dialog or the system prompt appears, and onRequestPermissionsResult finishes the job with
	 * the stored index. Codes 1, 2 and 3 map to ringtone, notification and alarm, and any other
	 * code does nothing.
	 */
	private void saveWithPermission(int requestCode, int trackIndex)
	{
		// Stored before any dialog, so the positive button and onRequestPermissionsResult can use
		// them later.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
							// this listener, so any other value drops the request, as cancelling
							// does.
							case -1:
								ActivityCompat.requestPermissions(Audio314637.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio314637.this.pendingRequestCode);
								break;
							default:
								Audio314637.this.pendingRequestCode = -1;
								Audio314637.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio314637.this.pendingRequestCode = -1;
						Audio314637.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after a direct run, so a later permission result can't replay the same
			// request.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
	 * file may be in milliseconds. The receiver registered in onStart handles the PLAYLIST_LOADED
	 * and PLAYLIST_NOT_LOADED broadcasts, and the second one starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.LOAD", null, this, Audio314637_PlaylistManager.class);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314637_playlist.json");
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. The title gets the current song title after a
	 * blank line when the lookup returned one, and the stream text lists online state, current and
	 * unique listeners, peak listeners, max listeners and bitrate, one per line. A null or empty
	 * result keeps only the item title and description, and artist, album and year are always
	 * emptied, so those sections are hidden.
	 */
	private void fillStreamTrackInfo(AudioItem item, AudioInfoResult result)
	{
		// The comparison with AudioInfoResult.empty() is by identity, so only that exact object
		// counts as no result.
		if (result != null && result != AudioInfoResult.empty()) {
			String separator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(result.online != 0 ? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
					result.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
					result.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate,
					result.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending lookup at once, then posts to handler so the UI work runs on the main
	 * thread whichever thread delivers the result. There dialog 3 is removed, the stream fields
	 * are filled, the scroll is reset and dialog 2 is shown.
	 */
	void postTrackInfo(final AudioItem track, final AudioInfoResult result)
	{
		this.pendingTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio314637.this.removeDialog(3);
					Audio314637.this.fillStreamTrackInfo(track, result);
					Audio314637.this.trackInfoScrollY = 0;
					Audio314637.this.showingTrackInfo = true;
					Audio314637.this.showDialog(2);
					Audio314637.this.isNewStatus(track.uri);
				}
			});
		}
	}

	/**
	 * Empties the track info fields and the saved scroll position of dialog 2.
	 */
	void clearTrackInfo()
	{
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
		this.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do here: onPrepareDialog(2) fills the views from the fields when it is shown.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * Forgets the finished lookup and its track, as postTrackInfo does.
	 */
	void refreshTrackInfoState()
	{
		this.pendingTask = null;
		this.pendingTrack = null;
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode under PLAYLIST_MODE and shows message when it is non-empty. The
	 * service playlist is reshuffled only when its order differs from the local one, so when both
	 * are one object the already shuffled order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.playerService != null) {
			servicePlaylist = this.playerService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit updates the stored value before returning, so getShuffleMode reads the
				// new mode right after this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Active shuffle is drawn in the accent color and sequential in the icon color; the SHUFFLE
	 * case keeps whatever drawable is already set and changes only the tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, while ALL_TRACKS and OFF share the plain repeat
	 * drawable and differ only by tint: accent for all tracks, icon color for off.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the icon, stores it
	 * under REPEAT_MODE and toasts message when it is non-empty; the options menu passes null to
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.playerService != null) {
			this.playerService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener covers the back key and a touch outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * plays this playlist, so another list playing in the service still leaves play shown here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a connected cache service, a non-empty uri and an existing file at the path
	 * the cache service gives for that uri.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastErrorHtml; while lastErrorHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewStatus(String uri)
	{
		return uri != null && !uri.equals(this.lastErrorHtml);
	}

	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Stores the request and explains it. On OK it opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult then checks canWriteSettings and
	 * continues with the storage step through saveWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
						Audio314637.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio314637.this.pendingRequestCode = -1;
						Audio314637.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio314637.this.pendingRequestCode = -1;
				Audio314637.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist doesn't match the local one, it must be the same playlist as
		// newPlaylist or the method returns and the service keeps its list; the service's current
		// item is then located in newPlaylist. When it does match, the index is left alone. In
		// both cases the service's state is copied to newPlaylist before it is handed over, and
		// with no service playlist the new one is handed over directly.
		if (this.playerService != null && newPlaylist != null) {
			Playlist current = this.playerService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// If the service's index is -1 or no longer holds the service's current item,
					// that item is searched in newPlaylist by indexOf and then by URI. Example:
					// the item found at position 2 makes 2 the current index, while -1 from both
					// searches leaves newPlaylist's selection as it was.
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.playerService.getCurrentItem())) {
						AudioItem item = this.playerService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so the new list reports the same playback state as the list it replaces
				// in the service.
				newPlaylist.playerState = this.playerService.getState();
			}
			this.playerService.setPlaylist(newPlaylist);
			this.playerService.retryCount = 0;
		}
	}

	/**
	 * Reuses one Toast, created with empty text on first use, so repeated messages replace each
	 * other; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Picks the accent color: -1 takes the primary text color of the toolbar theme, keeping the
	 * current accent if the theme attribute resolves to 0, and any other value is used as given.
	 * The icon color is the toolbar theme's secondary text color derived from the accent, or the
	 * accent itself without a theme. The transport buttons, title and time labels get the accent;
	 * shuffle and repeat get the icon color until their mode icons repaint them.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1) {
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeId));
			}
		} else {
			this.accentColor = color;
		}
		this.iconColor = this.accentColor;
		int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeId), this.accentColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item isn't a live stream and, for the ringtone type only, the device has phone
	 * service. Only then SetRingtoneService starts with the item, the playlist folder and the
	 * type. Each failed check shows a long toast naming the problem; the storage and live stream
	 * toasts name the sound type, which is why a RingtoneManager type must be passed here.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			} else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Selects index in the local playlist and reads the item through the adapter. With both an
	 * item and a service, the playlist is handed over and the play action for that index is
	 * started; without a connection the same intent is also bound, so the seek bar syncs when the
	 * connection arrives. A null adapter or service means only the selection changes.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && this.playerService != null) {
			this.playerService.setPlaylist(this.playlist);
			this.playerService.retryCount = 0;
			this.playerService.setAutoPlay(false);
			Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleView makes the next updateSeekBar take the service's now-playing text
			// for the new track instead of keeping the old title.
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Builds the lowercase event name audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws, so callers
	 * must pass the mapped ringtone type, not the request code.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The text is recorded in statusText even when the title view can't be found, so it is still
	 * saved and restored with the instance state.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell from a PlaylistExpander holding this activity's id, modes and owner
	 * class, publishes it as the manager's current playlist, and starts the EXPAND action with the
	 * ids of the track file, title, description and type arrays. The manager is asked to save
	 * afterwards, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio314637_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio314637/playlist_795048_697570_314637";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// Set before startService, so the shell is already in place when the manager handles the
		// intent.
		Audio314637_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314637_track_files);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314637_track_titles);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314637_track_descriptions);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314637_track_types);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314637_playlist.json");
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist, then
	 * scrolls to the row saved by savePlaybackState, 0 by default. A pending automatic start plays
	 * track 0 when the service is stopped, or paused on another playlist, and the flag is cleared
	 * once both playlist and service exist, whether or not playback started.
	 */
	private void refreshTrackList()
	{
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio314637));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.pendingExpand && this.playlist != null && this.playerService != null) {
				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused with a different
				// playlist.
				if (this.playerService.isStopped() || this.playerService.isPaused() && !isServicePlaylist) {
					this.playTrack(0);
				}
				this.pendingExpand = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from shared preferences, defaulting to OFF; valueOf throws on a stored
	 * name that isn't a RepeatMode constant. The playlist and service fallbacks are reached only
	 * when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.playerService != null) {
				mode = this.playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
	 * throw on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.playerService != null) {
				mode = this.playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * state name and current index in the activity's own preferences. refreshTrackList reads
	 * listIndex back, and nothing is saved without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is the same playlist as the local one, whether or not it is
	 * playing; most UI updates from the service are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings grant is not asked at run time, so the answer
	 * is true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Leaves the label visible afterwards, because the blinker may have stopped while the label
	 * was hidden.
	 */
	private void stopBlinking()
	{
		if (this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi only tablet; a missing
	 * TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress layout as the refresh item's action view. If the menu isn't built yet,
	 * the request is kept in startProgressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressPending = false;
		} else {
			this.startProgressPending = true;
		}
	}

	/**
	 * Clears any parked request too, so a menu built later does not start the spinner again.
	 */
	private void stopRefreshSpinner()
	{
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressPending = false;
	}

	/**
	 * Zeroes the bar and the current time label, looking the bar up first if it has not been found
	 * yet.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar again and, when the service plays this playlist, enables it and copies
	 * duration, position, both time labels and, if titleView is null, the now-playing text; a
	 * playing service also starts the progressUpdater loop. Example: duration 185000 and position
	 * 61000 set max 185000 and progress 61000, with labels from TimeFormatter. For another
	 * playlist the bar is disabled.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.playerService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.playerService.hasTrack()) {
					this.seekBar.setMax(this.playerService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitle(this.playerService.getNowPlayingText());
					}
					int position = this.playerService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.playerService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.playerService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist is playing, but the time label follows a user drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio314637.this.playerService != null) {
							if (Audio314637.this.isPlayingPlaylist()) {
								Audio314637.this.playerService.seekTo(progress);
							}
							Audio314637.this.setCurrentTimeText(Audio314637.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				this.updatePlayPauseButtons(this.playerService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the local playlist as the manager's current playlist and starts the SAVE action;
	 * it is assigned before startService so it is in place when the service handles the intent.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.SAVE", null, this, Audio314637_PlaylistManager.class);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314637_playlist.json");
		Audio314637_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking()
	{
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	/**
	 * Both icons come from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIcons()
	{
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0) {
			this.playTrack(index);
			Audio314637.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id is the action code read by onContextItemSelected and its item id is
	 * the row index: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
	 * entry also needs phone service, and an invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio314637_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. With the grant, the stored request
	 * goes on to the storage permission step; without it the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group id with the item id as row index, and -1 goes straight to the
	 * superclass. Groups 1 to 3 set a sound after the write-settings check, 4 shares, 6 opens
	 * track info, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15
	 * play, 16 and 17 pause or stop, 18 rewinds and 19 deletes the cached file. Unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.saveWithPermission(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.saveWithPermission(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.saveWithPermission(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						Intent intent;
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String title = this.buildTitle(item);
								String text = title.length() == 0
										? this.getString(R.string.listening_to, AppInfo.getName(this, this.fallbackText)) : title;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.type.isLiveStream();
							// Dialog 3 reads pendingTrack in onPrepareDialog and starts the lookup
							// there.
							this.pendingTrack = item;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						// Only cacheable, non-live items are downloaded. With a connected cache
						// service the call is direct; otherwise an intent starts AudioCacheService
						// with the URI and the autoplay choice.
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							Audio314637.getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the connected cache service; there is no intent fallback
					// for it.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					this.playTrack(itemId);
					Audio314637.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(itemId);
					Audio314637.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Acts only on the row that is the current track of the playlist the service
					// plays; other rows are ignored.
					if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.playerService.retryCount = 0;
						this.playerService.setAutoPlay(false);
						this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
					}
					break;
				case 17:
					if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.playerService.retryCount = 0;
						this.playerService.setAutoPlay(false);
						this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
					}
					break;
				case 18:
					if (this.playerService != null && this.playlist != null) {
						boolean changed;
						// For the playing track the service seeks to 0 and the stored cache
						// progress is reset; for any other row only the cache progress is reset,
						// which needs the cache service. Rows are redrawn only when something
						// changed.
						if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.playerService.retryCount = 0;
							this.playerService.setAutoPlay(false);
							this.playerService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService != null) {
								// With a connected cache service the delete is direct; otherwise
								// an intent starts AudioCacheService with the DELETE action.
								this.cacheService.delete(item.uri);
							} else {
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Inflates the control stub, wires the buttons to onClick, sets up the list and restores the
	 * dialog and title state, then obtains the playlist. When the manager is idle, an expandable
	 * playlist is loaded through it and any other is built from the resource arrays at once. While
	 * the manager is busy only the flags are set, and the spinner shows if it is expanding.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio314637_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.fallbackText == -1) {
			this.fallbackText = AppInfo.getLabelId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			boolean wasShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastErrorHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a lookup was in progress or the dialog was
			// showing.
			restoringTrackInfo = this.pendingTrack != null ? true : wasShowing;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		this.pendingExpand = false;
		// Checked so that a recreated activity does not start a second load while the manager is
		// still busy.
		if (!Audio314637_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio314637_track_types, R.array.Audio314637_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// 86400000 ms is 24 hours; while a track info dialog is open or being restored, 0
				// is passed instead.
				this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio314637/playlist_795048_697570_314637";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio314637_track_files, R.array.Audio314637_track_titles, R.array.Audio314637_track_descriptions, R.array.Audio314637_track_types);
				loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshTrackList();
			}
		} else {
			if (bundle == null) {
				// Only a fresh start computes these flags here; after recreation they come from
				// the bundle.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio314637_track_types, R.array.Audio314637_track_files);
			}
			if (Audio314637_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take its colors from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows the track info layout and clears showingTrackInfo on OK or cancel. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so
	 * it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio314637.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio314637.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio314637.this.pendingTask != null) {
							Audio314637.this.pendingTask.cancel(true);
							Audio314637.this.pendingTask = null;
							Audio314637.this.pendingTrack = null;
							Audio314637.this.removeDialog(3);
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
	 * The share action is pinned to the toolbar when enabled. The refresh action exists only while
	 * needRefresh is set, and a spinner asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the running lookup and stops the blinker so neither touches this activity after it
	 * is gone, then drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrack = null;
		if (this.progressBlinker != null) {
			this.progressBlinker.stop();
		}
		this.playerService = null;
	}

	/**
	 * The share action builds its text from the service when it has a track: listening_to with the
	 * now-playing text unless it equals no_track, plus the URI of a remote item. Otherwise it uses
	 * buildTitle on the playlist's current item, and with nothing at all it names the app. Refresh
	 * saves the list position before expanding the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				Audio314637.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String text = "";
				if (this.playerService != null && this.playerService.hasTrack()) {
					String nowPlaying = this.playerService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildTitle(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getName(this, this.fallbackText)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items not marked handled also go to the superclass.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and playlist state each time the screen leaves the foreground.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown when its value is non-empty and
			// set to GONE otherwise. A null view is skipped.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after layout has measured the new text;
						// scrolling right away would have no content height to scroll within.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio314637.this.trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup that fills dialog 2. A live stream queries its URL unless
			// isNewStatus rejects it, in which case empty stream info shows at once; an asset is
			// read through an AssetFileDescriptor under the playlist folder, and any other track
			// by its URI. The results remove dialog 3 and show dialog 2 on the handler, and with
			// no pending track dialog 3 is just removed.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (this.isNewStatus(track.uri)) {
						this.pendingTrack = track;
						TrackInfoFromUrlTask.ProgressListener streamListener = new TrackInfoFromUrlTask.ProgressListener() {
							@Override
							public void onResult(AudioInfoResult result) {
								Audio314637.this.postTrackInfo(track, result);
							}
						};
						TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(streamListener);
						this.pendingTask = task;
						task.execute(new String[] {track.uri});
					} else {
						this.postTrackInfo(track, AudioInfoResult.empty());
					}
				} else {
					this.pendingTrack = track;
					TrackInfoListener fileListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo i) {
							// A null TrackInfo gives null fields, which keep the track's own title
							// and hide artist, album and year.
							final String title = i == null ? null : i.title, artist = i == null ? null : i.artist, album = i == null ? null : i.album, year = i == null ? null : i.year;
							Audio314637.this.pendingTask = null;
							Audio314637.this.pendingTrack = null;
							if (Audio314637.this.handler != null) {
								Audio314637.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio314637.this.removeDialog(3);
										Audio314637.this.trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
										Audio314637.this.trackInfoArtist = artist;
										Audio314637.this.trackInfoAlbum = album;
										Audio314637.this.trackInfoYear = year;
										Audio314637.this.trackInfoShoutcast = "";
										Audio314637.this.trackInfoDescription = track.description;
										Audio314637.this.trackInfoScrollY = 0;
										Audio314637.this.showingTrackInfo = true;
										Audio314637.this.showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(fileListener);
						this.pendingTask = task;
						try {
							String uri = track.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder music and uri a.mp3 open music/a.mp3; a null or
							// empty folder opens a.mp3 as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio314637.this.removeDialog(3);
										Audio314637.this.trackInfoTitle = track.title;
										Audio314637.this.trackInfoArtist = "";
										Audio314637.this.trackInfoAlbum = "";
										Audio314637.this.trackInfoYear = "";
										Audio314637.this.trackInfoShoutcast = "";
										Audio314637.this.trackInfoDescription = track.description;
										Audio314637.this.trackInfoScrollY = 0;
										Audio314637.this.showingTrackInfo = true;
										Audio314637.this.showDialog(2);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(fileListener);
						this.pendingTask = task;
						task.execute(new String[] {track.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio314637.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu is shown, the submenu entry matching the stored shuffle mode and the one
	 * matching the stored repeat mode are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				int checkedId;
				switch (this.getRepeatMode()) {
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes match saveWithPermission: 1 sets the ringtone, 2 the notification
		// sound and 3 the alarm sound. An empty grantResults array means the request was
		// interrupted, and nothing is set.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including the ones passed to the superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, reads the manager's last status: EXPANDED starts a new expansion
	 * and SAVED a reload allowed to be up to 24 hours old; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio314637_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll is saved only while dialog 2 is showing; otherwise the key is not written and
	 * onCreate reads 0. The other fields are written every time, nulls included.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastErrorHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService with a START intent unless a bind is already pending or done, registers
	 * each of the three receivers once, and syncs the seek bar; onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerMode(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters the receivers and drops the cached title and seek bar views, which
	 * updateSeekBar and setTrackTitle look up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && !Audio314637_PlaylistManager.isSaving(this)) {
			this.savePlaylistToFile();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.bindRequested) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * A background color other than -1 paints the controls bar; the foreground color goes to
	 * applyToolbarColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles manager results. A loaded or expanded playlist replaces the local one after taking
	 * the stored repeat and shuffle modes, is reconciled with the service, redrawn and, when the
	 * service had no playlist or the same one, attached to it. Not loaded starts an expansion, and
	 * an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = true;
			String action = intent.getAction();
			if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced, so it is compared against the
				// playlist shown until now.
				if (Audio314637.this.playerService == null
						|| Audio314637.this.playerService.getPlaylist() != null && !Audio314637.this.playerService.getPlaylist().isSamePlaylist(Audio314637.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio314637.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio314637.this.getShuffleMode();
				Playlist loaded = Audio314637_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio314637.this.playlist = loaded;
					Audio314637.this.playlist.repeatMode = repeatMode;
					Audio314637.this.playlist.shuffleMode = shuffleMode;
					Audio314637.this.syncServicePlaylist(Audio314637.this.playlist);
					Audio314637.this.refreshTrackList();
					Audio314637.this.updateModeIcons();
					// The loaded playlist is saved back at once; the expanded case does not save
					// here, because expandPlaylist asked the manager to save after expanding.
					Audio314637.this.savePlaylistToFile();
					if (attachToService) {
						Audio314637.this.playerService.setPlaylist(Audio314637.this.playlist);
						Audio314637.this.playerService.retryCount = 0;
					}
					Audio314637.this.updateSeekBar();
					// Blinking resumes if the service was paused on this playlist.
					if (Audio314637.this.playerService != null && Audio314637.this.isPlayingPlaylist()
							&& Audio314637.this.playerService.getState() == AudioService.PlaybackState.Paused) {
						Audio314637.this.startBlinking();
					}
				}
			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio314637.this.expandPlaylist();
			} else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio314637.this.playerService == null
						|| Audio314637.this.playerService.getPlaylist() != null && !Audio314637.this.playerService.getPlaylist().isSamePlaylist(Audio314637.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio314637.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio314637.this.getShuffleMode();
				Playlist expanded = Audio314637_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio314637.this.playlist = expanded;
					Audio314637.this.playlist.repeatMode = repeatMode;
					Audio314637.this.playlist.shuffleMode = shuffleMode;
					Audio314637.this.syncServicePlaylist(Audio314637.this.playlist);
					Audio314637.this.refreshTrackList();
					Audio314637.this.updateModeIcons();
					if (attachToService) {
						Audio314637.this.playerService.setPlaylist(Audio314637.this.playlist);
						Audio314637.this.playerService.retryCount = 0;
					}
				}
				Audio314637.this.stopRefreshSpinner();
			} else if (!"com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that isn't a PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							Audio314637.this.stopRefreshSpinner();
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
	 * Every broadcast is ignored unless the service plays this activity's playlist, so playback of
	 * another list doesn't change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio314637.this.isPlayingPlaylist()) {
				if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
					intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must be an AudioService.PlaybackState name. A missing or unknown
					// value makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows pause and a zeroed position while the track loads.
						case Preparing:
							if (Audio314637.this.playerService != null) {
								Audio314637.this.setTrackTitle(Audio314637.this.playerService.getNowPlayingText());
							}
							Audio314637.this.updatePlayPauseButtons(true);
							Audio314637.this.stopBlinking();
							if (Audio314637.this.seekBar != null) {
								Audio314637.this.seekBar.setProgress(0);
							}
							Audio314637.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							Audio314637.this.resetProgress();
							Audio314637.this.updatePlayPauseButtons(false);
							Audio314637.this.stopBlinking();
							// On stop the title is cleared unless it already shows no_track.
							if (Audio314637.this.statusText != null
									&& !Audio314637.this.statusText.equals(Audio314637.this.getString(R.string.no_track))) {
								Audio314637.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio314637.this.updateSeekBar();
							Audio314637.this.updatePlayPauseButtons(true);
							Audio314637.this.stopBlinking();
							break;
						case Paused:
							Audio314637.this.updatePlayPauseButtons(false);
							Audio314637.this.startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio314637.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio314637.this.seekBar != null) {
						// SEEK_POSITION defaults to 0 when the extra is absent.
						int position = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);
						Audio314637.this.seekBar.setProgress(position);
						Audio314637.this.setCurrentTimeText(Audio314637.formatTime(position));
					}
				} else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0) {
						// While stopped, a new non-empty text blanks the title unless it shows
						// no_track; an empty or missing text shows no_track.
						if (Audio314637.this.playerService != null && Audio314637.this.playerService.getState() == AudioService.PlaybackState.Stopped
								&& Audio314637.this.statusText != null
								&& !Audio314637.this.statusText.equals(Audio314637.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = Audio314637.this.getString(R.string.no_track);
					}
					Audio314637.this.setTrackTitle(nowPlaying);
				} else if (!"com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio314637.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache entries' states in line with the files on disk and the player's state
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed;
			if (Audio314637.this.playlist != null && Audio314637.this.cacheService != null) {
				boolean verifyFiles = ConnectivityChecker.isMobileNetwork();
				boolean resumeQueued = ConnectivityChecker.isOnWifi();
				if (Audio314637.this.playerService != null) {
					boolean isActive = Audio314637.this.playlist.isSamePlaylist(Audio314637.this.playerService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used, so no
					// row counts as current.
					AudioItem currentItem = isActive ? Audio314637.this.playerService.getCurrentItem() : AudioItem.empty();
					int count = Audio314637.this.playlist.size();
					changed = false;
					// The loop checks isCancelled, so the cancel in onStop ends it between items.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = Audio314637.this.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (Audio314637.this.cacheService.contains(uri)) {
								CacheItem cacheItem = Audio314637.this.cacheService.getItem(uri);
								if (cacheItem.finished && !(verifyFiles && Audio314637.this.isCachedFilePresent(uri))) {
									Audio314637.this.cacheService.setFinished(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										Audio314637.this.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
									Audio314637.this.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isActive && isCurrent) {
								if (Audio314637.this.playerService.isPlaying()) {
									if (Audio314637.this.playerService.isStreaming()) {
										Audio314637.this.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										Audio314637.this.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (Audio314637.this.playerService.isPaused()) {
									Audio314637.this.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = Audio314637.this.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = Audio314637.this.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (Audio314637.this.cacheService.contains(uri) && Audio314637.this.cacheService.getItem(uri).finished
									&& !(verifyFiles && Audio314637.this.isCachedFilePresent(uri))) {
								Audio314637.this.cacheService.setFinished(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only after a run that finished uncancelled, changed something and
			// still has a list to draw.
			if (!isCancelled() && result && Audio314637.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Audio314637.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
