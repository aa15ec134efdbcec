package nl.talvetec.apps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH over HTTP, one request at a time, and reports its
 * course in local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. The file is written under a temporary name and only gets its own name when
 * complete; a cancelled or failed download leaves no file. The CANCEL action stops the running or
 * a queued download of FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * The action that cancels a download.
     */
    static final String ACTION_CANCEL = "nl.talvetec.apps.FileDownloader.action.CANCEL";

    /**
     * The prefix of the broadcast actions.
     */
    private static final String BROADCAST = "nl.talvetec.apps.FileDownloader.broadcast.";

    /**
     * The least time in milliseconds between two progress broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * The times of the cancel requests by URI; a download requested at or before that time is
     * cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Constructor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Notes a cancel request at once, since the worker handles the intents one after the other and
     * would only see the cancel after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("nl.talvetec.apps.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued too, so the service stops only after the last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads the file of the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
        String path = intent.getStringExtra("nl.talvetec.apps.extra.TO_PATH");
        if ((uri == null) || (uri.length() == 0) || (path == null) || (path.length() == 0)) {
            broadcastError(intent, "No source or destination");
            return;
        }
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(path);
        if (target.exists() && !intent.getBooleanExtra("nl.talvetec.apps.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("nl.talvetec.apps.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("nl.talvetec.apps.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)) {
                int i = type.indexOf(';');
                String mimeType = ((i >= 0) ? type.substring(0, i) : type).trim().toLowerCase(Locale.US);
                for (String refusedType : refused) {
                    if (mimeType.equalsIgnoreCase(refusedType)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, received, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, "Unable to write " + path);
                return;
            }
            broadcastProgress(intent, received, (total > 0) ? total : received);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException ex) {
            part.delete();
            broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns true if a cancel request covers this download request, and then forgets the cancel.
     */
    private boolean isCancelled(Intent request) {
        String uri = request.getStringExtra("nl.talvetec.apps.extra.FROM_URI");
        Long cancelTime = cancelTimes.get(uri);
        if ((cancelTime != null) && (request.getLongExtra("nl.talvetec.apps.extra.TIMESTAMP", 0) <= cancelTime)) {
            cancelTimes.remove(uri, cancelTime);
            return true;
        }
        return false;
    }

    /**
     * Returns a broadcast of the action with the extras of the request that the receivers read.
     */
    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talvetec.apps.extra.FROM_URI", request.getStringExtra("nl.talvetec.apps.extra.FROM_URI"));
        intent.putExtra("nl.talvetec.apps.extra.TO_PATH", request.getStringExtra("nl.talvetec.apps.extra.TO_PATH"));
        intent.putExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("nl.talvetec.apps.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", request.getBooleanExtra("nl.talvetec.apps.extra.AUTOPLAY", false));
        if (request.hasExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT")) {
            intent.putExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT"));
        }
        return intent;
    }

    /**
     * Sends the broadcast of the action for the request.
     */
    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, action));
    }

    /**
     * Sends a progress broadcast for the request.
     */
    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra("nl.talvetec.apps.extra.PROGRESS_BYTES", received);
        intent.putExtra("nl.talvetec.apps.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast for the request.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
