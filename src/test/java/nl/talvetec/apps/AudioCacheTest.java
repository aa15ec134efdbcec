/*
 * Robolectric tests that run AudioCacheService and its worker services against a small HttpServer
 * on localhost. setUp resets the static broadcast manager and the cache-map registry, starts the
 * server, and registers a recorder for the cache broadcasts. Each test calls the service and then
 * runs pump(), which idles the main looper and dispatches started intents through run() until none
 * are left. Broadcasts collect in events, and last() finds the newest one by action. Intents for
 * any other component collect in others. tearDown restores CachePrefs.keepFiles, unregisters the
 * receivers, destroys the services and stops the server.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Drives the real AudioCacheService and its helper services against a small HTTP server on
 * localhost. The test does Android's part: it hands each started intent to its service (the work
 * of an IntentService is run by calling onHandleIntent) and idles the main looper so local
 * broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X and A are prefixes for extra keys and action names, joined with a suffix as in X +
     * "FROM_URI" or A + "DOWNLOAD".
     */
    private static final String X = "nl.talvetec.apps.extra.";
    private static final String A = "nl.talvetec.apps.AudioCache.action.";
    /**
     * Cache file names resolve through getFileStreamPath in the app's files directory; SCREEN is
     * the file that loadAndMerge folds in.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String SCREEN = "Audio439964_cache.dat";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    private HttpServer server;
    private String base;
    /**
     * Filled in setUp with (byte) i, so the pattern repeats every 256 bytes; downloads are
     * compared to it byte for byte.
     */
    private final byte[] clip = new byte[40000];
    /**
     * Counts only requests served by the "/media/" context; "/media/slow.wav" has its own context,
     * because HttpServer picks the longest matching path, so it never adds to hits.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * slowStarted opens once the slow handler has sent its first 1000 bytes, and slowRelease lets
     * that handler send the rest; both waits are capped at 10 seconds.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled by recorder when the main looper idles, so it only holds broadcasts delivered by
     * pump() or idleMainLooper().
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Started intents whose component has no branch in run(), such as the play intent from
     * playIntent().
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Registered by only one test; it is null otherwise, which tearDown checks.
     */
    private BroadcastReceiver progress;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the thread that executes it, so its results are ready once
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh broadcast manager, as in a new process: receivers left by earlier tests' services
        // must not act on this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The map registry is static and outlives each test; clearing every file name the tests
        // use stops maps from leaking between tests.
        for (String name : new String[] {CACHE, SCREEN, "a.dat", "b.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port it actually
        // got.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Serves clip as WAV for any path under /media/ that has no more specific context.
        server.createContext("/media/", ex -> {
            hits.incrementAndGet();
            send(ex, "audio/x-wav", clip);
        });
        // Served as text/html so the refusal of non-audio content can be checked.
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends half the file, waits until the test lets it go, then sends the rest.
        server.createContext("/media/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 2000 bytes, so the client keeps waiting for the second half until
            // slowRelease opens.
            ex.sendResponseHeaders(200, 2000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(clip, 0, 1000);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(clip, 1000, 1000);
            } catch (InterruptedException | IOException ignored) {
                // the client has gone
            }
        });
        // A thread pool keeps the blocked slow handler from stalling the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The eight cache broadcast actions the tests inspect; CATEGORY_DEFAULT is added so
        // broadcasts that carry that category still match.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction("nl.talvetec.apps.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created once and reused for every download intent, so a cancel sent through
        // onStartCommand reaches the same instance that is running the download.
        downloader = Robolectric.buildService(FileDownloader.class).create();
        startCacheService();
    }

    @After
    public void tearDown() {
        // Restores the static flag that deleteRemovesFileAndBroadcastsDeleted sets to false.
        CachePrefs.keepFiles = true;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (progress != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
        }
        controller.destroy();
        downloader.destroy();
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Also called after a destroy to stand in for a new process.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Delivers broadcasts and runs every started intent until nothing is left. */
    private void pump() {
        // The looper is idled before each check, because broadcasts handled there may start more
        // services; the loop ends only when an idle leaves nothing queued.
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            run(next);
        }
    }

    /** Hands one started intent to its service. */
    private void run(Intent intent) {
        // Dispatches by component class name.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            service.onStartCommand(intent, 0, 1);
        } else if (name.equals(FileDownloader.class.getName())) {
            // Cancel intents go through onStartCommand, while every other FileDownloader intent
            // runs directly through onHandleIntent on the calling thread.
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.get().onStartCommand(intent, 0, 2);
            } else {
                downloader.get().onHandleIntent(intent);
            }
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            work(AudioCacheLoader.class, intent, AudioCacheLoader::onHandleIntent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            work(AudioCacheSaver.class, intent, AudioCacheSaver::onHandleIntent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            work(AudioCacheUpdater.class, intent, AudioCacheUpdater::onHandleIntent);
        } else {
            others.add(intent);
        }
    }

    /**
     * Builds a fresh worker for the intent, handles it once and destroys it, so no worker state
     * carries over from one job to the next.
     */
    private static <T extends IntentService> void work(Class<T> cls, Intent intent, BiConsumer<T, Intent> handle) {
        ServiceController<T> worker = Robolectric.buildService(cls, intent).create();
        handle.accept(worker.get(), intent);
        worker.destroy();
    }

    /**
     * Searches newest first. Matching on "." plus the action keeps "DOWNLOADED" from matching
     * "...DOWNLOADING". It returns null when no such broadcast was recorded.
     */
    private Intent last(String action) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().endsWith("." + action)) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Targets AudioService with action test.PLAY; when the service fires it, the started intent
     * lands in others.
     */
    private PendingIntent playIntent() {
        Intent play = new Intent("test.PLAY").setClassName(app, AudioService.class.getName());
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs the whole download through pump() and returns the path the service assigned to the URI.
     */
    private String download(String uri) {
        service.startDownload(uri, false, false, null);
        pump();
        return service.getPath(uri);
    }

    /**
     * Switches the current cache file, lets its load finish, then drops the broadcasts so later
     * checks only see what follows.
     */
    private void setCurrentFile(String file) {
        service.changeCurrentFile(file);
        pump();
        events.clear();
    }

    @Test
    public void downloadLandsInCacheFolderAndStartsPlayThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/media/episode1.wav";
        List<Integer> shown = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees the notification that receiver posted.
        progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        IntentFilter filter = new IntentFilter("nl.talvetec.apps.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        // A DOWNLOAD intent with autoplay, so the play intent should be fired after the file
        // lands.
        service.onStartCommand(new Intent(A + "DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
            .putExtra(X + "AUTOPLAY_INTENT", playIntent()), 0, 1);
        pump();

        String path = service.getPath(uri);
        assertTrue(path, path.startsWith(service.cacheMap.getDirectory() + File.separator));
        assertArrayEquals(clip, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The last progress value shown is the full clip length, 40000 bytes.
        assertEquals(clip.length, (int) shown.get(shown.size() - 1));
        assertEquals("test.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        // Asked again for a cached URI, it returns true, answers ALREADY_IN_CACHE, broadcasts no
        // DOWNLOADING and makes no second request, so hits stays at 1.
        assertTrue(service.startDownload(uri, false, false, null));
        pump();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(last("DOWNLOADING"));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsAndHtmlIsRefused() throws Exception {
        String slow = base + "/media/slow.wav";
        // The slow request runs on its own thread, because its handler blocks until slowRelease
        // opens.
        service.startDownload(slow, false, false, null);
        Intent request = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Delivers the broadcasts sent so far, so the item reads DOWNLOADING before the cancel.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(slow).state);
        service.cancelDownload(slow);
        // Delivers the cancel intent to the downloader while the worker thread is still inside the
        // request.
        run(shadowOf(app).getNextStartedService());
        slowRelease.countDown();
        worker.join(10000);
        // Lets the worker finish its cancelled request, then handles what it broadcast and
        // started.
        pump();
        String path = service.getPath(slow);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cancel that arrives while the download still waits in the queue: no request is made.
        String queued = base + "/media/episode2.wav";
        service.startDownload(queued, false, false, null);
        // The download intent is taken off the queue before pump(), so the cancel is handled first
        // and the request is run only afterwards.
        Intent waiting = shadowOf(app).getNextStartedService();
        service.cancelDownload(queued);
        pump();
        run(waiting);
        pump();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(queued).state);
        // Zero, because slow.wav goes to its own context and the queued file is never fetched.
        assertEquals(0, hits.get());

        String page = base + "/page.html";
        service.startDownload(page, false, false, null);
        pump();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        // The error message names the refused content type.
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "/media/episode1.wav";
        String path = download(uri);
        assertTrue(new File(path).exists());
        service.onStartCommand(new Intent(A + "DELETE", null, app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", uri), 0, 1);
        pump();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));

        // With files not kept, marking a downloaded item incomplete deletes its file too.
        download(uri);
        events.clear();
        // With keepFiles false, marking the item incomplete also deletes the file and broadcasts
        // DELETED; idling the looper is enough here.
        CachePrefs.keepFiles = false;
        service.setItemComplete(uri, false);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savedCacheIsRestoredByAFreshService() throws Exception {
        setCurrentFile(CACHE);
        String uri = base + "/media/episode1.wav";
        String path = download(uri);
        Intent save = new Intent(A + "SAVE_CACHE", null, app, AudioCacheService.class);
        service.onStartCommand(save, 0, 1);
        // A change made after the saver wrote, before its SAVED arrives, goes with the next save.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(2);
        service.setItemProgress(uri, 1234);
        pump();
        assertEquals(CACHE, last("SAVED").getStringExtra(X + "FILENAME"));
        // putExtra changes save itself; this save must still write the progress set after the
        // first save, which the reload below checks.
        service.onStartCommand(save.putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        pump();

        // A new process: the service and its registry of maps are gone, the file is not.
        controller.destroy();
        pump();
        AudioCacheService.registerCacheMap(CACHE, null);
        startCacheService();
        assertFalse(service.isCached(uri));
        service.changeCurrentFile(CACHE);
        pump();
        assertEquals(CACHE, last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
        // A progress of 1234 after the reload shows that the ONLY_IF_CHANGED save wrote the later
        // change.
        assertEquals(1234, service.getItem(uri).progress);
    }

    @Test
    public void loadAndMergeFoldsScreenFileIntoCurrentAndDeletesIt() throws Exception {
        String own = base + "/media/interview.wav";
        // The SCREEN file is written directly, holding one completed item at an external path.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setPath(own, "/sdcard/interview.wav");
        screen.setComplete(own, true);
        screen.write(app.getFileStreamPath(SCREEN));
        setCurrentFile(CACHE);
        String shared = base + "/media/episode1.wav";
        service.setItemComplete(shared, true);

        service.loadAndMerge(SCREEN);
        pump();
        assertEquals(SCREEN, last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(own));
        assertTrue(service.isCached(shared));
        assertEquals("/sdcard/interview.wav", service.getPath(own));
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        // The merged item is also in the registered map for CACHE, not only in the service's view.
        assertTrue(AudioCacheService.getCacheMap(CACHE).isCached(own));

        // The merged file is not asked for again.
        service.loadAndMerge(SCREEN);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterFileChangeIsWrittenByUpdater() throws Exception {
        setCurrentFile("a.dat");
        String uri = base + "/media/episode1.wav";
        // The file is switched before the download runs, so its completion belongs to a.dat and
        // not to the new current file b.dat.
        service.startDownload(uri, false, true, playIntent());
        service.changeCurrentFile("b.dat");
        pump();

        // The updater wrote the item into a.dat on disk; the current map, b.dat, does not have it.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("a.dat")).isCached(uri));
        assertFalse(service.isCached(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals("test.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // One that fails after the switch gives up its place: asked for again, it starts anew.
        String page = base + "/page.html";
        // This download fails with the HTML refusal after the switch; afterwards a second request
        // for it queues a new intent.
        service.startDownload(page, false, false, null);
        service.changeCurrentFile("a.dat");
        pump();
        service.startDownload(page, false, false, null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void foregroundEndsWithTheLastDownloadAndCacheIsSaved() throws Exception {
        setCurrentFile(CACHE);
        String one = base + "/media/one.wav";
        // Same file name in a different folder; the service must give it a different path.
        String two = base + "/media/other/one.wav";
        service.startDownload(one, false, false, null);
        service.startDownload(two, false, false, null);
        // Already pending: counted once.
        assertTrue(service.startDownload(one, false, false, null));
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        run(first);
        // After the first of two downloads, foreground stays on and no save is started.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        run(second);
        pump();
        // Once the last download ends, foreground stops and the saved CACHE file on disk holds the
        // second item.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotEquals(service.getPath(one), service.getPath(two));
        assertTrue(service.isCached(one) && service.isCached(two));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE)).isCached(two));
    }

    @Test
    public void failedSaveAndLoadReportErrorAndLetTheNextOneRun() throws Exception {
        setCurrentFile(CACHE);
        service.setItemComplete(base + "/media/episode1.wav", true);
        File target = app.getFileStreamPath(CACHE);
        // A directory at the cache file's path makes the save fail with ERROR and no SAVED; once
        // it is removed, the next save succeeds.
        assertTrue(new File(target, "blocker").mkdirs());
        Intent save = new Intent(A + "SAVE_CACHE", null, app, AudioCacheService.class);
        service.onStartCommand(save, 0, 1);
        pump();
        assertTrue(last("ERROR") != null && last("SAVED") == null);
        new File(target, "blocker").delete();
        target.delete();
        service.onStartCommand(save, 0, 1);
        pump();
        assertEquals(CACHE, last("SAVED").getStringExtra(X + "FILENAME"));

        // Bytes that are not a cache map, so loading b.dat reports ERROR and no LOADED.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("b.dat"))) {
            out.write("not a cache".getBytes());
        }
        events.clear();
        service.changeCurrentFile("b.dat");
        pump();
        assertTrue(last("ERROR") != null && last("LOADED") == null);
        // An empty map written in its place lets the next LOAD_CACHE succeed, showing that a
        // failed load does not block later ones.
        new AudioCacheMap(null).write(app.getFileStreamPath("b.dat"));
        service.onStartCommand(new Intent(A + "LOAD_CACHE", null, app, AudioCacheService.class), 0, 1);
        pump();
        assertEquals("b.dat", last("LOADED").getStringExtra(X + "FILENAME"));
    }
}
