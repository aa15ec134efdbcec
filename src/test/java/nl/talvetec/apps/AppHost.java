package nl.talvetec.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.StreamServer;

/**
 * Test host: does Android's part of running the app under Robolectric (which only records
 * startService and bindService), and no more.
 * <ul>
 * <li>{@code AppHost.start()} (in {@code @Before}): installs the hooks and starts the stub server
 * of {@code stubs/} on http://localhost:8765. Nothing is granted yet, as after a fresh install.</li>
 * <li>{@code launch(Screen.class, intentOrNull)}: the activity created, started, resumed and
 * visible, then drained; returns it.</li>
 * <li>{@code drain()}: runs until nothing is left to do now: the main looper's due tasks (local
 * broadcasts, service connections, PendingIntent sends, posts), each started intent handed to its
 * service's {@code onStartCommand} (an IntentService's {@code onHandleIntent} then runs on its
 * worker thread, waited for), AsyncTasks (in order, on a background thread), and the ends of
 * services: one stopped by {@code stopSelf()} or {@code stopSelf(lastStartId)} and not bound is
 * destroyed. Delayed tasks wait for the test to move the clock.</li>
 * <li>{@code service(AudioService.class)}: the running instance, or null. One instance per class
 * at a time; {@code bindService} gets that instance's own {@code onBind} binder (creating the
 * service if needed), {@code unbindService} lets it go.</li>
 * <li>Grants a user gives: {@code grantPermissions(...)}, {@code denyPermissions(...)},
 * {@code setCanWriteSettings(boolean)}, {@code setStorageMounted(boolean)}.</li>
 * <li>{@code stop()} (in {@code @After}): destroys the running services, stops the server.</li>
 * </ul>
 * The shadow MediaPlayer and MediaMetadataRetriever get what a device reads from each track's WAV
 * (duration from the header; INFO tags INAM title, IART artist, IPRD album, ICRD year): asset file
 * descriptors where they point, http://localhost:8765/media/... from {@code stubs/media}, local
 * files where they are; the endless /live stream lasts a day.
 */
public final class AppHost {

    static final int PORT = 8765;
    private static final String BASE_URL = "http://localhost:" + PORT + "/";
    private static final int LIVE_DURATION = 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final File stubsDir = new File("stubs").getAbsoluteFile();
    private final Map<Class<?>, Running> running = new LinkedHashMap<>();
    /** Bind intents: bindService records them among the started ones, where they are skipped. */
    private final Set<Intent> bindIntents = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<Runnable> asyncTasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    /** Media info for asset file descriptors, under the key the descriptor transform gave. */
    private final Map<String, MediaInfo> fdMedia = new ConcurrentHashMap<>();
    private StreamServer server;

    /** A running service with its start id, its clients and its binders. */
    private static final class Running {
        final Service service;
        int lastStartId;
        boolean started;
        final List<ServiceConnection> clients = new ArrayList<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();

        Running(Service service) {
            this.service = service;
        }
    }

    private AppHost() {
    }

    /** Installs the hooks and starts the stub server; call in {@code @Before}. */
    public static AppHost start() throws IOException {
        AppHost host = new AppHost();
        host.install();
        host.server = StreamServer.start(PORT, host.stubsDir);
        return host;
    }

    private void install() throws IOException {
        // A fresh process: Robolectric keeps the app's own statics from test to test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Audio439964_PlaylistManager.setCurrentPlaylist(null);
        Audio439965_PlaylistManager.setCurrentPlaylist(null);
        // Android never calls onServiceDisconnected for an unbind.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<?, ?> given = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent");
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new BindHook(given));
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks::add);
        // The device's default for "modify system settings": not allowed until the user allows it.
        appOps().setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        DataSource.setFileDescriptorTransform(this::readDescriptor);
        for (File clip : new File(stubsDir, "media").listFiles()) {
            addMetadata(BASE_URL + "media/" + clip.getName(), Wav.read(clip));
        }
    }

    /**
     * Where bindService looks up what to connect (Robolectric's map of bind data by intent): a
     * test's own registration wins; otherwise a service of this app is bound for real (created
     * when not running) and its binder goes to the connection, which Robolectric then calls on
     * the main looper.
     */
    private final class BindHook extends HashMap<Object, Object> {
        BindHook(Map<?, ?> given) {
            super(given);
        }

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Object given = get(key);
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            Class<? extends Service> type = serviceClass(intent);
            if (given != null || type == null) {
                return given != null ? given : fallback;
            }
            List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
            Running r = running(type);
            // bindService has just added this client at the end of its list.
            r.clients.add(bound.get(bound.size() - 1));
            bindIntents.add(intent);
            IBinder binder = r.binders.get(key);
            if (binder == null) {
                binder = r.service.onBind(intent);
                r.binders.put((Intent.FilterComparison) key, binder);
            }
            // Robolectric makes the bind data; taken out again so the next bind comes here too.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            return remove(key);
        }
    }

    /** The activity created, started, resumed and visible, then drained. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent))
                .setup().get();
        drain();
        return activity;
    }

    /** Runs the app until nothing is left to do now (see the class comment). */
    public void drain() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; ; round++) {
            if (round > 10000) {
                throw new IllegalStateException("the app does not come to rest");
            }
            boolean busy = false;
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (!bindIntents.remove(intent)) {
                    deliver(intent);
                    busy = true;
                }
            }
            busy |= endServices();
            for (Running r : new ArrayList<>(running.values())) {
                if (r.service instanceof IntentService) {
                    shadowOf(worker(r.service)).idle();
                }
            }
            busy |= endServices();
            Runnable task;
            while ((task = asyncTasks.poll()) != null) {
                runInBackground(task);
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T service(Class<T> type) {
        Running r = running.get(type);
        return r == null ? null : type.cast(r.service);
    }

    public void grantPermissions(String... permissions) {
        shadowApp.grantPermissions(permissions);
    }

    public void denyPermissions(String... permissions) {
        shadowApp.denyPermissions(permissions);
    }

    /** The user's switch for "modify system settings" (Settings.System.canWrite). */
    public void setCanWriteSettings(boolean allowed) {
        appOps().setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** External storage mounted, or removed. */
    public void setStorageMounted(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    /** Destroys the running services and stops the stub server; call in {@code @After}. */
    public void stop() {
        try {
            for (Running r : new ArrayList<>(running.values())) {
                destroy(r);
            }
        } finally {
            asyncThread.shutdownNow();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Clicks a view of the screen, then lets the app come to rest. */
    public void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        drain();
    }

    /** Long-presses a screen's playlist row and returns the entries of the context menu it opens. */
    public static List<String> rowMenu(Activity activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ShadowLooper.idleMainLooper();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return entries;
    }

    /** Stops the stub server now, for a server that is down; stop() afterwards is harmless. */
    public void stopServer() {
        server.stop();
    }

    private org.robolectric.shadows.ShadowAppOpsManager appOps() {
        return shadowOf(app.getSystemService(AppOpsManager.class));
    }

    /** The service class an explicit intent names in this app, or null. */
    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null || !app.getPackageName().equals(name.getPackageName())) {
            return null;
        }
        try {
            Class<?> type = Class.forName(name.getClassName());
            return Service.class.isAssignableFrom(type) ? (Class<? extends Service>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The running instance of a service class, created when there is none. */
    private Running running(Class<? extends Service> type) {
        Running r = running.get(type);
        if (r == null) {
            // Created by hand: ServiceController.create() would also run the main looper.
            Service service = Robolectric.buildService(type).get();
            service.onCreate();
            if (service instanceof IntentService) {
                // The worker runs only when drain() idles it, so a run goes the same way each time.
                shadowOf(worker(service)).pause();
            }
            r = new Running(service);
            running.put(type, r);
        }
        return r;
    }

    /** An IntentService's worker looper, where onHandleIntent runs. */
    private static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private void deliver(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        if (type == null) {
            return;
        }
        Running r = running(type);
        r.started = true;
        r.service.onStartCommand(intent, 0, ++r.lastStartId);
    }

    /**
     * Lets go of unbound clients and destroys each service that is neither started nor bound. A
     * stopSelf() without an id stops the service; stopSelf(id) only with its last start id.
     */
    private boolean endServices() {
        boolean ended = false;
        List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
        for (Running r : new ArrayList<>(running.values())) {
            r.clients.retainAll(bound);
            ShadowService s = shadowOf(r.service);
            if (s.isStoppedBySelf()) {
                if (s.getStopSelfId() == 0 || s.getStopSelfId() == r.lastStartId) {
                    r.started = false;
                }
                // Taken: the next stopSelf is read afresh.
                ReflectionHelpers.setField(s, "selfStopped", false);
                ReflectionHelpers.setField(s, "stopSelfId", 0);
            }
            if (!r.started && r.clients.isEmpty()) {
                destroy(r);
                ended = true;
            }
        }
        return ended;
    }

    private void destroy(Running r) {
        running.remove(r.service.getClass());
        for (Intent.FilterComparison bound : r.binders.keySet()) {
            r.service.onUnbind(bound.getIntent());
        }
        r.service.onDestroy();
    }

    private void runInBackground(Runnable task) {
        Future<?> done = asyncThread.submit(task);
        try {
            done.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the shadow media player plays: asset descriptors as read, stub URLs from stubs/, local
     * files (the cache's copies) as they are.
     */
    private MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        MediaInfo info = fdMedia.get(name);
        if (info != null || name.equals(BASE_URL + "live")) {
            return info != null ? info : new MediaInfo(LIVE_DURATION, 0);
        }
        File file = name.startsWith(BASE_URL) ? new File(stubsDir, name.substring(BASE_URL.length()))
                : new File(name);
        try {
            return file.isFile() ? new MediaInfo(Wav.read(file).duration, 0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Names a descriptor's data source like Robolectric and reads the WAV there (left open). */
    private String readDescriptor(java.io.FileDescriptor fd, long offset) {
        String key = fd + "@" + offset;
        try {
            Wav wav = Wav.read(new FileInputStream(fd).getChannel(), offset);
            fdMedia.put(key, new MediaInfo(wav.duration, 0));
            addMetadata(key, wav);
        } catch (IOException e) {
            // Not a readable WAV: the player and the retriever know nothing about it.
        }
        return key;
    }

    private static void addMetadata(String key, Wav wav) {
        DataSource source = DataSource.toDataSource(key);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(wav.duration));
        String[] ids = {"INAM", "IART", "IPRD", "ICRD"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < ids.length; i++) {
            String value = wav.tags.get(ids[i]);
            if (value != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], value);
            }
        }
    }

    /** The duration and INFO tags of a RIFF WAV file, read with positional reads. */
    static final class Wav {
        int duration;
        final Map<String, String> tags = new HashMap<>();

        static Wav read(File file) throws IOException {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                return read(in.getChannel(), 0);
            }
        }

        static Wav read(FileChannel in, long start) throws IOException {
            ByteBuffer head = bytes(in, start, 12);
            if (!id(head, 0).equals("RIFF") || !id(head, 8).equals("WAVE")) {
                throw new IOException("not a WAV file");
            }
            long end = start + 8 + (head.getInt(4) & 0xffffffffL);
            Wav wav = new Wav();
            int byteRate = 0;
            long dataSize = 0;
            for (long at = start + 12; at + 8 <= end; ) {
                ByteBuffer chunk = bytes(in, at, 8);
                String id = id(chunk, 0);
                int size = chunk.getInt(4);
                if (id.equals("fmt ")) {
                    byteRate = bytes(in, at + 8, 16).getInt(8);
                } else if (id.equals("data")) {
                    dataSize = size & 0xffffffffL;
                } else if (id.equals("LIST")) {
                    ByteBuffer list = bytes(in, at + 8, size);
                    if (id(list, 0).equals("INFO")) {
                        for (int p = 4; p + 8 <= size; ) {
                            int length = list.getInt(p + 4);
                            String value = new String(list.array(), p + 8, length, StandardCharsets.UTF_8);
                            wav.tags.put(id(list, p), value.replaceAll("\0+$", ""));
                            p += 8 + length + (length & 1);
                        }
                    }
                }
                at += 8 + (size & 0xffffffffL) + (size & 1);
            }
            if (byteRate <= 0) {
                throw new IOException("no fmt chunk");
            }
            wav.duration = (int) (dataSize * 1000 / byteRate);
            return wav;
        }

        private static ByteBuffer bytes(FileChannel in, long at, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.hasRemaining()) {
                if (in.read(buffer, at + buffer.position()) < 0) {
                    throw new IOException("WAV file cut short");
                }
            }
            return buffer;
        }

        private static String id(ByteBuffer bytes, int at) {
            return new String(bytes.array(), at, 4, StandardCharsets.US_ASCII);
        }
    }
}
