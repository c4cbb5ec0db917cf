package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker to load, expand and save playlists.
 * Results are reported through broadcasts, and the current status is
 * persisted in shared preferences.
 */
public class Audio314638_PlaylistManager extends IntentService {
	/**
	 * Name of preferences file we use to persist playlist status.
	 */
	public static final String PREFERENCES_FILE = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager";
	/*
	 * Intent actions.
	 */
	/**
	 * Cancels current playlist activity: either loading or expanding. 
	 */
	public static final String ACTION_CANCEL = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.CANCEL";
	/**
	 * Loads a playlist.
	 */
	public static final String ACTION_LOAD = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.LOAD";
	/**
	 * Expands an already-loaded playlist.
	 */
	public static final String ACTION_EXPAND = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.EXPAND";
	/**
	 * Saves current loaded playlist.
	 */
	public static final String ACTION_SAVE = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.SAVE";
	/*
	 * Intent broadcast actions.
	 */
	/**
	 * Generic error broadcast.
	 */
	public static final String BROADCAST_ERROR = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.ERROR";
	/**
	 * Broadcast when {@link #ACTION_LOAD} has loaded a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when {@link #ACTION_LOAD} could not load a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast when {@link #ACTION_EXPAND} is complete.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/*
	 * Extras.
	 */
	/**
	 * Filename referenced to read, write, or broadcast with results.
	 */
	public static final String EXTRA_FILENAME =
			"com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME";
	/**
	 * Status broadcast in error state.
	 * Value is one of {@link PlaylistStatus} enum.
	 */
	public static final String EXTRA_STATUS =
			"com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS";
	/**
	 * Resource ID of a string-array of filenames, when expanding playlist by
	 * cross-referencing a list of filenames and titles.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID of a string-array of titles, when expanding playlist by
	 * cross-referencing a list of filenames and titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of a string-array of descriptions, when expanding playlist by
	 * cross-referencing a list of filenames and titles.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of a string-array of track types, when expanding playlist by
	 * cross-referencing a list of filenames and titles.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Playlist ID broadcast with expansion results and errors.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Indicates that a playlist should be saved to a new or
	 * existing file after it has been expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Specifies maximum age that saved playlist may be in order to be reused.
	 * Set to less than or equal to zero for no limit.
	 * Defaults to 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Status of current playlist when last processed.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Currently loaded playlist, shared with other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader (or saver) used by the current request, kept so it can be
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander used by the current request, kept so it can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by {@link #onStartCommand(Intent, int, int)} when a cancel
	 * request arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor.
	 */
	public Audio314638_PlaylistManager() {
		// The starting status lives only in memory; preferences keep their earlier value until the
		// first setStatus call.
		super("Audio314638_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads a playlist from a file.
	 * @param	fname	file containing playlist.
	 * @param	maxAgeMillisecs	Maximum age of playlist to reuse.
	 * Set to less than or equal to zero for no limit.
	 * @return	new Playlist if successful, null otherwise.
	 */
	private Playlist loadPlaylist(final String fname, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so a file's age is measured from when the
				// request started.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fname);
				// Only a loader that is neither finished nor failed is read. Otherwise the
				// playlist stays null and the status stays as the caller left it.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Check age of saved playlist.
					long fileAgeMS = timestamp-loader.lastModified;
					// With a positive limit, a file timestamp later than now counts as stale. For
					// example, with the 86,400,000 ms default, a file 90,000,000 ms old is STALE.
					// A limit of zero or less accepts any age.
					if(maxAgeMillisecs>0
						&&(fileAgeMS<0 || fileAgeMS>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The read comes before FRESH is set, so if the read throws, the status
						// ends as ERROR_LOADING instead.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// No saved playlist yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets saved status of Audio314638 playlist.
	 * @param	context used to get SharedPreferences.
	 * @return	{@link PlaylistStatus} stored.
	 * Defaults to {@link PlaylistStatus#UNKNOWN} if not found in
	 * preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
			PREFERENCES_FILE, Context.MODE_PRIVATE
		);
		if(pref!=null) {
			if(pref.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// for any other text.
				value = PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return value;
	}

	/**
	 * Sets the currently loaded playlist.
	 * @param newPlaylist	to set
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves a playlist.
	 * If file already exists, it will be overwritten.
	 * @param	playlist Playlist to save.
	 * @param	fname name of file to save.
	 */
	private void savePlaylist(Playlist playlist, String fname) {
		// With a null playlist, or a null or empty file name, nothing is written and only an error
		// is broadcast.
		if(playlist==null
				|| fname==null||"".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		// save playlist
		setStatus(PlaylistStatus.SAVING);
		// The saver is kept in the loader field so that a cancel request or onDestroy can reach
		// it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, fname);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, fname);
				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fname, null);
			}
		}
	}

	/**
	 * Saves/sets current playlist status.
	 * @param	value	The status to set.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences pref = getSharedPreferences(
			PREFERENCES_FILE, Context.MODE_PRIVATE
		);
		if(pref!=null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit!=null) {
				edit.putString("STATUS", value.name());
				// commit writes before returning, so getStatus called from other components sees
				// the new value by the time any broadcast is sent.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts generic error with status.
	 * @param	fname (optional) file that's currently being processed.
	 * @param	pid (optional) playlist ID.
	 */
	private void broadcastError(String fname, String pid) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status, so each caller must call setStatus before calling here.
		i.putExtra(EXTRA_STATUS, status.name());
		if(fname!=null) { i.putExtra(EXTRA_FILENAME, fname); }
		if(pid!=null) { i.putExtra(EXTRA_PLAYLIST_ID, pid); }
		sendBroadcast(i);
	}

	/**
	 * Tells whether a playlist is being expanded.
	 * @param	context used to get playlist status, stored in Preferences.
	 * @return	true iff {@link #getStatus(ContextWrapper)} returns
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether any workers are in the process of loading or expanding a
	 * playlist.
	 * @param	context used to get playlist status, stored in Preferences.
	 * @return	true if {@link #getStatus(ContextWrapper)} indicates either
	 * loading or expanding is in-progress; false otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus stat = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether a playlist is being saved or expanded.
	 * @param	context used to get playlist status, stored in Preferences.
	 * @return	true iff {@link #getStatus(ContextWrapper)} returns
	 * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A save that is in progress is not cancelled when the service is destroyed.
		if(status!=PlaylistStatus.SAVING) {
			// If loading, cancel loader.
			if(loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If expanding, cancel expander.
		if(expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * This tells how to handle each type of intent sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400*1000L
				);
				if(fname!=null && !"".equals(fname)) {
					Playlist newPlaylist =
						loadPlaylist(fname, maxAgeMilliseconds);
					// Report cancellation if cancelled, or if the loader or
					// expander has stopped.
					if(this.cancelled || (loader!=null && loader.isCancelled())
							|| (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else if(newPlaylist != null) {
						// Notify Activity about new playlist.
						if(newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_FILENAME, fname);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist is STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader was not readable.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fname);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get old playlist, and make new playlist with it
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fname = null;
				boolean saveAfterExpanding = false;
				if(oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fname = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra gives null, which still passes this test.
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fname);
					saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false
					) && saveAfterExpanding;
					// The cancel flag is checked once before expanding starts. A cancel that
					// arrives later reaches the expander through cancel().
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(oldPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// Expand the playlist with the given resource
							// arrays.
							expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.title
							);
							if(expander != null) {
								// A resource extra that is missing leaves the ID as 0, and that ID
								// is passed to getStringArray unchanged.
								final String[] files =
									res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descriptions =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes =
									res.getStringArray(trackTypesResId);
								// copy metadata to current expansion builder
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.genre = oldPlaylist.genre;
								newPlaylist = expander.expand(
									files, titles, descriptions, trackTypes
								).build();
							}
						}
					}
					// If expander gets cancelled or unable to get new playlist,
					// report error and update status.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						// Notify Activity about new playlist.
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist!=null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// get the expanded one.
							currentPlaylist = newPlaylist;
							i.putExtra(Audio314638_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(i);
						}
						// Save expanded playlist if requested.
						if(saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// A null current playlist makes savePlaylist set ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If user said to cancel, tell handler to not proceed if possible.
		if(intent!=null
				&&ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent runs on the worker thread, which
			// is why these fields are volatile. A cancel queued for onHandleIntent would only run
			// after the current job had finished.
			this.cancelled = true;
			if(loader!=null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			// Destroying the service makes onDestroy cancel any loader or expander that is still
			// active.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
