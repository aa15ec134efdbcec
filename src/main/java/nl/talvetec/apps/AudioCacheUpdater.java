package nl.talvetec.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download into a cache file other than the current one. SET_DOWNLOADED takes
 * the map registered for AUDIO_CACHE_FILENAME, or reads that file (a new map when there is none),
 * marks KEY complete and DOWNLOADED with the file PATH, and writes the file. It reports SAVED,
 * CANCELLED or ERROR in a local broadcast that carries all extras of the request (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The action that marks an item as downloaded.
     */
    static final String ACTION_SET_DOWNLOADED = "nl.talvetec.apps.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * True once the service is being destroyed; an update not yet written then is cancelled.
     */
    private volatile boolean stopped;

    /**
     * Constructor.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes to the foreground, as a service started with startForegroundService must.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.nextId(), AudioCacheSaver.buildNotification(this));
    }

    /**
     * Handles the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("nl.talvetec.apps.extra.KEY");
        String path = intent.getStringExtra("nl.talvetec.apps.extra.PATH");
        if ((name == null) || (name.length() == 0) || (key == null) || (key.length() == 0) || (path == null)) {
            broadcast(intent, "ERROR", "Missing cache file, key or path");
            return;
        }
        File file = getFileStreamPath(name);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (stopped) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            map.setPath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException ex) {
            broadcast(intent, "ERROR", ex.getMessage());
            return;
        }
        broadcast(intent, "SAVED", null);
    }

    /**
     * Marks an update not yet written as cancelled.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Sends the result with the extras of the request.
     */
    private void broadcast(Intent request, String action, String message) {
        Intent intent = new Intent("nl.talvetec.apps.AudioCacheUpdater.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (message != null) {
            intent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
