/*
 * Runs playlist load, expand and save requests one at a time on a background worker, then reports
 * each outcome to the app through local broadcasts. A successful LOAD or EXPAND becomes the shared
 * static current playlist, and EXPAND and SAVE both read it, so a playlist must be loaded or set
 * through setCurrentPlaylist before it can be expanded or saved. Each step records a status in a
 * volatile field and in private shared preferences, and the static query methods read those
 * preferences from other components. A CANCEL request acts at once from onStartCommand by flagging
 * the running loader or builder.
 */
package nl.talvetec.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio439964_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance. LOAD and EXPAND write it on the worker thread,
     * setCurrentPlaylist writes it from outside, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread, hence volatile.
     * Once set, every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the builder the worker
     * created most recently and can cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status;

    public Audio439964_PlaylistManager() {
        super("Audio439964_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for this service. A max age of 0 makes loadPlaylist skip the age check
     * and read the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("nl.talvetec.apps.Audio439964.PlaylistManager.action.LOAD", null,
                context, Audio439964_PlaylistManager.class);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast action string used in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "nl.talvetec.apps.Audio439964.PlaylistManager.";
    }

    /**
     * Opens the file first to learn its lastModified time, then reads it only if it is fresh
     * enough. It returns null for stale, missing, failed, cancelled or unreadable files. Example:
     * with maxAgeMillisecs 86,400,000 and a file modified 3,600,000 ms ago, the age is in range,
     * so the playlist is read, the status becomes FRESH and AudioService is told; a file
     * 90,000,000 ms old sets STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if(this.playlistLoader != null) {
            long age;
            long now;
            try {
                now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // When open leaves the loader cancelled or failed, null is returned and the status
                // stays as it was, which is LOADING when called from onHandleIntent. The caller
                // then reports the load as cancelled or as not loaded.
                if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    age = now - this.playlistLoader.lastModified;
                    // With a positive max age, a negative age, from a lastModified later than now,
                    // counts as stale.
                    if(maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    return playlist;
                }
                return playlist;
            }
            catch(FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING, and that
                // status travels in the PLAYLIST_NOT_LOADED broadcast.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status instead of a service field because the callers are static and need
     * no running instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("nl.talvetec.apps.Audio439964.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra carries the current status field, so every caller sets the failure status
     * before calling this. A null filename or id is left out of the intent rather than sent as a
     * null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            errorIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio439964_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * and an error broadcast, as an IOException from save does. Only a successful save broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Held in playlistLoader like a load, but onDestroy leaves it alone while the status
            // is SAVING.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if(this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("nl.talvetec.apps.Audio439964.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this on
                // another thread already sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio439964_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save, shown by the SAVING status, is not cancelled, so tearing down
        // the service does not cut off a write. Pending or running loads are marked cancelled
        // directly through their state field.
        if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time. Each branch sets a
     * status and reports its result as a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        if("nl.talvetec.apps.Audio439964.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME");
            // When the extra is absent the default max age is 86,400,000 ms,
            // or 24 hours. Intents from createLoadIntent always pass 0.
            long maxAgeMillisecs = intent.getLongExtra("nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING, before any file
            // access.
            if(filename == null || ("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // The cancel check comes before the null check because a cancelled load also returns
            // null. Without this order it would be reported as PLAYLIST_NOT_LOADED instead of
            // CANCELLED_LOADING.
            if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if(playlist == null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why no playlist came back: NOT_FOUND, STALE,
                // ERROR_LOADING, or LOADING when the loader failed after open.
                resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS", this.status.name());
                resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(resultIntent);
                return;
            }

            if(playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                // Assigned before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets this playlist.
                Audio439964_PlaylistManager.currentPlaylist = playlist;
                resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
                resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(resultIntent);
                return;
            }

            return;
        }

        if("nl.talvetec.apps.Audio439964.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // The result used when no expanded playlist is produced.
            PlaylistStatus newStatus = PlaylistStatus.ERROR_EXPANDING;
            Playlist playlist = Audio439964_PlaylistManager.currentPlaylist;
            if(playlist == null) {
                this.setStatus(newStatus);
                this.broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Each resource id extra defaults to 0 when it is absent.
            int fileRes = intent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleRes = intent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descRes = intent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackRes = intent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, so saving then depends only on the boolean extra,
            // and savePlaylist reports ERROR_SAVING for the null name.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("nl.talvetec.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Resources res = null;
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] types = null;
            Playlist expandedPlaylist = null;
            if(this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            }
            else if(playlist != null && (res = this.getResources()) != null) {
                // The builder starts from the current playlist's id, title and metadata, then gets
                // its tracks from the four string arrays read from resources.
                this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if(this.playlistExpander != null) {
                    files = res.getStringArray(fileRes);
                    titles = res.getStringArray(titleRes);
                    descriptions = res.getStringArray(descRes);
                    types = res.getStringArray(trackRes);
                    this.playlistExpander.description = playlist.description;
                    this.playlistExpander.info = playlist.info;
                    this.playlistExpander.creator = playlist.creator;
                    this.playlistExpander.image = playlist.image;
                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                }
            }

            // Checked after build because onStartCommand may cancel the builder while tracks are
            // being added.
            if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The static current playlist only
                // becomes the expanded one after this call.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    Audio439964_PlaylistManager.currentPlaylist = expandedPlaylist;
                    resultIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }

                if(!saveAfterExpanding) {
                    return;
                }

                // Saving runs only after the EXPANDED broadcast, so receivers get
                // PLAYLIST_EXPANDED followed by either PLAYLIST_SAVED or an ERROR broadcast.
                this.savePlaylist(expandedPlaylist, filename);
                return;
            }

            this.setStatus(newStatus);
            this.broadcastError(null, playlistId);
            return;
        }

        if("nl.talvetec.apps.Audio439964.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whichever playlist is current, loaded or expanded. With no current playlist,
            // savePlaylist ends in ERROR_SAVING.
            this.savePlaylist(Audio439964_PlaylistManager.currentPlaylist, intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME"));
            return;
        }

        if("nl.talvetec.apps.Audio439964.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request instead of waiting behind it. The
        // CANCEL intent still goes to super and later reaches onHandleIntent, where it does
        // nothing.
        if(intent != null && "nl.talvetec.apps.Audio439964.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stops the service, and onDestroy then repeats the cancellation for any loader or
            // builder that is still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
