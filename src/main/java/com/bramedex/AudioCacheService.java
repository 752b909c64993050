/*
 * Keeps a cache of audio items for one foreground cache file. It starts four helper services by
 * intent: FileDownloader for each item, AudioCacheSaver and AudioCacheLoader per cache file, and
 * AudioCacheUpdater for downloads whose cache file is no longer in the foreground. The inner
 * receivers turn the helpers' result broadcasts into map updates and into this service's own local
 * broadcasts. Maps are bound by file name in a static registry, and the saver intent carries only
 * that name. Status changes and loads stamp lastChangeTime, so saveCurrentCache writes only data
 * newer than the last completed save.
 */
package com.bramedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one. Started, it takes command intents in
 * onStartCommand; bound, it returns a ServiceBinder whose clients call the public accessors and
 * download methods directly. Most accessors delegate to cacheMap and fall back to an empty value
 * when it is null. The only place that sets cacheMap to null is onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {
    // Service actions
    private static final String ACTION_DOWNLOAD = "com.bramedex.AudioCache.action.DOWNLOAD";
    private static final String ACTION_SAVE_CACHE = "com.bramedex.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.bramedex.AudioCache.action.LOAD_CACHE";
    /**
     * onStartCommand accepts ACTION_START and ACTION_SET_ITEM without doing any further work; the
     * other actions each map to one command.
     */
    private static final String ACTION_START = "com.bramedex.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.bramedex.AudioCache.action.SET_ITEM";
    private static final String ACTION_DELETE = "com.bramedex.AudioCache.action.DELETE";

    /**
     * Gets cache map objects by cache file names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to every AudioCacheMap this service creates: the cacheMap field initializer,
     * onCreate and switchCache all call this.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // Local broadcast manager
    LocalBroadcastManager broadcastManager;

    // System services
    private NotificationManager notificationManager;

    // Receivers of the helper services' broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache file name for the map being in foreground
    String currentFileName = "";

    // Times of the last change and the last save
    private long lastChangeTime;
    /**
     * A save is needed only while lastChangeTime > lastSaveTime. lastSaveTime moves only when a
     * SAVED broadcast arrives, not when the saver starts, so a failed or cancelled save leaves the
     * cache marked as changed. It moves to saveStartTime, so changes made while the saver runs
     * still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Set by startSaver just before the saver is started, and copied into lastSaveTime by the
     * SAVED handler once that same save reports success.
     */
    private long saveStartTime;

    // Files being saved and loaded now
    private String savingFileName;
    /**
     * Each of these holds the file a helper is working on, or an empty string when idle. onCreate
     * sets both to empty, and the receivers clear them when the matching result arrives. They
     * filter out result broadcasts meant for other files and keep the same file from being started
     * twice.
     */
    private String loadingFileName;

    /**
     * Gets the cache map bound to a simple file name.
     *
     * @param fileName simple cache file name.
     * @return cache map bound to such file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // A null or empty name, or a registry not yet created, gives null, the same result as a
        // name with nothing bound. switchCache treats null as the case where it must create a map
        // and start loading.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Binds specified cache map to a cache file.
     *
     * @param fileName simple file name to bind.
     * @param cacheMap map to bind, or null to unbind.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Empty and null names are ignored. The registry is created on the first valid put.
        // ConcurrentHashMap accepts no null values, so a null map is turned into a removal of the
        // binding.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
        return;
    }

    /**
     * Reads the flag that markNotFound writes, stored under "notfound_" plus the file name in the
     * private "AudioCacheService" preferences. An empty name, or a flag that was never set, reads
     * as false. The name has length() called on it without a null check, so callers must pass a
     * non-null name.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Sets the not-found flag for a file; nothing in this class ever clears it. apply() updates
     * the in-memory preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
        return;
    }

    // Cache map name to be loaded.
    // If the value is not empty, it is loaded after saving the current cache map ends.
    private String queuedFileName = "";

    // Receiver of the file deletion results.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Turns each deletion result that a cache map reports into a DELETED broadcast. On failure
        // it sends an ERROR broadcast whose localized message includes the cache path. switchCache
        // and the loader receiver attach this listener to each map that becomes the foreground
        // one.
        @Override
        public final void onFileDeleted(final String key, final String cachePath, final boolean result) {
            if (result) {
                broadcastDeleted(key, cachePath);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
            }
            return;
        }
    };

    // Cache map being in foreground
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);

    // Cache status changing listener
    private CacheListener.CacheStatusListener statusListener = new CacheListener.CacheStatusListener() {
        // Every status change in the foreground map stamps lastChangeTime, which keeps
        // isChangedSinceSave true until a later save completes. The change is then broadcast
        // locally and, if a bound client has set a listener, passed on to it.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
            return;
        }
    };

    private CacheListener.CacheStatusListener externalListener;

    /**
     * Sets the listener of a bound client, which hears each status change of the foreground cache.
     *
     * @param listener the listener, or null to stop listening.
     */
    public final void setStatusListener(CacheListener.CacheStatusListener listener) {
        this.externalListener = listener;
        return;
    }

    /**
     * Makes fileName the foreground cache. With nothing registered under that name, it registers a
     * fresh empty map and starts the loader. The loader's LOADED broadcast later calls back here
     * with needLoading true. With a map already registered, it attaches this service's listeners
     * to that map and adopts it.
     */
    final void switchCache(String fileName, boolean needLoading) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
        if (newCacheMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(fileName, this.cacheMap);
            // The loader runs on its own. Until its LOADED broadcast arrives, the foreground map
            // is this empty one, and status changes land in it.
            this.startLoader(fileName);
        } else {
            newCacheMap.deleteListener = this.deleteListener;
            newCacheMap.statusListener = this.statusListener;
            // Merging happens only on a real switch. A map is never merged with itself, and with
            // needLoading false the registered map is adopted as it is. The call is merge on the
            // registered map, with the old foreground map as argument.
            if ((needLoading) && (this.cacheMap != null) && (newCacheMap != this.cacheMap)) {
                newCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = newCacheMap;
        }
        this.currentFileName = fileName;
        return;
    }

    /**
     * Saves the foreground map under the given name whether or not it changed. onStartCommand
     * applies the ONLY_IF_CHANGED check before calling this.
     */
    final void saveCache(String fileName) {
        this.startSaver(fileName, this.cacheMap);
        return;
    }

    /**
     * Starts AudioCacheSaver for one file, passing only the file name, so the map is first bound
     * in the static registry under that name. A second request for a file already being saved is
     * dropped until the SAVED, CANCELLED or ERROR broadcast clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            // Empty names are not allowed
            return;
        }
        if ((cacheMap == null) || (fileName.equals(this.savingFileName))) {
            // If we already saving this file, we don't need to do anything else.
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // Binds the cache map object
        AudioCacheService.putCacheMap(fileName, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);

        this.savingFileName = fileName;
        // The stamp is taken when the save starts, not when it ends. Example: a change at 100, the
        // save starts at 150, another change at 160, and the save ends at 200. lastSaveTime
        // becomes 150, and 160 > 150 keeps the second change pending.
        this.saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android 8.0 and later, and plain
        // startService on earlier versions.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader for one file with plain startService, unlike the saver. A request
     * for the file already loading is dropped. Starting the queued file also empties the queue, so
     * the end of a save does not start it a second time.
     */
    final void startLoader(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            // Empty names are not allowed
            return;
        }
        if (fileName.equals(this.loadingFileName)) {
            // If we already loading this file, we don't need to do anything else.
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, fileName);
        this.loadingFileName = fileName;
        this.startService(loaderIntent);
        // Example: a load of file b is queued during a save and then requested again directly. It
        // starts here and queuedFileName becomes empty, so the saver receiver finds nothing left
        // to start.
        if (fileName.equals(this.queuedFileName)) {
            this.queuedFileName = "";
        }
    }

    private static final String ACTION_STATUS_CHANGE = "com.bramedex.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Broadcasts the cache status.
     *
     * @param key    the key which the status applies to.
     * @param status the current cache status.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string, not as a serializable enum value.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private static final String EXTRA_ERROR_MESSAGE = "com.bramedex.extra.ERROR_MESSAGE";

    private static final String ACTION_ERROR = "com.bramedex.AudioCache.broadcast.ERROR";
    private static final String EXTRA_FILE = "com.bramedex.extra.FILE";

    /**
     * Generic failure broadcast with an empty EXTRA_FILE and no message. Loader failures, saver
     * errors, and downloader errors that carry no message of their own all use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the item key and a message. A listener
     * can tell the two apart by whether EXTRA_ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private static final String EXTRA_FROM_URI = "com.bramedex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bramedex.extra.TO_PATH";

    private static final String ACTION_ALREADY_IN_CACHE = "com.bramedex.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Broadcasts that the file is in the cache already, so it is not downloaded again.
     *
     * @param fromUri the URI of the item being in cache.
     * @param toPath  the cache path of the item.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private static final String ACTION_DOWNLOADED = "com.bramedex.AudioCache.broadcast.DOWNLOADED";

    /**
     * Sent both for downloads that FileDownloader finished into the foreground cache and for
     * results that AudioCacheUpdater reports for other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private static final String ACTION_DOWNLOADING = "com.bramedex.AudioCache.broadcast.DOWNLOADING";

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    // Gets if the cache is changed since the last save
    private boolean isChangedSinceSave() {
        // Both stamps start at zero, so nothing counts as changed before the first status change,
        // load or merge.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    // Saves the current cache if it has changed.
    private void saveCurrentCache() {
        // Targets currentFileName. While that is still empty, startSaver returns at once, so a
        // service that never switched to a cache saves nothing.
        if (this.isChangedSinceSave()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
        return;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is created once and reused, so the foreground notification and the progress
     * updates share it. Each caller sets the content text before building. The "audio_cache"
     * channel id matches the channel that onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call raises foregroundCount by one and uses the same notification id. Repeated
     * downloads therefore update one notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
        return;
    }

    // Number of downloads holding the service in the foreground.
    private int foregroundCount;

    // Downloads started by FileDownloader and not finished yet.
    private Set<String> pendingDownloads;

    /**
     * Add URI to the list of being downloaded files.
     *
     * @param value URI of the downloaded file.
     */
    private void addPendingDownload(String value) {
        // The set is created on demand, and every removal path sets it back to null once it is
        // empty, so null means no download is pending. A set ignores duplicates, so a key added
        // twice needs only one removal.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(value);
        return;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service. Clients reach the public
        // methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));

        // Create a notification channel required for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, with lights, vibration and badge turned off, keeps download progress
            // silent. VISIBILITY_SECRET hides the notification from the lock screen.
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Besides a null map, the AudioCacheMap.EMPTY constant is also replaced with a fresh map.
        // statusListener is declared after the cacheMap field, so it was still null when that
        // field's initializer ran; it is attached here instead.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        // Broadcast receivers:
        if (this.downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy unregisters
            // it and sets the field back to null. So repeated onCreate calls never register a
            // second copy.
            IntentFilter downloaderFilter = new IntentFilter("com.bramedex.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.bramedex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.bramedex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.bramedex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.bramedex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.bramedex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bramedex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bramedex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.bramedex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bramedex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bramedex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            // AudioCacheUpdater results carry the item key rather than a cache file name. They
            // report downloads that FileDownloaderReceiver handed on because they did not belong
            // to the foreground cache.
            IntentFilter updaterFilter = new IntentFilter("com.bramedex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bramedex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bramedex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
        return;
    }

    @Override
    public void onDestroy() {
        // Unregister receivers
        if (this.downloaderReceiver != null) {
            // Receivers are unregistered before the final save below is started. The result of
            // that save therefore reaches no receiver of this instance, and lastSaveTime is not
            // updated for it.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Try to save the cache if data were changed after the last save.
        this.saveCurrentCache();

        // The map stays bound in the static registry, where startSaver put it for the saver. Only
        // this service's listeners are detached from it and its own reference dropped.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
        return;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        return;
    }

    private static final String ACTION_DELETED = "com.bramedex.AudioCache.broadcast.DELETED";
    private static final String ACTION_CANCELLED = "com.bramedex.AudioCache.broadcast.CANCELLED";
    /**
     * EXTRA_FILENAME names the cache file both in this service's own broadcasts and in the intents
     * exchanged with the saver and the loader.
     */
    private static final String EXTRA_FILENAME = "com.bramedex.extra.FILENAME";
    private static final String ACTION_LOADED = "com.bramedex.AudioCache.broadcast.LOADED";
    private static final String EXTRA_STATUS = "com.bramedex.extra.STATUS";

    /**
     * Handles AudioCacheLoader results. An intent flagged MERGE_AND_DELETE asks to fold a loaded
     * file into the foreground cache and discard the file; any other intent is an ordinary load
     * after a cache switch. On the merge path, FILE_NOT_FOUND and ERROR produce no error
     * broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramedex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean isMerge = false;

                    // On the merge path, the foreground file itself and a name with no registered
                    // map are both ignored. In those cases isMerge stays false and nothing is
                    // broadcast.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bramedex.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap fileCacheMap = AudioCacheService.getCacheMap(fileName);
                            if (fileCacheMap != null) {
                                fileCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                fileCacheMap.statusListener = AudioCacheService.this.statusListener;
                                if ((fileCacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    fileCacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                // The loaded file's map, already merged with the old foreground
                                // map, becomes the foreground map. It is re-registered under
                                // currentFileName, and the loaded name is unbound just below.
                                AudioCacheService.this.cacheMap = fileCacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);

                                // Deletes the file.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The file is resolved in the app's private files directory.
                                    // The deleter's result is ignored by the empty callback, and
                                    // the not-found flag and registry removal below do not wait
                                    // for it.
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(cachePath);
                                }
                                // From here on isNotFound reports true for this name, and nothing
                                // in this class clears that.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                AudioCacheService.putCacheMap(fileName, null);

                                isMerge = true;
                            }
                        }
                        if (isMerge) {
                            // A merge counts as a change, so the merged foreground map is written
                            // by the next saveCurrentCache.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // This is common loading after the cache switch.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // With needLoading true, switchCache calls merge on the loaded map
                            // with the placeholder map created when the switch began. It does so
                            // only if the registered map differs from that placeholder.
                            AudioCacheService.this.switchCache(fileName, true);
                            if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }

                            // A finished load counts as a change, so the loaded data is written
                            // back by the next saveCurrentCache even if no item changed since.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);

                            AudioCacheService.this.loadingFileName = "";
                        } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                            // A load for a file that is no longer the foreground one is dropped;
                            // it only frees the loading slot.
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.bramedex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the file this service is waiting for counts. A cancel for another file
                // cannot clear a newer load's slot.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.bramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramedex.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // On the merge path, a missing file is recorded in preferences instead of
                    // being reported. The name is not null-checked here, but markNotFound ignores
                    // null and empty names.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.bramedex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramedex.extra.MERGE_AND_DELETE", false);
                // Errors on the merge path are dropped without any broadcast, and loadingFileName
                // is left as it is.
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. For a
     * key that is still pending, each result ends its pending entry and releases one foreground
     * hold. SAVED also re-broadcasts DOWNLOADED, whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramedex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.bramedex.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    String itemPath = intent.getStringExtra("com.bramedex.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.bramedex.extra.AUTOPLAY", false);
                    // The player starts only if the AUTOPLAY flag is set and the PendingIntent is
                    // present. A PendingIntent that was cancelled is skipped without any report.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.bramedex.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOP
                            }
                        }
                    }

                    // Example: two downloads are started, so foregroundCount is 2. The first
                    // result lowers it to 1, and the service stays in the foreground. The second
                    // lowers it to 0, saves the cache if it changed, and removes the notification
                    // through stopForeground(true).
                    if (AudioCacheService.this.isPending(itemKey)) {
                        AudioCacheService.this.pendingDownloads.remove(itemKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(itemKey, itemPath);

                        AudioCacheService.this.foregroundCount--;

                        // The count is reset to zero here, so extra results cannot push it below
                        // zero. Example: at 0, one more result gives -1, which is reset to 0.
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            // Done. Saving current cache and stopping.
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(itemKey, itemPath);
                    }
                }
            } else if ("com.bramedex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.bramedex.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    // Cancel and error release the pending entry and the foreground hold just as
                    // SAVED does, but send no broadcast of their own.
                    if (AudioCacheService.this.isPending(itemKey)) {
                        AudioCacheService.this.pendingDownloads.remove(itemKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            // Done. Saving current cache and stopping.
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramedex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.bramedex.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    if (AudioCacheService.this.isPending(itemKey)) {
                        AudioCacheService.this.pendingDownloads.remove(itemKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            // Done. Saving current cache and stopping.
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the foreground map when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when the foreground map already holds the
     * URI. A DOWNLOADED for another cache file also starts AudioCacheUpdater to record the result
     * there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.bramedex.extra.AUDIO_CACHE_FILENAME");
            // download sends the cache file name that was current when it started. After a switch,
            // a finishing download no longer matches it and falls back to the hasItem check.
            boolean isCurrentCache = ((fileName != null) && (fileName.equals(AudioCacheService.this.currentFileName)));

            if ("com.bramedex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // The URI is added as pending here as well. For downloads started by
                        // download it is already in the set, which ignores the duplicate.
                        // foregroundCount is not raised here.
                        AudioCacheService.this.addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // A new if chain starts here. Each action string matches only one branch, so the
            // DOWNLOADING branch above never runs into this one.
            if ("com.bramedex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.bramedex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.bramedex.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOP
                                }
                            }
                        }

                        // Downloads of the current cache or pending ones hold the service in the foreground.
                        boolean fromPendingList = (isCurrentCache) || (AudioCacheService.this.isPending(fromUri));

                        // fromPendingList is computed before this removal because isPending would
                        // return false afterwards. The entry is removed whether or not it counted
                        // towards the hold.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Example: one download of the foreground cache. download raised
                        // foregroundCount to 1, and this lowers it to 0, saves the changed cache
                        // and removes the notification.
                        if (fromPendingList) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                // Done. Saving current cache and stopping.
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // If this file is not for the current cache, the updater stores it in its own cache file.
                    if (!isCurrentCache) {
                        // This runs for every DOWNLOADED of another cache file, even when the
                        // block above already updated the foreground map because it held the URI.
                        // Broadcasts with no file name or no path are skipped.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((fileName != null) && (!fileName.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            // Copies every extra of the downloader's broadcast, then sets the
                            // cache file name, key and path explicitly. The updater is started as
                            // a foreground service through ContextCompat.
                            Intent updater = new Intent("com.bramedex.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());

                            updater.putExtra("com.bramedex.extra.AUDIO_CACHE_FILENAME", fileName);
                            updater.putExtra("com.bramedex.extra.KEY", fromUri);
                            updater.putExtra("com.bramedex.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.bramedex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                        long progress = intent.getLongExtra("com.bramedex.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bramedex.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileTitle = "";
                        if (toPath != null) {
                            // Takes the last path segment as the title, trying '/' first and '\'
                            // only when there is no '/'. Example: "/data/cache/a.mp3" gives
                            // "a.mp3". A path with no separator is used whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileTitle = toPath.substring(pos + 1);
                            } else {
                                fileTitle = toPath;
                            }
                        }
                        // Progress updates use the same notification id as the foreground
                        // notification, so they replace it rather than add a second one.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bramedex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Unlike DOWNLOADED, the pending entry is removed only when the download
                        // counted towards the foreground hold.
                        boolean fromPendingList = (isCurrentCache) || (AudioCacheService.this.isPending(fromUri));
                        if (fromPendingList) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                // Done. Saving current cache and stopping.
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bramedex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // The downloader's own message is forwarded under this service's ERROR
                        // action, with the URI as EXTRA_FILE, in the same form as
                        // broadcastErrorMessage. Without a message, the generic broadcastError is
                        // sent instead.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean fromPendingList = (isCurrentCache) || (AudioCacheService.this.isPending(fromUri));
                        if (fromPendingList) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                // Done. Saving current cache and stopping.
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file in savingFileName. Whatever the
     * outcome, the save slot is freed and any load queued behind the save is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramedex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    // Stamped with the time the save started, so changes made while it was
                    // running are saved again later.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        // startLoader already empties queuedFileName when it starts that file.
                        // Clearing it here matters only when startLoader returned early, as it
                        // does for a file that is already loading.
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.bramedex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.bramedex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            return;
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * The key and path travel under the same FROM_URI and TO_PATH extras as the download
     * broadcasts.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Shared by cancelled loads and cancelled saves; the file name alone does not tell which one
     * was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private static final String ACTION_SAVED = "com.bramedex.AudioCache.broadcast.SAVED";

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Handles the start, save, load, download and delete commands.
     *
     * @param intent the intent bound to this call.
     * @param flags start flags.
     * @param startId the service start identifier.
     * @return always Service.START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty name falls back to the foreground file. If that is empty as
                // well, startSaver receives the null or empty name and ignores it.
                if (((fileName == null) || (fileName.length() == 0)) &&
                        ((this.currentFileName != null) && (this.currentFileName.length() > 0))) {
                    fileName = this.currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.bramedex.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED gives the same conditional save as saveCurrentCache, but for the
                // named file.
                if ((!onlyIfChanged) || (this.isChangedSinceSave())) {
                    this.saveCache(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (((fileName == null) || (fileName.length() == 0)) &&
                        ((this.currentFileName != null) && (this.currentFileName.length() > 0))) {
                    fileName = this.currentFileName;
                }
                // While any save is running, the load waits in queuedFileName. A newer request
                // overwrites it, so only the last one is kept. The saver receiver starts it when
                // the save ends, whatever the outcome.
                if ((this.savingFileName != null) && (this.savingFileName.length() > 0)) {
                    this.queuedFileName = fileName;
                } else {
                    this.startLoader(fileName);
                }
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra("com.bramedex.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramedex.extra.AUTOPLAY_INTENT");
                // The boolean result of download is dropped here. The caller learns the outcome
                // only from the local broadcasts that follow, and none follow when download
                // returns false.
                this.download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                this.deleteCache(uriString);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        return;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    static final String EXTRA_OVERWRITE = "com.bramedex.extra.OVERWRITE";

    /**
     * Gets if a file is being downloaded.
     *
     * @param key the file URI.
     * @return true if the download has been started and is not completed.
     */
    final boolean isPending(String key) {
        return (this.pendingDownloads != null) && (key != null) && (this.pendingDownloads.contains(key));
    }

    /**
     * Plain download for bound clients, with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Deletes a cached item's file and marks the item as not cached and READY. It returns true as
     * soon as the item qualifies, before the deleter reports, and even when the stored path is
     * empty and nothing changes. The outcome arrives as a DELETED or ERROR broadcast from the
     * callback. NetworkUtils.isConnected() must also be true, so offline it returns false.
     */
    public final boolean deleteCache(final String key) {
        if ((this.cacheMap != null) &&
                (key != null) && (key.length() > 0) &&
                (NetworkUtils.isConnected()) &&
                (this.cacheMap.isCached(key))) {
            final String path = this.cacheMap.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                AudioCacheService.this.cacheMap.setCached(key, false);
                                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                            return;
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone is treated as deleted at once, but no DELETED
                    // broadcast is sent for it.
                    this.cacheMap.setCached(key, false);
                    this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each of these accessors falls back to false, an empty string or CacheItem.empty() when there
     * is no map, which happens only after onDestroy.
     */
    public final boolean hasItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(uri);
        }
        return false;
    }

    /**
     * Sets the cached flag only and leaves the item's status unchanged.
     */
    public final void setFlag(String key, boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, value);
        }
        return;
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    public final String getCacheName(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getName(key);
        }
        return "";
    }

    public final String getCachePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Starts downloading the specified item.
     *
     * @param key       the key to find item in cache.
     * @param overwrite if needed to re-download files already in the cache.
     * @param autoplay if a player should be started.
     * @param autoplayIntent a PendingIntent to start the player (or null).
     * @return true if downloading is started or the item is already in the cache.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true at once. Repeated requests therefore start
        // one download and raise foregroundCount only once.
        if (isPending(key))
            return true;

        String cachePath;
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)) {
            // If the item is already in the cache, don't need to do anything else.
            if (!overwrite) {
                // The cached flag alone is not enough: the file must still exist, or the item is
                // downloaded again. With overwrite set, this check is skipped.
                if (this.cacheMap.isCached(key)) {
                    cachePath = this.cacheMap.getPath(key);
                    File file = new File(cachePath);
                    if (file.exists()) {
                        this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                        this.broadcastAlreadyInCache(key, cachePath);
                        return true;
                    }
                }
            }

            // Offline, the method returns false without changing the status, starting anything or
            // broadcasting.
            if (NetworkUtils.isConnected()) {
                this.cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // Shows the foreground notification. foregroundCount is raised only here, for a
                // download whose downloader broadcasts the finish that lowers it again.
                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText("");
                showForegroundNotification(builder.build());

                // Creates the cache directories if they are missing.
                File cacheDirectory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is ignored
                // either way.
                cacheDirectory.mkdirs();

                // The new path is stored in the item before the intent is built, so getPath on the
                // following line returns it.
                String toPath = this.cacheMap.createPath(key);
                this.cacheMap.setPath(key, toPath);

                Intent cacheDownloader = new Intent(this, FileDownloader.class);
                cacheDownloader.putExtra(EXTRA_FROM_URI, key);
                cacheDownloader.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(key));
                cacheDownloader.putExtra("com.bramedex.extra.ACCEPT_HEADER", "audio/*");

                cacheDownloader.putExtra("com.bramedex.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts
                // and compares it with currentFileName. That tells it whether the result still
                // belongs to the foreground cache.
                cacheDownloader.putExtra("com.bramedex.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                cacheDownloader.putExtra("com.bramedex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    cacheDownloader.putExtra("com.bramedex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is told not to overwrite even when this call had overwrite set.
                // Here overwrite only decided whether the already-cached check above ran.
                cacheDownloader.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                cacheDownloader.putStringArrayListExtra("com.bramedex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                this.startService(cacheDownloader);

                // The key becomes pending only after the downloader is started. Its DOWNLOADED,
                // CANCELLED or ERROR broadcast removes the key and releases the foreground hold
                // taken above.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
}
