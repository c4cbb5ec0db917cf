/*
 * Shows a playlist of audio tracks in a list, with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators, and a per-track context menu for ringtones, sharing, track
 * info and cache actions. AudioService is bound in onStart and unbound in onStop, and playback
 * commands go to it as intents, while its broadcasts update the controls. The playlist is built
 * from resource arrays or, when expandable, comes from Audio314639_PlaylistManager through its
 * broadcasts and static current playlist. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the activity's playlist and the service's.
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

import com.Bravenix.Poppy.Mercury.Offline.CacheItem.CacheState;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.RepeatMode;
import com.Bravenix.Poppy.Mercury.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into onItemClick and onCreateItemContextMenu, and the transport
 * buttons and both indicators send their taps to onClick, so this one object is the listener for
 * all of them.
 */
public class Audio314639 extends AndromoActivity implements PlaylistAdapter.ItemSelectionListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * The list shown on screen. It is built from resources in onCreate, or replaced whole by a
     * loaded or expanded playlist from the manager, or by the service's copy when
     * onServiceConnected finds the same playlist there. It stays null until one of those paths
     * runs, so every use checks it first.
     */
    private Playlist playlist;

    /**
     * The write-settings code comes back through onActivityResult. The three storage codes come
     * back through onRequestPermissionsResult, and each one maps to one RingtoneManager type there
     * and in requestStoragePermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS    = 50;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE    = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION    = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM     = 3;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one, and onPrepareDialog fills it or
     * starts work each time showDialog is called with that id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * These two hold a sound request while a confirm dialog, the settings screen or the permission
     * prompt is open. -1 means nothing is pending. pendingRingtoneType actually holds the playlist
     * index passed to setRingtone, not a RingtoneManager type.
     */
    private int pendingRequestCode    = -1;
    private int pendingRingtoneType     = -1;

    /**
     * Shuffle and repeat modes are stored in this named preferences file, so getShuffleMode and
     * getRepeatMode read the same values every time. The list scroll index, player state and
     * current track go to the activity's own getPreferences file in savePlaylistState.
     */
    private static final String PREFERENCES_NAME = "com.Bravenix.Poppy.Mercury.Offline.AudioActivity";
    /**
     * Keys in the activity's getPreferences file: player state name, current track index and first
     * fully visible list row.
     */
    private static final String STATE_PREFERENCE_KEY = "playerState";
    private static final String TRACK_PREFERENCE_KEY = "currentTrack";
    private static final String INDEX_PREFERENCE_KEY     = "listIndex";
    private static final String REPEAT_PREFERENCE_KEY    = "REPEAT_MODE";
    private static final String SHUFFLE_PREFERENCE_KEY   = "PLAYLIST_MODE";
    /**
     * This key and the ones below it are bundle keys. onSaveInstanceState writes them and onCreate
     * reads them back when the activity is recreated.
     */
    private static final String TRACK_INFO_KEY           = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY      = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY   = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY     = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY    = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY     = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY      = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTM_KEY    = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY      = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY  = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY          = "StatusText";
    private static final String START_PROGRESS_KEY       = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY       = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY           = "PlaylistIsExpandable";

    private static boolean defaultEnabled = true;
    /**
     * One theme checker shared by every instance. isParentReachable uses it.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppInfo.getLabelId. Share actions use it to name the app
     * when no track text is available.
     */
    int sourceType = -1;
    /**
     * Both tint colors start at this value. applyToolbarColors replaces them when a swatch color
     * or a toolbar theme is found. Then the indicator methods choose between them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The last text put in the track title slot. It is kept even when the view is missing, saved
     * in the bundle, and compared with the no_track string when the player stops.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    /**
     * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
     * starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays call for expansion by the playlist manager, that is load, save
     * and expand through the service. False when the playlist is built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The cache check task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;   // background task
    private CacheHelper cacheObserver;

    private boolean cacheServiceBound;

    /**
     * bindRequested is true from the bindService call until onStop unbinds. serviceBound becomes
     * true only once onServiceConnected runs. onStart checks both so it never binds twice while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Android M permissions gymnastics
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the current-time text while paused. The blink runnable flips it on each
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the activity's thread. Task callbacks post to it so dialog changes run on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The refresh item from the last options menu, or null when the menu has not been built or the
     * item was removed. The spinner methods check it before setting an action view.
     */
    private MenuItem refreshMenuItem;
    // media stuff
    private PlayerMode playerType = PlayerMode.STREAM;
    // dialog stuff
    private View trackInfoView;
    /**
     * Fields below feed the track info dialog. setTrackInfo fills them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK button and cancel
     * both clear it. onCreate uses it to choose the playlist's max age.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata is being fetched. The context menu sets it before showing the
     * progress dialog. It is saved as a parcelable so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * View references are looked up lazily by the setters. onStop nulls seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Volatile because it may be read and written from more than one thread. A live stream whose
     * uri equals this value skips the network lookup in onPrepareDialog.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be this app's ServiceBinder. Its reference is cast to
            // AudioService, so binding to any other service here would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Once the service reference is in hand, the seek bar can read duration and position.
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the activity connects gets the blinking time
            // display straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Reconcile the two playlists. If the service holds a non-empty equal playlist, the
            // activity adopts the service's object so both share one current index and state. If
            // the service holds none or an empty one, it is given the activity's. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // update playlist with the service's version of it
                        playlist = serviceList;
                        // Reset retries and turn auto play off, so connecting only attaches the
                        // playlist and does not start playback.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                                getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected is carried out now by playing
                // the first track.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The indicators are redrawn from the modes in preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection. Once connected, the cache service
            // loads this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio314639_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped together with the connection.
            cacheObserver = null;
        }
    };

    // toggles the current time text on and off while paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility. blinkOn starts false, so the first tick hides the
                // text and sets blinkOn, and the next tick shows it again.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text to the service position. It posts itself again
     * after 1000 ms only while the service is playing, so the chain ends on its own after pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so the next run happens on the UI thread.
                        // updateSeekBar starts the same chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(Menu.NONE + 6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(Menu.NONE + 1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(Menu.NONE + 2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(Menu.NONE + 3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(Menu.NONE + 4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs on a background thread. It reconciles the cache service's records with the files on
     * disk and with what the player is doing, then reports whether anything changed. The activity
     * field must be set before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio314639 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both connectivity flags are read once per run and used for every track in the
                // loop.
                boolean storageReady = ConnectivityChecker.isMobileNetwork();
                boolean onWifi = ConnectivityChecker.isOnWifi();

                if (activity.audioService != null) {
                    // gotPlaylist is true when the service plays this same playlist. Otherwise the
                    // empty item stands in for the playing track when each row is compared.
                    boolean gotPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = gotPlaylist?
                            activity.audioService.getCurrentItem(): AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        final String streamUriString;
                        final boolean current;

                        if (audioItem == null) {
                            continue;
                        }

                        streamUriString = audioItem.uri;
                        current = audioItem.isSameTrack(nowPlaying);

                        // remove the cached flag if the cached file is no longer there
                        if (activity.cacheService.contains(streamUriString)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(streamUriString);

                            // A record marked finished loses that mark unless storageReady is true
                            // and the cache file exists on disk.
                            if (cacheItem.finished && !(storageReady && activity.isCachedOnDisk(streamUriString))) {
                                activity.cacheService.setFinished(streamUriString, false);
                                changed = true;
                            }

                            final CacheState cacheState = cacheItem.state;

                            // Queued items start downloading only on Wi-Fi, and only when they are
                            // cacheable and not live streams. The two false flags match the
                            // download-only menu action.
                            if (onWifi && cacheState == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) {
                                // a track that isn't the playing one can't be playing or streaming

                                if (!gotPlaylist || !current) {
                                    activity.cacheService.setState(streamUriString,
                                            CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // For the track the service is on, the cache state follows the player:
                        // streaming, playing or paused. A stopped player leaves the state as it
                        // is.
                        if (gotPlaylist && current) {
                            // Update cache state based on playing state
                            // of the service
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(streamUriString,
                                            CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setState(streamUriString,
                                            CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(streamUriString,
                                        CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the finished marks are checked against the
                    // disk.
                    int trackCount = activity.playlist.size();

                    // without a service only the cached flags are updated
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        final String streamUriString;

                        if (audioItem == null) {
                            continue;
                        }

                        streamUriString = audioItem.uri;

                        if (activity.cacheService.contains(streamUriString) &&
                                activity.cacheService.getItem(streamUriString).finished &&
                                !(storageReady && activity.isCachedOnDisk(streamUriString))) {
                            activity.cacheService.setFinished(streamUriString, false);
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object changed) {
            // The list is redrawn only for a run that was not cancelled, that changed something,
            // and that still has a list view.
            if (!isCancelled() && ((Boolean) changed).booleanValue() &&
                    activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty, so a cancelled run neither touches the adapter nor reports a result.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // set up the playlist and start playing now
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    final int index = (playlist != null)? playlist.getCurrentIndex(): 0;

                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // If the service is playing this playlist, it is asked to step. Otherwise only the
                // local selection moves and the list is redrawn. No playback starts in that case.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                final ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    protected boolean isParentReachable()
    {
        // The parent navigation is reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item. The title comes first, then the artist, album and year
     * that are present, in brackets and joined by commas. For example title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)". Remote items get their uri after a space. With
     * no title the uri is used alone. The result is always wrapped in the listening_to string.
     */
    private String getListeningText(final AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String title = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean artistDefined = artist != null && artist.length() > 0;
                final boolean albumDefined = album != null && album.length() > 0;
                final boolean yearDefined = year != null && year.length() > 0;

                listeningText = title;

                if (artistDefined || albumDefined || yearDefined) {
                    listeningText += " (";

                    if (artistDefined) {
                        listeningText += artist;

                        if (albumDefined) {
                            listeningText += ", " + album;
                        }

                        if (yearDefined) {
                            listeningText += ", " + year;
                        }
                    } else if (albumDefined) {
                        listeningText += album;

                        if (yearDefined) {
                            listeningText += ", " + year;
                        }
                    } else if (yearDefined) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                // Only items with a title reach this branch, so the uri is added after the
                // bracketed details.
                if (audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    // Android M permissions gymnastics

    private void requestStoragePermission(final int requestType, final int itemId) {
        pendingRequestCode = requestType;
        pendingRingtoneType = itemId;

        if (ContextCompat.checkSelfPermission(this,
                (Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // The positive button passes pendingRequestCode as the request code,
                            // so onRequestPermissionsResult can map the answer back to a sound
                            // type. The negative button and any other button clear the pending
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio314639.this,
                                            new String[]{Manifest.permission.
                                                    WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestType);
            }
        } else {
            // Permission already granted; set the sound now.

            switch (requestType) {
                // Each storage code maps to one RingtoneManager type. Any other code sets nothing.
                case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and sets it for the item index saved in
     * pendingRingtoneType. An empty grantResults array means the prompt was cancelled, so nothing
     * is set. Codes it does not own go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Whatever the result, set the pending request code and item to defaults

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Turns a RingtoneManager type into its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String msg = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return msg;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony when the type is a ringtone. Each failure shows its own toast. On success the
     * item, playlist folder and type go to SetRingtoneService, whose outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem =
                        (playlist.isValidIndex(itemIndex))?
                                playlist.getItem(itemIndex): null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the playlist index set when the menu was built, and the group id picks the
     * action. An id of -1 or an unknown group falls through to the superclass. Every known group
     * counts as handled, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean ok = false;
        final int itemId = menuItem.getItemId();

        if (itemId != -1) {
            ok = true;

            switch (menuItem.getGroupId()) {
                case Menu.NONE + 1:   // ringtone
                    // Setting a sound needs two grants in sequence. If system settings cannot be
                    // written, the user is sent to the write-settings screen first, and
                    // onActivityResult then resumes with the storage step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                case Menu.NONE + 2:   // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case Menu.NONE + 3:   // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                case Menu.NONE + 4:  // share
                    if (shareMenuEnabled) {
                        // Shares the listening text for the chosen row, not for the playing track,
                        // as a plain-text send intent.
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getName(
                                            this, sourceType));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case Menu.NONE + 6:  // get info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // The track info entry only records the item and opens the progress
                            // dialog. onPrepareDialog then starts the lookup that fits the item's
                            // type.
                            audioItem.type.isLiveStream();

                            pendingTrack = audioItem;

                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;

                // Download and play. A bound cache service is called directly with auto play on.
                // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service on the
                // application context. Live streams and non-cacheable items are skipped.
                case Menu.NONE + 11:  // download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent cIntent =
                                        new Intent(
                                                "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cIntent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                cIntent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY",
                                        true);

                                startService(cIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download and play, except AUTOPLAY is false.
                case Menu.NONE + 12:  // download only
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent cIntent =
                                        new Intent(
                                                "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cIntent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                cIntent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY",
                                        false);

                                startService(cIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service. Without one nothing happens.
                case Menu.NONE + 13:  // clear
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Playing from the cache and playing without caching both call playTrack in the
                // same way.
                case Menu.NONE + 14:   // play from cache
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menu.NONE + 15:   // play without caching
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing. Any other row is ignored.
                case Menu.NONE + 16:   // pause the current track
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                               playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case Menu.NONE + 17:  // stop the current track
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case Menu.NONE + 18:   // rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean success = false;

                        // For the playing row, the player seeks to 0 and the stored position is
                        // reset. For any other row only the cache service's stored position is
                        // reset, keyed by getUri, not by uri.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(itemId),
                                        0);
                            }

                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(itemId),
                                    0);

                            success = true;
                        }

                        // The list is redrawn only when a stored position was actually reset.
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting the cached file uses the bound cache service when there is one, and
                // otherwise sends a DELETE intent carrying the item's uri.
                case Menu.NONE + 19:   // delete the cached file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                final Intent cIntent =
                                        new Intent(
                                                "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cIntent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cIntent);
                            }
                        }
                    }
                    break;

                default:
                    ok = false;
            }
        }

        if (!ok) {
            ok = super.onContextItemSelected(menuItem);
        }

        return ok;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Returning from the write-settings screen. If settings are now writable and a request is
        // still pending, the storage permission step runs next. Otherwise the pending request is
        // dropped.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // settings writing permission granted

                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Steps in order: inflate the control bar, wire the buttons, set up the list, restore saved
     * state, choose where the playlist comes from, then set the volume stream, load the ad, record
     * the display rotation and tint the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314639_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady still finds the bar.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceType survives only while this object lives, so it is filled once per instance.
        if (sourceType == -1) {
            sourceType = AppInfo.getLabelId(this);
        }

        // A saved pendingTrack means a metadata lookup was cut off by recreation. That case, like
        // a showing info dialog, makes the playlist load below accept a saved copy of any age.
        boolean waitingForMDTask = false;
        // retrieve the saved state in case we are being recreated

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(TRACK_INFO_KEY);

            if (pendingTrack != null) {
                waitingForMDTask = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTM_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                // A restored title is put back into the title view before any broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        needsRefresh = false;

        // load the playlist unless the playlist manager is already working on it;
        // while track info is shown or pending, a saved playlist of any age is used

        if (!Audio314639_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.
                    isExpandable(this, R.array.Audio314639_track_types, R.array.Audio314639_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the largest age the saved playlist may have when no
                // info dialog is involved.
                loadPlaylist(!showingTrackInfo && !waitingForMDTask ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays. It uses the same id as expandPlaylist, so isSamePlaylist checks against
                // the service's copy still match.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio314639/playlist_795048_697570_314639";

                final Playlist.PlaylistExpander resourceBuilder =
                        builder.fromResources(this, R.array.Audio314639_track_files,
                                R.array.Audio314639_track_titles,
                                R.array.Audio314639_track_descriptions,
                                R.array.Audio314639_track_types);

                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // While the manager is still loading, a fresh start works out the expandable flag
            // again, and a recreated activity keeps its restored values. The result arrives later
            // through PlaylistManagerReceiver, which onStart registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio314639_track_types,
                        R.array.Audio314639_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio314639_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means there is no swatch color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog. Cancelling the progress dialog
     * cancels the lookup and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_METADATA:
                final ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_METADATA);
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

    private boolean isDifferentFromLastBad(final String url) {
        // A null url counts as matching, so the live lookup is skipped for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The share item is always shown as an action with its icon. The refresh item is kept only
     * when needRefreshAction is true, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items handled here return true. Anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean ok = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                ok = true;
                break;

            // The list position is saved before expanding, so refreshAdapter can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            // Share text comes from the service's now-playing text plus a remote stream's uri.
            // Without a track in the service it comes from the selected row, and if all of that is
            // empty it names the app.
            case R.id.share:
                String listeningText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String currentTrack = audioService.getNowPlayingText();

                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, currentTrack);
                    }

                    // include the stream URI if we're streaming and know it

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // share the selection in the list
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getName(
                            this, sourceType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                ok = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                ok = true;
                break;

            default:
                break;
        }

        return ok || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Ticks the shuffle and repeat sub-items that match the modes stored in preferences, each time
     * the menu is about to show. An unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int checkedItemId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                checkedItemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(checkedItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved whenever the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, stream and description sections is
     * shown only when its field is non-empty, and a missing title shows track_has_no_title. For
     * the progress dialog, the lookup is started from here each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.
                        findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.
                        findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.
                        findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.
                        findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.
                        findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.
                        findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. Scrolling earlier would have no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            final AudioItem track = pendingTrack;

            if (track != null) {
                // Live streams are queried with TrackInfoFromUrlTask, unless the uri matches
                // lastBadHtml. In that case the dialog shows an empty result right away.
                if (track.type.isLiveStream()) {
                    if (isDifferentFromLastBad(track.uri)) {
                        pendingTrack = track;

                        TrackInfoFromUrlTask.ProgressListener listener = new TrackInfoFromUrlTask.ProgressListener() {
                            @Override
                            public void onResult(final AudioInfoResult liveInfo) {
                                showTrackInfo(track, liveInfo);
                            }
                        };

                        TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(listener);

                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, AudioInfoResult.empty());
                    }
                }
                else
                {
                    pendingTrack = track;

                    // Assets are opened from the playlist folder. Folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3", and a null or empty folder gives "a.mp3".
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoReadyListener(this, track));
                        metadataTask = task;

                        try {
                            String assetName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + assetName : assetName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other track type is read by uri with the local file task.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(new TrackInfoReadyListener(this, track));

                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track, for example after a cancelled lookup, the progress dialog
                // is removed in a post that runs after this show completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
            }
        }
    }

    /**
     * For expandable playlists, a restart refreshes the ad and reads the manager's status.
     * EXPANDED runs the expansion again, SAVED reloads with the 24-hour limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Audio314639_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save any object needed for later
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(TRACK_INFO_KEY, pendingTrack);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog is up.
        // Otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTM_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player mode, binds to the service once, registers the three receivers that are not
     * already registered, and refreshes the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START intent both names the service for bindService and carries player type 0.
            // BIND_AUTO_CREATE creates the service if it is not running.
            final Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so there is never a second registration.
        if (audioServiceReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");

            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache check, unbinds,
     * unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.

        if (playlistExpandable &&
                !Audio314639_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // This tests bindRequested rather than serviceBound, so a bind that has not yet connected
        // is also undone.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its color. The body text
     * color goes on to applyToolbarColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor,
                                        final int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    // Intentionally empty: leaving the activity keeps playback as it is.
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The active color is the swatch's body text color, or the theme's primary text color when
     * bodyTextColor is -1. The inactive color starts as the active one and is replaced by the
     * theme's secondary text color when a toolbar theme exists. The transport buttons and time
     * texts take the active color, and both indicators take the inactive color until their update
     * methods run.
     */
    private void applyToolbarColors(final int bodyTextColor) {
        if (bodyTextColor == -1) {
            // no swatch color: derive the active color from the toolbar theme

            final int toolbarTheme = ThemeAttributes.
                    getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getPrimaryTextColor(
                        ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = bodyTextColor;
        }

        // Default - in case not changed
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeAttributes.
                getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(final String title) {
        // Stored before the view lookup, so the text survives into the saved state even when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so this is always true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.
                canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // only devices with a phone can use a ringtone
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone. Only a reported PHONE_TYPE_NONE
        // counts as no telephony.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedOnDisk(final String uri) {
        // True only when a cache service is bound, the uri is non-empty and the service's path for
        // it names an existing file.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which value. Back
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored. Other messages replace the text of the single reused
        // toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request, then asks the user to allow writing settings. The positive
     * button opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then picks the request up again.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemId) {
        pendingRequestCode = requestType;
        pendingRingtoneType = itemId;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new
                                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.Bravenix.Poppy.Mercury.Offline"));
                            startActivityForResult(intent,
                                    MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Cancels any metadata lookup and stops the blinking, so neither calls back into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
    }

    private void setTrackInfo(final AudioItem track, final AudioInfoResult info) {
        // The check is by reference against the shared empty result. With metadata, the song title
        // follows the track title after a blank line, for example "Intro" and "Live Set" give
        // "Intro", two line separators, then "Live Set".
        if (info != null && info != AudioInfoResult.empty()) {
            final String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // The stream block has five lines: online or offline (online 0 means offline), current
            // and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            // With no metadata, only the track title shows and the stream section is hidden.
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so those sections stay hidden in the
        // info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * May be called from a lookup callback. The lookup fields are cleared at once, and the dialog
     * swap is posted to the handler. There the progress dialog is removed, the fields are filled,
     * the scroll is reset and the info dialog is shown, so onPrepareDialog reads the new values.
     */
    void showTrackInfo(final AudioItem track, final AudioInfoResult info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the saved scroll position of the track info dialog.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the track info views from the fields when the
     * dialog is shown.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Forgets the finished lookup and its track, as showTrackInfo does.
     */
    void refreshTrackInfoState() {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it, then on the service's playlist.
     * The service's copy is shuffled only when the activity has no playlist or the two orders
     * differ. The mode is then stored with a synchronous commit, and a non-empty message is shown
     * as a toast.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_PREFERENCE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, stores
     * the mode name with commit and shows any message.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_PREFERENCE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the mode name from preferences, defaulting to OFF. A stored name that is not a
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(
                            REPEAT_PREFERENCE_KEY,
                            RepeatMode.OFF.name()));
        }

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

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString(
                            SHUFFLE_PREFERENCE_KEY,
                            ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Only the tint shows the mode: shuffle on gets the active color and keeps the current
     * drawable, and anything else gets the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * told apart by inactive versus active tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(
                            ThemeAttributes.getColor(this,
                            R.attr.colorPrimary));

                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and, when a playlist
     * exists, its player state name and current index. refreshAdapter reads the row back to scroll
     * the list.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(INDEX_PREFERENCE_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE_PREFERENCE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_PREFERENCE_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is younger than maxAge ms. A
     * zero age takes a saved copy of any age. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.LOAD", null, this,
                Audio314639_PlaylistManager.class);

        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314639_playlist.json");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.SAVE", null, this,
                Audio314639_PlaylistManager.class);

        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314639_playlist.json");
        // The intent carries only the file name, so the playlist itself goes through the manager's
        // static slot, set before the service starts.
        Audio314639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist with this activity's id, modes and owner into the manager's static
     * slot, then asks it to fill that from the four resource arrays and save the result. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio314639_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio314639/playlist_795048_697570_314639";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio314639_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314639_track_files);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314639_track_titles);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314639_track_descriptions);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314639_track_types);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314639_playlist.json");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // When the service's old playlist differs from the activity's and is not the same
                // playlist as the new one, the hand-over is skipped. Otherwise the service's track
                // is carried over. The old index is kept if it still points at the playing item,
                // and if not the item is looked up in the new list. For example, old index 3 holds
                // another track and the playing item sits at 5 in the new list, so index 5 becomes
                // current.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                // fall back to the raw file name
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so the row icons match what the
                // player is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is connected and plays the same playlist as the activity. Most
        // controls use this to decide between talking to the service and moving the selection
        // locally.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean play = false;

        if (playing && isPlayingCurrentPlaylist()) {
            play = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only when the service plays
     * this playlist. It then takes the duration as its maximum and the position as its progress,
     * and starts the progress chain while playing. The title is taken from the service only when
     * the title view reference was dropped.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only changes made by the user seek, and only on this playlist. The time
                        // text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The current index is set before setPlaylist, so the service gets a list already pointing at
     * the chosen row. Without a service or an adapter item nothing plays. The title view is
     * dropped so the next updateSeekBar takes the new now-playing text.
     */
    private void playTrack(final int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(itemId);
        }

        if (audioItem != null && audioService != null) {
            // set up the playlist and start playing now
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", itemId);
            startService(intent);

            trackTitleView = null;

            // Not bound yet, so the same play intent is used to bind. onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners, and later
     * calls only swap its playlist. It then scrolls to the saved row. A pending refresh plays
     * track 0 when the service is stopped, or when it is paused on another playlist, because the
     * and binds tighter than the or.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314639));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                        getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final int listIndex = prefs.getInt(INDEX_PREFERENCE_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                final boolean gotPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !gotPlaylist) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * Without a menu item yet, only the request is remembered, and onCreateOptionsMenu starts the
     * spinner when the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a menu built later does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Both outcomes are received, but neither changes anything here.
            if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
               // nothing to do here
            } else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // gotPlaylist is computed before the playlist is replaced. It is true when a service
            // is connected and either has no playlist or holds one equal to the old list. With no
            // service it is false.
            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service takes the new playlist only if it has none or already plays this one
                boolean gotPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio314639_PlaylistManager.getCurrentPlaylist();

                // The loaded list replaces the activity's and takes the modes from preferences. It
                // is then synced to the service, shown, and saved back. A service that qualified
                // gets it again with retries reset, and a paused player restarts the blinking.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (gotPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so it is built again from resources.
                expandPlaylist();
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean gotPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio314639_PlaylistManager.getCurrentPlaylist();

                // Same as the loaded case but without saving, since the expand request asked the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (gotPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the broadcast. A name that is not a PlaylistStatus
                // constant makes valueOf throw. Only ERROR_EXPANDING has an effect, which is
                // stopping the spinner.
                String statusName = intent.getStringExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.
                            valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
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
        /**
         * onReceive is empty, so any broadcast it gets has no effect.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean gotPlaylist = isPlayingCurrentPlaylist();

            if (gotPlaylist) {
                if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");

                    intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button and stop the blinking. Stopped
                    // resets the position and clears the title unless it already says no_track.
                    // Paused shows the play button and starts the blinking.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            // updateSeekBar reads duration and position and restarts the
                            // one-second progress chain.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the row icons follow the
                    // player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0 when missing, which shows "0:00".
                        int pos = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no_track string. While the player is
                    // stopped, a real title is blanked unless the title already reads no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");

                    // Error text from the service is shown in the title slot. Broadcasts without a
                    // message leave the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
