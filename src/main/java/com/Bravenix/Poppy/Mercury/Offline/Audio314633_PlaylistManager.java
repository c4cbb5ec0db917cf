/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught on the main thread in onStartCommand. The static current playlist carries
 * state between requests and across instances: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist. Each step records its stage
 * through setStatus, which also writes SharedPreferences, so other components can query progress
 * through the static helpers. Results go out as default-category broadcasts carrying filename,
 * playlist id or status extras.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314633_PlaylistManager extends IntentService {

	// Fields
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives the service instance and is shared with any caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

	// Constructors etc
	public Audio314633_PlaylistManager() {
		super("Audio314633_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// CANCEL is acted on here because queued intents run one at a time, so a queued cancel
			// would only run after the current work ends. It is still passed to super and queued,
			// where onHandleIntent ignores it.
			if ( "com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;

				// Give last try at cancelling ongoing operations
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				this.stopSelf();	
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if ("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 hours.
				long maxAge = intent.getLongExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);		

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a load cancelled after reading
					// still reports CANCELLED_LOADING and overwrites the FRESH status.
					if ( cancelled ||
							(  loader != null && loader.isCancelled() ) ||
							(  expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( playlist != null ) {
						final Intent i = new Intent();
						i.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						if ( playlist != null ) {
							setCurrentPlaylist(playlist);
							i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					} else {
						// The status extra carries the reason left by loadPlaylist, such as STALE
						// or NOT_FOUND.
						final Intent i = new Intent();
						i.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				// EXPAND
			} else if ( "com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist, EXPAND reports ERROR_EXPANDING with neither filename
				// nor id.
				Playlist playlistToExpand = getCurrentPlaylist();
				if ( playlistToExpand != null ) {
					Playlist playlist = null;
					final String playlistId = playlistToExpand.id;

					// Gather parameters
					final int filesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String stashFilename = intent
							.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
					// Stashing requires SAVE_AFTER_EXPANDING. A missing filename still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean stashPlaylist = !"".equals(stashFilename)
							&& intent
									.getBooleanExtra(
											"com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if ( cancelled ) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if ( playlistToExpand != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							// Expand!
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if ( expander != null ) {
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.author = playlistToExpand.author;
								expander.genre = playlistToExpand.genre;
								playlist = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
										res.getStringArray(descsResId), res.getStringArray(trackTypesResId) )
										.build();
							}
						}
					}
					
					// Cancellation takes precedence over a built playlist, mirroring LOAD.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);		
					} else if ( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if ( playlist != null ) {
							final Intent i = new Intent();
							i.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Central business is done
							setCurrentPlaylist(playlist);
							i.putExtra(
									"com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							
							this.sendBroadcast(i);
						}
						// Stash playlist?
						if ( stashPlaylist ) {
							// This moves the status from EXPANDED on to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, stashFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);		
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				// SAVE
			} else if ( "com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");				
				// A missing current playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(playlist, filename);
				
				// CANCEL
			} else if ( "com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.CANCEL".equals(action) ) {
				// Currently unused, processed in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader holds the playlist being written, so it is not marked
		// cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	// Broadcast
	private void broadcastError(String filename, String playlistId) {
		// Every error broadcast carries the current status name; filename and playlist id are
		// added only when non-null.
		Intent i = new Intent();
		i.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());		
		if ( filename != null ) {
			i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistId != null ) {
			i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(i);				
	}

	// Load
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before load, so the age is measured from when loading started.
				final long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// Check if stale
				if ( !loader.isCancelled() && !loader.hasFailed() ) {		
					final long lastModifiedAge = nowMillis - loader.lastModified;				
					// A maxAge of zero or less turns off the age check. A negative age, meaning
					// lastModified is later than now, counts as stale. For example, an age of
					// 3600000 against 86400000 reads the playlist and sets FRESH.
					if ( maxAgeMilliSeconds <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMilliSeconds) ) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);			
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one wrapping the playlist to save, so later
			// cancel paths see the save loader.
			loader = new Playlist.PlaylistLoader(playlist);		
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		// Any path that does not reach a successful save, whether bad arguments or an IOException,
		// ends in ERROR_SAVING and an error broadcast.
		if ( !saved ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Status and Status bookkeeping

	/**
	 * The status is persisted to SharedPreferences by its name.
	 */

	/**
	 * @param ctx
	 * @return Current status from SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains("STATUS") ) {
				// The stored name must match a PlaylistStatus constant, or Enum.valueOf throws
				// IllegalArgumentException.
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Set status also to SharedPreferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first for the in-process broadcasts. commit writes synchronously,
		// so a getStatus call that follows reads the new value.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * @param ctx
	 * @return True if currently loading is in progress or expanding is in progress.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as loading, so an expansion reports true here and from isSaving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 * @return True if currently expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx
	 * @return True if currently saving or expanding is in progress.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// LOAD and EXPAND on the worker thread call this; access is not synchronized, so readers
		// on other threads may see the old playlist for a moment.
		currentPlaylist = playlist;
	}
}
