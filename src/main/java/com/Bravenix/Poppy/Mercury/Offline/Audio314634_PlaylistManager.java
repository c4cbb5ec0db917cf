/*
 * Runs playlist work on a background worker thread, driven by intent actions: load a saved
 * playlist file, expand the current playlist from string-array resources, save it, or cancel. Each
 * step records its status both in memory and in private shared preferences, so other components
 * can query it through the static helpers without binding. Results go out as broadcasts. A loaded
 * or expanded playlist becomes the static current playlist, which expand and save later read, so a
 * load or setCurrentPlaylist must come before either of them. Cancellation arrives through
 * onStartCommand and flags the loader or expander that the worker is using.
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

/**
 * Intents reach onHandleIntent one at a time on the worker thread, while onStartCommand and
 * onDestroy run on the main thread. That is why the fields they share are volatile.
 */
public class Audio314634_PlaylistManager extends IntentService {

    // Public constants
    public static final String PLAYLIST_MANAGER_PREFS_NAME
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager";
    /**
     * Action strings that onHandleIntent and onStartCommand compare against the incoming intent's
     * action.
     */
    public static final String ACTION_LOAD
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.action.CANCEL";
    /**
     * Extra keys, used both for request parameters and for the data carried by outgoing
     * broadcasts.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.Bravenix.Poppy.Mercury.Offline.Audio314634.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;        // 24 hours

    // Data members
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError reads it, and onDestroy checks it
     * to avoid cancelling a save.
     */
    private volatile PlaylistStatus status_;
    /**
     * Replaced on every load and save. The main thread may mark it cancelled while the worker is
     * still using it.
     */
    private volatile Playlist.PlaylistLoader store_;
    private volatile Playlist.PlaylistExpander expander_;

    // Static members
    private static Playlist currentPlaylist_;


    /**
     * The string names the worker thread. Status starts as UNKNOWN in memory only; the stored
     * preference keeps its old value until setStatus runs.
     */
    public Audio314634_PlaylistManager() {
        super("Audio314634_PlaylistManager");

        status_ = PlaylistStatus.UNKNOWN;
    }


    /**
     * Static, so the playlist outlives this service instance for as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist_;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist_ = playlist;
    }


    /**
     * Reads the persisted status, so callers need only a context and not this instance. It returns
     * UNKNOWN when nothing was stored yet. valueOf throws if the stored string is not an enum
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                Audio314634_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()
                    )
            );

        return status;
    }
    /**
     * EXPANDING counts as busy in both combined checks below, because an expansion may go on to
     * save.
     */
    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING.equals(getStatus(c));
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return
            PlaylistStatus.LOADING.equals(status)
                || PlaylistStatus.EXPANDING.equals(status);
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return
            PlaylistStatus.SAVING.equals(status)
                || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * Updates memory first, then persists with a synchronous commit, so a getStatus call after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status_ = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(
                Audio314634_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }

    }

    /**
     * The broadcast carries the current status_, so each caller sets the error status before
     * calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status_.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left untouched so teardown does not interrupt a write.
        // Otherwise a pending or running loader is flagged CANCELLED through its state field.
        if (status_ != PlaylistStatus.SAVING) {
            if (store_ != null) {
                if (store_.isPending() || store_.isRunning()) {
                    store_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander_ != null) {
            if (expander_.isPending() || expander_.isRunning())
                expander_.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workingIntent) {

        Playlist playlist;

        // A null intent is ignored.
        if (workingIntent == null)
            return;

        // Gets the action of the incoming Intent
        String dataString = workingIntent.getAction();

        if (ACTION_LOAD.equals(dataString)) {

            // Set status to LOADING
            setStatus(PlaylistStatus.LOADING);

            String filename = workingIntent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives the 24-hour default. A value of zero or less turns off the
            // staleness check in loadPlaylist.
            long maxAge = workingIntent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS
            );

            // Invalid filename -- don't attempt to load it
            if (filename == null || "".equals(filename)) {
                // Set status to ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns null in every
            // case except FRESH. If the loader is cancelled or reports failure, the status stays
            // LOADING.
            playlist = loadPlaylist(filename, maxAge);

            // Loading was cancelled
            if (cancelled
                    || (store_ != null && store_.isCancelled())
                    || (expander_ != null && expander_.isCancelled())) {
                // Set status to CANCELLED_LOADING
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                broadcastError(filename, null);
                return;
            }

            // Only a fresh playlist reaches this branch, and it replaces the current playlist
            // before the broadcast is sent.
            if (playlist != null) {

                // Broadcast playlist loaded and save as current playlist
                if (playlist != null) {
                    // Broadcast playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save playlist as current playlist
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Broadcast playlist not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell a stale file from a missing or unreadable
                // one. Example: a STALE result sends "STALE" here.
                broadcastIntent.putExtra(EXTRA_STATUS, status_.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);

            }

        }
        else if (ACTION_EXPAND.equals(dataString)) {

            // Set status to EXPANDING
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever playlist an earlier load, expansion or
            // setCurrentPlaylist left in place.
            Playlist basePlaylist = currentPlaylist_;

            // Invalid expansion playlist -- don't attempt to expand it
            // Set status to ERROR_EXPANDING
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String basePlaylistName = basePlaylist.id;

            // An absent extra yields id 0. Each id must name a string-array resource for
            // getStringArray below.
            int filesResId = workingIntent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0
            );
            int titlesResId = workingIntent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0
            );
            int descriptionsResId = workingIntent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
            );
            int trackTypesResId = workingIntent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
            );
            String filename = workingIntent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename does not: with the flag true,
            // saveAfterExpanding is true, and savePlaylist then rejects the null and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && workingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            playlist = null;

            // Cancelled before expansion started
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else {
                // Get resources
                Resources resources = getResources();

                if (resources != null) {
                    // The constructor takes only the id and title. The remaining metadata is
                    // copied from the base playlist before expanding.
                    expander_ = new Playlist.PlaylistExpander(
                            basePlaylist.id,
                            basePlaylist.title
                    );

                    // Unknown playlist expander creation error
                    if (expander_ != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander_.description = basePlaylist.description;
                        expander_.genre = basePlaylist.genre;
                        expander_.author = basePlaylist.author;

                        expander_.artwork = basePlaylist.artwork;
                        // The four arrays are passed in files, titles, descriptions, trackTypes
                        // order. The built playlist becomes the new current playlist below.
                        playlist = expander_.expand(
                                files,
                                titles,
                                descriptions,
                                trackTypes
                        ).build();
                    }
                }
            }

            // Expansion was cancelled
            if (expander_ != null && expander_.isCancelled()) {
                // Set status to CANCELLED_EXPANDING
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Reported under the base playlist's id, because no expanded playlist exists.
                broadcastError(null, basePlaylistName);
                return;
            }

            if (playlist != null) {
                // EXPANDED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.EXPANDED);

                // Broadcast playlist expanded and save as current playlist
                if (playlist != null) {
                    // Broadcast playlist expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save playlist as current playlist
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    sendBroadcast(broadcastIntent);
                }

                // Saving runs after the expanded broadcast, so PLAYLIST_EXPANDED always arrives
                // before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistName);
            }

        }
        else if (ACTION_SAVE.equals(dataString)) {

            // Set status to SAVING
            setStatus(PlaylistStatus.SAVING);

            // Saves the current playlist. If none exists, savePlaylist reports ERROR_SAVING.
            Playlist basePlaylist = currentPlaylist_;

            String filename = workingIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(basePlaylist, filename);

        }
        else if (ACTION_CANCEL.equals(dataString)) {

            // Nothing more to do

        }

    }

    /**
     * This runs on the main thread before the intent is queued, which lets a cancel reach a load
     * or expansion that is already running. The cancel intent is still queued afterwards, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String dataString = intent.getAction();

            if (ACTION_CANCEL.equals(dataString)) {

                // Cancel sets the flag and then flags both the loader and the expander. stopSelf
                // then asks the service to stop.
                cancelled = true;
                if (store_ != null) {
                    store_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander_ != null) {
                    expander_.cancel();
                }
                stopSelf();

            }
        }

        return super.onStartCommand(intent,flags, startId);
    }


    /**
     * Validates its inputs first, so a null playlist and a null or empty filename all end in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Invalid playlist or filename -- don't attempt to save
        if (playlist == null || filename == null || "".equals(filename)) {
            // Set status to ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set status to SAVING
        setStatus(PlaylistStatus.SAVING);

        // Create playlist store
        store_ = new Playlist.PlaylistLoader(playlist);

        // Unknown playlist store creation error
        if (store_ == null) {
            return;
        }

        // Status becomes SAVED and the broadcast is sent only when save returns without an
        // IOException. Any IOException turns into ERROR_SAVING.
        try {
            // Save the playlist
            store_.save(this, filename);

            // Set status to SAVED
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Set status to ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Returns a playlist only when the file loads and is fresh enough. In every other case it
     * returns null, after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        store_ = new Playlist.PlaylistLoader();

        // Unknown playlist store creation error
        if (store_ == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the playlist's age.
            long dateTimeNowMillisecs = System.currentTimeMillis();
            store_.load(this, filename);

            // Loading was cancelled or failed
            if (store_.isCancelled() || store_.hasFailed()) {
                return playlist;
            }

            // How old is the playlist? (in milliseconds)
            long playlistAge = dateTimeNowMillisecs - store_.lastModified;

            // Example: maxAge 86,400,000 and a file modified 25 hours ago give an age of
            // 90,000,000, so the status is STALE and the file is never read. A modification time
            // in the future gives a negative age, which is also STALE. A maxAge of 0 always reads
            // the file.
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = store_.read(this);

                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
}
