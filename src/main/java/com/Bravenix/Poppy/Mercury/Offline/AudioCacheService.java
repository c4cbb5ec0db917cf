package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the audio cache map and forwards each CacheHelper call to
 * it. It tracks one load and one save in flight by file name.
 */
public class AudioCacheService extends Service implements CacheHelper {
    private final Handler handler;
    private boolean loading;
    private String loadingFile;
    private String loadedFile;
    private boolean saving;
    private String savingFile;
    private CacheHelper cache;
    private CacheHelper.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String pendingFile;
    
    public AudioCacheService() {
        super();
        this.loadedFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }
    
    @Override
    public final boolean contains(final String s) {
        // Every delegate is null-guarded because onDestroy sets the cache to null.
        return this.cache != null && this.cache.contains(s);
    }
    
    @Override
    public final boolean isCached(final String s) {
        return this.cache != null && this.cache.isCached(s);
    }
    
    @Override
    public final String getCacheFolder() {
        return (this.cache != null) ? this.cache.getCacheFolder() : "";
    }
    
    @Override
    public final CacheItem.CacheState getState(final String s) {
        return (this.cache != null) ? this.cache.getState(s) : CacheItem.CacheState.NONE;
    }
    
    @Override
    public final String getPath(final String s) {
        return (this.cache != null) ? this.cache.getPath(s) : "";
    }
    
    @Override
    public final String getStoredName(final String s) {
        return (this.cache != null) ? this.cache.getStoredName(s) : "";
    }
    
    @Override
    public final CacheItem getItem(final String s) {
        return (this.cache != null) ? this.cache.getItem(s) : CacheItem.empty();
    }
    
    @Override
    public final String generateFileName(final String s) {
        return (this.cache != null) ? this.cache.generateFileName(s) : "";
    }
    
    @Override
    public final void setListener(final CacheHelper.StatusListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void setProgress(final String s, final int n) {
        if (this.cache != null) {
            this.cache.setProgress(s, n);
        }
    }
    
    @Override
    public final void setProgressAndState(final String s, final int n, final CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setProgressAndState(s, n, cacheState);
        }
    }
    
    @Override
    public final void setState(final String s, final CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(s, cacheState);
        }
    }
    
    @Override
    public final void setPath(final String s, final String s2) {
        if (this.cache != null) {
            this.cache.setPath(s, s2);
        }
    }
    
    @Override
    public final void setFinished(final String s, final boolean b) {
        if (this.cache != null) {
            this.cache.setFinished(s, b);
        }
    }
    
    /**
     * Skips a null or empty name, a missing cache, and a file that is already being loaded.
     * loadingFile is what the loader receiver matches incoming results against.
     */
    final void loadCache(final String s) {
        if (s != null && s.length() > 0 && this.cache != null && !s.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", s);
            this.loading = true;
            this.loadingFile = s;
            this.startService(intent);
            if (s.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }
    
    /**
     * Skips a null or empty name, a missing cache, and a file whose save is already running.
     */
    private void saveCache(final String s) {
        if (s != null && s.length() > 0 && this.cache != null && !s.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is passed whole as a parcelable extra, which needs the concrete
            // AudioCacheMap type rather than the CacheHelper interface.
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", s);
            this.saving = true;
            this.savingFile = s;
            this.startService(intent);
        }
    }
    
    // If another cache file is loaded, it is saved first and the requested one is loaded afterwards.
    public final void requestSave(final String s) {
        // s must not be null here, since its length is read without a check.
        if (s.length() > 0) {
            if (this.loadedFile != null && this.loadedFile.length() != 0) {
                // A different file is requested while one is loaded: it is kept as pendingFile and
                // the current file is saved. The saver receiver loads the pending file once the
                // save ends as SAVED, CANCELLED or ERROR.
                if (!s.equals(this.loadedFile)) {
                    this.pendingFile = s;
                    this.saveCache(this.loadedFile);
                }
                else {
                    this.pendingFile = "";
                }
            }
            else {
                // With nothing loaded yet there is nothing to save, so the requested file is
                // loaded at once.
                this.loadCache(s);
            }
        }
    }
    
    public final void cancelDownload(final String s) {
        if (this.cache != null && s != null && s.length() > 0) {
            final CacheItem.CacheState state = this.cache.getState(s);
            // A cancel request goes out only for an item in DOWNLOADING state; QUEUED and all
            // other states are left as they are.
            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", s);
                this.startService(intent);
            }
        }
    }
    
    /**
     * Returns false when there is no cache, the URI is empty, the device is offline or the item is
     * not cached; otherwise true. The actual deletion runs asynchronously and reports through a
     * DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fromUri) {
        boolean b;
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cache.isCached(fromUri)) {
            b = false;
        }
        else {
            // Captured as final so the delete callback can put it in the DELETED broadcast and in
            // the error message.
            final String path = this.cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean b) {
                            if (b) {
                                // A deleted item is not removed from the map: it is marked
                                // unfinished and set back to READY, keeping its entry. The
                                // delegates skip this once onDestroy has dropped the cache.
                                AudioCacheService.this.setFinished(fromUri, false);
                                AudioCacheService.this.setState(fromUri, CacheItem.CacheState.READY);
                                final Intent intent = new Intent();
                                intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", fromUri);
                                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                            else {
                                final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", fromUri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    }).execute(new String[] { path });
                }
                else {
                    // The file is already gone from disk, so the entry is reset directly with no
                    // broadcast.
                    this.cache.setFinished(fromUri, false);
                    this.cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            b = true;
        }
        return b;
    }
    
    /**
     * b is read from the OVERWRITE extra in onStartCommand and b2 from AUTOPLAY. Without b, an
     * item whose file still exists is answered with ALREADY_IN_CACHE and true, with no network
     * use. A cached item whose file is missing falls through to a new download.
     */
    public final boolean download(final String from, final boolean b, final boolean b2) {
        boolean b7;
        if (this.cache == null || from == null || from.length() <= 0) {
            b7 = false;
        }
        else {
            if (!b && this.cache.isCached(from)) {
                final String path = this.cache.getPath(from);
                if (new File(path).exists()) {
                    this.cache.setState(from, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", from);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", path);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", b2);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline returns false and leaves the item's state unchanged.
            if (ConnectivityChecker.isConnected()) {
                this.cache.setState(from, CacheItem.CacheState.QUEUED);
                // Creates the cache directory so the downloader can write into it; the result is
                // ignored because it is false when the directory already exists.
                new File(this.cache.getCacheFolder()).mkdirs();
                final String generateFileName = this.cache.generateFileName(from);
                this.cache.setPath(from, generateFileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", from);
                // The path is read back from the map after setPath, so the downloader writes to
                // whatever the map stored for this URI.
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", this.cache.getPath(from));
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", b2);
                // The downloader is always told not to overwrite, independent of b.
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.Bravenix.Poppy.Mercury.Offline.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                b7 = true;
            }
            else {
                b7 = false;
            }
        }
        return b7;
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        // The constructor already creates a map, so a new one is made here only if the field is
        // null or holds the EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // This listener turns every item state change into a STATUS_CHANGE broadcast and also
        // passes it to the listener set through setListener. It has to be set again whenever the
        // cache object is replaced.
        this.cache.setListener(new CacheHelper.StatusListener() {
            @Override
            public final void onStateChanged(final String s, final CacheItem.CacheState cacheState) {
                AudioCacheService.this.broadcastState(s, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStateChanged(s, cacheState);
                }
            }
        });
        // Each receiver is created and registered only once; the null checks keep a repeated
        // onCreate from registering a second copy.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerPrivateReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerPrivateReceiver(this.saverReceiver, intentFilter2);
                // Clearing the in-flight markers at registration means no stale name can make
                // saveCache or loadCache skip a file.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerPrivateReceiver(this.loaderReceiver, intentFilter3);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }
    
    private void registerPrivateReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU). From that level on, the receivers
        // are registered so that only broadcasts from this app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Receivers are unregistered and the saving and loading fields cleared before the final save,
     * so a stale savingFile equal to loadedFile cannot block it. No SAVED result comes back here.
     * The save must run before the cache is set to null, since saveCache returns early on a null
     * cache.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        this.saveCache(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener((CacheHelper.StatusListener)null);
        }
        // After this, every CacheHelper delegate returns its neutral default (false, "", NONE or
        // CacheItem.empty()) instead of touching the map.
        this.cache = null;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        final String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing here, and unknown actions are ignored. A
        // SAVE_CACHE or LOAD_CACHE without a file name uses the default cache file name.
        if (!action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.START")) {
            if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.SAVE_CACHE")) {
                String s;
                if ((s = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME")) == null || s.length() == 0) {
                    s = "com.Bravenix.Poppy.Mercury.Offline_cache.dat";
                }
                this.saveCache(s);
            }
            else if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.LOAD_CACHE")) {
                String s2;
                if ((s2 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME")) == null || s2.length() == 0) {
                    s2 = "com.Bravenix.Poppy.Mercury.Offline_cache.dat";
                }
                this.loadCache(s2);
            }
            else if (!action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DOWNLOAD")) {
                    this.download(intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI"), intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false));
                }
                else if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }
    
    final void broadcastCancelled(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", s);
        this.sendBroadcast(intent);
    }
    
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The FILE extra is always empty here, so receivers of this error get no file name.
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", "");
        this.sendBroadcast(intent);
    }
    
    final void broadcastState(final String s, final CacheItem.CacheState cacheState) {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The state travels as its enum name string.
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATUS", cacheState.name());
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", s);
        this.sendBroadcast(intent);
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                // Loader results are matched against loadingFile; a result for any other file
                // name, or with no name, is ignored and leaves the loading state untouched.
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile = stringExtra;
                    // The whole cache object is replaced by the one the loader sent, so the
                    // state-change listener has to be attached again to the new map below.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE");
                    if (stringExtra.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    AudioCacheService.this.cache.setListener(new CacheHelper.StatusListener() {
                        @Override
                        public final void onStateChanged(final String s, final CacheItem.CacheState cacheState) {
                            AudioCacheService.this.broadcastState(s, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStateChanged(s, cacheState);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", stringExtra);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // The loading state is cleared only after the LOADED broadcast has gone out.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", stringExtra);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // The pending load starts whatever the save outcome. loadCache clears
                    // pendingFile itself when the names match, and the next line clears it in
                    // every case.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                // Downloader broadcasts are acted on only for URIs already present in the map; any
                // other URI is ignored.
                if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.this.cache.contains(stringExtra)) {
                    final String stringExtra2 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(stringExtra, CacheItem.CacheState.DOWNLOADING);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", stringExtra);
                    downloadingIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", stringExtra2);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.cache.contains(stringExtra3)) {
                    final String stringExtra4 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH");
                    // The item is marked finished before its state becomes DOWNLOADED.
                    AudioCacheService.this.cache.setFinished(stringExtra3, true);
                    AudioCacheService.this.cache.setState(stringExtra3, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", stringExtra3);
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", stringExtra4);
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra5 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (stringExtra5 != null && stringExtra5.length() > 0 && AudioCacheService.this.cache.contains(stringExtra5)) {
                    // A cancelled download only changes the item state; the resulting
                    // STATUS_CHANGE broadcast is the only notice.
                    AudioCacheService.this.cache.setState(stringExtra5, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String stringExtra6 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (stringExtra6 != null && stringExtra6.length() > 0 && AudioCacheService.this.cache.contains(stringExtra6)) {
                    AudioCacheService.this.cache.setState(stringExtra6, CacheItem.CacheState.ERROR);
                    final String stringExtra7 = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI in the FILE extra, as
                    // a failed delete reports it; without one, the generic error with an empty FILE
                    // is sent.
                    if (stringExtra7 != null && stringExtra7.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE", stringExtra7);
                        errorIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", stringExtra6);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
}
