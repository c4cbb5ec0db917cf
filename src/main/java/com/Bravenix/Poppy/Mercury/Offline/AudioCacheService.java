/*
 * Runs as an Android service that owns the audio cache map and answers CacheHelper queries by
 * passing them to it. It drives three helper services by intent: AudioCacheLoader reads a map from
 * a named file, AudioCacheSaver writes one, and FileDownloader fetches audio into the cache
 * folder. Each helper replies by broadcast to one of three inner receivers, which update the map
 * or the in-flight fields and send the outcome on under AudioCache.broadcast actions. State
 * changes in the map go out through a forwarding listener that sends STATUS_CHANGE and calls the
 * client's StatusListener. Replies are handled only while the receivers registered in onCreate are
 * in place; onDestroy removes them, saves the loaded map and then drops it.
 */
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

public class AudioCacheService extends Service implements CacheHelper {
    private final Handler handler;
    /**
     * loading and loadingFile describe the load in flight. loadingFile is the name sent to
     * AudioCacheLoader, and loader replies naming any other file are ignored. Both are reset to
     * false and "" when a matching reply is handled or a receiver is registered or removed.
     */
    private boolean loading;
    private String loadingFile;
    /**
     * The file whose contents are in cache now. It changes only when a LOADED reply for
     * loadingFile arrives. An empty value means nothing is loaded, so requestSave loads directly
     * and onDestroy saves nothing.
     */
    private String loadedFile;
    /**
     * saving and savingFile play the same role for AudioCacheSaver as the loading pair does for
     * the loader: saver replies naming another file are ignored.
     */
    private boolean saving;
    private String savingFile;
    /**
     * Every CacheHelper call goes to this map. It is replaced by the parcelled map on each LOADED
     * reply and set to null in onDestroy, which is why every delegate checks it for null first.
     */
    private CacheHelper cache;
    /**
     * The client's listener is kept on the service, not on the map, so it survives each map
     * replacement: the forwarding listener reads this field on every state change.
     */
    private CacheHelper.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File to load once the save of the currently loaded file ends, whether it is saved, cancelled
     * or fails. An empty value means no load is waiting.
     */
    private String pendingFile;
    
    /**
     * A map is created here so the delegates work even before onCreate runs. onCreate makes
     * another only if this one was dropped or is AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        super();
        this.loadedFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }
    
    /**
     * These CacheHelper methods forward to the map. Once onDestroy has set cache to null, the
     * queries return false, "", NONE or CacheItem.empty(), and the setters do nothing.
     */
    @Override
    public final boolean contains(final String uri) {
        return this.cache != null && this.cache.contains(uri);
    }
    
    @Override
    public final boolean isCached(final String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }
    
    @Override
    public final String getCacheFolder() {
        return (this.cache != null) ? this.cache.getCacheFolder() : "";
    }
    
    @Override
    public final CacheItem.CacheState getState(final String uri) {
        return (this.cache != null) ? this.cache.getState(uri) : CacheItem.CacheState.NONE;
    }
    
    @Override
    public final String getPath(final String uri) {
        return (this.cache != null) ? this.cache.getPath(uri) : "";
    }
    
    @Override
    public final String getStoredName(final String uri) {
        return (this.cache != null) ? this.cache.getStoredName(uri) : "";
    }
    
    @Override
    public final CacheItem getItem(final String uri) {
        return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
    }
    
    @Override
    public final String generateFileName(final String uri) {
        return (this.cache != null) ? this.cache.generateFileName(uri) : "";
    }
    
    /**
     * The stored listener is called after the STATUS_CHANGE broadcast for each state change, both
     * for the map set up in onCreate and for every map loaded later.
     */
    @Override
    public final void setListener(final CacheHelper.StatusListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void setProgress(final String uri, final int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }
    
    @Override
    public final void setProgressAndState(final String uri, final int progress, final CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setProgressAndState(uri, progress, state);
        }
    }
    
    @Override
    public final void setState(final String uri, final CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(uri, state);
        }
    }
    
    @Override
    public final void setPath(final String uri, final String storedName) {
        if (this.cache != null) {
            this.cache.setPath(uri, storedName);
        }
    }
    
    @Override
    public final void setFinished(final String uri, final boolean finished) {
        if (this.cache != null) {
            this.cache.setFinished(uri, finished);
        }
    }
    
    /**
     * Starts AudioCacheLoader unless the name is null or empty, the cache is gone, or the same
     * file is already loading. The current map keeps serving calls until the LOADED reply swaps in
     * the new one. A pending request for this same file is cleared, since this call fulfils it.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }
    
    /**
     * Sends the whole map as a parcelable extra, so cache must be an AudioCacheMap for the cast to
     * succeed. A second save of the file already being saved is dropped until a saver reply clears
     * savingFile.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFile = fileName;
            this.startService(intent);
        }
    }
    
    // If another cache file is loaded, it is saved first and the requested one is loaded afterwards.
    public final void requestSave(final String fileName) {
        // fileName must not be null here, since its length is read without a check.
        if (fileName.length() > 0) {
            // Example: with loadedFile "a.dat" and a request for "b.dat", pendingFile becomes
            // "b.dat" and "a.dat" is saved. The saver receiver then loads "b.dat" after SAVED,
            // CANCELLED or ERROR, and the loader receiver sets loadedFile to "b.dat" on LOADED.
            if (this.loadedFile != null && this.loadedFile.length() != 0) {
                if (!fileName.equals(this.loadedFile)) {
                    this.pendingFile = fileName;
                    this.saveCache(this.loadedFile);
                }
                else {
                    // The requested file is already loaded, so nothing is saved or loaded, and any
                    // file that was waiting from an earlier request is dropped.
                    this.pendingFile = "";
                }
            }
            else {
                // Nothing is loaded yet, so there is no map to save before loading the requested
                // file.
                this.loadCache(fileName);
            }
        }
    }
    
    /**
     * Sends CANCEL only while the item is DOWNLOADING; a QUEUED item or any other state gets no
     * request. The map state is not changed here: FileDownloaderReceiver sets CANCELLED when the
     * downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = this.cache.getState(uri);
            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", uri);
                this.startService(intent);
            }
        }
    }
    
    /**
     * Returns false without any work when the cache is gone, the URI is empty, ConnectivityChecker
     * reports no connection, or the item is not cached. Otherwise it returns true at once, before
     * any file is removed. The outcome arrives later as a DELETED or ERROR broadcast. An empty
     * stored path also returns true but changes nothing.
     */
    public final boolean delete(final String fromUri) {
        boolean result;
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cache.isCached(fromUri)) {
            result = false;
        }
        else {
            final String path = this.cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // DeleteTask gets the path and reports through onResult. The map entry is reset
                // only when it reports success, so a failed delete leaves the item cached.
                if (new File(path).exists()) {
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean deleted) {
                            if (deleted) {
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
                                // The failure message is built from the unable_to_delete_file
                                // string with the path filled in. It is sent with the URI in FILE,
                                // the same shape that FileDownloaderReceiver uses for downloader
                                // errors.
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
                    // The file is already gone, so the entry is reset at once, as after a
                    // successful delete, but no DELETED broadcast is sent.
                    this.cache.setFinished(fromUri, false);
                    this.cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }
    
    /**
     * overwrite is read from the OVERWRITE extra in onStartCommand and autoplay from AUTOPLAY.
     * Without overwrite, an item whose file still exists is answered with ALREADY_IN_CACHE and
     * true, with no network use. A cached item whose file is missing falls through to a new
     * download.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
        boolean result;
        // A missing cache or an empty URI returns false without sending any broadcast.
        if (this.cache == null || from == null || from.length() <= 0) {
            result = false;
        }
        else {
            if (!overwrite && this.cache.isCached(from)) {
                final String path = this.cache.getPath(from);
                if (new File(path).exists()) {
                    // The item is moved to READY even if it was in another state, so clients
                    // watching STATUS_CHANGE see it as usable.
                    this.cache.setState(from, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", from);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", path);
                    intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // Reached when overwrite is set, the item is not cached, or its file is missing. When
            // offline this returns false and leaves the item's state unchanged.
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves
                // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, but only while the map
                // still contains the URI.
                this.cache.setState(from, CacheItem.CacheState.QUEUED);
                // The cache folder is created if needed. An existing folder is fine, and the
                // result of mkdirs is not checked.
                new File(this.cache.getCacheFolder()).mkdirs();
                // A fresh stored name is generated on every download, overwrite or not. TO_PATH is
                // read back through getPath after the name is stored, so the path sent is the one
                // the map reports.
                final String fileName = this.cache.generateFileName(from);
                this.cache.setPath(from, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", from);
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", this.cache.getPath(from));
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite, whatever the overwrite argument.
                intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.Bravenix.Poppy.Mercury.Offline.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance rather than a new object.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        // The map is replaced when it is missing or is AudioCacheMap.EMPTY, so the listener below
        // is never attached to that EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // This forwarding listener turns every map state change into a STATUS_CHANGE broadcast and
        // then calls the client's listener. The loader receiver attaches an identical one to each
        // map it loads.
        this.cache.setListener(new CacheHelper.StatusListener() {
            @Override
            public final void onStateChanged(final String uri, final CacheItem.CacheState state) {
                AudioCacheService.this.broadcastState(uri, state);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStateChanged(uri, state);
                }
            }
        });
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field.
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
            final IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerPrivateReceiver(this.saverReceiver, intentFilter);
                // Registering the saver receiver also clears the save fields, so a stale
                // savingFile cannot block saveCache.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerPrivateReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }
    
    /**
     * From Android 13 (TIRAMISU) onward the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app reach it. Older versions use the plain registration.
     */
    private void registerPrivateReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    }
    
    @Override
    public void onDestroy() {
        // The receivers are removed first, so replies arriving from now on are never handled
        // against the null cache set below. Clearing savingFile also keeps the final saveCache
        // from being skipped as a duplicate.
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
        // The save must run before cache is nulled, because saveCache does nothing without a cache
        // or with an empty loadedFile. Its SAVED reply goes unheard, since the saver receiver is
        // already gone.
        this.saveCache(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // From here on every delegate returns its default value, and download, delete and the load
        // and save calls return false or start no work.
        this.cache = null;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM do nothing beyond starting the service, and unknown actions are
        // ignored. For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls back to the
        // same default file name, so the two defaults match.
        final String action = intent.getAction();
        if (!action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.START")) {
            if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.SAVE_CACHE")) {
                String fileName;
                if ((fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME")) == null || fileName.length() == 0) {
                    fileName = "com.Bravenix.Poppy.Mercury.Offline_cache.dat";
                }
                this.saveCache(fileName);
            }
            else if (action.equals("com.Bravenix.Poppy.Mercury.Offline.AudioCache.action.LOAD_CACHE")) {
                String fileName;
                if ((fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME")) == null || fileName.length() == 0) {
                    fileName = "com.Bravenix.Poppy.Mercury.Offline_cache.dat";
                }
                this.loadCache(fileName);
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
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start requests arrive.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
    
    /**
     * Used by both the loader and saver receivers. The FILENAME extra is the only thing that tells
     * clients which file was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }
    
    /**
     * Sends no ERROR_MESSAGE and an empty FILE, so clients cannot tell which file failed. It is
     * used for load and save errors, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", "");
        this.sendBroadcast(intent);
    }
    
    /**
     * STATUS carries the enum's name(), which CacheItem.CacheState.valueOf turns back into the
     * value.
     */
    final void broadcastState(final String uri, final CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATUS", state.name());
        intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", uri);
        this.sendBroadcast(intent);
    }
    
    /**
     * Each loader reply is acted on only if its FILENAME equals loadingFile, so late replies for a
     * load that has since been replaced are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    // The parcelled map replaces the current one whole, with no merge. Downloads
                    // still running afterwards update it only if it contains their URI.
                    AudioCacheService.this.loadedFile = fileName;
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    // Attaches the same forwarding listener as onCreate, so state changes in the
                    // new map are still broadcast and passed to the client.
                    AudioCacheService.this.cache.setListener(new CacheHelper.StatusListener() {
                        @Override
                        public final void onStateChanged(final String uri, final CacheItem.CacheState state) {
                            AudioCacheService.this.broadcastState(uri, state);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStateChanged(uri, state);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // The loading fields are cleared only after the swap and the LOADED broadcast.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    
    /**
     * All three saver outcomes clear the saving fields and start any pending load. This lets
     * requestSave move on to the requested file even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // pendingFile is cleared after loadCache even when loadCache declined, for
                    // example when the same file was already loading, so a waiting load is tried
                    // only once.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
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
    
    /**
     * Downloader replies are ignored for URIs the current map does not contain, for example after
     * a LOAD_CACHE swapped in a map without them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH");
                    // DOWNLOADING is set only when the downloader reports it, so an item stays
                    // QUEUED until then and cancelDownload has no effect on it.
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH");
                    // The item is marked finished before its state becomes DOWNLOADED. The
                    // AUTOPLAY flag from the downloader's reply is passed on unchanged with the
                    // URI and path.
                    AudioCacheService.this.cache.setFinished(fromUri, true);
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // Only the state changes here. No AudioCache CANCELLED broadcast is sent,
                    // since that action is used only for load and save cancellations.
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // ERROR is set before any broadcast, so the item's state already reads ERROR
                    // when clients receive the error.
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI in the FILE extra, as
                    // a failed delete reports it; without one, the generic error with an empty FILE
                    // is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILE", fromUri);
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
