/*
 * Keeps an in-memory map of cached audio items keyed by URI, tied to a named cache file, and
 * drives four separate services through explicit intents: a file downloader, a saver, a loader and
 * an updater. Their results come back as local broadcasts to the four inner receivers. The
 * receivers update the map, the pending-download set and the active-download counter, and
 * rebroadcast under AudioCache.broadcast actions. Shared state ties the flow together: the
 * current, saving, loading and queued file names, three timestamps that decide whether a save is
 * due, and a static registry of maps by file name that other code reaches through getCacheMap.
 * Receivers are registered in onCreate, so broadcasts are only handled after it runs; onDestroy
 * unregisters them, saves once more and detaches the map.
 */
package nl.talvetec.apps;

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
 * Manages all cache operations.
 */
public class AudioCacheService extends Service implements PendingWork {

    /**
     * The map with cached items.
     */
    AudioCacheMap cacheMap;

    /**
     * Broadcast manager for communicating between modules.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver for listening to downloader messages.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for listening to saver messages.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for listening to loader messages.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for listening to updater messages.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The name of the cache file.
     */
    private String currentFile = "";

    /**
     * The name of the cache file scheduled for loading.
     */
    private String queuedFile = "";

    /**
     * The name of the cache file being saved.
     */
    private String savingFile;

    /**
     * The name of the cache file being loaded.
     */
    private String loadingFile;

    /**
     * Listener that allows us to broadcast delete status changes.
     */
    private AudioCacheMap.DeleteListener mapListener = (uri, path, success) -> {
        // The map reports the outcome of its own file deletions here. Success becomes a DELETED
        // broadcast with the URI and path, and failure becomes an ERROR broadcast whose message is
        // built from a string resource with the path filled in.
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Listener that listens to status changes and rebroadcasts them.
     */
    private StatusListener itemStatusListener = (uri, status) -> {
        // Every status change, and every progress change that the map tells of, marks the cache as
        // changed, so hasUnsavedChanges later triggers a save.
        lastChangeTime = System.currentTimeMillis();
        // The local broadcast goes out first and does not depend on the external listener, so
        // broadcast receivers are told even when no external listener is set.
        broadcastStatusChange(uri, status);
        // The external listener is optional; when it is null only the broadcast is sent.
        if (this.externalListener != null) {
            this.externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Counter that keeps track of running downloads.
     */
    private int activeDownloads;

    /**
     * The notification we have for the downloading files.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification manager. We can use this to update the notification.
     */
    private android.app.NotificationManager notificationManager;

    /**
     * The set of files that are being downloaded right now.
     */
    private Set<String> pendingDownloads;

    /**
     * Indicates the last time the cache was changed.
     */
    private long lastChangeTime;

    /**
     * Indicates the last time we saved the cache.
     */
    private long lastSaveTime;

    /**
     * Indicates when the running save started.
     */
    private long saveStartTime;

    /**
     * A map of cache maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Constructor.
     */
    public AudioCacheService() {
        super();
        // mapListener is already assigned here, because field initializers run before the
        // constructor body. The status listener is attached only in onCreate, so status changes
        // made before onCreate are not rebroadcast.
        cacheMap = new AudioCacheMap(mapListener);
        currentFile = "";
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, which lets bound clients call the
        // public methods below directly.
        return new ServiceBinder<>(this);
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and receiver registration below uses this manager without a null
        // check, so it must be set before any of them runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel. The id "audio_cache" must match the one
        // used by getNotificationBuilder. The channel is low importance, with no lights, vibration
        // or badge, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Define the notification channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is compared by identity, so only that exact shared instance, or no map at all, is
        // replaced by a fresh map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // From here on every status change in the map reaches itemStatusListener, which marks the
        // cache as changed and rebroadcasts the change.
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered only once. Its filter lists exactly the
        // downloader actions that onReceive handles; any other action would never reach it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talvetec.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("nl.talvetec.apps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("nl.talvetec.apps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("nl.talvetec.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("nl.talvetec.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talvetec.apps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("nl.talvetec.apps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("nl.talvetec.apps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The saving name starts empty, so no save is considered in progress and
                // startSaver accepts the first file.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talvetec.apps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("nl.talvetec.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("nl.talvetec.apps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("nl.talvetec.apps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise the loading name starts empty, so startLoader accepts the first file.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talvetec.apps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("nl.talvetec.apps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("nl.talvetec.apps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // All four receivers are unregistered first, so no late broadcast from a running download,
        // save or load reaches a destroyed service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This has to run while currentFile and cacheMap are still set, because startSaver ignores
        // a null map. The saver receiver is already unregistered at this point, so this last
        // save's result does not update lastSaveTime.
        saveIfChanged();
        // The map may still sit in the static registry and outlive this service, so its listeners
        // are cleared to stop it calling back into the destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only get the service running; the
        // other actions read their own extras.
        String action = intent.getAction();
        if (action.equals("nl.talvetec.apps.AudioCache.action.START")) {
        } else if (action.equals("nl.talvetec.apps.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. When both are empty,
            // the file stays empty or null and startSaver does nothing.
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED absent or false the save always runs. With it true, the save
            // runs only while hasUnsavedChanges reports changes made after the last completed save
            // began.
            if (!intent.getBooleanExtra("nl.talvetec.apps.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("nl.talvetec.apps.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // startLoader drops null or empty names and a name that is already loading.
            startLoader(file);
        } else if (action.equals("nl.talvetec.apps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("nl.talvetec.apps.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("nl.talvetec.apps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("nl.talvetec.apps.extra.AUTOPLAY", false);
            PendingIntent completedIntent = intent.getParcelableExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT");
            // AUTOPLAY and OVERWRITE default to false, and the completion intent may be null.
            startDownload(uri, force, autoplay, completedIntent);
        } else if (action.equals("nl.talvetec.apps.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // these commands are not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onTaskRemoved(android.content.Intent)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * (non-Javadoc).
     *
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Saves the cache if changed.
     */
    private void saveIfChanged() {
        // Saves into the current file only when the timestamps show unsaved changes. startSaver
        // still ignores an unnamed current file.
        if (hasUnsavedChanges()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Marks the cache file as not found in the shared preferences.
     */
    private static void markNotFound(Context context, String file) {
        // Records a flag named "notfound_" plus the file name in the service's private
        // preferences. loadAndMerge reads this flag to skip files known to be absent. apply writes
        // the change asynchronously.
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true if there are changes to the cache that need to be saved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 ms and a save starting at 1200 ms give lastSaveTime 1200 once
        // it completes. A change at 1300 ms then makes 1300 > 1200, so changes are unsaved again.
        // Both values start at 0, so a fresh service reports no changes.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Merges the current map into the map named and then removes the file.
     */
    private boolean mergeAndDelete(String file) {
        // Works only for a named file other than the current one, and only when the registry holds
        // a map for it. The current map is merged into that map, which then becomes the current
        // cache. The merged file is then deleted from storage, marked not found and dropped from
        // the registry. Returns false when nothing was merged.
        if ((file != null) && (file.length() > 0) && (!file.equals(this.currentFile))) {
            AudioCacheMap other = getCacheMap(file);
            if (other != null) {
                if (other != null) {
                    other.deleteListener = mapListener;
                    other.statusListener = itemStatusListener;
                    // Items of the current map are merged into the map registered for the file,
                    // not the other way round; the merged map is the one kept.
                    if ((other != cacheMap) && (cacheMap != null)) {
                        other.mergeFrom(cacheMap);
                    }
                    this.cacheMap = other;
                    // Until the file's own key is removed below, both names point to the same map
                    // in the registry.
                    registerCacheMap(this.currentFile, this.cacheMap);
                }

                // The name is resolved inside the app's private files directory.
                File deleteFile = getFileStreamPath(file);
                final String filePath = deleteFile.getAbsolutePath();
                if (deleteFile.exists()) {
                    // The delete runs asynchronously and its result is ignored. The file is marked
                    // not found below whether or not the delete succeeds.
                    new FileDeleteTask(
                            (boolean result) -> {
                                // The result is ignored
                            }).execute(filePath);
                }
                // From now on loadAndMerge skips this name, so the same file is not merged twice.
                markNotFound(AudioCacheService.this, file);
                if ((file != null) && (file.length() > 0)) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(file);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to the cache map registered for the file, optionally merging the current cache into it. When no map is
     * registered a new one is created and the file is loaded.
     */
    private void switchCache(String file, boolean mergeCurrentCache) {
        // When the registry has no map for the file, a new empty map becomes current, is
        // registered, and the file is loaded. The loader's LOADED broadcast later calls this
        // method again with merging on, so items gathered meanwhile are merged into whatever map
        // is registered for the file by then.
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            AudioCacheService.registerCacheMap(file, this.cacheMap);
            // currentFile is set at the end of this method, before the loader's result can be
            // handled, so the LOADED handler recognises the file as current.
            startLoader(file);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = itemStatusListener;
            // Merging is skipped when it was not requested, when there is no current map, or when
            // the registered map is already the current one.
            if ((mergeCurrentCache) && (this.cacheMap != null) && (newMap != this.cacheMap)) {
                newMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newMap;
        }
        this.currentFile = file;
    }

    /**
     * Sends out an error broadcast.
     */
    final void broadcastError() {
        // Sends no message, and the FILE extra is empty.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out an error broadcast.
     */
    final void broadcastErrorMessage(String file, String message) {
        // Callers pass the item's URI as the file, so receivers can tell which item failed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a cancelled broadcast.
     */
    final void broadcastCancelled(String file) {
        // Uses the FILENAME extra, unlike the error broadcasts, which use FILE.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a downloaded broadcast.
     */
    final void broadcastDownloaded(String uri, String file) {
        // Carries the source URI and the local path of the finished download.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a status change broadcast.
     */
    private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        // The status travels as its enum constant name, so receivers must turn it back with the
        // same enum. A null status throws a NullPointerException at name().
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.STATUS", status.name());
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a deletion broadcast.
     */
    final void broadcastDeleted(String uri, String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a loaded broadcast.
     */
    final void broadcastLoaded(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader.
     */
    final void startLoader(String file) {
        // Drops null or empty names and a repeat of the file already loading. That file stays
        // blocked until a LOADED, CANCELLED or error result clears loadingFile. A queued request
        // for the same file is satisfied by this start and is cleared.
        if (file != null) {
            if ((file.length() > 0) && (!file.equals(this.loadingFile))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
                this.loadingFile = file;
                startService(loadIntent);
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Schedules the saving the cache to file. Cannot save an unnamed file.
     */
    private void saveCache(String file) {
        // Always saves the current map, under whatever name is given.
        startSaver(file, this.cacheMap);
    }

    /**
     * Starts the saver.
     */
    private void startSaver(String file, AudioCacheMap map) {
        // Needs a name and a map. A second request for the file already saving is dropped. A
        // different file replaces savingFile, so a late result for the earlier file is then
        // ignored by the saver receiver. Example: saving "a" and then asking for "b" starts "b",
        // and a later SAVED for "a" changes nothing.
        if ((file != null) && (file.length() > 0) && (map != null)) {
            if (!file.equals(this.savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the saver starts, because the saver is a separate
                // service and finds the map by this name.
                AudioCacheService.registerCacheMap(file, map);
                saveIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
                this.savingFile = file;
                // On SAVED this start time, not the finish time, becomes lastSaveTime, so edits
                // made during the save stay unsaved.
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Add an item to the pending downloads.
     */
    private void addPendingDownload(String uri) {
        // The set is created lazily, and the receivers set it back to null once it is empty, so
        // every reader has to allow for null.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns true if the item is currently being downloaded.
     */
    final boolean isPending(String uri) {
        // Null URIs and a missing set both count as not pending.
        return ((this.pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Returns the notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only change the text and the bar. The builder
        // is ongoing and alerts only once, so repeated updates do not alert again. Its channel id
        // matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the downloader's five broadcasts. The AUDIO_CACHE_FILENAME extra carries the cache
     * file that was current when startDownload ran, and it is compared with the current file now.
     * Each branch updates the current map when the download belongs to it, or when that map also
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * (non-Javadoc).
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheMapKey = intent.getStringExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the current file has changed since the
            // download started.
            boolean currentCacheMap = (cacheMapKey != null) && (cacheMapKey.equals(AudioCacheService.this.currentFile));
            if ("nl.talvetec.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // A download started for another cache file still updates the current map if
                    // that map holds the same URI.
                    if ((currentCacheMap) || (AudioCacheService.this.cacheMap.containsItem(uri))) {
                        final String file = intent.getStringExtra("nl.talvetec.apps.extra.TO_PATH");
                        // setStatus fires the status listener, which marks the cache changed and
                        // sends STATUS_CHANGE. The DOWNLOADING broadcast below also carries the
                        // target path. Adding an already pending URI leaves the set unchanged.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("nl.talvetec.apps.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("nl.talvetec.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((currentCacheMap) || (AudioCacheService.this.cacheMap.containsItem(uri))) {
                        final String file = intent.getStringExtra("nl.talvetec.apps.extra.TO_PATH");
                        // The item is marked complete before the status changes, so listeners
                        // reacting to DOWNLOADED already see it as complete.
                        AudioCacheService.this.cacheMap.setComplete(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // For another cache file the updater's SAVED starts playback and tells of
                        // the download.
                        if ((currentCacheMap) && (intent.getBooleanExtra("nl.talvetec.apps.extra.AUTOPLAY", false))) {
                            PendingIntent completed = intent.getParcelableExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT");
                            if (completed != null) {
                                try {
                                    completed.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    /* FALLBACK: IGNORE */
                                }
                            }
                        }
                        // This must be computed before the URI is removed below; afterwards
                        // isPending would always be false.
                        boolean pending = (currentCacheMap) || (isPending(uri));
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (currentCacheMap) {
                            broadcastDownloaded(uri, file);
                        }
                        if (pending) {
                            // Example: with two downloads running the counter is 2. The first
                            // DOWNLOADED lowers it to 1 and nothing else happens. The second
                            // lowers it to 0, which saves changes and leaves the foreground,
                            // removing the notification. The floor at zero keeps extra terminal
                            // broadcasts from driving the counter negative.
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for a download of another cache file whether or not the current map was
                    // updated above. The updater service is started so it can record the download
                    // in that file's map.
                    if (!currentCacheMap) {
                        String file = intent.getStringExtra("nl.talvetec.apps.extra.TO_PATH");
                        if ((cacheMapKey != null) && (cacheMapKey.length() > 0)) {
                            if ((uri != null) && (uri.length() > 0)) {
                                if ((file != null) && (file.length() > 0)) {
                                    Intent updateIntent = new Intent(
                                        "nl.talvetec.apps.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        AudioCacheService.this.getApplicationContext(),
                                        AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying every downloader extra sends AUTOPLAY and
                                        // AUTOPLAY_INTENT to the updater along with the explicit
                                        // keys set below.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME", cacheMapKey);
                                    updateIntent.putExtra("nl.talvetec.apps.extra.KEY", uri);
                                    updateIntent.putExtra("nl.talvetec.apps.extra.PATH", file);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("nl.talvetec.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((currentCacheMap) || (AudioCacheService.this.cacheMap.containsItem(uri))) {
                        // Missing byte counts default to zero.
                        final long bytesReceived = intent.getLongExtra("nl.talvetec.apps.extra.PROGRESS_BYTES", 0);
                        final long totalBytesExpected = intent.getLongExtra("nl.talvetec.apps.extra.TOTAL_BYTES", 0);
                        final String file = intent.getStringExtra("nl.talvetec.apps.extra.TO_PATH");
                        String filename = "";
                        if (file != null) {
                            // Keeps only the part after the last '/', or else after the last
                            // backslash. Example: "/cache/audio/song.mp3" gives "song.mp3", and a
                            // bare "song.mp3" is used whole.
                            int i = file.lastIndexOf('/');
                            if (i < 0) {
                                i = file.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = file.substring(i + 1);
                            } else {
                                filename = file;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytesExpected, (int) bytesReceived, false)
                            .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("nl.talvetec.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    // The item is marked cancelled only when the current map is concerned. The
                    // pending slot and counter below are released in either case.
                    if ((currentCacheMap) || (AudioCacheService.this.cacheMap.containsItem(file))) {
                        AudioCacheService.this.cacheMap.setStatus(file, CacheItem.CacheState.CANCELLED);
                    }
                    // A download of another cache file gives up its pending slot too.
                    boolean pending = (currentCacheMap) || (isPending(file));
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(file);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (pending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("nl.talvetec.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // A message from the downloader is forwarded with the URI. Without one, a
                    // generic error with an empty file is sent.
                    if ((currentCacheMap) || (AudioCacheService.this.cacheMap.containsItem(uri))) {
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("nl.talvetec.apps.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("nl.talvetec.apps.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download of another cache file gives up its pending slot too.
                    boolean pending = (currentCacheMap) || (isPending(uri));
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (pending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished after the current cache file had
     * changed. SAVED sends the autoplay intent when requested and always sends DOWNLOADED. All
     * three results release the URI's pending slot and counter when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * (non-Javadoc).
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.talvetec.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    final String file = intent.getStringExtra("nl.talvetec.apps.extra.PATH");

                    if (intent.getBooleanExtra("nl.talvetec.apps.extra.AUTOPLAY", false)) {
                        PendingIntent completed = intent.getParcelableExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT");
                        if (completed != null) {
                            try {
                                completed.send();
                            } catch (PendingIntent.CanceledException ex) {
                                /* FALLBACK: IGNORE */
                            }
                        }
                    }

                    // Example: a download starts under "a" and the user switches to "b". If the
                    // map for "b" holds the URI, the downloader's DOWNLOADED already released the
                    // slot and lowered the counter, so here isPending is false and only DOWNLOADED
                    // is sent. Otherwise the slot is still held and is released here, so the
                    // counter drops exactly once.
                    if (isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, file);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, file);
                    }
                }
            }
            // An updater cancellation only releases the pending slot; no broadcast is sent for it.
            if ("nl.talvetec.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An updater error likewise only releases the pending slot, without an error
            // broadcast.
            if ("nl.talvetec.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("nl.talvetec.apps.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds. MERGE_AND_DELETE results come from loadAndMerge and are
     * folded into the current cache. Plain results come from startLoader and concern only the file
     * currently loading or current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * (non-Javadoc).
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.talvetec.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    if (intent.getBooleanExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", false)) {
                        // The timestamp makes the merged items count as unsaved, so the next save
                        // writes them. LOADED is only broadcast when a registered map was really
                        // merged.
                        if (mergeAndDelete(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(AudioCacheService.this.currentFile)) {
                        // currentFile already equals the file, so this only swaps in the
                        // registered map for it and merges the in-memory items into it.
                        switchCache(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Marks the loaded and merged content as changed so a later save writes
                        // the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Clearing the loading name lets a later startLoader for this same file
                        // run again.
                        loadingFile = "";
                    }
                }
            }
            if ("nl.talvetec.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                // Cancellations of any file other than the one loading are ignored.
                if ((file != null) && (file.equals(AudioCacheService.this.loadingFile))) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            if ("nl.talvetec.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                // A missing merge file is only flagged, so loadAndMerge will skip it; no error is
                // broadcast. A missing file in a plain load is reported as an error only if it is
                // the file loading.
                if (intent.getBooleanExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if ((file != null) && (file.equals(AudioCacheService.this.loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("nl.talvetec.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                // Errors in merge loads are dropped without marking the file, so a later
                // loadAndMerge tries it again.
                if (!intent.getBooleanExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", false)) {
                    if ((file != null) && (file.equals(AudioCacheService.this.loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each result for the file being saved clears savingFile and then
     * starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * (non-Javadoc).
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.talvetec.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                // A result for a name other than savingFile belongs to a save that a newer one
                // replaced, and it is ignored.
                if ((file != null) && (file.equals(AudioCacheService.this.savingFile))) {
                    // The save holds the changes made up to its start; a later change still counts
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A load queued while the save ran starts only now, so it is not started while
                    // the file is still being written.
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("nl.talvetec.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                if ((file != null) && (file.equals(AudioCacheService.this.savingFile))) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("nl.talvetec.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
                if ((file != null) && (file.equals(AudioCacheService.this.savingFile))) {
                    // A failed save also leaves lastSaveTime unchanged, and the queued load still
                    // starts.
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /********************************************************************************************
     * BEGIN: PUBLIC API
     ********************************************************************************************/

    /**
     * RPC for external status listener.
     */
    private StatusListener externalListener;

    /**
     * Changes the name of the file to use for loading and saving the cache. If another file is current, its cache is
     * registered and saved before switching to the new file.
     */
    public final void changeCurrentFile(String file) {
        // The file must not be null, because length is read first. Requesting the current file
        // does nothing. With no current name, the unnamed cache is kept by merging it into the new
        // file's map. Otherwise the old map is registered and saved under its own name, and the
        // new file is switched to without merging.
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCache(file, true);
                    return;
                }
                // Keeping the old map registered lets a later switch back find it in getCacheMap
                // instead of loading it from storage.
                AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                saveCache(this.currentFile);
            }

            // Also reached when there is no current map, in which case nothing is saved first.
            switchCache(file, false);
        }
    }

    /**
     * Schedules the loading of the cache from file.
     */
    public final void loadAndMerge(String file) {
        // The file must not be null. Names flagged not found and the current file are skipped. The
        // load bypasses startLoader, so loadingFile is untouched, and the MERGE_AND_DELETE flag
        // routes the result to mergeAndDelete.
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
                    loadIntent.putExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Returns true if the cache says the file has been completely downloaded.
     */
    public final boolean isCached(String uri) {
        // Before onCreate's map exists, or after onDestroy clears it, this reports not cached.
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns the item associated with this URI.
     */
    public final CacheItem getItem(String uri) {
        // Without a map an empty item is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if we have an item associated with this file.
     */
    public final boolean containsItem(String uri) {
        // Without a map no item is reported.
        if (cacheMap != null) {
            return cacheMap.containsItem(uri);
        }
        return false;
    }

    /**
     * Starts downloading the file unless it is already pending or, when not forced, already cached. If 'autoplay' is set
     * the completed intent is sent once the download has finished.
     */
    public final boolean startDownload(final String uri, final boolean force, final boolean autoplay, final PendingIntent completed) {
        // A URI that is already downloading returns true without a second download. isPending also
        // copes with a null URI.
        if (isPending(uri)) {
            return true;
        }
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Without force, an item that is cached and whose file still exists is set READY and
            // announced as ALREADY_IN_CACHE. A cached item whose file is gone falls through to a
            // fresh download.
            if (!force) {
                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("nl.talvetec.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("nl.talvetec.apps.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
            }
            // When caching is disabled nothing is queued and the method returns false.
            if (CachePrefs.isEnabled()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File folder = new File(cacheMap.getDirectory());
                // Creates the cache directory if absent; the result is not checked.
                folder.mkdirs();
                // The built path is stored in the map first and then read back, so the downloader
                // writes where the map points.
                String path = cacheMap.buildPath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
                intent.putExtra("nl.talvetec.apps.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("nl.talvetec.apps.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", autoplay);
                // Records the cache file that is current now. The downloader receiver compares it
                // later to tell whether the cache has changed.
                intent.putExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("nl.talvetec.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (completed != null) {
                    intent.putExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT", completed);
                }
                // The downloader is always told not to overwrite; force only bypasses the
                // already-cached check above.
                intent.putExtra("nl.talvetec.apps.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // A download whose type is text/html is to be refused by the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("nl.talvetec.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The counter is raised and the service goes foreground only here, where a
                // downloader starts whose terminal broadcast brings the counter down again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                // The foreground notification uses the same id that progress updates replace.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URI is marked pending here, so an immediate second request returns early at
                // the top.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the source indicated by the provided URI into the cache without overwriting and without autoplay.
     */
    public final boolean downloadFile(String uri) {
        // Same as startDownload without force, autoplay or completion intent.
        return startDownload(uri, false, false, null);
    }

    /**
     * RPC function to set the complete flag of an item.
     */
    public final void setItemComplete(String uri, boolean isComplete) {
        if (cacheMap != null) {
            // Goes through the map, whose listeners handle any rebroadcast.
            cacheMap.setComplete(uri, isComplete);
        }
    }

    /**
     * RPC function to set the progress on an item.
     */
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            // Progress changes the map reports reach itemStatusListener and mark the cache
            // changed.
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * RPC function to set the status of an item.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            // Fires STATUS_CHANGE through itemStatusListener and marks the cache changed.
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Cancels the download of this item if it is queued or downloading.
     */
    public final void cancelDownload(String uri) {
        // Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
        // then sets the status and releases the pending slot and counter.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent(
                    "nl.talvetec.apps.FileDownloader.action.CANCEL",
                    /* data*/ null,
                    this.getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("nl.talvetec.apps.extra.FROM_URI", uri);
                intent.putExtra("nl.talvetec.apps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the file referenced by this URI.
     */
    public final boolean deleteItem(final String uri) {
        // Returns true for any cached item of an enabled cache: an async delete was started, the
        // file was already gone, or the path was empty. Returns false with no map, an empty URI,
        // caching disabled, or an item not cached.
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (CachePrefs.isEnabled() && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getPath(uri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Held in a final local variable so the callback updates this map even if
                        // cacheMap is switched or cleared before the delete finishes.
                        final AudioCacheMap map = this.cacheMap;
                        new FileDeleteTask(
                            (success) -> {
                                // The map the file belongs to is updated only after the file delete
                                // task reports back; a failure leaves the item marked complete.
                                if (success) {
                                    map.setComplete(uri, false);
                                    map.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        this.cacheMap.setComplete(uri, false);
                        this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                // An empty path still returns true, with nothing changed.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the location of the file in the cache.
     */
    public final String getPath(String uri) {
        // Without a map the path is empty rather than null.
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        } else {
            return "";
        }
    }

    /**
     * Registers the cache map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // The registry is static, so it outlives service instances and is shared by every caller
        // in the process. ConcurrentHashMap rejects null values, which is why a null map removes
        // the entry instead. Empty names are ignored.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache map registered for this filename if any.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for empty or unknown names, and before anything has been registered.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /********************************************************************************************
     * END: PUBLIC API
     ********************************************************************************************/
}
