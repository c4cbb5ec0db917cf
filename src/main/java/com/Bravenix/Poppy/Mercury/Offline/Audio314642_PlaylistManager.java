/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, one
 * queued intent at a time. The latest playlist lives in a static field, so it outlives the service
 * instance and other classes in the package can read or replace it. Each step writes a status to
 * SharedPreferences, which the static readStatus and is* helpers read back for callers. Outcomes
 * are reported as broadcasts. A CANCEL intent is intercepted in onStartCommand on the main thread,
 * where it flags cancellation and stops the active loader or expander. EXPAND and SAVE both work
 * from whatever playlist an earlier LOAD, EXPAND or setCurrentPlaylist left in place.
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

public class Audio314642_PlaylistManager extends IntentService {
    /**
     * Shared by setStatus, which writes, and readStatus, which reads, so changing it makes every
     * reader fall back to UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME = "com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager";
    /**
     * Holds an enum constant name that readStatus parses with valueOf, so only exact names of
     * PlaylistStatus constants may be written here.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";
    
    /**
     * Static so it survives after the service stops itself when the queue is empty; LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in memory as well because broadcastError and onDestroy read the last status without
     * going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so later LOAD and EXPAND intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio314642_PlaylistManager() {
        super("Audio314642_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when loading finished without cancellation or failure and the file
     * is fresh enough, otherwise null with the status explaining why. Example: with maxAgeMillis
     * 86,400,000 and a file modified 25 hours ago, age is 90,000,000, so the status becomes STALE
     * and null is returned. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a CANCEL arriving mid-load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so age is measured from when the request started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeMillis - loader.lastModified;
                    // A negative age, meaning a modification time in the future, is treated as
                    // stale as well.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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
    
    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Broadcasts PLAYLIST_SAVED and returns early on success. A null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves a loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Updates the field first, because broadcastError reads it. It then uses commit, which writes
     * synchronously, so the stored status is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status, so callers set the error status before calling this; null
     * arguments simply leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving too, so an expand reports as both loading and saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress; otherwise a running or pending
        // load is marked CANCELLED so the worker can notice it.
        if (PlaylistStatus.SAVING != status && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so only one of these actions executes at a time and
        // they reach the shared static playlist in queue order.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Rechecks every cancellation source after the load, because a CANCEL handled
                    // on the main thread may have arrived during it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers can call
                                // getCurrentPlaylist straight away.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", fileName);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers the reason, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed or was
                            // cancelled without throwing.
                            broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no IDs.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource, so getStringArray
                    // below throws Resources.NotFoundException unless all four are supplied.
                    int filesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded here: a null name passes this test and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read so an early CANCEL skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Assigned to the field so CANCEL or onDestroy can cancel it; id,
                            // title, description, artwork, author and genre are copied from the
                            // source playlist into the new one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = expander;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.author = playlist.author;
                                builder.genre = playlist.genre;
                                newPlaylist = builder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // Cancellation wins even if build returned a playlist; that result is then
                    // dropped and currentPlaylist keeps the old playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading it by ID find the
                            // expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this point; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so a CANCEL reaches
        // work in progress instead of waiting behind it in the queue.
        if (intent != null && "com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
