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
 * Loads, expands and saves playlists in the background.
 */
public class Audio314639_PlaylistManager extends IntentService {
    
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The playlist loader in use (if one is active).
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The playlist expander in use (if one is active).
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Indicates whether this service should cancel what it is doing and not broadcast the message indicating success.
     */
    private volatile boolean cancelled;
    
    /**
     * Current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent.
     */
    public Audio314639_PlaylistManager() {
        super("Audio314639_PlaylistManager");
    }
    
    /**
     * @return the current playlist if one has been set, or null
     */
    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so it outlives each service instance and can be read while no
        // service is running.
        return currentPlaylist;
    }
    
    /**
     * Loads the playlist in the specified file if it is still valid, i.e. the file has been modified in the last
     * <code>maxAge</code> milliseconds, or <code>maxAge</code> is <code>0</code> or negative.
     * 
     * @param filename The name of the file in the application's directory that contains the playlist.
     * @param maxAge The maximum age in milliseconds for the file to be considered valid. If <code>0</code>, or negative, date of modification is ignored.
     * @return the playlist that was loaded, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that has already finished or failed leaves the result null and the
                // status unchanged.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Ignore
                } else {
                    // A modification time later than now gives a negative age, which counts as
                    // stale unless maxAge is 0 or negative. For example, a file modified 2 hours
                    // ago has an age of 7,200,000 ms, which is valid under the default of
                    // 86,400,000.
                    long age = (now - loader.lastModified);
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file has its own status, so callers can tell it apart from a read
                // failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * @param context the context of the application
     * @return the value saved in the application's preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This file name and the STATUS key must match what setStatus writes, or every read
        // returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the specified <code>playlist</code> in the specified file in the application's directory.
     * 
     * @param playlist the <code>Playlist</code> to save
     * @param filename the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    // Returning here skips the error status and broadcast below. Any IOException
                    // falls through to them.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Stores the specified playlist manager status in the application's preferences under key <code>STATUS</code>.
     * 
     * @param status the <code>Status</code> to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is kept both in the field and in preferences, so the static is* checks work
        // from other components.
        SharedPreferences prefs = this.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until the value is written. The callers run on the IntentService
                // worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends an <code>Intent</code> of type <code>ERROR</code> to indicate that loading, expanding or saving the
     * playlist identified by <code>playlistId</code> or in the file identified by <code>filename</code> failed or was cancelled.
     * 
     * @param filename the name of the file concerned, or null
     * @param playlistId the id of the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must call setStatus before
        // broadcastError.
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    /**
     * @param context the context of the application
     * @return <code>true</code> if the status is <code>PlaylistStatus.EXPANDING</code>
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context the context of the application
     * @return <code>true</code> if the status is <code>PlaylistStatus.LOADING</code> or <code>PlaylistStatus.EXPANDING</code>
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an EXPAND intent replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context the context of the application
     * @return <code>true</code> if the status is <code>PlaylistStatus.SAVING</code> or <code>PlaylistStatus.EXPANDING</code>
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an EXPAND intent may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled. The loader field also holds the loader used for
        // saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the <code>Intent</code> containing the action to handle
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on a single worker thread, in the order they were
        // queued.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day. A
                // value of 0 or less disables the age check.
                long maxAge = intent.getLongExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist playlist = null;
                // Load and parse the file indicated by this intent
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // cancelled is set from onStartCommand on another thread, so it is checked
                    // again after the load returns. A finished loader or a cancelled expander is
                    // also treated as a cancel.
                    if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is replaced only on success, and before the
                                // broadcast, so receivers see it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                msg.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(msg);
                            }
                        } else {
                            // Let caller know that playlist load has been attempted, but failed.
                            Intent msg = new Intent();
                            msg.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING if the loader failed.
                            msg.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
                            msg.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(msg);
                        }
                    } else { // Just cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get content of the current playlist (if there is one) and expand it, prepare new playlist.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    Playlist expandedPlaylist = null;
                    // The ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras are required.
                    int filesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if ((expander = new Playlist.PlaylistExpander(source.id, source.title)) != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The group fields and count are copied so the expanded playlist
                                // keeps them.
                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expander.author = source.author;
                                expander.genre = source.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a playlist built before a cancel
                    // is dropped and currentPlaylist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let caller know that the new playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(msg);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear EXPANDED
                        // before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect at once rather than after earlier queued work. The flag is never
                // cleared for this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued.
                // onDestroy then cancels running work.
                stopSelf();
            }
        }
        // super queues every intent, including CANCEL, which does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
