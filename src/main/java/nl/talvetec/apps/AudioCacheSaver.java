package nl.talvetec.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory and reports SAVED, CANCELLED or ERROR in a local broadcast with FILENAME.
 * It is started as a foreground service, so it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * True once the service is being destroyed; a save not yet written then is cancelled.
     */
    private volatile boolean stopped;

    /**
     * Constructor.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Returns the notification shown by the cache's foreground workers, on the cache's channel.
     */
    static Notification buildNotification(Context ctx) {
        return new NotificationCompat.Builder(ctx, "audio_cache")
            .setContentTitle(ctx.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Goes to the foreground, as a service started with startForegroundService must.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.nextId(), buildNotification(this));
    }

    /**
     * Saves the map of the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra("nl.talvetec.apps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map == null) {
            broadcast(file, "ERROR", "No cache registered for " + file);
            return;
        }
        if (stopped) {
            broadcast(file, "CANCELLED", null);
            return;
        }
        try {
            map.write(getFileStreamPath(file));
        } catch (IOException ex) {
            broadcast(file, "ERROR", ex.getMessage());
            return;
        }
        broadcast(file, "SAVED", null);
    }

    /**
     * Marks a save not yet written as cancelled.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Sends the result for the file.
     */
    private void broadcast(String file, String action, String message) {
        Intent intent = new Intent("nl.talvetec.apps.AudioCacheSaver.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talvetec.apps.extra.FILENAME", file);
        if (message != null) {
            intent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
