/*
 * Runs the audio cache end to end through AppHost and the stub server, as a user would from the
 * row menus. launch opens and drains a screen, then attaches the recorder to the cache and
 * downloader broadcasts. pick chooses a menu entry, and a later host.drain lets the services act
 * on it. The recorder turns each PROGRESS broadcast into the progress value of the download
 * notification and appends every other broadcast to events, which last searches from the newest
 * one. freshStart replaces the whole AppHost while the files stay on disk, so the cache state has
 * to be read back in a new process.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs as a user runs them from a screen's row menu, through AppHost and the stub
 * server: download, download and play, cancel, delete, the playback entries and the cache sync;
 * playing from the cache and resume points; the sync after a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    private static final String MEDIA = "http://localhost:8765/media/";
    /**
     * The shared prefix of the cache's intent extras, e.g. X + "TO_PATH".
     */
    private static final String X = "nl.talvetec.apps.extra.";
    /** Each screen with a remote row (the podcast's is an episode of its expanded list). */
    private static final Class<?>[] SCREENS = {Audio439965.class, Audio439964.class};
    /**
     * ROWS and FILES run in parallel with SCREENS: for index i they give the row of the remote
     * track on that screen and the file the stub server serves for it under MEDIA and under
     * stubs/media.
     */
    private static final int[] ROWS = {2, 1};
    private static final String[] FILES = {"interview.wav", "episode1.wav"};

    private AppHost host;
    private final List<Intent> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One recorder for the whole test; launch registers it again for each screen it opens.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress is read from the posted notification, not from the intent; its last
            // value equals the file's length, so it counts bytes.
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            } else {
                events.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // A new AppHost starts with no storage state, so freshStart has to mount the storage
        // again.
        host.setStorageMounted(true);
    }

    @After
    public void tearDown() {
        // The screens end as on a device, so no receiver of theirs outlives the test.
        for (ActivityController<?> screen : screens) {
            // Ending each screen runs its unregistering callbacks before the host stops.
            screen.pause().stop().destroy();
        }
        // LocalBroadcastManager.getInstance resolves to the application context, so this is the
        // same manager the screens registered the recorder with.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        host.stop();
    }

    /** The screen launched and drained, with a recorder of the cache's broadcasts behind it. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> launch(Class<?> screen) {
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen).setup();
        // Draining after setup lets the screen's binding and list loading settle before any row
        // menu is opened.
        host.drain();
        screens.add(controller);
        IntentFilter filter = new IntentFilter("nl.talvetec.apps.FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "DELETED", "CANCELLED", "ALREADY_IN_CACHE"}) {
            filter.addAction("nl.talvetec.apps.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receiver, so it sees the notification posted there.
        LocalBroadcastManager.getInstance(controller.get()).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(controller.get()).registerReceiver(recorder, filter);
        return controller;
    }

    /** Picks an entry of the row's context menu; the services run on the next drain. */
    private static void pick(Activity activity, int row, String entry) {
        List<String> entries = AppHost.rowMenu(activity, row);
        // The message lists the entries actually offered when the wanted one is missing.
        assertTrue(entries.toString(), entries.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(entries.indexOf(entry));
        // Running the main looper delivers the click to the dialog's handler; the services it
        // starts only run on the next host drain.
        ShadowLooper.idleMainLooper();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Whether the player reads the track from this file or URL. */
    private void assertPlaysFrom(String source) {
        // Reads the service's private "player" field by reflection, so renaming that field breaks
        // this check.
        MediaPlayer mp = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource(source), shadowOf(mp).getDataSource());
    }

    /** Closes the screens and starts a new process (files stay), then opens the screen again. */
    private Activity freshStart(Class<?> screen) throws IOException {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
        host.drain();
        // The old host is drained before it stops, so pending work finishes before the new process
        // begins.
        host.stop();
        host = AppHost.start();
        host.setStorageMounted(true);
        return launch(screen).get();
    }

    private Intent last(String action) {
        // Scans from the newest event and matches "." + action at the end of the action; it
        // returns null when none has arrived, and the caller's getStringExtra then throws.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().endsWith("." + action)) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadFromRowMenuThenDeleteIt() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            downloadThenDelete(launch(SCREENS[i]).get(), ROWS[i], FILES[i]);
        }
    }

    private void downloadThenDelete(Activity screen, int row, String name) throws Exception {
        String uri = MEDIA + name;
        // Before the download the row offers no delete entry.
        assertFalse(AppHost.rowMenu(screen, row).contains("Delete download"));
        pick(screen, row, "Download");
        host.drain();
        String path = cache().getPath(uri);
        // The cached copy has to sit directly inside the cache map's directory.
        assertTrue(path, path.startsWith(cache().cacheMap.getDirectory() + File.separator));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/" + name).toPath()), Files.readAllBytes(new File(path).toPath()));
        // The last progress value matches the size of the finished file, which shows the download
        // ran to completion.
        assertEquals(new File(path).length(), (long) progress.get(progress.size() - 1));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(cache().isCached(uri));
        // A DOWNLOAD for a track already cached only says so, and no notification stays up.
        screen.startService(new Intent("nl.talvetec.apps.AudioCache.action.DOWNLOAD", null, screen,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        host.drain();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        List<String> entries = AppHost.rowMenu(screen, row);
        assertTrue(entries.contains("Delete download"));
        // A cached row offers neither of the download entries.
        assertFalse(entries.contains("Download") || entries.contains("Download and play"));

        pick(screen, row, "Delete download");
        host.drain();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache().isCached(uri));
        assertTrue(AppHost.rowMenu(screen, row).contains("Download"));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() {
        Activity screen = launch(Audio439965.class).get();
        pick(screen, 2, "Download and play");
        host.drain();
        assertEquals(MEDIA + "interview.wav", host.service(AudioService.class).getCurrentItem().uri);
        assertTrue(host.service(AudioService.class).isPlaying());
        // After download and play, the player reads the cached file and not the URL.
        assertPlaysFrom(cache().getPath(MEDIA + "interview.wav"));

        screen = launch(Audio439964.class).get();
        pick(screen, 1, "Play");
        host.drain();
        // A plain Play of a row that is not cached streams from the stub server's URL.
        assertPlaysFrom(MEDIA + "episode1.wav");
        pick(screen, 2, "Download and play");
        host.drain();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache().isCached(MEDIA + "episode2.wav"));
        assertEquals(MEDIA + "episode2.wav", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertPlaysFrom(cache().getPath(MEDIA + "episode2.wav"));
    }

    @Test
    public void aCachedTrackResumesWhereItWasLeftUntilRewound() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = launch(SCREENS[i]).get();
            pick(screen, ROWS[i], "Download and play");
            host.drain();
            // 700 ms of playback before the pause, so the saved place is at least 700.
            ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
            host.click(screen, R.id.pause);
            int place = player().getCurrentPosition();
            assertTrue(place >= 700);
            // Previous and then Next leave the row and come back to it, which has to resume at the
            // saved place.
            host.click(screen, R.id.prev);
            host.click(screen, R.id.next);
            assertStartedAt(place, player().getCurrentPosition());
            // A new process reads the place back from the cache file.
            screen = freshStart(SCREENS[i]);
            assertStartedAt(place, playAfterTheRowAbove(screen, ROWS[i]));
            // Moving to the row above first means Rewind acts on a row that is not playing,
            // clearing the place stored for it.
            host.click(screen, R.id.prev);
            pick(screen, ROWS[i], "Rewind");
            host.click(screen, R.id.next);
            assertStartedAt(0, player().getCurrentPosition());
            screen = freshStart(SCREENS[i]);
            assertStartedAt(0, playAfterTheRowAbove(screen, ROWS[i]));
            // Played to its end, the track starts from the beginning next time.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            host.drain();
            // Previous goes back to the row that finished; it has to start from 0.
            host.click(screen, R.id.prev);
            assertEquals(MEDIA + FILES[i], player().getCurrentItem().uri);
            assertStartedAt(0, player().getCurrentPosition());
        }
    }

    /** A click moves the clock on a little, so a track has played on a little since it started. */
    private static void assertStartedAt(int place, int position) {
        // Accepts a position in the range [place, place + 100), leaving room for the clock a click
        // uses.
        assertTrue(position + " after " + place, position >= place && position < place + 100);
    }

    /** Plays the row above, then Next plays the row; returns where it is. */
    private int playAfterTheRowAbove(Activity screen, int row) {
        // The row is reached with Next after playing the row above, not with its own Play entry,
        // so both screens take the same path.
        pick(screen, row - 1, "Play");
        host.drain();
        host.click(screen, R.id.next);
        assertTrue(player().isPlaying());
        return player().getCurrentPosition();
    }

    @Test
    public void cancelFromRowMenuStopsTheQueuedDownload() {
        Activity screen = launch(Audio439965.class).get();
        String uri = MEDIA + "interview.wav";
        // Cancel is picked before any drain, while the download is still queued.
        pick(screen, 2, "Download");
        pick(screen, 2, "Cancel download");
        host.drain();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
        assertFalse(new File(cache().getPath(uri)).exists());
        assertTrue(AppHost.rowMenu(screen, 2).contains("Download"));
    }

    @Test
    public void playPauseResumeRewindAndStopActOnThePlayingRow() {
        Activity screen = launch(Audio439965.class).get();
        pick(screen, 0, "Play");
        host.drain();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        // Pause is offered only on the row that is playing.
        assertFalse(AppHost.rowMenu(screen, 1).contains("Pause"));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(player.getCurrentPosition() >= 400);
        pick(screen, 0, "Rewind");
        host.drain();
        // A long press moves the clock on by its timeout, so the track has played on a little.
        assertTrue(player.getCurrentPosition() < 200);
        pick(screen, 0, "Pause");
        host.drain();
        assertTrue(player.isPaused());
        pick(screen, 0, "Resume");
        host.drain();
        assertTrue(player.isPlaying());
        pick(screen, 0, "Stop");
        host.drain();
        assertTrue(player.isStopped());
        // Once stopped, the row no longer offers Stop.
        assertFalse(AppHost.rowMenu(screen, 0).contains("Stop"));
    }

    @Test
    public void syncOnRestartMarksARowWhoseFileIsGoneAsNotCached() {
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = launch(SCREENS[i]);
            int row = ROWS[i];
            String uri = MEDIA + FILES[i];
            pick(controller.get(), row, "Download");
            host.drain();
            restart(controller);
            assertTrue(cache().isCached(uri));
            // delete returning true shows the file existed before the restart that has to notice
            // it is gone.
            assertTrue(new File(cache().getPath(uri)).delete());
            restart(controller);
            assertFalse(cache().isCached(uri));
            assertTrue(AppHost.rowMenu(controller.get(), row).contains("Download"));
        }
    }

    /**
     * Stops and restarts the same screen within the process, so the sync runs through the screen's
     * restart path with the host drained on both sides.
     */
    private void restart(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        host.drain();
        controller.restart().resume();
        host.drain();
    }

    @Test
    public void syncAfterAFreshStartOrOnANewScreenMarksARowWhoseFileIsGoneAsNotCached() throws Exception {
        // Both screens download first, so each deleted file below is one the cache had recorded.
        String[] paths = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            pick(launch(SCREENS[i]).get(), ROWS[i], "Download");
            host.drain();
            paths[i] = cache().getPath(MEDIA + FILES[i]);
        }
        Activity screen = null;
        for (int i = 0; i < SCREENS.length; i++) {
            assertTrue(new File(paths[i]).delete());
            // Each fresh start comes after one file is deleted, and only that screen's row is
            // checked.
            screen = freshStart(SCREENS[i]);
            assertFalse(cache().isCached(MEDIA + FILES[i]));
            assertTrue(AppHost.rowMenu(screen, ROWS[i]).contains("Download"));
        }
        // The same process, the Podcast screen opened again as a new one.
        pick(screen, ROWS[1], "Download");
        host.drain();
        // After freshStart the list holds just that one controller, so remove(0) ends the Podcast
        // screen.
        screens.remove(0).pause().stop().destroy();
        host.drain();
        assertTrue(new File(paths[1]).delete());
        // A new instance of the screen in the same process has to sync on opening.
        screen = launch(Audio439964.class).get();
        assertFalse(cache().isCached(MEDIA + FILES[1]));
        assertTrue(AppHost.rowMenu(screen, ROWS[1]).contains("Download"));
    }
}
