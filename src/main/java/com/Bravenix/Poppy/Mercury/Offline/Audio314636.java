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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-selection and context-menu
 * listener of the PlaylistAdapter rows. Every user action therefore arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected, and from there becomes an intent
 * to AudioService, a call on the playlist, or a permission flow.
 */
public class Audio314636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids. Showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the fetch
     * for trackInfoItem. showTrackInfo then removes that progress dialog and shows
     * DIALOG_SHOWING_TRACK_INFO, whose views onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone, notification or alarm operation. It differs from the operation codes 1 to
     * 3 that handleStoragePermission passes as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is in effect.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Texts for the track info dialog. showTrackInfo and the saved-state bundle set them,
     * onPrepareDialog reads them, and any section whose text is null or empty is hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, a cancel or a failed asset open clears it. onSaveInstanceState stores it as
     * GettingTrackInfo, and the URL task callback compares it by reference to drop a result for an
     * item no longer wanted.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means not
     * registered, which keeps each registration single.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most UI paths check it
     * for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheHelper cacheHelper;

    /**
     * Playlist shown in the list. It is built from resources or delivered by the playlist manager
     * broadcasts. onServiceConnected replaces it with the service's own instance when the two are
     * the same playlist, so both sides then share one object.
     */
    private Playlist playlist;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStartRequested turns true
     * as soon as bindService is called. This way onStart does not bind a second time while the
     * connection is pending, and onStop knows an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from preferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Icon colours. applyToolbarColors recomputes both from the toolbar swatch or theme, and the
     * shuffle and repeat icons switch between them to show on or off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Flags checked both when the row context menu is built and again when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * State of the blinking current-time view while paused: true means the next blink shows it.
     */
    private boolean timeVisible = false;

    /**
     * Sound operation (1 ringtone, 2 notification, 3 alarm) and list index, kept across the
     * permission dialogs and the settings screen. A -1 in either means nothing is pending, and
     * every outcome of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action, non-null only after onCreateOptionsMenu kept it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the menu exists, so that onCreateOptionsMenu starts
     * it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * When true, updateRecyclerAdapter or onServiceConnected plays track 0 once both a playlist
     * and the service exist, then clears it.
     */
    private boolean playlistRefreshPending;

    /**
     * Label id from AppInfo, looked up once; its name is the fallback in share texts.
     */
    int audioSourceId = -1;

    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Stream URI compared by isNewHtml. It is restored from the bundle and cleared when the URL
     * task returns a non-empty result. Declared volatile so a write on one thread is seen on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog should be showing. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes through the playlist manager service rather than being built
     * directly from resources. It decides load versus build in onCreate, saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It lets the title survive recreation and lets the Stopped
     * handling compare it with the no-track text.
     */
    private String statusText;

    /**
     * Created on the thread that builds the activity, so posted runnables run there; showTrackInfo
     * and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. On connect it takes the service object, refreshes the seek bar
     * and resumes blinking if playback is paused, then reconciles playlists. If the service
     * already holds a non-empty playlist that is the same as ours, ours is replaced by the
     * service's object; if the service has none or an empty one, ours is handed to it. In both
     * cases the retry count is reset and autoplay turned off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder from this process, so the service object is used
            // directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The flag and field must be set before updateSeekBar, which reads audioService.
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused on bind gets the same blinking time a Paused
            // broadcast would give.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and state shown in
                    // the list in step with what the service plays; the adapter is pointed at it
                    // too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that waited for the service starts the first track now.
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Icons are set from the stored modes, which may differ from what the service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio314636_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time between visible and invisible while paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the view and the flag. With timeVisible false the first run hides the
            // time and the next shows it, so the time blinks at the BlinkHandler's rate.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second, writing the position into the seek bar and time text. It
     * reposts itself only while the service reports playing, so pausing or stopping ends the loop.
     * A position of -1 shows as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio314636.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of parent activities, read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, year, artist)" with only the non-empty parts, then appends the URI
     * if it is shareable. For example title "Song", album "A", year "1999" gives "Song (A, 1999)".
     * With no title the URI is used alone; a null item gives an empty string to the format.
     */
    private String getListeningText(AudioItem playItem) {
        String trackInfo = "";

        if (playItem != null) {
            String title = playItem.title;

            if (title != null && title.length() > 0) {
                String album = playItem.album;
                String year = playItem.year;
                String shoutcast = playItem.artist;

                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                boolean validShoutcast = shoutcast != null && shoutcast.length() > 0;

                trackInfo = title;

                // Parts are joined with ", " in the order album, year, artist. For example album
                // empty, year "1999" and artist "Radio" give "Song (1999, Radio)"; with all three
                // empty no parentheses are added.
                if (validAlbum || validYear || validShoutcast) {
                    trackInfo += " (";

                    if (validAlbum) {
                        trackInfo += album;

                        if (validYear) {
                            trackInfo += ", " + year;
                        }

                        if (validShoutcast) {
                            trackInfo += ", " + shoutcast;
                        }
                    }
                    else if (validYear) {
                        trackInfo += year;

                        if (validShoutcast) {
                            trackInfo += ", " + shoutcast;
                        }
                    }
                    else if (validShoutcast) {
                        trackInfo += shoutcast;
                    }

                    trackInfo += ")";
                }

                // A remote item appends its URI after a space, so "Song (A)" becomes "Song (A) "
                // followed by the URI.
                if (playItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += playItem.uri;
                }
            }
            else {
                // Without a title the URI alone is used, and only when it is non-empty.
                String text = playItem.uri;
                if (text != null && text.length() > 0) {
                    trackInfo = playItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Starts or finishes a set-as-sound operation once write-settings access is settled, first
     * recording the operation and index. Without storage permission it either shows a rationale
     * dialog whose OK requests the permission, or requests it straight away. Both use the
     * operation code as request code, so onRequestPermissionsResult knows which sound type to set.
     * With permission it calls setAsSound at once and clears the pending state.
     */
    private void handleStoragePermission(final int operation, int index) {
        pendingRequestCode = operation;
        pendingRequestArg = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Any button other than OK, and a cancel, drops the pending
                                // operation.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio314636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation);
            }
        }
        else {
            // Operation codes map to RingtoneManager types; an unknown code sets nothing but still
            // clears the pending state.
            switch (operation) {
                case 1:     // Ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:     // Notification
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:     // Alarm
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * the caller allows. The outcome comes back as a broadcast: PLAYLIST_LOADED installs the
     * playlist, PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. Callers pass
     * 86,400,000 ms (24 hours), or 0 from onCreate while track info is showing or being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.LOAD", null, Audio314636.this, Audio314636_PlaylistManager.class);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314636_playlist.json");
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Receives a fetch result. It first clears the task and item, so the progress dialog's cancel
     * listener finds nothing to cancel and onSaveInstanceState stops saving the fetch. It then
     * posts the dialog work to the handler, so that work runs on the handler's thread whatever
     * thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // AudioInfoResult.empty() is compared by reference, so only that object counts
                    // as no result.
                    if (result != null && result != AudioInfoResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // The stream's current song goes below the item title after a blank
                            // line: "Station", separator, separator, "Song".
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online counts as online. Each figure goes through a
                        // format string, joined by line separators.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top. showingTrackInfo is set before
                    // showDialog so onPrepareDialog fills the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewHtml(item.uri);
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
        trackInfoItem = null;
    }

    /**
     * Applies a shuffle mode to both playlists, stores it and shows the toast. The activity's
     * playlist is reshuffled first. The service's playlist is reshuffled only when its order
     * differs from ours, so when both are the same object it is not shuffled twice. The mode is
     * saved as PLAYLIST_MODE in the preferences file getShuffleMode reads, with a synchronous
     * commit. Menu callers pass null to skip the toast; the shuffle button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable; any other mode resets the shuffle drawable and
     * gives it the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
     * drawable; only OFF gets the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on our playlist, updates the icon and saves the mode
     * as REPEAT_MODE, which getRepeatMode reads back. Unlike shuffle, the service receives it
     * through setRepeatMode rather than through a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by the button argument; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports activity and the
     * service is playing our playlist, play otherwise. The buttons are looked up on first use and
     * cached.
     */
    private void updatePlayPauseButtons(boolean active) {
        active = active && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream is queried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme.
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        // Layout for the activity; the controls stub, list and buttons are found inside it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Explains and then opens the system write-settings screen for this application. The operation
     * and index are kept so onActivityResult can continue into handleStoragePermission once access
     * is given. Any other button, or a cancel, clears them.
     */
    private void requestWriteSettingsPermission(final int operation, int index) {
        pendingRequestCode = operation;
        pendingRequestArg = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission result will be checked in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this application's
                                // own entry.
                                intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Keeps the service playlist's current track when a reloaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.prepare();
                // Runs when the service's playlist no longer matches ours but is the same playlist
                // as the new one: the new playlist's current index is then aligned to the track
                // the service is on. A service playlist that is neither returns here, leaving the
                // service untouched.
                if (!oldAudioServicePlaylist.matches(playlist)) {
                    if (!oldAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is searched for in the new
                    // playlist, first as an item, then by URI. For example, a service on index 3
                    // whose item now sits at index 5 in the new playlist gives setCurrentIndex(5).
                    int trackIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(oldAudioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem sourceItem = audioService.getCurrentItem();
                        if (sourceItem != null) {
                            trackIndex = newPlaylist.indexOf(sourceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(sourceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied so the list can show it.
                newPlaylist.playerState = audioService.getState();
            }

            // The service then adopts the new playlist with a fresh retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    // Required by PlaylistAdapter.ItemSelectionListener
    @Override
    public final void onItemClick(int listIndex) {
        // Negative positions are ignored.
        if (listIndex >= 0) {
            playTrack(listIndex);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Save the toolbar color
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        // -1 means no swatch; the controls then keep their background and the icon colours come
        // from the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controller = (LinearLayout) findViewById(R.id.music_controls);
            if (controller != null) {
                controller.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textSwatch);
    }

    /**
     * Derives the icon colours and applies them to every control. The active colour comes from the
     * text swatch, or from the toolbar theme's primary text colour when the swatch is -1. The
     * inactive colour starts equal to it and becomes the toolbar theme's secondary text colour
     * when such a theme exists. Shuffle and repeat get the inactive colour here, which
     * updateShuffleIcon and updateRepeatIcon replace when a mode is on. onCreate calls this with
     * -1.
     */
    private void applyToolbarColors(int textSwatch) {
        if (textSwatch == -1) {
            // No text swatch color so use toolbar theme's color
            int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIconColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeIconColor = textSwatch;
        }

        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when the view is missing, so the saved state still carries the text.
     * playTrack and onStop reset trackTitleView to null, which makes the next updateSeekBar write
     * the title again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Display name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Moves our playlist to the index. When the adapter has an item there and the service is
     * known, it also hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. Without an item or a service, only the index changes.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(listIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", listIndex);
            startService(msgIntent);

            // Clearing the cached title view makes the next updateSeekBar write the now-playing
            // text.
            trackTitleView = null;

            // If the connection is not up yet, the same intent is used to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A new playlist
     * with the id, stored modes and owner class is registered as the manager's current playlist
     * before the EXPAND intent is sent. The intent carries the four array resource ids and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and
     * both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314636_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio314636/playlist_795048_697570_314636";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio314636_PlaylistManager.setCurrentPlaylist(builder.build());

        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314636_track_files);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314636_track_titles);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314636_track_descriptions);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314636_track_types);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314636_playlist.json");
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        startRefreshSpinner();
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The later fallbacks
     * (playlist, then service, then OFF) apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so updateRecyclerAdapter can scroll back to it, plus the
     * playlist's player state and current index, in the activity's own preferences. When no row is
     * fully visible the lookup gives -1, stored as 0. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that no check is made and true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the progress layout in the refresh item's action view. If onCreateOptionsMenu has not
     * yet kept the item, it only sets startProgressWhenReady, so the menu starts the spinner when
     * built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service. The seek bar is looked up on every call and enabled
     * only while the service plays our playlist. With a track loaded, the bar's maximum becomes
     * the duration and the current and total times are written, with -1 showing as 0:00. The title
     * is written if trackTitleView was cleared, and the one-second updater is posted while
     * playing. The seek listener is reinstalled on each call, and the play and pause buttons are
     * updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays our playlist; the
                        // time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves our playlist as JSON through the playlist manager. The playlist travels through
     * setCurrentPlaylist, which is set before the SAVE intent is sent; the PLAYLIST_SAVED
     * broadcast that follows needs no action here.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.action.SAVE", null, this, Audio314636_PlaylistManager.class);
        msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314636_playlist.json");
        Audio314636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    // Required by PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // Menu item group ids carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and item ids carry the list index; onContextItemSelected decodes both. An
        // invalid index gets no items.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);      // Track Info
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);        // Ringtone
            }

            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);  // Notification
            }

            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);     // Alarm
            }

            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);           // Share
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the write-settings screen. If writing is now allowed and an
        // operation is pending, it continues to the storage permission step; otherwise the pending
        // operation is dropped. Every result still reaches super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and the list and restores the track info and refresh state. It then
     * obtains a playlist: it builds one from resources, asks the playlist manager to load one, or,
     * when the manager is already loading, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314636_activity_title);

        // The controls stub is inflated with the music_controls layout; NO_ID keeps the inflated
        // root's own id, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six transport buttons report to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, and the layout manager is kept so savePlaylistState and
        // updateRecyclerAdapter can read and set the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (audioSourceId == -1) {
            audioSourceId = AppInfo.getLabelId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was in progress or the dialog was showing;
            // in that case loadPlaylist below receives 0 instead of 86,400,000.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        playlistRefreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, with a
        // maximum age of 86,400,000 ms (24 hours), or 0 while track info is showing or restored. A
        // fixed playlist is instead built directly from the four resource arrays with the stored
        // modes and shown at once.
        if (!Audio314636_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314636_track_types, R.array.Audio314636_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio314636/playlist_795048_697570_314636";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio314636_track_files,
                        R.array.Audio314636_track_titles,
                        R.array.Audio314636_track_descriptions,
                        R.array.Audio314636_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                updateRecyclerAdapter();
            }
        }
        else {
            // While the manager is still loading, only a fresh start recomputes the expandable
            // flag (a recreation restored it from the bundle), and a running expansion shows the
            // spinner. The manager's broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio314636_track_types, R.array.Audio314636_track_files);
            }

            if (Audio314636_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial icon colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds dialog 2 with the track info layout, whose OK and cancel clear showingTrackInfo, and
     * dialog 3 as an indeterminate progress dialog. Cancelling dialog 3 cancels the running task,
     * clears the fetch state and discards the dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogBox;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialogBox = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialogBox = trackInfoDialog;
                break;

            default:
                dialogBox = super.onCreateDialog(id);
                break;
        }

        return dialogBox;
    }

    /**
     * The item id is the list index and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to super. Every listed group
     * returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The sound choices need write-settings access first, then storage permission;
                // requestWriteSettingsPermission and handleStoragePermission carry the operation
                // code and index through the dialogs.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the listening text for the row, falling back to the app name when it is
                // empty; a missing item or playlist shows an error instead.
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent share = null;
                        String listeningText = "";

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                if (currentItem != null) {
                                    listeningText = getListeningText(currentItem);
                                }

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getName(this, audioSourceId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Marks the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case 6:     // Track Info
                    if (playlist != null) {
                        AudioItem itemToCheck = playlist.getItem(index);
                        if (itemToCheck != null) {
                            itemToCheck.type.isLiveStream();
                            trackInfoItem = itemToCheck;

                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Only remote items that are not live streams are downloaded. A connected cache
                // service is called directly; otherwise a DOWNLOAD intent with the URI and
                // autoplay flag goes to AudioCacheService. Group 11 asks for autoplay and group 12
                // does not.
                case 11:     // Download and play
                    if (playlist != null) {
                        AudioItem itemToCheck = playlist.getItem(index);
                        if (itemToCheck != null && itemToCheck.isRemote() && !itemToCheck.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemToCheck.uri, false, true);
                            }
                            else {
                                Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, Audio314636.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", itemToCheck.uri);
                                msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:     // Download
                    if (playlist != null) {
                        AudioItem itemToCheck = playlist.getItem(index);
                        if (itemToCheck != null && itemToCheck.isRemote() && !itemToCheck.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemToCheck.uri, false, false);
                            }
                            else {
                                Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD", null, Audio314636.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", itemToCheck.uri);
                                msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service.
                case 13:     // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem itemToCheck = playlist.getItem(index);
                        if (itemToCheck != null) {
                            cacheService.cancelDownload(itemToCheck.uri);
                        }
                    }
                    break;

                case 14:    // Play
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:    // Play
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16:    // Pause
                    if (audioService != null && playlist != null) {
                        // See if currently-playing track was selected
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio314636.this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null) {
                        // See if currently-playing track was selected
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio314636.this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds the service if the row is its current track, and resets the cached
                // progress for the row's URI when a cache service is connected. The list is
                // redrawn only if either of these happened.
                case 18:    // Reset
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        // See if currently-playing track was selected
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached download directly, or through a DELETE intent when the cache
                // service is not connected.
                case 19:     // Delete Download
                    if (playlist != null) {
                        AudioItem itemToCheck = playlist.getItem(index);
                        if (itemToCheck != null) {
                            if (cacheService != null) {
                                cacheService.delete(itemToCheck.uri);
                            }
                            else {
                                Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE", null, Audio314636.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", itemToCheck.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Hands an item to SetRingtoneService as the given sound type. It needs mounted external
     * storage, a playlist and a valid index. Live streams are refused, and so is a ringtone on a
     * device without telephony; each refusal shows a long toast. The service's RINGTONE_SET and
     * ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int listIndex, int sndtype) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sndtype)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || sndtype != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE", sndtype);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No SD Card found.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sndtype)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play, pause and stop become intents to the service. Previous
     * and next go to the service when it plays our playlist; otherwise they only move our
     * playlist's cursor and redraw the rows. Shuffle toggles between sequential and shuffle, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play needs a connected service; it hands over the playlist and plays its current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    // Kick off the audio service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio314636.this, audioService.getClass());
                    msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Note: We're not pausing the service itself, we're pausing playback
                    startService(new Intent(audioService.getPauseAction(), null, Audio314636.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Note: We're not stopping the service itself, we're stopping playback
                    startService(new Intent(audioService.getStopAction(), null, Audio314636.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistPlaying being true guarantees audioService is non-null here.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio314636.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio314636.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Share is either forced to an always-visible action with an icon or removed. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove unused menu items
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the fetch, stops blinking and drops the service reference; the binding itself is
     * undone in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and re-expands the playlist, and
     * the repeat items need a playlist. Share builds its text from the service's now-playing text
     * when the service has a track, or else from our playlist's current item. The shuffle items
     * return false so super also sees them; the result is handled or whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String listeningText = "";

                    // The no-track placeholder is not shared, and a remote current item adds its
                    // URI after a space; an empty result falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.uri;
                        }
                    }
                    else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                listeningText = getListeningText(playlist.getCurrentItem());
                            }
                        }
                    }

                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to, AppInfo.getName(this, audioSourceId));
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                    startActivity(share);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio314636.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, shoutcast, description) shows its heading,
     * divider and text together when its text is non-empty and hides all three otherwise; the
     * title falls back to a no-title string. For dialog 3, it starts the fetch that suits
     * trackInfoItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is applied in a posted runnable so it runs after the
                        // text has been laid out.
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
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams are queried from their URI, unless it equals lastBadHtml, in which
                // case the empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoFromUrlTask urlTask = new TrackInfoFromUrlTask(new TrackInfoFromUrlTask.ProgressListener() {
                            @Override
                            public final void onResult(AudioInfoResult result) {
                                if (result != null && result != AudioInfoResult.empty()) {
                                    lastBadHtml = null;
                                }

                                // It's possible this is no longer the same track
                                if (trackInfoItem == item) {
                                    showTrackInfo(item, result);
                                }
                            }
                        });
                        trackInfoTask = urlTask;

                        urlTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, AudioInfoResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    // Assets are opened relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3", while an empty or null folder gives "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio314636_TagInfoListener(this, item));
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed in a posted runnable, which runs after
                            // this prepare call returns.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are read by LocalTrackInfoTask from their URI; both tag
                        // tasks report to an Audio314636_TagInfoListener holding this activity and
                        // the item.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(new Audio314636_TagInfoListener(this, item));
                        trackInfoTask = localTask;

                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the dialog is removed after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; an unlisted repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        int id;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem checkItem = shuffleMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = repeatMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the operation codes from handleStoragePermission. A granted result
     * sets the sound for pendingRequestArg, and a denial does nothing. Other codes go to super,
     * and the pending operation is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:    // Ringtone
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:     // Notification
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:     // Alarm
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Applies only to expandable playlists. It refreshes ads, then re-expands when the manager's
     * status is EXPANDED, or reloads the saved file at most 24 hours old when the status is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio314636_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True when the service is known and holds the same playlist as ours. It gates the seek bar,
     * service-side previous and next, and every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here are read back in onCreate under the same names, including
        // LastBad7Html, so renaming one side breaks restoring. The fetch item is saved only while
        // a fetch is pending. The scroll position is saved only while the dialog is showing, read
        // from the live scroll view.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player mode, binds to AudioService with the START action, registers any of the
     * three receivers not yet registered, and refreshes the controls. onStop undoes the binding
     * and the registrations, which keeps each onStart and onStop pair balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // The two flags stop a second bind while a connection is pending or up.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent msgIntent = new Intent("com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, Audio314636.this, AudioService.class);
            // Player type 0 is sent here and with the play button, whatever getPlayerMode returned
            // above.
            msgIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds and unregisters all three receivers. It clears the cached title and seek bar views
     * so onStart looks them up again. Resetting serviceStartRequested lets the next onStart bind
     * anew.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio314636_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Creates the adapter with the row layout on the first call, and afterwards only gives it the
     * new playlist. It then scrolls to the row savePlaylistState stored, or 0 if none.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314636));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the first track if a refresh was waiting for the playlist
            if (playlistRefreshPending && playlist != null && audioService != null) {
                // The first track is started when the service is stopped, or when it is paused on
                // a different playlist; && binds tighter than ||, so a service paused on our
                // playlist is left alone. The pending flag is cleared either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                playlistRefreshPending = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background. For each item
     * with a cache entry, a finished entry stays finished only when autocache is true and the file
     * at getPath exists; otherwise it is marked unfinished. With a service, a QUEUED entry of a
     * remote non-live item starts downloading when autodownloader is true. A PLAYING or STREAMING
     * entry that is not the service's current track becomes STOPPED, and the service's current
     * track is marked STREAMING, PLAYING or PAUSED from the service state. The result says whether
     * anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio314636 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autocache = ConnectivityChecker.isMobileNetwork();
                boolean autodownloader = ConnectivityChecker.isOnWifi();

                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise items are compared with AudioItem.empty().
                    boolean useService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem sourceItem = useService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Get cached state on items in the playlist
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean sourceItemIsCopy = item.isSameTrack(sourceItem);

                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.finished) {
                                    // This should be a local file
                                    boolean isComplete = autocache &&
                                            activity.cacheService != null && trackUri != null && trackUri.length() > 0 &&
                                            new File(activity.cacheService.getPath(trackUri)).exists();

                                    if (!isComplete) {
                                        activity.cacheService.setFinished(trackUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autodownloader && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!useService || !sourceItemIsCopy) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (useService && sourceItemIsCopy) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int trackCount = activity.playlist.size();

                    // Without a service, only the finished-file check runs, and the loop stops
                    // early when cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                                if (cacheItem.finished) {
                                    // This should be a local file
                                    boolean isComplete =
                                            autocache &&
                                                    activity.cacheService != null &&
                                                    trackUri != null &&
                                                    trackUri.length() > 0 &&
                                                    new File(activity.cacheService.getPath(trackUri)).exists();

                                    if (!isComplete) {
                                        activity.cacheService.setFinished(trackUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays our playlist. STATE_CHANGED drives the play
     * and pause buttons, the time blinker and the seek bar, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
                    intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);

                    // The state extra is the name of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Preparing shows the new title, switches to pause, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio314636.this.setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar sets the maximum and reposts the one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the current time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        // Stopped resets the bar and time, and blanks the title unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio314636.this.setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        Audio314636.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no-track string. While the service is stopped, a
                    // real text is blanked unless the no-track text is already showing.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager. LOADED and EXPANDED both replace ours
     * with the manager's current playlist, apply the stored modes, sync the service's playlist and
     * refresh the list and icons. LOADED also saves the playlist, refreshes the seek bar and
     * resumes blinking when paused, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service is controlling the old playlist
                boolean sameQueue = true;
                // sameQueue stays true only when there is a service whose playlist is null or the
                // same as the old one. Because a null service makes it false, the later
                // audioService calls guarded by it always have a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameQueue = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio314636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes back the playlist with the stored modes
                    // applied.
                    savePlaylist();

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether the service is controlling the old playlist
                boolean sameQueue = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameQueue = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio314636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
