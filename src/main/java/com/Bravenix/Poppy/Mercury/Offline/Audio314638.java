/*
 * Shows one audio playlist as a scrollable list with a play, pause and seek control bar, and
 * drives playback by binding to AudioService and sending it action intents. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio314638_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * field, a synced service queue and a refreshed adapter. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so service calls are only
 * meaningful between those two callbacks. Row context menus set ringtones through a two-step
 * permission flow kept in pendingRequestType and pendingTrackIndex, and fetch track details into
 * managed dialogs 2 and 3.
 */
package com.Bravenix.Poppy.Mercury.Offline;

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

public class Audio314638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    private static boolean showControls = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity runs under the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getLabelId. The share actions pass it to
     * AppInfo.getName to build their fallback text.
     */
    int defaultSwatch = -1;
    /**
     * Set up in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshTrackList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * playTrackAt, onClick and AudioServiceReceiver call recycler.getAdapter() without checking
     * recycler itself, so they depend on onCreate having assigned it.
     */
    protected RecyclerView recycler;
    /**
     * The list on screen. onServiceConnected replaces it with the service's own instance when
     * isSamePlaylist matches, and PlaylistManagerReceiver replaces it with the manager's copy.
     * Many paths treat null as having no playlist yet.
     */
    private Playlist playlist;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row, kept across the permission
     * dialogs and system screens; -1 means nothing is pending. Every end of the flow, whether
     * granted, refused or cancelled, puts both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls. applyToolbarColors replaces it with the toolbar back color, or
     * with the toolbar theme's primary text color when no back color is given.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off. applyToolbarColors starts it as a copy of
     * activeIconColor and then derives it from the toolbar theme's secondary text color.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Background of the controls bar, taken from the app bar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * audioBound turns true in onServiceConnected and false on disconnect. audioBinding is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Service instance taken from the binder. It stays set after onServiceDisconnected and is
     * dropped only in onDestroy, so a non-null value does not prove the binding is live.
     */
    private AudioService audioService;
    /**
     * Feature switches for the row context menu and the toolbar share action.
     * onCreateItemContextMenu adds only the enabled entries, and onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Request to start track 0 once a playlist and the service both exist. onServiceConnected and
     * refreshTrackList each consume it; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Receivers are registered in onStart and unregistered and nulled in onStop. The null checks
     * keep onStart from registering any of them twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refresh menu item, or null while the menu is not built or when the refresh action was
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin was asked for before refreshItem existed; onCreateOptionsMenu starts the
     * spin later. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it from playlistExpandable
     * or restores it from saved state.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is open. Its OK and cancel handlers clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources need expanding by the playlist manager. Only expandable
     * playlists are loaded, saved on stop and reloaded on restart through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean configRetained;
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's scroll view, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. fillTrackInfo or the tag listener fills these before showDialog(2),
     * and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind progress dialog 3. It is saved as a parcelable,
     * so a recreated activity that shows dialog 3 again restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and forgotten once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isHtmlChanged; a match makes dialog 3 skip the station
     * request. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share line for a row: the title, a bracket holding whichever of album, artist and
     * year are non-empty, and the uri for remote items, all wrapped in listening_to. Example:
     * title "Intro", no album, artist "Band", year "1999" gives "Intro (Band, 1999)". Without a
     * title the uri alone is used; with neither, an empty string is still passed to listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item == null)
            text = "";
        else {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String trackOrError = item.uri;
                if (trackOrError == null || trackOrError.length() <= 0)
                    text = "";
                else
                    text = item.uri;
            } else {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // The bracket appears only when at least one of the three parts is present. The
                // parts are comma-joined in album, artist, year order.
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // A remote track also gets its uri in the shared text, separated from the title by
                // a space.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to the instance rather than through intents.
            ServiceBinder playbackBinder = (ServiceBinder) binder;
            audioService = (AudioService) playbackBinder.serviceRef.get();
            audioBound = true;
            // updateSeekBar and the blinker both read audioService, so they can only run after it
            // is assigned.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                blinker.start();
            // If the service already holds a non-empty list that isSamePlaylist reports as this
            // one, the activity adopts the service's instance and gives it to the adapter. If the
            // service holds no tracks, it gets this activity's list. A different non-empty list in
            // the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist activityPlaylist = audioService.getPlaylist();
                if (activityPlaylist != null && activityPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activityPlaylist)) {
                        playlist = activityPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audios = (PlaylistAdapter) recycler.getAdapter();
                        if (audios != null)
                            audios.setPlaylist(activityPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play waits for the service. It starts track 0 once and then
                // clears the flag.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the saved modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps pointing at the old instance until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Sets the sound once external storage write permission is held, or asks for it first. The
     * type and row are stored before asking, because the permission callbacks read them back. Menu
     * choice 3 becomes the alarm type.
     */
    private void setRingtoneWithPermission(int requestType, final int selected) {
        // Stored first because the rationale dialog and the later permission callbacks all read
        // the pair back from these fields.
        pendingRequestType = requestType;
        pendingTrackIndex = selected;
        int hasPermission = ContextCompat.checkSelfPermission(this,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            // A type other than 1, 2 or 3 sets nothing, but the pending pair is still cleared
            // below.
            switch (requestType) {
                case 1: {
                    setRingtone(selected, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(selected, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(selected, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // After an earlier refusal the explanation comes first. OK
            // (DialogInterface.BUTTON_POSITIVE, -1) requests the permission with the pending type
            // as request code, so onRequestPermissionsResult can map it back. Cancel (-2), any
            // other button or a dismissal clears the pending pair.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case -1: {
                                    ActivityCompat.requestPermissions(Audio314638.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                }
                                case -2: {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }

                    }
                    , new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }

                    });
        } else
            ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestType);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks the playlist manager service to load Audio314638_playlist.json, passing maxAge in
     * milliseconds as the extra's name says. PlaylistManagerReceiver answers PLAYLIST_LOADED by
     * adopting the manager's playlist and PLAYLIST_NOT_LOADED by expanding it from resources.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent listIntent = new Intent(
                "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.LOAD", null, this, Audio314638_PlaylistManager.class
        );
        listIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314638_playlist.json");
        listIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(listIntent);
    }

    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu, int selected) {
        // Each entry uses its group id for the action and the row index as its item id, which
        // onContextItemSelected decodes. Nothing is added for an index outside the playlist. Group
        // 6, track info, needs a non-null item, and the ringtone entry also needs hasTelephony.
        if (playlist != null
                && playlist.isValidIndex(selected)) {
            AudioItem item = playlist.getItem(selected);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selected, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(1, selected, 0,
                            R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(2, selected, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, selected, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, selected, 0,
                        R.string.audio_context_menu_share);
        }
    }

    // The menu group id selects the action, the item id carries the track index.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no row, so the call goes straight to the superclass.
        int selected = menuItem.getItemId();
        if (selected != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one flow. On API 23 and later without the WRITE_SETTINGS
                // grant, the user is sent to the system screen first; then
                // setRingtoneWithPermission checks storage permission; then setRingtone starts the
                // service.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, selected);
                        else
                            requestWriteSettingsThenSet(1, selected);
                    }
                    return true;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, selected);
                        else
                            requestWriteSettingsThenSet(2, selected);
                    }
                    return true;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, selected);
                        else
                            requestWriteSettingsThenSet(3, selected);
                    }
                    return true;
                }
                // The share text comes from buildNowPlayingText. If that text were empty, the app
                // name wrapped in listening_to is used. A missing item or playlist shows a toast
                // and sends nothing.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selected);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getName(this, defaultSwatch));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null) {
                            item.type.isLiveStream();
                            // This only stores the item and opens progress dialog 3.
                            // onPrepareDialog(3) sees pendingItem and starts the actual fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Downloads only remote items that are not live streams. The bound cache service
                // is used directly when present; otherwise an intent starts AudioCacheService.
                // Group 11 passes true where group 12 passes false, both as the last download
                // argument and as the AUTOPLAY extra.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Same as group 11, with auto-play off in both paths.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", item.uri);
                                intent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; this group has no intent path.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    return true;
                }
                // Groups 14 and 15 both start playback of the chosen row.
                case 14: {
                    playTrackAt(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 15: {
                    playTrackAt(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service holds. Other rows are ignored.
                case 16: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selected)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selected)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    return true;
                }
                // Restart. For the current track the service seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, which needs the
                // bound cache service. Rows are redrawn only when something was reset.
                case 18: {
                    if (audioService != null
                            && playlist != null) {
                        boolean cacheUpdated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selected)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(selected), 0);
                            cacheUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selected), 0);
                            cacheUpdated = true;
                        } else
                            cacheUpdated = false;
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
            }
            // Groups not handled above fall through to the superclass.
            return super.onContextItemSelected(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314638_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Class names of the parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation is offered only when the theme checker reports the "material" theme for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * An appBar value of -1 leaves the controls bar background unchanged. The back color goes on
     * to applyToolbarColors in every case, and there -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int appBar, int back) {
        if (appBar != -1) {
            toolbarColor = appBar;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(back);
    }

    /**
     * Picks the two tints and paints the controls with them. The active tint is the given color,
     * or the toolbar theme's primary text color when -1 is passed. Play, pause, prev, next and the
     * three text views get the active tint; shuffle and repeat get the inactive one until their
     * update methods repaint them.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor != -1)
            activeIconColor = defaultColor;
        else {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeIconColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
        }
        // Copied first, so the inactive tint still has a value when the theme defines no
        // toolbar_theme attribute.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this,
                    toolbarTheme), activeIconColor);
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeIconColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveIconColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveIconColor,
                    PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeIconColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action sits in the toolbar when shareActionEnabled holds and is removed
        // otherwise.
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh action exists only while needRefresh holds. Keeping the found item lets
        // startRefreshSpin attach its progress view, and a spin requested earlier, while the menu
        // did not exist, starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Prefers the service's now-playing text unless it is empty or the no_track
            // placeholder, then appends the uri of a remote current item. Without a track in the
            // service, the playlist's current item is described instead. With nothing at all, the
            // app name is used.
            case R.id.share: {
                String shareText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying
                            .equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null
                            && current.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, defaultSwatch));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                return true;
            }
            // Saves the scroll position and current track first, then asks the manager to rebuild
            // the playlist from resources.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Repeat choices need a playlist; without one the superclass handles the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            // Shuffle choices change the mode even without a playlist, but return the superclass
            // result.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                return true;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu agrees
     * with the shuffle and repeat icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On API 23 and later this asks Settings.System.canWrite. Older versions need no special grant
     * and report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then explains why WRITE_SETTINGS is needed. OK opens the system screen
     * for this package with request code 50, and onActivityResult resumes the flow from the stored
     * pair. Cancel, any other button and a dismissal clear the pair.
     */
    private void requestWriteSettingsThenSet(int requestType, final int selected) {
        pendingRequestType = requestType;
        pendingTrackIndex = selected;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Bravenix.Poppy.Mercury.Offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case -2: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }
                , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the grant is checked again because the user can leave the
        // settings screen either way.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the stored pair is still set, the flow continues into the storage permission
                // step.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu choices. Choice 3 sets the alarm sound.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as from an interrupted request, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset for every request code, including the ones passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            hasTelephony = true;
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        return hasTelephony;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service, resets its retry count and sends the play
            // action with the playlist's current index (0 without a playlist) and player type 0.
            // Nothing happens before the service is known.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", playlist
                                .getCurrentIndex());
                    } else
                        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", 0);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next are sent to the
                // service. Otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new one in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState stores, and writes it to the title
     * view. The view lookup is cached; playTrackAt and onStop clear titleView so the next call
     * finds it again.
     */
    private void setStatusText(String newText) {
        statusText = newText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newText);
    }

    /**
     * Same cached lookup for the elapsed time label, which is also the view the blinker toggles.
     */
    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newTime);
    }

    /**
     * Same cached lookup for the total time label.
     */
    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(newTime);
    }

    /**
     * Visibility the blinker applies on its next run. Each run flips it, so the label alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the current time label while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            // Until setCurrentTimeText has looked up the label, runs change nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Created along with the activity. showTrackInfo and the dialog 3 code post their dialog
     * changes through it so that removeDialog and showDialog run on its thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;

    /**
     * The pause button shows only when the service reports playing and holds this activity's
     * playlist; in every other case the play button shows. Exactly one of the two is set visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Sequential mode resets the shuffle drawable and uses the inactive tint. Shuffle mode keeps
     * the drawable and switches to the active tint.
     */
    private void updateShuffleIcon(
            Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Off uses the plain repeat drawable with the inactive tint. Single-track uses the repeat-one
     * drawable and all-tracks the plain one, and both on states end with the active SRC_IN tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            ));
                    repeatIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator
                            .setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri counts as changed.
     */
    private boolean isHtmlChanged(String newHtml) {
        boolean changed = false;
        if (newHtml != null
                && !newHtml.equals(lastBadHtml))
            changed = true;
        return changed;
    }

    /**
     * Names the sound type for error toasts. Only the three RingtoneManager types are accepted; 0
     * and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case 0:
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * is valid and has an item, that it is not a live stream, and, for ringtones, that there is a
     * phone radio. Each failure shows its own toast. On success the item, the playlist folder and
     * the type go to SetRingtoneService, whose RINGTONE_SET and ERROR actions SetRingtoneReceiver
     * is registered for.
     */
    private void setRingtone(int selected, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(sdState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selected))
                    item = playlist.getItem(selected);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                        );
                        intent
                                .putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        String audioFolder = playlist.folder;
                        intent
                                .putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.AUDIO_FOLDER",
                                        audioFolder);
                        intent
                                .putExtra(
                                        "com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Its onReceive body is empty, so a broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * True when the service holds a playlist that isSamePlaylist reports as this activity's. It
     * says nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null
                && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                isPlaying = true;
            else
                isPlaying = false;
        } else
            isPlaying = false;
        return isPlaying;
    }

    /**
     * A background pass that reconciles cache entries with the files on disk and with playback,
     * and returns a Boolean saying whether any entry changed. doInBackground dereferences the
     * activity field without a check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio314638 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object objects[]) {
            boolean cacheUpdated = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // isConnected holds ConnectivityChecker.isMobileNetwork() and gates the file check
                // below. isNetworkAllowed holds isOnWifi() and gates starting queued downloads.
                boolean isConnected = ConnectivityChecker.isMobileNetwork();
                boolean isNetworkAllowed = ConnectivityChecker.isOnWifi();
                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = currentPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.contains(url)) {
                                CacheItem itemState = activity.cacheService.getItem(url);
                                // A finished entry stays finished only when isConnected holds and
                                // its file exists at the cache path. Example: with isConnected
                                // false, every finished entry is marked unfinished and
                                // cacheUpdated becomes true.
                                if (itemState.finished) {
                                    boolean isItemCached = false;
                                    if (isConnected
                                            && (activity.cacheService != null && url != null
                                            && url.length() > 0 && (new File(
                                            activity.cacheService.getPath(url))).exists()))
                                        isItemCached = true;
                                    if (!isItemCached) {
                                        activity.cacheService.setFinished(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = itemState.state;
                                // Queued remote items that are not live streams start downloading
                                // when isNetworkAllowed holds.
                                if (isNetworkAllowed
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the current track of this playlist is set to STOPPED.
                                    if (!currentPlaylistPlaying || !isNowPlaying) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise. This runs
                            // whether or not the cache contains the url.
                            if (currentPlaylistPlaying
                                    && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the finished-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem itemState = activity.cacheService.getItem(url);
                                if (itemState.finished) {
                                    boolean isItemCached = false;
                                    if (isConnected
                                            && (activity.cacheService != null && url != null
                                            && url.length() > 0 && (new File(
                                            activity.cacheService.getPath(url))).exists()))
                                        isItemCached = true;
                                    if (!isItemCached) {
                                        activity.cacheService.setFinished(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return cacheUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground. Rows are redrawn only if the task was not
            // cancelled and something changed.
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated.booleanValue()
                    && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    private CacheHelper cacheHelper;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * On connect, the cache service loads Audio314638_cache.dat. On disconnect only the flag and
     * the helper are cleared; cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = ((AudioCacheService) cacheBinder.serviceRef.get());
            cacheBound = true;
            cacheService.loadCache("Audio314638_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }

    };

    /**
     * Stores the first fully visible row (0 when no row is fully visible) and, with a playlist,
     * its player state and current index in this activity's private preferences. refreshTrackList
     * reads listIndex back, and commit writes synchronously.
     */
    private void savePlaylistState() {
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
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row current. Then, only when the adapter has an item there and the service is
     * known, it hands the playlist to the service and sends play with TRACK_INDEX. Clearing
     * titleView makes the next updateSeekBar rewrite the status text. The same intent binds when
     * no binding is live; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int selected) {
        if (playlist != null)
            playlist.setCurrentIndex(selected);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(selected);
        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            bindIntent
                    .putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", selected);
            startService(bindIntent);
            titleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(bindIntent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Reads REPEAT_MODE from the AudioActivity preferences that setRepeatMode writes, defaulting
     * to OFF. An unknown stored name makes valueOf throw. The playlist, service and OFF fallbacks
     * below are reached only when no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                            .name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Reuses one Toast so that quick repeated toggles replace its text instead of queuing new
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative). Back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmClickListener).setNegativeButton(android.R.string.cancel, confirmClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the local playlist, shuffling it, and to the service's playlist. The
     * service's list is shuffled again only when hasSameOrder reports a different order from the
     * local list, or when there is no local list. The mode is saved as PLAYLIST_MODE. A toast
     * appears only for non-empty text; menu choices pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist list = null;
        if (audioService != null)
            list = audioService.getPlaylist();
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reShuffle = false;
                if (playlist != null) {
                    if (!list.hasSameOrder(playlist))
                        reShuffle = true;
                } else
                    reShuffle = true;
                if (reShuffle)
                    list.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon and saves
     * REPEAT_MODE. The toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * Swaps the refresh action's view for the refresh_progress layout. If the menu item does not
     * exist yet, the request is remembered in refreshAnimating and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Restores the plain refresh action and drops any remembered request.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        refreshAnimating = false;
    }

    /**
     * On first use, creates the adapter with this activity as click and context listener; later
     * calls only give the existing adapter the current playlist. It then scrolls to the saved
     * listIndex and resolves a pending auto-play.
     */
    private void refreshTrackList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314638);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter audios = (PlaylistAdapter) recycler.getAdapter();
                if (audios != null)
                    audios.setPlaylist(playlist);
            }
            SharedPreferences stored_prefs = getPreferences(Context.MODE_PRIVATE);
            if (stored_prefs != null) {
                int listIndex = stored_prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (autoPlayPending
                    && playlist != null
                    && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. The flag clears either way.
                if (audioService.isStopped() || audioService.isPaused()
                        && !samePlaylist)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its position. If the service's list neither
     * matches this activity's playlist nor is the same playlist as newPlaylist, the method returns
     * and the service keeps its list. Otherwise the current index is carried over and the player
     * state copied before the handover.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's index is trusted only while it still points at the
                    // service's current item; otherwise the item is looked up in newPlaylist by
                    // indexOf, then by uri. Example: if index 3 still holds the playing track,
                    // newPlaylist gets 3; if it does not and the track sits at 5 in newPlaylist,
                    // it gets 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service holds this
     * playlist. Max is the duration, and a position or duration of -1 shows 0:00. While playing,
     * progressUpdater is posted for a one-second tick.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or onStop, which is the cue to rewrite
                    // the status text.
                    if (titleView == null)
                        setStatusText(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeString = TimeFormatter.format(pos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        String timeString = TimeFormatter.format(dur);
                        setTotalTimeText(timeString);
                    } else {
                        String timeString = "0:00";
                        setTotalTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // Replaces the listener on each call. Only drags by the user seek, and only while
                // the service still holds this playlist; the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. The chain ends once playback
     * stops or after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeString = TimeFormatter.format(pos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(pos);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through
     * setCurrentPlaylist, which is called before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.SAVE", null, this, Audio314638_PlaylistManager.class
        );
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME", "Audio314638_playlist.json");
        Playlist list = playlist;
        Audio314638_PlaylistManager.setCurrentPlaylist(list);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying the id, origin, saved modes and owner class, hands
     * it to setCurrentPlaylist, and asks the manager to fill it from the four track resource
     * arrays and save it afterwards. PlaylistManagerReceiver stops the spin started here on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314638_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        String defaultPlaylistId = "Audio314638/playlist_795048_697570_314638";
        expander.id = defaultPlaylistId;
        Playlist.PlaylistOrigin origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.origin = origin;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String activityName = getClass().getName();
        expander.ownerClassName = activityName;
        Playlist list = expander.build();
        Audio314638_PlaylistManager.setCurrentPlaylist(list);
        intent
                .putExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio314638_track_files);
        intent
                .putExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio314638_track_titles);
        intent
                .putExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio314638_track_descriptions);
        intent
                .putExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio314638_track_types);
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.FILENAME",
                "Audio314638_playlist.json");
        intent
                .putExtra(
                        "com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to the handler: progress
     * dialog 3 is removed, the fields are filled and dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }

            });
        }
    }

    private void fillTrackInfo(AudioItem item, AudioInfoResult info) {
        // The comparison with AudioInfoResult.empty() is by reference. Only that shared empty
        // object, or null, counts as having no station information.
        if (info != null && info != AudioInfoResult.empty()) {
            // Station facts are joined with the platform line separator. Example: item title
            // "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune". An online value
            // of 0 reports offline.
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Station info carries no artist, album or year, so those sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        pendingTask = null;
        pendingItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314638_activity_title);
        // Inflates the controls bar from the music_controls layout into the stub; if inflation
        // returns null, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // recycler must exist in the layout; it is dereferenced here without a check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (defaultSwatch == -1)
            defaultSwatch = AppInfo.getLabelId(this);
        boolean startWithTrackInfo = false;
        // Restores the dialog and menu state. A restored pending item means a fetch was running,
        // so the playlist load below passes a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                startWithTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes into the title at once.
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable track list is loaded from the
        // saved JSON, with a max age of 0 while a track info dialog is open or pending and
        // 86,400,000 ms (24 hours) otherwise. A list that is not expandable is built straight from
        // the resource arrays and shown.
        if (!Audio314638_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio314638_track_types, R.array.Audio314638_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long initDelay = 0L;
                if (!showingTrackInfo && !startWithTrackInfo)
                    initDelay = 86400000L;
                startPlaylistLoad(initDelay);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                String defaultPlaylistId = "Audio314638/playlist_795048_697570_314638";
                expander.id = defaultPlaylistId;
                expander = expander.fromResources(this, R.array.Audio314638_track_files,
                        R.array.Audio314638_track_titles,
                        R.array.Audio314638_track_descriptions,
                        R.array.Audio314638_track_types);
                Playlist.PlaylistOrigin origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.origin = origin;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                String activityName = getClass().getName();
                expander.ownerClassName = activityName;
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy with an earlier request. A fresh start recomputes the refresh
            // action, a recreation keeps the restored flags, and a running expansion restarts the
            // spin.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio314638_track_types, R.array.Audio314638_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio314638_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // No swatch is known yet, so the tints come from the theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info layout; OK and cancel both clear showingTrackInfo. Its
            // views are filled in onPrepareDialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
            // fetch and removes the dialog, so the next showDialog(3) builds a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below (artist, album, year, station, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the new text has
                        // been laid out.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A non-null pendingItem here is what starts a fetch; the context menu and onCreate
            // store it before dialog 3 is shown.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams take their details from the station through TrackInfoFromUrlTask.
                // Other tracks have their tags read either from the asset file or from the remote
                // uri.
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the station request and
                    // gets the empty result.
                    if (isHtmlChanged(item.uri)) {
                        pendingItem = item;
                        TrackInfoFromUrlTask.ProgressListener listener = new TrackInfoFromUrlTask.ProgressListener() {

                            @Override
                            public void onResult(AudioInfoResult info) {
                                showTrackInfo(item, info);
                            }

                        };
                        TrackInfoFromUrlTask task = new TrackInfoFromUrlTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, AudioInfoResult.empty());
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves every tag null. The title falls back to the
                            // playlist title, and a null album, artist or year hides its section.
                            final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            // The asset path is folder/name when the playlist has a non-empty
                            // folder, and just the name otherwise.
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets have their tags read from the uri by
                        // LocalTrackInfoTask.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed, in a posted runnable so
                // that this happens after the current prepare call.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These key names must match the ones onCreate reads, including "LastBad7Html".
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is open; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // Binds with the START action and player type 0 unless a binding is live or pending;
        // onServiceConnected finishes the setup.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent bindIntent = new Intent(
                    "com.Bravenix.Poppy.Mercury.Offline.audio.action.START", null, this, AudioService.class
            );
            bindIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        // Outcomes reported for SetRingtoneService requests.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        // Every outcome of the playlist manager for this activity's playlist: loaded, not loaded,
        // saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes the bar from whatever service is already known; a new binding refreshes it
        // again in onServiceConnected.
        updateSeekBar();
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
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; the next onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable
                && !Audio314638_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding, connected or still pending, is undone. Both flags are reset so the next onStart
        // binds again.
        if (audioBinding) {
            unbindService(playbackConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find the current layout. Clearing seekBar also
        // ends the progressUpdater chain.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running track info fetch and the blinker, then drops the service reference;
        // the binding itself was undone in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null)
            blinker.stop();
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, the ad is refreshed and the manager's status
        // decides what to redo: EXPANDED expands again and SAVED reloads with a 24-hour max age.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio314638_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while the service holds another playlist are ignored.
            if (isPlayingCurrentPlaylist()) {
                if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");
                    intent.getIntExtra(
                            "com.Bravenix.Poppy.Mercury.Offline.extra.PLAYER_TYPE", 0);
                    // The broadcast must carry a valid state name; a missing or unknown one makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the seek bar, shows the pause button, and stops the
                        // blinker with the time label left visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null
                                    && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused makes the time label blink.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        }
                        // Stopped resets the bar and time to zero and blanks the status unless it
                        // shows no_track.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            String timeString = "0:00";
                            setCurrentTimeText(timeString);
                            updatePlayPauseButtons(false);
                            if (blinker != null
                                    && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText
                                    .equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;
                        }
                        // Preparing shows the new now-playing text and the pause button before any
                        // position is known, and resets the bar to zero.
                        case Preparing: {
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null
                                    && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            String timeString = "0:00";
                            setCurrentTimeText(timeString);
                            break;
                        }
                    }
                    // Rows are redrawn after each state broadcast so the adapter can reflect the
                    // new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // The position comes from SEEK_POSITION, 0 when absent.
                        int seekPos = intent
                                .getIntExtra("com.Bravenix.Poppy.Mercury.Offline.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPos);
                        String timeString = TimeFormatter.format(seekPos);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String title = intent
                            .getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped blanks the status, unless the status reads no_track.
                    // Example: stopped, status "Song A", new text "Song B" gives "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                    setStatusText(title);
                } else if ("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR"
                        .equals(action)) {
                    String message = intent
                            .getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
                    // An error message replaces the status text; a broadcast without one is
                    // ignored.
                    if (message != null)
                        setStatusText(message);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so the queue is replaced only when the service exists
                // and holds either no playlist or the same playlist as the one shown before this
                // broadcast.
                boolean replaceQueue = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    replaceQueue = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's result comes through getCurrentPlaylist; a null result leaves
                // everything unchanged.
                Playlist savedPlaylist = Audio314638_PlaylistManager
                        .getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The playlist is saved again after the modes have been applied to it.
                    savePlaylist();
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // If this playlist is paused in the service, the time label starts blinking.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinker != null)
                        blinker.start();
                }
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                expandPlaylist();
            else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expansion result is applied like a load but without the extra save, since the
                // expand request asked for SAVE_AFTER_EXPANDING. The spin stops even when the
                // result is null.
                boolean replaceQueue = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    replaceQueue = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio314638_PlaylistManager
                        .getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.Bravenix.Poppy.Mercury.Offline.Audio314638.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has a reaction, which stops the spin. The status must be a
                // valid PlaylistStatus name, or valueOf throws.
                String error = intent
                        .getStringExtra("com.Bravenix.Poppy.Mercury.Offline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }

    }

}
