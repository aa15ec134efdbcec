package nl.talvetec.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files directory), registers the map read with
 * AudioCacheService.registerCacheMap and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR in a
 * local broadcast that echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * True once the service is being destroyed; a load still running then is cancelled.
     */
    private volatile boolean stopped;

    /**
     * Constructor.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Loads the cache file of the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
        if ((file == null) || (file.length() == 0)) {
            broadcast(intent, "ERROR", "No file name");
            return;
        }
        File source = getFileStreamPath(file);
        if (!source.exists()) {
            broadcast(intent, "FILE_NOT_FOUND", null);
            return;
        }
        AudioCacheMap map;
        try {
            map = AudioCacheMap.read(source);
        } catch (IOException ex) {
            broadcast(intent, "ERROR", ex.getMessage());
            return;
        }
        if (stopped) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        AudioCacheService.registerCacheMap(file, map);
        broadcast(intent, "LOADED", null);
    }

    /**
     * Marks a running load as cancelled.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Sends the result of the request.
     */
    private void broadcast(Intent request, String action, String message) {
        Intent intent = new Intent("nl.talvetec.apps.AudioCacheLoader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talvetec.apps.extra.FILENAME", request.getStringExtra("nl.talvetec.apps.extra.FILENAME"));
        intent.putExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", request.getBooleanExtra("nl.talvetec.apps.extra.MERGE_AND_DELETE", false));
        if (message != null) {
            intent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
