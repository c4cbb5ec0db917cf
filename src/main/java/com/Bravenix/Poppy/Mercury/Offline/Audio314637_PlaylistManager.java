/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and intercepts CANCEL on the main thread in onStartCommand so it can stop the job that is
 * already running. A finished load or expand replaces the static currentPlaylist, which other
 * components read through getCurrentPlaylist, and EXPAND and SAVE operate on whatever playlist is
 * current at that moment. Every step writes its PlaylistStatus to SharedPreferences before the
 * matching broadcast is sent, so receivers and the static readStatus/isLoading/isSaving helpers
 * can query progress without binding to the service. EXPAND reports ERROR_EXPANDING unless a LOAD
 * or setCurrentPlaylist has run first.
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

public class Audio314637_PlaylistManager extends IntentService {
   /**
    * Static so the playlist outlives each short-lived service instance; it is written only by
    * onHandleIntent on the worker thread and by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
    * onDestroy read them on the main thread to cancel.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Set only by a CANCEL in onStartCommand and never reset, so every later request handled by
    * this instance sees it.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last value passed to persistStatus; broadcastError copies it into the STATUS
    * extra, so it must be set before an error is broadcast.
    */
   private volatile PlaylistStatus status;

   public Audio314637_PlaylistManager() {
      super("Audio314637_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
	   return currentPlaylist;
   }

	/**
	 * Returns null when the loader is cancelled or fails, when the file is too old, or when an
	 * IOException occurs; a failure without an exception leaves the status at LOADING. Example:
	 * maxAge 86400000 with lastModified 25 hours ago gives timePassed 90000000, which exceeds
	 * maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the load starts, so the age is measured from the moment
				// of the request.
				long milliSecsNow = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long timePassed = milliSecsNow - this.playlistLoader.lastModified;
					// A maxAge of zero or less turns the age check off; a negative timePassed
					// (file dated in the future) also counts as stale.
					if (maxAge > 0 && (timePassed < 0 || timePassed > maxAge)) {
						persistStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = this.playlistLoader.read(this);						
						persistStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException x) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file and key that persistStatus writes and returns UNKNOWN if the
	 * key is absent; Enum.valueOf throws IllegalArgumentException if the stored string names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null filename, or no playlist, gives ERROR_SAVING and an error broadcast;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING. Replacing playlistLoader
	 * means a later CANCEL or onDestroy acts on this save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			persistStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;

			try {
				this.playlistLoader.save(this, filename);

				// SAVED is persisted before the broadcast, so a receiver that calls readStatus
				// already sees the final state.
				persistStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException x) {
				x.printStackTrace();

				persistStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

   /**
    * Saves the status enumeration of the current operation to shared preferences
    * and updates the local instance variable status accordingly.
    */
	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() blocks until the value is written, so a broadcast sent right after this
				// call never races the stored status.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must tolerate either
	 * extra being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

   static boolean isExpanding(ContextWrapper ctx) {
	   return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here.
    */
   static boolean isLoading(ContextWrapper ctx) {
	   PlaylistStatus status = readStatus(ctx);
	   return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as saving too, so this is true for the whole expand step whether or not it
    * ends with a save.
    */
   static boolean isSaving(ContextWrapper ctx) {
	   PlaylistStatus status = readStatus(ctx);
	   return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
	public void onCreate() {
		super.onCreate();
	}

   @Override
   public void onDestroy() {
	   // A load that is pending or running is marked cancelled, but a loader is left alone while
	   // the status is SAVING, so destruction does not abort a save.
	   if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
		   if (this.playlistLoader.isPending() || this.playlistLoader.isRunning())
			   this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   }

	   if (this.playlistExpander != null) {
		   if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
			   this.playlistExpander.cancel();
	   }

	   super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
	   // A null intent ends handling without persisting any status.
	   if (intent == null)
		   return;

	   String action = intent.getAction();
	   if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.LOAD".equals(action)) {
		   persistStatus(PlaylistStatus.LOADING);
		   String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
		   // Without the extra the maximum age defaults to 86400000 ms, which is 24 hours.
		   long maxAge = intent.getLongExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		   Playlist newPlaylist = null;
		   if (filename == null || "".equals(filename)) {
			   persistStatus(PlaylistStatus.ERROR_LOADING);
			   broadcastError(filename, null);			   
		   } else {
			   newPlaylist = loadPlaylist(filename, maxAge);
			   // Cancellation is checked before the result, so a CANCEL that arrived during the
			   // load wins even if a playlist was read.
			   if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
					   || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				   persistStatus(PlaylistStatus.CANCELLED_LOADING);
				   broadcastError(filename, null);
			   } else if (newPlaylist != null) {
				   if (newPlaylist != null) {
					   Intent broadcast = new Intent();
					   broadcast.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_LOADED");
					   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					   // The playlist is replaced before the broadcast goes out, so a receiver
					   // calling getCurrentPlaylist gets the new one; the status stays FRESH as
					   // set by loadPlaylist.
					   currentPlaylist = newPlaylist;
					   broadcast.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
					   sendBroadcast(broadcast);
				   }
			   } else {
				   Intent broadcast = new Intent();
				   broadcast.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				   // The STATUS extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or
				   // LOADING when the loader failed without an exception.
				   broadcast.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", this.status.name());
				   broadcast.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
				   sendBroadcast(broadcast);
			   }
		   }
	   } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.EXPAND".equals(action)) {
		   persistStatus(PlaylistStatus.EXPANDING);
		   Playlist newPlaylist = null;
		   // A local copy of the static is taken so the whole expand works on one playlist even if
		   // setCurrentPlaylist runs in the meantime.
		   Playlist currentPlaylist = Audio314637_PlaylistManager.currentPlaylist;
		   String playlistId = null;
		   if (currentPlaylist != null) {
			   playlistId = currentPlaylist.id;
			   int filesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
			   int titlesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
			   int descriptionsResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			   int trackTypesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			   String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
			   // Empty filenames disable saving, but a null filename passes this test and
			   // savePlaylist then reports ERROR_SAVING.
			   boolean saveAfterExpanding = !"".equals(filename)
					 && intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			   // On cancellation the method returns before any expander is built, so
			   // currentPlaylist stays unchanged.
			   if (this.cancelled) {
				   persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, currentPlaylist.id);
				   newPlaylist = null;
				   return;
			   } else if (currentPlaylist != null) {
				   Resources res = getResources();
				   if (res != null) {
					   // The expander takes id, title and metadata from the current playlist and
					   // expands with the four string arrays read from the resource ids in the
					   // intent extras; build() yields the new playlist.
					   playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					   if (playlistExpander != null) {
						   String[] files = res.getStringArray(filesResId);
						   String[] titles = res.getStringArray(titlesResId);
						   String[] descriptions = res.getStringArray(descriptionsResId);
						   String[] trackTypes = res.getStringArray(trackTypesResId);
						   playlistExpander.description = currentPlaylist.description;
						   playlistExpander.artwork = currentPlaylist.artwork;
						   playlistExpander.author = currentPlaylist.author;
						   playlistExpander.genre = currentPlaylist.genre;
						   newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					   }
				   }
			   }
			   if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				   persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, currentPlaylist.id);
			   } else if (newPlaylist != null) {
				   // EXPANDED is persisted and currentPlaylist is replaced before the broadcast;
				   // an optional save then moves the status on to SAVING and SAVED or
				   // ERROR_SAVING.
				   persistStatus(PlaylistStatus.EXPANDED);
				   if (newPlaylist != null) {
					   Intent broadcast = new Intent();
					   broadcast.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					   Audio314637_PlaylistManager.currentPlaylist = newPlaylist;
					   broadcast.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					   sendBroadcast(broadcast);
				   }
				   if (saveAfterExpanding) {
					   savePlaylist(newPlaylist, filename);
				   }
			   } else {
				   // Reached when getResources returned null or the expander produced no playlist.
				   persistStatus(PlaylistStatus.ERROR_EXPANDING);
				   broadcastError(null, playlistId);
			   }
		   } else {
			   // No current playlist, so the error broadcast carries a null id.
			   persistStatus(PlaylistStatus.ERROR_EXPANDING);
			   broadcastError(null, playlistId);
		   }
	   } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.SAVE".equals(action)) {
		   // Saves the current playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
		   persistStatus(PlaylistStatus.SAVING);
		   String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
		   savePlaylist(currentPlaylist, filename);
	   } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.CANCEL".equals(action)) {
		   // cancellation is handled in onStartCommand
	   }
   }

   /**
    * The IntentService invokes this method each time an Intent is received to start a service
    * The return value indicates how the system should handle the service if it is killed by the system.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
	   // Runs on the main thread for every start, even while onHandleIntent is busy, so a CANCEL
	   // reaches the job in progress instead of waiting in the queue behind it.
	   if (intent != null) {
		   if ("com.Bravenix.Poppy.Mercury.Offline.Audio314637.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			   this.cancelled = true;
			   if (this.playlistLoader != null)
				   this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			   if (this.playlistExpander != null)
				   this.playlistExpander.cancel();
			   stopSelf();			   
		   }
	   }

	   // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
	   return super.onStartCommand(intent, flags, startId);
   }
}
