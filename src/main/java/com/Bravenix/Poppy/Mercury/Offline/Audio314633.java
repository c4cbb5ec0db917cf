/*
 * Runs a screen for one audio playlist: it lists the tracks, drives playback through a bound
 * AudioService, and offers per-track actions such as sharing, track info and setting a track as
 * ringtone, notification or alarm sound. The playlist is built straight from resource arrays, or,
 * when those arrays need expanding, obtained from Audio314633_PlaylistManager, which the activity
 * commands with startService intents and hears back from through PlaylistManagerReceiver
 * broadcasts. The field playlist is the shared state: the list adapter, the service and the
 * manager's static current playlist are pointed at it, and syncServicePlaylist reconciles it with
 * whatever the service already plays. AudioServiceReceiver, the progress runnable and the blink
 * handler keep the title, seek bar, times and play/pause buttons in step with the service. onStart
 * binds the service and registers the receivers and onStop saves, unbinds and unregisters, so
 * service and broadcast work assumes a started activity.
 */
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
import android.content.res.AssetManager;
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
 * Implements the button click listener and the adapter's selection and context-menu callbacks, so
 * the adapter reports taps and long presses straight back here with the row index.
 */
public class Audio314633 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemSelectionListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the current theme is
	 * the material one.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getLabelId; the share fallbacks pass it to
	 * AppInfo.getName.
	 */
	int accentColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when no title view is found; it is saved in the
	 * bundle and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;

	/**
	 * Set by serviceConnection once bound and nulled in onDestroy; most methods check it for null
	 * because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sound choice parked while a permission dialog or the settings screen is open: 1 ringtone, 2
	 * notification, 3 alarm. Both fields at -1 mean nothing is pending, and each path that
	 * finishes or abandons the request resets both.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset shown by dialog 2; onTrackInfoReady sets them and the instance bundle
	 * carries them across recreation, so the dialog returns with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; saved as a parcelable, so a recreated
	 * activity knows a fetch was in flight and asks for its playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last station whose info fetch reported an error; isNewBadHtml compares against it
	 * so that station is not fetched again. Volatile, so a write from another thread is seen by
	 * the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding by the playlist manager; it then gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spin asked for before the menu existed; onCreateOptionsMenu starts the spin once
	 * it finds the refresh item. needRefreshAction decides whether that item is kept at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers and
	 * restored from the bundle.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheConnectionHolder;

	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Tints for the player controls; applyToolbarColors replaces both, and the repeat and shuffle
	 * indicators switch between them to show on or off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested turns true as soon as bindService is called, serviceBound only once the
	 * connection arrives; onStop unbinds on bindRequested so a bind still in progress is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches read by onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu to
	 * keep or drop each context entry and the share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blink: when true the next tick shows the elapsed time, when false it hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; track
	 * info results go through it before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the running service; this cast requires it to be a
			// ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			Audio314633.this.updateSeekBar();

			// A service already paused when we connect gets the blinking time at once, because the
			// receiver only starts the blink on a Paused state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null) blinkHandler.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one takes ours without auto-play. One already
				// holding the same playlist keeps its instance, and we adopt that instance so
				// rows, current index and service agree. A service on another playlist is left
				// alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If we were waiting for the service to load the playlist, then play immediately
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are drawn once the service is known, so they show the stored modes on
			// first connect.
			Audio314633.this.updateShuffleIndicator(Audio314633.this.getShuffleMode());
			Audio314633.this.updateRepeatIndicator(Audio314633.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			// Asks the cache service to save to Audio314633_cache.dat as soon as it is reachable.
			cacheService.requestSave("Audio314633_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Losing the cache service also drops the holder, so nothing keeps pointing at the
			// dead connection.
			cacheConnectionHolder = null;
		}
	};

	/**
	 * Toggles the elapsed-time view on each tick while paused. Every path that stops it, except
	 * onDestroy, also forces the view VISIBLE, since it may stop in the hidden phase.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the phase, so the label alternates between shown and hidden; with no
			// time view there is nothing to blink and the phase stays as it is.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays: it writes the position to the seek bar and
	 * label and posts itself again only while isPlaying holds, so it stops by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the label then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/* Plays the tapped track */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, so playTrack only sees row indexes.
		if (position >= 0)
		{
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
	 * 2 notification, 3 alarm, 4 share, 6 track info) and its item id carries the row position,
	 * which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; the other entries depend on
				// their flags alone.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs a phone radio, so devices whose TelephonyManager reports no phone
			// type don't get that entry.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Decodes the group-as-action, id-as-row scheme: the item id is the playlist position and
		// the group id picks the branch. Handled groups return true; other groups, or an id of -1,
		// go to the superclass.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// With the cache service bound the delete runs directly; otherwise a DELETE intent
				// starts that service with the track URI, so the request works before binding.
				case 19:    // Delete download
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							if (cacheService != null)
							{
								cacheService.delete(playlistItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;

				// The player is rewound only when the row is the service's current track on this
				// playlist; the stored resume point is zeroed through the cache service in either
				// case, and the list is redrawn only if something changed.
				case 18:    // Reset resume time
				{
					if (audioService != null && playlist != null)
					{
						boolean shouldUpdate = false;
						boolean isTopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isTopTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							shouldUpdate = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							shouldUpdate = true;
						}

						if (shouldUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Stop here, and pause in group 16, act only when the row is the current track of
				// the playlist the service holds; for any other row they do nothing.
				case 17:    // Go to and stop
				{
					if (audioService != null && playlist != null)
					{
						boolean isTopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isTopTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;

				case 16:    // Go to and pause
				{
					if (audioService != null && playlist != null)
					{
						boolean isTopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isTopTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;

				case 15:    // Go to and play
				{
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;

				// Group 14 does the same as group 15: play the row and touch the analytics
				// helpers.
				case 14:
				{
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 13:    // Stop download
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
				}
				break;

				// Only cacheable, non-live items are queued. The last argument to download and the
				// AUTOPLAY extra are false here and true in group 11, the one difference between
				// the two branches.
				case 12:    // Download for later
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(playlistItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				case 11:    // Download and play
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(playlistItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

				// Parks the item in pendingItem and shows progress dialog 3; its onPrepareDialog
				// starts the fetch and onTrackInfoReady replaces it with dialog 2.
				case 6: // Show track info
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							playlistItem.type.isLiveStream();
							pendingItem = playlistItem;
							showDialog(3);
						}
					}
				}
				break;

				// Builds a plain-text ACTION_SEND from describeTrack; a missing item or playlist
				// gets a toast instead and no intent is started.
				case 4: // Share
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(position);

							if (playlistItem != null)
							{
								String itemName = describeTrack(playlistItem);
								if (itemName.length() == 0)
								{
									itemName = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;

				// Sound choices first need write-settings access, granted by default below API 23.
				// Without it the user is sent to the settings screen and the choice resumes in
				// onActivityResult; with it the choice goes straight to the storage permission
				// step.
				case 3: // Alarm
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsAndSet(3, position);
						}
					}
				}
				break;

				case 2: // Notification
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsAndSet(2, position);
						}
					}
				}
				break;

				case 1: // Ringtone
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsAndSet(1, position);
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private String describeTrack(AudioItem item)
	{
		// Formats the title with its known parts in brackets, then wraps it in the listening_to
		// string. Example: title T, artist A, no album, year Y gives T (A, Y); title only gives T;
		// no title falls back to the URI, and no title or URI puts an empty name into
		// listening_to.
		String itemName = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Artist, album and year are joined with ", " in that order, skipping empty ones,
				// so album B and year Y alone give T (B, Y).
				if (haveArtist || haveAlbum || haveYear)
				{
					itemName = item.title + " (";

					if (haveArtist)
					{
						itemName += artist;
						if (haveAlbum)
						{
							itemName += ", " + album;
						}

						if (haveYear)
						{
							itemName += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemName += album;
						if (haveYear)
						{
							itemName += ", " + year;
						}
					}
					else if (haveYear)
					{
						itemName += year;
					}

					itemName += ")";
				}
				else
				{
					itemName = item.title;
				}

				// If the file is remote, append the URI
				if (item.isRemote())
				{
					if (itemName.length() > 0)
					{
						itemName += " ";
					}

					itemName += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				itemName = item.uri;
			}
		}

		return getString(R.string.listening_to, itemName);
	}

	/**
	 * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces ours, a
	 * missing saved copy triggers a fresh expansion, and an error while expanding stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, since it must compare against the old
				// list; a service with no playlist counts as holding ours.
				boolean serviceHasOurPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// The user's repeat and shuffle choices are read first and pressed onto the
				// incoming list, so the stored preferences win over whatever modes it carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio314633_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the LOADED path saves again; an expansion was already requested with
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					// If we know the service already has our playlist, then also update that
					if (serviceHasOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// Starts the blink for a paused service playing this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHandler != null) blinkHandler.start();
					}
				}
			}
			else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the resource arrays are expanded anew.
				expandPlaylist();
			}
			else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceHasOurPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio314633_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If we know the service already has our playlist, then also update that
					if (serviceHasOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to give.
				stopRefreshSpin();
			}
			else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs handling here, to end the spin started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls, but only while the service holds the
	 * same playlist as this screen; broadcasts about another playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Don't do anything if we aren't playing our current playlist
			if (isPlayingCurrentPlaylist())
			{
				if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
					intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the exact name of a PlaybackState constant, since
					// valueOf rejects any other text.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						// A new track is loading: show its title and the pause button, stop the
						// blink with the time made visible, and reset progress to zero.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused keeps the position on screen and blinks it; the other states stop
						// the blink and force the label visible, in case it stopped in the hidden
						// phase.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
							break;

						case Stopped:
							// onStop clears seekBar, so it is looked up again before resetting.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already reads no_track, so
							// that message stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Rows show per-track state, so any state change redraws the whole list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While stopped, new text is blanked unless the
					// title reads no_track, matching what the Stopped state does.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF, so the choice
		// survives restarts and is shared with setRepeatMode. The stored text must name a
		// RepeatMode constant for valueOf to accept it.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If that was no help, use the playlist or the service
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
	{
		// Applies the mode to the service and our playlist, redraws the indicator, then commits it
		// to REPEAT_MODE so getRepeatMode returns it next time. A null or empty toast text shows
		// nothing.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		// Save the new setting
		SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
			// and differ only by tint, inactive or active.
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as default.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If that was no help, use the playlist or the service
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
	{
		// Save the new setting in the inactive playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// If we're already playing this playlist, we can save the setting in the active playlist
		Playlist activePlaylist = null;
		if (audioService != null)
		{
			activePlaylist = audioService.getPlaylist();
		}

		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled too unless hasSameOrder reports it already
				// matches ours, for example when it is the very list just shuffled above, so it
				// isn't shuffled a second time.
				if (playlist == null || !activePlaylist.hasSameOrder(playlist))
				{
					activePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(shuffle);

		// Save the new setting
		SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Set the indicator image based on the shuffle mode
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Turning shuffle on changes only the tint and keeps the current icon; the other modes
			// reset the icon and use the inactive tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					@SuppressWarnings("deprecation") Drawable drawableSequential =
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawableSequential);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					@SuppressWarnings("deprecation") Drawable drawableDefault =
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawableDefault);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		// Reuses one Toast, so a quick series of mode changes replaces the text on screen rather
		// than queueing several toasts.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshSpin()
	{
		// Swaps the refresh action for a progress layout. Before the menu exists the request is
		// only recorded in refreshSpinning, and onCreateOptionsMenu calls here again once
		// refreshMenuItem is set.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpin()
	{
		// Restores the plain refresh icon and drops any deferred request.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshSpinning = false;
	}

	private void expandPlaylist()
	{
		// Seeds the manager's current playlist with one built from just the id, origin, modes and
		// owner, then sends the resource array ids so the manager fills it and saves it to
		// Audio314633_playlist.json. The result arrives as PLAYLIST_EXPANDED or an ERROR
		// broadcast.
		String expandedFilePath = "Audio314633/playlist_795048_697570_314633";

		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio314633_PlaylistManager.class);

		// Save the values used to expand the playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = expandedFilePath;
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager works on this static current playlist, so it is set before the EXPAND intent
		// goes out.
		Audio314633_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314633_track_files);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314633_track_titles);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314633_track_descriptions);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314633_track_types);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314633_playlist.json");
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpin();
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on first use and afterwards only given the new list; the list
		// then scrolls back to the listIndex saved by savePosition, 0 if none.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314633));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending auto-play starts track 0 only when the service is stopped, or paused on
			// another playlist; a service playing, or paused on this list, is not interrupted.
			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
				{
					playTrack(0);
				}

				// Even if we chose not to play automatically, reset the pending flag
				autoPlayPending = false;
			}
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the track it is on. A service list that
		// is a different playlist altogether is left untouched; otherwise the service's current
		// track is found in the new list and made current there, and the service's state is copied
		// onto it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// At both call sites playlist already holds newPlaylist, so this asks whether the
				// service list matches the new one; a match needs no index work.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the track the service is on as the current one
					int serviceCurrent = servicePlaylist.getCurrentIndex();
					if (serviceCurrent == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceCurrent),
							audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceCurrent = newPlaylist.indexOf(serviceItem);
							if (serviceCurrent == -1)
							{
								serviceCurrent = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceCurrent = -1;
						}
					}

					// A track not found (-1) or an index out of range leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(serviceCurrent))
					{
						newPlaylist.setCurrentIndex(serviceCurrent);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// A service with no list yet simply takes the new one, with its retry count reset.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setCurrentTime(String text)
	{
		// Looks the label up on first use and caches it; with no such view the text is skipped.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeLabel(int soundType)
	{
		// Names a RingtoneManager type for messages; any other value throws, so callers must pass
		// TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		String label;

		switch (soundType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return label;
	}

	/**
	 * Sets this item as the current ringtone, notification, or alarm sound for the phone.
	 *
	 * @param position The index of the selected item
	 * @param type     The type of sound selected
	 */
	private void setAsSound(int position, int type)
	{
		// Checks, in order, that external storage is mounted, that there is a playlist, that the
		// index is valid, that the item is not a live stream and, for ringtones, that the device
		// has phone service; each failure shows its own toast. Only then does SetRingtoneService
		// get the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
						setIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		// Assumes a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE.
		boolean telephonyPresent = true;

		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				telephonyPresent = false;
			}
		}

		return telephonyPresent;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// When bound, play first hands our playlist to the service, so it switches the
					// service to this screen's list and starts at our current index, 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go through it; otherwise
				// they just move our list's cursor and redraw, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles SEQUENTIAL and SHUFFLE; the repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, then decides where the playlist comes from; binding and receivers
		// wait for onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio314633_activity_title);

		ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Get the controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getLabelId(this);
		}

		boolean needTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState wrote; the keys, including LastBad7Html, must
			// match those exactly.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is requested from the saved JSON, while a
		// plain one is built straight from the four resource arrays and shown at once. With the
		// manager busy, its broadcast delivers the list later.
		if (!Audio314633_PlaylistManager.isLoading(this))
		{
			if (playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio314633_track_types,
					R.array.Audio314633_track_files))
			{
				needRefreshAction = true;

				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, unless track info
				// is showing or pending, which passes 0.
				long expiresMillis = showingTrackInfo || needTrackInfo ? 0 : (24 * 60 * 60 * 1000);
				loadPlaylistIfStale(expiresMillis);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.id = "Audio314633/playlist_795048_697570_314633";
				Playlist.PlaylistExpander builder2 = builder.fromResources(this,
						R.array.Audio314633_track_files,
						R.array.Audio314633_track_titles,
						R.array.Audio314633_track_descriptions,
						R.array.Audio314633_track_types);

				builder2.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				playlist = builder2.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist manager is in the middle of loading the playlist
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes expandability; after recreation the bundle already
				// supplied it.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio314633_track_types,
						R.array.Audio314633_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio314633_PlaylistManager.isExpanding(this))
			{
				startRefreshSpin();
			}
		}

		// Set the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (android.view.WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Passing -1 takes the control colors from the toolbar theme until onToolbarSwatchReady
		// supplies an accent.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the indeterminate wait shown while it is
		// fetched. Both are built here once and reused by showDialog until removeDialog drops
		// them, so per-show content is set in onPrepareDialog.
		Dialog dialog;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Closing dialog 2 either way clears showingTrackInfo, so it is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the fetch and removes dialog 3 so the next request
				// builds it anew; with no running task the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio314633_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor)
	{
		// A dominant color of -1 means none, so the controls keep their background; the accent
		// still goes to applyToolbarColors, where -1 again means theme colors.
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	private void applyToolbarColors(int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == -1)
		{
			int overrideTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (overrideTheme != 0)
			{
				activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, overrideTheme));
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;

		int overrideTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (overrideTheme != 0)
		{
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, overrideTheme), activeColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null)
		{
			timeCurrentTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when on.
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null)
		{
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// True only with a cache service, a non-empty URI and an existing file at the path the
		// service maps that URI to.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Background pass that brings the cache service's per-track entries in line with the playlist
	 * and the player. The activity field must be set before execute; the result says whether any
	 * entry changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio314633 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean itemsChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean isMobileNetwork = ConnectivityChecker.isMobileNetwork();
				boolean isOnWifi = ConnectivityChecker.isOnWifi();

				if (activity.audioService != null)
				{
					boolean serviceHasSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on another playlist, the placeholder from AudioItem.empty()
					// stands in for its item, and isCurrent is only acted on together with
					// serviceHasSamePlaylist.
					AudioItem audioItem = serviceHasSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						// Cancellation is checked per item, so onStop's cancel ends the loop
						// early.
						if (isCancelled())
						{
							break;
						}

						AudioItem checkItem = activity.playlist.getItem(i);
						if (checkItem != null)
						{
							String uri = checkItem.uri;
							boolean isCurrent = checkItem.isSameTrack(audioItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A finished entry stays finished only on a mobile network with
								// its file still present; otherwise it is marked unfinished.
								// Example: on wifi, finished true becomes false.
								if (cacheItem.finished && (!isMobileNetwork || !activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.setFinished(uri, false);
									itemsChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// On wifi, queued downloads of cacheable, non-live tracks start
								// without autoplay; playing or streaming marks left on tracks that
								// are not the service's current one are reset to STOPPED.
								if (isOnWifi && state == CacheItem.CacheState.QUEUED)
								{
									if (checkItem.isCacheable() && !checkItem.type.isLiveStream())
									{
										activity.cacheService.download(checkItem.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!serviceHasSamePlaylist || !isCurrent)
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// If we're playing this one, set its state to playing or paused
							if (serviceHasSamePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only the finished flags are checked, by the same rule as
					// above.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem checkItem = activity.playlist.getItem(i);
						if (checkItem != null)
						{
							String uri = checkItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).finished
									&& (!isMobileNetwork || !activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setFinished(uri, false);
								itemsChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}

			return itemsChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean)result;

			if (!isCancelled() && itemsChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Writes the keys onCreate reads back. The dialog's scroll offset is taken from its scroll
		// view only while dialog 2 shows; otherwise no offset is written and onCreate falls back
		// to 0.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// refreshSpinning is saved as StartProgressWhenActionReady, so a deferred spin resumes
		// once the new menu is built.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		int soundType;

		// The request code is the sound choice from requestPermissionAndSet (1 ringtone, 2
		// notification, 3 alarm). Codes are mapped to RingtoneManager types rather than passed on,
		// since the alarm type's value is 4. A denial only clears the pending choice.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(pendingItemIndex, soundType);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(pendingItemIndex, soundType);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(pendingItemIndex, soundType);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending choice is cleared whatever the outcome, including codes handed to the
		// superclass.
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// This is the callback from the system's Settings Panel
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingItemIndex != -1)
				{
					requestPermissionAndSet(pendingSoundType, pendingItemIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings()
	{
		// Write-settings access only needs asking for from API 23 on; earlier versions count as
		// granted.
		boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);

		return canWrite;
	}

	private void requestWriteSettingsAndSet(final int soundType, final int position)
	{
		// Parks the choice, then asks before opening the system write-settings screen for this
		// app; declining or cancelling clears it, and accepting waits for onActivityResult with
		// code 50.
		pendingSoundType = soundType;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void requestPermissionAndSet(final int soundType, final int position)
	{
		// With storage write permission the sound is set at once; without it the system is asked,
		// after a rationale dialog when Android advises one, using the sound choice as request
		// code so onRequestPermissionsResult knows what to set.
		pendingSoundType = soundType;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio314633.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},

						// Cancel listener
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// Local codes 1, 2 and 3 map to RingtoneManager types here; any other code sets
			// nothing.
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
					break;

				default:
					break;
			}

			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
		// BUTTON_NEGATIVE; dismissing with back goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	void onTrackInfoReady(final AudioItem itemRef, final AudioInfoResult info)
	{
		// Forgets the task and item at once, then on the handler's thread removes the progress
		// dialog, fills the track info fields and shows dialog 2.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");

					// AudioInfoResult.empty() is compared by reference, so only that exact instance
					// counts as no info.
					if (info != null && info != AudioInfoResult.empty())
					{
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title T and stream song S give T, two line separators,
							// then S; an empty song title leaves just T.
							trackInfoTitle = itemRef.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = itemRef.title;
						}

						// The station block has one line each for online status, current and
						// unique listeners, peak, maximum and bitrate, joined by the line
						// separator; any nonzero online value reads as online.
						trackInfoShoutcast = (info.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) +
								lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) +
								lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) +
								lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) +
								lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
					{
						trackInfoTitle = itemRef.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied here, so dialog 2 hides those sections;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemRef.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(itemRef.uri);
				}
			});
		}
	}

	/**
	 * Empties the track info fields and the saved scroll position of dialog 2.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do here: onPrepareDialog(2) fills the views from the fields when it is shown.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * Forgets the finished fetch and its item, as onTrackInfoReady does.
	 */
	void refreshTrackInfoState()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	private boolean isNewBadHtml(String uri)
	{
		// Example: with lastBadHtml null any non-null URI gives true; a null URI always gives
		// false.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * @param itemNumber The zero-based index of the selected item in the currently showing playlist
	 */
	private void playTrack(int itemNumber)
	{
		if (playlist != null)
		{
			// The row index is also the playlist index, so the list's current index moves before
			// the service is told.
			playlist.setCurrentIndex(itemNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter or a bound service nothing is
		// played.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(itemNumber) : null;

		if (audioItem != null && audioService != null)
		{
			// Playing a row makes this screen's playlist the service's, replacing whatever it
			// held.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", itemNumber);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar set the title from the service
			// again.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then updates the seek bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void loadPlaylistIfStale(long expiresMillis)
	{
		// Asks the manager to load the saved JSON playlist if it is no older than expiresMillis;
		// the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadPlaylistIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.LOAD",
				null,
				this,
				Audio314633_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314633_playlist.json");
		loadPlaylistIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillis);
		startService(loadPlaylistIntent);
	}

	private void updateSeekBar()
	{
		// Re-read each time, since onStop clears the field. The bar is enabled only while the
		// service plays this playlist; then its max is the track duration, progress and labels
		// follow the position (-1 shows 0:00), and the per-second updater starts if playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only when it plays this list; the time label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// The receivers and controls use this to ignore playback of another screen's list.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded before the view is touched, so it is saved even while no title view
		// is found.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause replaces play only when playing is true and the service is on this playlist; in
		// every other case play shows and pause hides.
		boolean isCurrentTrack = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.SAVE",
				null,
				this,
				Audio314633_PlaylistManager.class);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314633_playlist.json");
		// The intent carries only the file name, so the manager's current playlist is set to ours
		// before the SAVE request.
		Audio314633_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row as listIndex, 0 when none is fully visible, plus
			// the playlist's player state and current index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Binds the service and registers the three receivers, each only if not already done, then
		// refreshes the seek bar; onStop undoes all of it.
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register for SetRingtoneService broadcasts
			IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Register for PlaylistManager broadcasts
			IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// pass, unbinds, and unregisters and nulls each receiver so onStart registers fresh ones.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio314633_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are found again later, since updateSeekBar and setTrackTitle look them up when
		// null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved every time the screen leaves the foreground, so refreshPlaylistView can return to
		// the same row.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, an EXPANDED manager status triggers a fresh expansion and SAVED
		// reloads the saved copy if it is no more than one day old.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio314633_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the fetch and the blink; the service reference is dropped so later callbacks see
		// null.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkHandler != null) blinkHandler.stop();

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each show: dialog 2 is filled from the track info fields, and dialog 3
		// starts the fetch whose result onTrackInfoReady turns into dialog 2.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section has a heading, a divider line and a text, shown together when the
				// field is non-empty and hidden together when it is null or empty; only the title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the title
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Does it have an artist?
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Does it have an album?
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Does it have a year?
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Does it have SHOUTcast info?
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Does it have a description?
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// If there's a scroll view, scroll it to the saved position
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog has laid out its
								// content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (pendingItem != null)
				{
					final AudioItem itemRef = pendingItem;

					// Live streams are queried by URL, unless this URI failed last time, in which
					// case the dialog shows only the item's own title and description.
					if (itemRef.type.isLiveStream())
					{
						// Only fetch station info again if the last attempt for this station didn't fail
						if (isNewBadHtml(itemRef.uri))
						{
							pendingItem = itemRef;
							TrackInfoFromUrlTask.ProgressListener callback = new TrackInfoFromUrlTask.ProgressListener()
							{
								@Override
								public void onResult(AudioInfoResult info)
								{
									onTrackInfoReady(itemRef, info);
								}

								@Override
								public void onError(String response, int code)
								{
									lastBadHtml = itemRef.uri;
								}
							};

							TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{itemRef.uri});
						}
						else
						{
							onTrackInfoReady(itemRef, AudioInfoResult.empty());
						}
					}
					else
					{
						pendingItem = itemRef;
						if (itemRef.isAsset())
						{
							// Bundled assets are opened by file descriptor, with the playlist
							// folder prefixed when set: folder audio and URI a.mp3 give
							// audio/a.mp3.
							AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio314633_TagInfoListener(this, itemRef));
							trackInfoTask = task;

							try
							{
								String assetPath = itemRef.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									assetPath = playlistFolder + "/" + assetPath;
								}

								AssetManager assetManager = getAssets();
								task.execute(assetManager.openFd(assetPath));
							}
							catch (IOException e)
							{
								// If the asset can't be opened, the fetch state is cleared and the
								// dialog is shown with no extra info through the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											onTrackInfoReady(itemRef, AudioInfoResult.empty());
										}
									});
								}
							}
						}
						else
						{
							// Other non-live items are read from their URI.
							LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio314633_TagInfoListener(this, itemRef));
							trackInfoTask = task;
							task.execute(new String[]{itemRef.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no item to fetch, the progress dialog is removed on a later pass of the
					// message loop rather than during its own preparation.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps share as an always-visible icon and the refresh item only when needRefreshAction
		// is set; refreshMenuItem is remembered so the spinner can be swapped in, and a spin asked
		// for earlier starts here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If we're already spinning, then start it now
			if (refreshSpinning)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens; an unknown repeat mode shows as off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(menuItemId);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;

				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatModeItem = repeatModeSubmenu.findItem(menuItemId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices from the menu apply only with a playlist and show no toast.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.share:
				// Prefers the service's now-playing text unless it is the no_track text, adding
				// the URI for remote items; without a service track it describes our current item,
				// and as a last resort names the app.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (nowPlaying.length() > 0)
							{
								nowPlaying += " ";
							}

							nowPlaying += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = describeTrack(currentItem);
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);

				consumed = true;
				break;

			case R.id.goto_current_track:
				consumed = true;
				// Reports that there is no current track and consumes the selection.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
			{
				// Saves the scroll position, then re-expands the resource arrays; the spinner runs
				// until PLAYLIST_EXPANDED or an expansion error arrives.
				savePosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				consumed = true;
			}
			break;

			case R.id.stop:
				consumed = true;

				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			default:
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
