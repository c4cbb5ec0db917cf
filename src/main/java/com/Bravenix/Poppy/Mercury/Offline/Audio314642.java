/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat requests to AudioService by starting it with
 * action intents while also binding to it for direct queries. Playback changes come back as
 * broadcasts, which receivers registered in onStart turn into updates of the title, seek bar,
 * play/pause buttons and list rows; onStop unregisters them and unbinds. The playlist is built
 * either straight from resource arrays or by Audio314642_PlaylistManager, which loads, expands and
 * saves it in the background, hands it over through a static slot and answers with broadcasts.
 * Long-pressing a row can set the track as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps, share it, drive the cache service, or fetch track
 * info shown through managed dialogs 3 (progress) and 2 (result).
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
 * The activity is its own click listener for the control buttons and its own selection and
 * context-menu listener for the list; refreshList passes it three times into the PlaylistAdapter
 * constructor for that reason.
 */
public class Audio314642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares one checker; it is only read by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean initialized = true;
    /**
     * Set true when the framework asks for a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * One-shot request to start track 0 as soon as both the list and the service are ready; the
     * service connection and refreshList each consume it and clear it, and onCreate resets it to
     * false.
     */
    private boolean refreshPending;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.
     */
    int themeColor = -1;

    /**
     * The menu action (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and the system settings screen; -1 in both means nothing is pending, and
     * every exit path resets the pair together.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance bundle and compared against the no_track string to decide whether a stopped
     * player blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;

    /**
     * Item whose info fetch is running behind dialog 3; it is saved as a parcelable so a recreated
     * activity knows a fetch was under way and loads the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo fields are read by onPrepareDialog(2); a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last live stream whose info fetch returned nothing usable, so hasNewHtml can skip
     * fetching it again; volatile so a value written from a task callback is seen by the thread
     * that next reads it.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so each message changes the text of the same toast instead of
     * making a new one.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting tint until applyTheme computes the real active and inactive colors from the toolbar
     * theme or the swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and it is
     * saved so onCreate and onSaveInstanceState can tell the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then shows the spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * The running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * View inflated once for dialog 2 in onCreateDialog and refilled from the trackInfo fields
     * each time onPrepareDialog(2) runs.
     */
    private View trackInfoView;

    private CacheRefreshTask cacheTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed; show and hide of the spinner are skipped while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Scroll offset of dialog 2's ScrollView, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;

    private CacheHelper cacheHandle;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still point at
     * the service after an unbind in onStop.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called but may not have connected yet; it stops onStart and
     * playTrack from binding twice and tells onStop whether unbindService is needed.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide both which context-menu entries are added and whether a chosen entry is
     * acted upon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True when the track list must go through Audio314642_PlaylistManager (load, expand, save)
     * instead of being built straight from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Phase of the paused-time blink; the blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so posted runnables may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Makes the current-time label blink while paused: each run shows the label if blinkOn was
     * true and hides it otherwise, then flips blinkOn. Callers that stop the blinker also force
     * the label visible so it is never left hidden.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label once per second; it reposts
     * itself only while the service reports playing, so the loop ends on its own when playback
     * stops and updateSeekBar or a Playing broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs the next tick on the UI thread; if the bar
                    // leaves the window the pending tick is dropped with it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Tracks the AudioService binding and reconciles the service's playlist with the one this
     * screen built.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service instance, so the
            // activity calls the service directly instead of only through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar, duration and buttons can only be filled once the service is known, so
            // they are refreshed right after connecting.
            updateSeekBar();
            // If the service was already paused before this screen bound, the blink starts now,
            // since no Paused broadcast will arrive for that earlier change.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback, with its
                // retry counter reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // A start request made before the service connected is honored now and then
                // consumed.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service, so they match
            // what the menus show.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding for the cache service; once connected it loads the cache file named here, and on
     * disconnect it drops the flag and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio314642_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Background pass that brings cache entries in line with the playlist and the player,
     * returning a Boolean that says whether any entry changed so onPostExecute can redraw the
     * list. The audio field must be set before execute, and every loop checks isCancelled so
     * onStop's cancel ends the pass early.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio314642 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateView = false;
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                // connectedWiFi takes isMobileNetwork() and decides whether a finished entry stays
                // finished; connected takes isOnWifi() and decides whether queued downloads start.
                boolean connectedWiFi = ConnectivityChecker.isMobileNetwork();
                boolean connected = ConnectivityChecker.isOnWifi();

                if (audio.audioService != null) {
                    boolean servicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays some other playlist, the comparison item is
                    // AudioItem.empty(), so no row here counts as the current track.
                    AudioItem trackInService = servicePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = audio.playlist.size(); (i < size) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameTrack(trackInService);

                            if (audio.audioCacheService.contains(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                // A finished entry stays finished only while connectedWiFi is true
                                // and the cached file exists at getPath(key); for example, if the
                                // file was deleted, setFinished(key, false) runs and the list is
                                // marked for a redraw.
                                if (cacheItem.finished) {
                                    boolean canCache = connectedWiFi && (audio.audioCacheService != null) && (key != null) && (key.length() > 0)
                                            && (new File(audio.audioCacheService.getPath(key))).exists();

                                    if (!canCache) {
                                        audio.audioCacheService.setFinished(key, false);
                                        updateView = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when connected is true and
                                // the item is cacheable and not a live stream; both flags passed
                                // to download are false.
                                if ((connected) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable() && (!item.type.isLiveStream())))
                                        audio.audioCacheService.download(item.uri, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!servicePlaylist) || (!currentTrack)) {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }

                            // The service's current track mirrors the player: STREAMING while
                            // playing a stream, PLAYING while playing otherwise, PAUSED while
                            // paused; a stopped player leaves the entry's state as it is.
                            if ((servicePlaylist) && (currentTrack)) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        updateView = true;
                                    } else {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        updateView = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the finished-file check runs, because no row can
                    // be the current track.
                    for (int i = 0, size = audio.playlist.size(); (i < size) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (audio.audioCacheService.contains(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                if (cacheItem.finished) {
                                    boolean canCache = connectedWiFi && (audio.audioCacheService != null) && (key != null) && (key.length() > 0)
                                            && (new File(audio.audioCacheService.getPath(key))).exists();

                                    if (!canCache) {
                                        audio.audioCacheService.setFinished(key, false);
                                        updateView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateView;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean autoboxed to Boolean, so the cast always succeeds;
            // a pass cancelled after finishing does not redraw.
            Boolean isChanged = (Boolean) result;
            if ((!isCancelled()) && (isChanged) && (audio.playlistView != null)) {
                RecyclerView.Adapter adapter = audio.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result broadcasts of SetRingtoneService; it only reads the
     * action and neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the screen, but only while the service plays this
     * screen's playlist, so events about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
                    intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the service must
                    // always send a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the new now-playing text, switches to the pause button,
                        // stops the blink and resets progress to 0:00 before the duration is
                        // known.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Playing calls updateSeekBar to read the new duration and restart the
                        // once-per-second progress loop.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // The seek bar reference may have been cleared in onStop, so it is looked
                        // up again before being reset.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title unless the title already shows the
                            // no_track text, which is kept.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        default: {
                        }
                    }

                    // Rows draw the player state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string; otherwise, if the service is
                    // stopped and the title does not already read no_track, the text is blanked,
                    // so a stopped player shows no stale track name.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                        text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the track title.
                    if (errorMessage != null) {

                        setTrackTitle(errorMessage);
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
     * Handles the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio314642_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as playing this list
                // when it has no playlist at all or has the same one as the old list.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The handed-over playlist gets the shuffle and repeat modes from preferences, so
                // the user's saved choice wins over the modes the loaded list carried.
                final Playlist.RepeatMode repeatmode = loadRepeatMode();
                final Playlist.ShuffleMode shufflemode = loadShuffleMode();

                // The manager passes the playlist through a static slot; when the slot is empty
                // nothing on screen changes.
                Playlist current = Audio314642_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;

                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;

                    // The service is updated before the list is redrawn so the rows see the index
                    // and player state copied from the service.
                    playingPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded list is written back through the manager right away.
                    savePlaylistFile();

                    // The service takes the new playlist instance again when it had none or the
                    // same one, so it never keeps the old object after a reload.
                    if ((wasPlaying) && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // Resumes blinking if the service was paused on this playlist when the load
                    // finished.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt by expansion, which
                // also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without saving and without the seek bar
                // refresh, since the expansion request already asked the manager to save.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatmode = loadRepeatMode();
                final Playlist.ShuffleMode shufflemode = loadShuffleMode();

                Playlist current = Audio314642_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;

                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;

                    playingPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if ((wasPlaying) && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist is removed whether or not a playlist came
                // back.
                hideRefreshButton();
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, removing the refresh spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in messages; any other value throws, so
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Builds the share text for one item inside the listening_to format. With a title, non-empty
     * album, artist and year follow in brackets in that order, comma-separated; for example title
     * Song, album B and artist A give "Song (B, A)", and artist A alone gives "Song (A)". Remote
     * items then get a space and their uri; an item with no title uses its uri alone, and a null
     * item gives an empty middle part.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                result = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist)
                            result += ", " + artist;

                        if (hasYear)
                            result += ", " + year;
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear)
                            result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                if (item.isRemote()) {
                    // The space is added only after existing text, which is always present here
                    // because the title is non-empty.
                    if (result.length() > 0)
                        result += " ";

                    result += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Second step of setting a sound: it records the pending request, then needs
     * WRITE_EXTERNAL_STORAGE. When missing, it explains first if the system asks for a rationale,
     * then requests the permission with the same code, and onRequestPermissionsResult finishes the
     * job; when already granted it calls setAsRingtone at once and clears the pending pair.
     */
    private void requestSaveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both OK and Cancel, so which tells them apart:
                        // only OK requests the permission, and Cancel drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314642.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes match the context-menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings: after confirmation it opens the
     * system screen for this package with request code 50, and onActivityResult resumes with
     * requestSaveWithPermission if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Starts SetRingtoneService for one track after checks, each failing one giving a toast:
     * external storage mounted, a playlist present, a valid index, not a live stream, and for the
     * ringtone type a device with telephony. The service receives the item, the playlist's folder
     * and the type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose fetch failed; dialog 3 uses
     * it to avoid refetching a stream that gave nothing last time, and a null uri counts as not
     * new.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNew = ((html != null) && (!html.equals(lastBadHtml)));

        return hasNew;
    }

    /**
     * Receives a fetch result, possibly from a task thread: it forgets the task at once, then
     * posts to the main thread to remove progress dialog 3, fill the track info fields and show
     * dialog 2.
     */
    void showTrackInfo(AudioItem item, AudioInfoResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // AudioInfoResult.empty() is compared by reference, so only that exact
                    // instance counts as no result.
                    if ((info != null) && (info != AudioInfoResult.empty())) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stream status block has five lines: online or offline from
                        // info.online being non-zero, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so dialog 2 hides those sections; the
                    // description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts dialog 2 scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the saved scroll position of dialog 2.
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
     * Nothing to do here: onPrepareDialog(2) fills the views from the fields when it is shown.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Forgets the finished fetch and its item, as showTrackInfo does.
     */
    void refreshTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * OK and Cancel share one listener; dismissing by back or outside touch goes to cancelListener
     * instead, so callers reset pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on
    private void playingPlaylistToService(Playlist newPlaylist) {
        // Nothing happens when the service is not bound or no playlist is given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the one on screen, a different
                // playlist makes the method return with the service untouched; the same playlist
                // gets the track the service is on carried over as its current index.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = playingPlaylist.getCurrentIndex();
                    // The service playlist's own index is used when its item is the track the
                    // service plays; otherwise the new list is searched for that item, then for
                    // its uri, and -1 results when nothing is found or there is no current item.
                    if ((index == -1) || (!AudioItem.areSameTrack(playingPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index that does not fit the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's player state so rows draw the right playing or
                // paused mark.
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that gets here hands the new list to the service and resets its retry
            // counter.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts a track chosen in the list: it sets the playlist's current index, checks through the
     * adapter that the index has an item, then starts the service with its play action and
     * TRACK_INDEX. If the service is not bound yet it binds with the same intent, otherwise it
     * refreshes the seek bar; nothing is started before the service reference exists.
     */
    private void playTrack(int trackIndex) {
        AudioItem lastTrack = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            lastTrack = (AudioItem) adapter.getItem(trackIndex);
        }

        // The name stands for whether playback can be started: the adapter returned an item and
        // the service reference exists.
        boolean wasPlaying = (lastTrack != null) && (audioService != null);
        if (wasPlaying) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", trackIndex);
            startService(notificationIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(notificationIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means no
     * telephony, which hides and refuses the ringtone choice.
     */
    private boolean hasTelephony() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm == null)
            hasPhone = true;
        else
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }


    /**
     * Tints the shuffle button: shuffle uses the active color and keeps the current drawable,
     * while sequential and any other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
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
     * Applies a shuffle mode to the on-screen playlist (shuffling it when turned on), to the
     * service's playlist, to the indicator and to preferences under PLAYLIST_MODE. The service's
     * list is shuffled separately only when its order differs from the on-screen list, so one
     * shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isServicePlaylist = (playlist != null) && (servicePlaylist.hasSameOrder(playlist));

                if (!isServicePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following loadShuffleMode sees the new value.
                editor.commit();
            }
        }

        // The menu paths pass null and stay silent; the button path passes a message to toast.
        if ((showToast != null) && (showToast.length() > 0))
            showToast(showToast);
    }

    /**
     * Puts the current playlist into the manager's static slot, then asks the manager to save it
     * to the named JSON file; the slot must be set before startService so the save finds the list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.SAVE", null,
                this, Audio314642_PlaylistManager.class);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314642_playlist.json");
        Audio314642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Chooses the repeat icon and tint: repeat-one icon for ONE_TRACK, plain repeat icon
     * otherwise, with the active color for ONE_TRACK and ALL_TRACKS and the inactive color for OFF
     * and other values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the on-screen playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE, toasting only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((showToast != null) && (showToast.length() > 0))
            showToast(showToast);
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored; valueOf throws on an unknown stored
     * name and never returns null, so the fallbacks below apply only when the preferences object
     * itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Looks the view up lazily, so calls made before the layout has it, or after onStop, just do
     * nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The text is stored in statusText even when the view is missing, so it survives into the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Computes the control colors and tints the player controls. A color of -1 means none was
     * given, so the active color becomes the toolbar theme's primary text color; the inactive
     * color becomes the theme's secondary text color, with the active color passed as its
     * fallback, or equals the active color when no toolbar theme exists. Transport buttons and
     * time labels get the active color, and shuffle and repeat get the inactive color until their
     * indicators are redrawn.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int resid = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, resid));
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, theme), activeColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Asks the manager to load the saved playlist file if it is at most maxAge milliseconds old;
     * onCreate passes 86400000 (24 hours), or 0 when a track info dialog must be restored. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.LOAD", null,
                this, Audio314642_PlaylistManager.class);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314642_playlist.json");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty playlist carrying the id, modes and owner class is put into the static slot first so
     * the manager has one to fill; the spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio314642_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio314642/playlist_795048_697570_314642";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio314642_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314642_track_files);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314642_track_titles);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314642_track_descriptions);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314642_track_types);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314642_playlist.json");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Shows the progress view in place of the refresh item; before the menu exists it only
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared in every case so a later menu creation does not bring the
     * spinner back.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePosition. A pending start request plays track 0 if the service is
     * stopped, or paused on a different playlist, and is then consumed.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314642);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if ((refreshPending) && (playlist != null) && (audioService != null)) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist)))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state and current index, into this activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this playlist. When
     * the service has a track, max and the total time come from its duration, the progress and
     * label from its position (-1 becomes 0 and 0:00), and the once-per-second loop starts if it
     * is playing; a user drag then seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when no title view is cached yet,
                    // which is the case after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the progress set by code elsewhere also
                        // fires this callback and must not move playback.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Reached only when audioService is non-null, so its playing state picks the
                // visible button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the caller asks for it and
     * the service plays this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean updatePauseButton) {
        boolean isPlaying = (updatePauseButton) && (isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same one this screen shows; many
     * actions fall back to moving the on-screen index when it is false.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Always returns "audio_event".
     */
    final private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen; the result code is ignored
        // and the permission is checked again, continuing to the storage step only if a request is
        // still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts it at the
     * current index, or 0 without a playlist; pause and stop send the service's actions; prev and
     * next go to the service when it plays this playlist, otherwise they only move the on-screen
     * current index and redraw; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;

                    Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart sends when binding.
                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
                    startService(notificationIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            } else if (id == R.id.prev) {
                // audioService cannot be null here because isPlayingPlaylist checks it.
                if (isPlayingPlaylist()) {
                    Intent notificationIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent notificationIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not the playlist field, so the button always agrees
                // with the stored preference.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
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
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: the group id says which action and the item id
     * carries the track index, which onContextItemSelected reads back. The track info entry is
     * added only when the index has an item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony())
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

            }
        }
    }

    /**
     * Decodes the long-press choice: getItemId holds the track index and getGroupId the action.
     * Unknown groups and an index of -1 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        boolean handled = true;
        int itemIndex = mi.getItemId();

        if (itemIndex != -1) {
            switch (mi.getGroupId()) {
                // Sound choices go through the write-settings screen first when that permission is
                // missing, otherwise straight to the storage permission step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSaveWithPermission(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSaveWithPermission(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);

                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSaveWithPermission(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;

                // Shares the describeItem text for the track as plain text; without a playlist or
                // item only a toast is shown.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String description = describeItem(item);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                }

                // Downloads the track into the cache with autoplay, through the bound cache
                // service when present or a DOWNLOAD intent otherwise; live streams and
                // non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent notificationIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
                                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", true);
                                    startService(notificationIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Same as the previous group without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent notificationIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
                                    notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
                                    startService(notificationIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent notificationIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
                                startService(notificationIntent);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Stores the item and shows dialog 3; its onPrepareDialog starts the fetch for
                // this item.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Pause and stop (group 17 below) act only when the chosen row is the service's
                // current track on this playlist.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playNow = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        playNow = (playNow) && (playlist.isCurrentIndex(itemIndex));

                        if (playNow) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(notificationIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playNow = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        playNow = (playNow) && (playlist.isCurrentIndex(itemIndex));

                        if (playNow) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(notificationIntent);
                        }
                    }
                    break;

                // Rewinds: the current track seeks to 0 and its cache progress is reset; any other
                // row only has its cache progress reset, which needs the cache service. The list
                // is redrawn whenever something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        updateList = (updateList) && (playlist.isCurrentIndex(itemIndex));
                        if (updateList) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            updateList = true;
                        } else
                            updateList = false;

                        if (updateList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled)
            handled = super.onContextItemSelected(mi);

        return handled;
    }

    /**
     * Sets up the screen in order: controls and their listeners, the list, restored state, then
     * the playlist source, volume stream, ad, display rotation and default tint. An expandable
     * playlist is loaded through the manager unless a load is already running; otherwise it is
     * built straight from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314642_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getLabelId(this);

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress or an open info dialog means the activity is restoring
            // track info.
            needTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // No load or expansion is running, so one is started: the saved file may be up to 24 hours
        // old, but any age is refused when track info is being restored.
        if (!Audio314642_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314642_track_types, R.array.Audio314642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if ((!showingTrackInfo) && (!needTrackInfo)) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio314642/playlist_795048_697570_314642";
                expander = expander.fromResources(this, R.array.Audio314642_track_files, R.array.Audio314642_track_titles,
                        R.array.Audio314642_track_descriptions,
                        R.array.Audio314642_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // A load is already running, usually across recreation, so none is started; on a fresh
            // start the flags are recomputed, and the spinner shows if that running work is an
            // expansion.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio314642_track_types, R.array.Audio314642_track_files);

            if (Audio314642_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default colors until onToolbarSwatchReady supplies the toolbar icon color.
        applyTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows the track info view, 3 is an indeterminate progress
     * dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch and removes the dialog, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item always in the toolbar with its icon when sharing is on, and keeps the
     * refresh item only for an expandable playlist, applying a spinner request that came before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshButton();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the info fetch and the blink and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }

    /**
     * Handles the options menu; the result is handled, or else whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String description = "";

                // With a service track, the share text is the now-playing text unless it is empty
                // or the no_track string, followed by the uri for remote items.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track))))
                        description = getString(R.string.listening_to, status);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (description.length() > 0)
                                description += " ";

                            description += item1.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the app instead.
                if (description.length() == 0) {
                    String channelName = AppInfo.getName(this, themeColor);
                    description = getString(R.string.listening_to, channelName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices report unhandled so the superclass also gets the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the rebuilt list is shown through
                // refreshList, which scrolls back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (loadRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and player state even if the process is killed while in
        // the background.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 each section (artist, album,
     * year, stream status, description) is visible only when its field is non-empty. For dialog 3
     * it starts the info fetch for pendingTrackInfoItem, or removes the dialog when there is no
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams are fetched from their uri unless the same stream failed last time,
                // in which case the dialog opens at once with no stream details.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        // Re-stored so onSaveInstanceState still sees the fetch as in progress.
                        pendingTrackInfoItem = item;

                        // Remembers a stream whose status page gave no usable info
                        TrackInfoFromUrlTask.ProgressListener listener = new TrackInfoFromUrlTask.ProgressListener() {
                            @Override
                            public final void onResult(AudioInfoResult info) {
                                // Success clears the remembered failure; an empty result remembers
                                // this stream's uri.
                                if ((info != null) && (info != AudioInfoResult.empty()))
                                    lastBadHtml = null;
                                else
                                    lastBadHtml = item.uri;

                                showTrackInfo(item, info);
                            }
                        };

                        TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioInfoResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Asset tracks are opened as file descriptors from the app's assets, under the
                    // playlist folder when one is set.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TagInfoDialogCallback(this, item));
                        trackInfoTask = task;

                        try {
                            String trackFile = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder music and uri a.mp3 open music/a.mp3; a null or
                            // empty folder opens the uri as is.
                            if ((folder != null) && ((!"".equals(folder))))
                                trackFile = folder + "/" + trackFile;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, AudioInfoResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from the local file at their uri.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(new TagInfoDialogCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Posted because a managed dialog cannot be removed while it is still being
                    // prepared.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes the storage permission request: codes 1 to 3 set the pending track as ringtone,
     * notification or alarm sound when granted. An empty grantResults array, as after an
     * interrupted request, counts as denied, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning from the background with an expandable playlist, the ad is refreshed and the
     * screen catches up with the manager's last status: an expanded list is expanded again, and a
     * saved list is loaded if at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio314642_PlaylistManager.readStatus(this);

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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, status text and menu flags under the keys onCreate reads; the dialog's
     * scroll offset is captured only while dialog 2 is showing, and the in-flight item only when a
     * fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with its START action unless already bound or binding, registers the
     * three receivers if they are not registered yet, then refreshes the seek bar from whatever
     * the service already knows.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            Intent notificationIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, this, AudioService.class);
            // Player type 0 is what this screen always sends to the service.
            notificationIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
            bindService(notificationIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314642.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the binding completes on a first start; the connection callback calls it
        // again once the service is known.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up in the current layout.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio314642_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is keyed on the request flag, not on a completed connection, so a bind still
        // pending is released too.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The spinner is cleared so a restarted screen does not show progress for work that is no
        // longer tracked.
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means the swatch supplied no toolbar color, so the controls keep their
     * background; the icon color is passed either way, where -1 makes applyTheme fall back to the
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarIconColor) {
        if (color != -1) {
            toolbarColor = color;

            // Assumes the layout with id music_controls is a LinearLayout; the cast fails
            // otherwise.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(toolbarIconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent screen is reachable only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    /**
     * Parent screen classes are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314642_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
