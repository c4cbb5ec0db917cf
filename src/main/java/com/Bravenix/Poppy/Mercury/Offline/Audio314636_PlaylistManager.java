/*
 * Runs playlist load, expand and save requests as a background IntentService and reports each
 * outcome through broadcasts. Requests run one at a time on a worker thread. Every step writes a
 * PlaylistStatus to SharedPreferences, so the static isLoading, isSaving and getStatus methods can
 * read the progress from any Context. The static currentPlaylist links the requests: a successful
 * load or expand replaces it, and expand and save both read it. A cancel intent is handled in
 * onStartCommand as soon as it arrives, flagging the running loader or expander instead of waiting
 * in the queue behind it.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio314636_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file; setStatus writes the status under the key "STATUS" and
     * getStatus reads it back.
     */
    private static final String TABLE = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.ERROR";
    private static final String LOAD_ACTION = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.CANCEL";
    private static final String FILENAME_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RESID_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESID_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPAND_EXTRA = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist,
     * broadcastLoaded and broadcastExpanded, and read by EXPAND and SAVE handling.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set here; broadcastNotLoaded and broadcastError send its
     * name as STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand on the main thread and read on the worker thread;
     * volatile makes that write visible. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio314636_PlaylistManager() {
        super("Audio314636_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = cw.getSharedPreferences(TABLE, Context.MODE_PRIVATE);
        PlaylistStatus result;
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            result = status;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Skips the loader while SAVING, so an in-progress save is not marked cancelled. The expander
     * is cancelled in any status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 86400000 ms = 24 × 60 × 60 × 1000.
                final long maxAgeInMilliseconds = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L /* 24 hours */);
                // A missing or empty filename is rejected before any file access; a null filename
                // adds no FILENAME_EXTRA to the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Results are reported only if nothing was cancelled. On a null playlist, the
                    // status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING) goes out with the not-loaded broadcast.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a replacement of currentPlaylist during the expand
                // does not affect this run.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // An absent extra yields 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving follows only for a non-empty filename and a true extra. A null
                    // filename passes this test, and savePlaylist then sets ERROR_SAVING.
                    boolean saveAfterExpanding =
                        ("".equals(filename) ? false :
                            intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false)
                        );
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the work started ends the request with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and title,
                                // copies its description, artwork, author and genre, and then
                                // expands with four arrays of track files, titles, descriptions
                                // and types.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    final String[] tracks_files = resources.getStringArray(filesResId);
                                    final String[] tracks_titles = resources.getStringArray(titlesResId);
                                    final String[] tracks_descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] tracks_trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.artwork = sourcePlaylist.artwork;
                                    expander.author = sourcePlaylist.author;
                                    expander.genre = sourcePlaylist.genre;
                                    expandedPlaylist = expander.expand(tracks_files, tracks_titles, tracks_descriptions, tracks_trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation wins even when a playlist was built, so a cancelled expand
                    // never replaces currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // broadcastExpanded makes the expanded playlist current. A follow-up save
                        // then moves the status EXPANDED → SAVING → SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, so a cancel takes effect at once. The
     * cancel intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh, otherwise null. A cancelled or
     * failed load without an exception leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from before the file is read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // A max age of 0 or less disables the age check. Example: maxAge 86400000 and
                    // a file modified 2 h earlier gives age 7200000, so it is read and marked
                    // FRESH. A lastModified in the future gives a negative age and STALE.
                    if ((maxAgeInMilliseconds <= 0L) || ((age >= 0L) && (age <= maxAgeInMilliseconds))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * the playlist through a loader built around it, then sets SAVED and broadcasts, or sets
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        if (savePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a cancel can reach it, while onDestroy leaves it
            // alone during SAVING.
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Must run before any broadcast that carries the status, since those read the field. commit()
     * writes synchronously, so getStatus sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(TABLE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(final String filename, final Playlist afterLoadingPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so receivers that call getCurrentPlaylist get the new playlist;
        // the intent carries only the filename.
        currentPlaylist = afterLoadingPlaylist;
        intent.putExtra(FILENAME_EXTRA, filename);
        sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, as in broadcastLoaded; receivers get only the playlist id.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
        sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        sendBroadcast(intent);
    }

    /**
     * Always carries the status name; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(intent);
    }
}
