/*
 * Drives AudioService directly by handing action intents to onStartCommand, and records each local
 * broadcast it sends, in order, in the log. The assertions then compare that log with the
 * playlist's state and the service's state. setUp makes every source last 1000 ms, builds the
 * playlist from resources, creates the service and registers the recording receiver. send idles
 * the main looper after each intent, so the prepare callbacks and broadcasts have run before any
 * assertion. The media info provider reads liveFails when the shadow player looks up a source, so
 * a test must set it before it plays the live track.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Drives the real AudioService with its intents over the Audio439965 playlist (asset, asset,
 * remote file, live stream); the shadow media player plays every source for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These are the exact sources the shadow player is keyed on; they have to equal what the
     * playlist hands the player for the interview and live tracks, or the scheduled error and the
     * added exception never fire.
     */
    private static final String LIVE = "http://localhost:8765/live";
    private static final String INTERVIEW = "http://localhost:8765/media/interview.wav";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private boolean liveFails;
    /** The broadcasts in order: a state by its name, the others by kind and extra. */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source lasts a second; with liveFails the live stream fails half a second in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A duration of 1000 ms and a preparation delay of 0, so a prepare completes within
            // the same looper idle that starts it.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (liveFails && source.equals(DataSource.toDataSource(LIVE))) {
                // Schedules a player error 500 ms into playback; the failure test expects Stopped
                // and then an ERROR broadcast to follow it.
                info.scheduleErrorAtOffset(500, 1, -1004);
            }
            return info;
        });
        // The test keeps this same instance, so it can read playerState and getCurrentIndex
        // straight off the playlist the service is driving.
        playlist = buildPlaylist();
        // create() only runs onCreate; intents arrive later through send, which calls
        // onStartCommand by hand.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("nl.talvetec.apps.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, e.g. "nl.talvetec.apps.broadcast.ERROR" becomes
                // "ERROR"; the filter admits only the four actions, so the final else is always
                // ERROR.
                String name = intent.getAction().substring("nl.talvetec.apps.broadcast.".length());
                if (name.equals("STATE_CHANGED")) {
                    log.add(intent.getStringExtra("nl.talvetec.apps.extra.STATE"));
                } else if (name.equals("POSITION_CHANGED")) {
                    // The default of -1 makes a missing position extra show up in the log as
                    // "POSITION -1" instead of being dropped.
                    log.add("POSITION " + intent.getIntExtra("nl.talvetec.apps.extra.SEEK_POSITION", -1));
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    log.add("TEXT " + intent.getStringExtra("nl.talvetec.apps.extra.NOW_PLAYING_TEXT"));
                } else {
                    log.add("ERROR " + intent.getStringExtra("nl.talvetec.apps.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    private Playlist buildPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio439965/playlist_865144_266178_439965";
        // The four resource arrays run in parallel by index; the tests rely on the order Morning
        // tune, Evening tune, Interview, Live radio, with the last one streamed.
        return builder.fromResources(app, R.array.Audio439965_track_files, R.array.Audio439965_track_titles,
                R.array.Audio439965_track_descriptions, R.array.Audio439965_track_types).build();
    }

    private void send(String action, int trackIndex) {
        // The action is the prefix plus the name, e.g. "PLAY" becomes
        // "nl.talvetec.apps.audio.action.PLAY".
        Intent intent = new Intent("nl.talvetec.apps.audio.action." + action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as PAUSE, STOP, NEXT and PREVIOUS use it.
        if (trackIndex >= 0) {
            intent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs what is due now without moving the clock, so playback positions stay where the test
        // left them.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the playing track run to its end (plus the next track's preparation). */
    private void endTrack() {
        // 1001 ms is one past the 1000 ms duration, so the completion fires; because preparation
        // has no delay, the next track also starts within this idle.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
    }

    /**
     * The static callback runs on a separate thread and is joined, so when this returns only work
     * posted to the main looper can still be pending.
     */
    private static void arriveFromWorker(Playlist playlist) throws InterruptedException {
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
    }

    @Test
    public void playPauseResumeAndStopBroadcastTheirStates() {
        send("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "TEXT Morning tune", "Playing"), log);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());

        // The clock moves 400 ms while playing, which is why the resumed position is exactly 400:
        // the pause froze it.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // PLAY of the paused track resumes it where it was, without preparing it again.
        send("PLAY", 0);
        assertEquals(400, service.getCurrentPosition());
        send("STOP", -1);
        assertEquals(Arrays.asList("Preparing", "TEXT Morning tune", "Playing", "Paused", "Playing", "Stopped"), log);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // After a stop the service reports -1 as its duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // ONE_TRACK replays index 1, so the second Preparing comes with no TEXT broadcast.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        // A replay is no track change.
        assertEquals(Arrays.asList("Preparing", "TEXT Evening tune", "Playing", "Preparing", "Playing"), log);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Interview", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index, 3, to index 0 when that track ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning tune", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void lastTrackEndWithoutRepeatStops() {
        send("PLAY", 2);
        endTrack();
        // Under OFF, track 2 ends and moves on to 3; the shadow player lets the live stream end
        // after its second too.
        assertEquals(3, playlist.getCurrentIndex());
        log.clear();
        endTrack();
        // The end of the last track only broadcasts Stopped, and the index stays on that last
        // track.
        assertEquals(Arrays.asList("Stopped"), log);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void previousAndNextPlayTheNeighbouringTracks() {
        // One NEXT and two PREVIOUS walk the index 1, 2, 1, 0; each change broadcasts its title.
        send("PLAY", 1);
        send("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("TEXT Evening tune", "TEXT Interview", "TEXT Evening tune", "TEXT Morning tune"),
                log.stream().filter(entry -> entry.startsWith("TEXT")).collect(Collectors.toList()));
        // Without repeat there is nothing before the first track: it keeps playing.
        log.clear();
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(log.isEmpty());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBroadcastsThePositionAndResumePositionStartsTheNextTrack() {
        send("PLAY", 0);
        // seekTo is called directly instead of through an intent; the idle lets the POSITION
        // broadcast arrive.
        service.seekTo(600);
        ShadowLooper.idleMainLooper();
        assertEquals("POSITION 600", log.get(log.size() - 1));
        assertEquals(600, service.getCurrentPosition());

        // resumePosition is set on the service field and used by the next PLAY only.
        service.resumePosition = 300;
        send("PLAY", 1);
        assertEquals(300, service.getCurrentPosition());
        // Used once: the next track starts from the beginning.
        send("PLAY", 2);
        assertEquals(0, service.getCurrentPosition());

        service.resumePosition = 300;
        // With resume turned off, a resumePosition that is set is ignored and the track starts at
        // 0.
        service.setResumeEnabled(false);
        send("PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void playerFailuresStopAndThenReportTheTrack() {
        // The exception makes the player fail on the interview's source before any Preparing, so
        // the log holds only Stopped and the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(INTERVIEW), new IOException("unreachable"));
        send("PLAY", 2);
        assertEquals(Arrays.asList("Stopped", "ERROR Unable to play Interview"), log);

        log.clear();
        liveFails = true;
        send("PLAY", 3);
        assertTrue(service.isStreaming());
        // Moving the clock 500 ms reaches the error scheduled in setUp, after the stream has
        // already been reported Playing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Preparing", "TEXT Live radio", "Playing", "Stopped", "ERROR Unable to play Live radio"),
                log);
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilItIsLoaded() throws InterruptedException {
        // The service holds another playlist, so a PLAY carrying the radio playlist's id cannot be
        // served at once.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        Intent load = new Intent("load", null, app, Audio439965_PlaylistManager.class);
        Intent play = new Intent("nl.talvetec.apps.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", 1);
        play.putExtra("nl.talvetec.apps.extra.PLAYLIST_ID", playlist.id);
        // The load intent is wrapped as a service PendingIntent, which the service sends while it
        // waits.
        play.putExtra("nl.talvetec.apps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        // The manager's load intent shows up as a started service, and nothing is broadcast until
        // the playlist arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(log.isEmpty());

        // The managers report from their worker thread; another playlist does not count.
        arriveFromWorker(new Playlist.PlaylistBuilder("x", "X").build());
        ShadowLooper.idleMainLooper();
        assertSame(other, service.getPlaylist());
        Playlist loaded = buildPlaylist();
        arriveFromWorker(loaded);
        // The work is handed to the main thread.
        assertSame(other, service.getPlaylist());
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        // Once the awaited playlist is in place, the track index from the original PLAY intent, 1,
        // is applied and played.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "TEXT Evening tune", "Playing"), log);
    }
}
