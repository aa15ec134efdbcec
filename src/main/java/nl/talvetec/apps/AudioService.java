package nl.talvetec.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform media player. The screens hand it their
 * playlist through the bound API and drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents;
 * it reports its state, the track's text, seeks and errors with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The player's state, broadcast by name in STATE_CHANGED and kept in the playlist's playerState.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "nl.talvetec.apps.audio.action.";
    private static final String EXTRA_PREFIX = "nl.talvetec.apps.extra.";
    private static final String BROADCAST_PREFIX = "nl.talvetec.apps.broadcast.";

    /**
     * The screens' shared cache file, whose map in AudioCacheService's registry holds the
     * downloaded copies.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, which the playlist managers' static calls reach on the main thread.
     */
    private static AudioService instance;

    /**
     * Position in milliseconds a newly prepared track starts from, while resume is enabled. It is
     * used once and then cleared. A track played from the cache sets it to the place stored in its
     * cache item.
     */
    public int resumePosition;

    /**
     * Whether the next newly prepared track starts from resumePosition; it applies once, as
     * resumePosition does.
     */
    private boolean resumeEnabled = true;

    /**
     * The playlist being played.
     */
    private Playlist playlist;

    /**
     * The track given to the player last; it stays after a stop so a replay is not a track change.
     */
    private AudioItem currentItem;

    /**
     * True while the player holds the cache's copy of the current track and its place is kept.
     */
    private boolean fromCache;

    /**
     * The player of the current track, null while stopped.
     */
    private MediaPlayer player;

    /**
     * True once the player has prepared the current track.
     */
    private boolean prepared;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * The PLAYER_TYPE of the last intent, sent back with every state change.
     */
    private int playerType;

    /**
     * A PLAY intent that waits for its playlist to be loaded.
     */
    private Intent pendingPlay;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                if (isPrepared()) {
                    saveResumePoint(player.getCurrentPosition());
                }
                stop();
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded from its file.
     * A PLAY that waits for this playlist is carried out on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has expanded a playlist. The
     * screen hands the expanded playlist to the service itself, and a waiting PLAY counts the rows
     * of the saved list that onPlaylistLoaded brings, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the given playlist the one that PLAY, PREVIOUS, NEXT and track ends act on. The track
     * that plays keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The track the player holds, or the playlist's current track while stopped.
     */
    public AudioItem getCurrentItem() {
        if (state != PlaybackState.Stopped) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track the player holds is a live stream.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.type.isStream();
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The current track's title, its uri when it has no title, or "" without a track.
     */
    public String getNowPlayingText() {
        return textOf(getCurrentItem());
    }

    private static String textOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    /**
     * The prepared track's length in milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The prepared track's position in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the player has done it.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX row (the current row without it). A PLAY for another playlist than the
     * one held sends its PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded. The paused track
     * resumes where it was.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (item.matches(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Carries out the waiting PLAY once its playlist has arrived.
     */
    private void playlistLoaded(Playlist loaded) {
        if (pendingPlay != null && loaded != null
                && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(loaded);
            play(intent);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            saveResumePoint(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Makes the row current and has a new player prepare its track from the start: an asset from
     * the playlist's folder, a remote track that the cache holds from its local copy (where resume
     * is enabled, from the place stored for it), anything else by its uri.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        boolean trackChanged = !item.matches(currentItem);
        if (trackChanged && isPrepared()) {
            // The track left behind keeps its place.
            saveResumePoint(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = item;
        CacheItem cached = cachedCopy(item);
        fromCache = cached != null;
        if (fromCache && resumeEnabled) {
            resumePosition = cached.progress;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(fromCache ? cached.path : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        if (trackChanged) {
            Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(textIntent);
            broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        resumeEnabled = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track advances by the playlist's rules: repeat one replays it, repeat all wraps
     * at the end, and without repeat playback stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track from the cache that has played to its end starts from the beginning next time.
        saveResumePoint(0);
        fromCache = false;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops after the player failed on the current track and reports it. The ERROR comes after
     * the Stopped state, because a screen clears its title line on Stopped.
     */
    private void fail() {
        String title = textOf(currentItem);
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache's record of a remote track (not an asset, not a stream) whose download is complete
     * and whose file exists, or null.
     */
    private static CacheItem cachedCopy(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null || item.isAsset() || item.type.isStream()) {
            return null;
        }
        CacheItem cached = cache.getItem(item.uri);
        return cached.complete && new File(cached.path).exists() ? cached : null;
    }

    /**
     * Stores the position of the track played from the cache in its cache item, where it resumes.
     */
    private void saveResumePoint(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (fromCache && cache != null) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
