package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Issue 7's cache jobs as a user runs them from a screen's row menu, through AppHost and the stub
 * server: download, download and play, cancel, delete, the playback entries and the cache sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    private static final String MEDIA = "http://localhost:8765/media/";
    private static final String X = "nl.talvetec.apps.extra.";
    /** Each screen with a remote row (the podcast's is an episode of its expanded list). */
    private static final Class<?>[] SCREENS = {Audio439965.class, Audio439964.class};
    private static final int[] ROWS = {2, 1};
    private static final String[] FILES = {"interview.wav", "episode1.wav"};

    private AppHost host;
    private final List<Intent> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        host.setStorageMounted(true);
    }

    @After
    public void tearDown() {
        // The screens end as on a device, so no receiver of theirs outlives the test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        host.stop();
    }

    /** The screen launched and drained, with a recorder of the cache's broadcasts behind it. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> launch(Class<?> screen) {
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen).setup();
        host.drain();
        screens.add(controller);
        IntentFilter filter = new IntentFilter("nl.talvetec.apps.FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "DELETED", "CANCELLED"}) {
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
        assertTrue(entries.toString(), entries.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(entries.indexOf(entry));
        ShadowLooper.idleMainLooper();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private Intent last(String action) {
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
        assertFalse(AppHost.rowMenu(screen, row).contains("Delete download"));
        pick(screen, row, "Download");
        host.drain();
        String path = cache().getPath(uri);
        assertTrue(path, path.startsWith(cache().cacheMap.getDirectory() + File.separator));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/" + name).toPath()), Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(path).length(), (long) progress.get(progress.size() - 1));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(cache().isCached(uri));
        List<String> entries = AppHost.rowMenu(screen, row);
        assertTrue(entries.contains("Delete download"));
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

        screen = launch(Audio439964.class).get();
        pick(screen, 2, "Download and play");
        host.drain();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache().isCached(MEDIA + "episode2.wav"));
        assertEquals(MEDIA + "episode2.wav", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelFromRowMenuStopsTheQueuedDownload() {
        Activity screen = launch(Audio439965.class).get();
        String uri = MEDIA + "interview.wav";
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
            assertTrue(new File(cache().getPath(uri)).delete());
            restart(controller);
            assertFalse(cache().isCached(uri));
            assertTrue(AppHost.rowMenu(controller.get(), row).contains("Download"));
        }
    }

    private void restart(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        host.drain();
        controller.restart().resume();
        host.drain();
    }
}
