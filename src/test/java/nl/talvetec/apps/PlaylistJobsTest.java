/*
 * Robolectric tests that open the two audio screens and drive their playlist manager services
 * through AppHost, then check the broadcasts the managers send. setUp registers one receiver that
 * turns each broadcast into a short "NAME" or "NAME:STATUS" string and appends it to seen. A test
 * acts, calls host.drain() so queued work and broadcasts finish, and then compares seen with the
 * expected sequence. close() drains again and clears seen, so each phase of a test sees only its
 * own broadcasts. tearDown stops the host after every test.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;


/**
 * The playlist jobs from the screens' start through {@link AppHost}: the static list, the expandable
 * list's load, expand, save and staleness, the refresh spinner, the managers' error and cancel
 * statuses, and the saved modes and list position winning over a loaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    /**
     * Name of the JSON file the Audio439964 manager saves under in the app's files directory; the
     * tests read it back through getFileStreamPath and also pass it as the SAVE filename.
     */
    private static final String FILE = "Audio439964_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered, each written as the last segment of the action
     * plus ":" and the STATUS extra when there is one.
     */
    private final List<String> seen = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        IntentFilter filter = new IntentFilter();
        // Both managers' prefixes go into one filter, so a single receiver records broadcasts from
        // either screen; each action has the form prefix + "broadcast." + name.
        for (String prefix : new String[] {Audio439964_PlaylistManager.getActionPrefix(), Audio439965_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent filter rejects an intent that carries any category the filter lacks, so
        // broadcasts sent with the default category need it here to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS");
                String action = intent.getAction();
                // For example, prefix + "broadcast.ERROR" with STATUS "CANCELLED_LOADING" becomes
                // "ERROR:CANCELLED_LOADING", and "...broadcast.PLAYLIST_EXPANDED" with no status
                // stays "PLAYLIST_EXPANDED".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ActivityController<Audio439964> open() {
        // setup() takes the activity through create, start and resume; the drain that follows lets
        // the manager jobs started from the screen run and broadcast before the caller asserts
        // anything.
        ActivityController<Audio439964> screen = Robolectric.buildActivity(Audio439964.class).setup();
        host.drain();
        return screen;
    }

    private void close(ActivityController<?> screen) {
        // The screen goes through pause before destroy; the first reopen check relies on the list
        // position saved at that point.
        screen.pause().stop().destroy();
        host.drain();
        seen.clear();
    }

    /**
     * Each row is scrolled into view and the main looper idled so the row is laid out; a row
     * outside the window would have no view holder to read its title from. The loop leaves the
     * list scrolled to the last row.
     */
    private static List<String> titles(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            titles.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void stopStubServer() {
        host.stopServer();
    }

    @Test
    public void staticListShowsEveryTitleInOrder() {
        Audio439965 radio = host.launch(Audio439965.class, null);
        // The static screen shows its resource titles unchanged, and the service plays a
        // four-track list.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio439965_track_titles)), titles(radio));
        assertEquals(4, host.service(AudioService.class).getPlaylist().size());
    }

    /** A window that shows between one and two rows, so the list position can be seen. */
    @Test
    @Config(qualifiers = "h350dp")
    public void firstStartExpandsAndSavesReopenLoadsUntilStale() throws Exception {
        List<String> expanded = Arrays.asList("Welcome", "Episode One", "Episode Two");
        // First start: no saved file exists, so the load reports NOT_FOUND, the list is expanded
        // from the host's M3U server and then saved.
        ActivityController<Audio439964> screen = open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(expanded, titles(screen.get()));
        assertEquals(PlaylistStatus.SAVED, Audio439964_PlaylistManager.readStatus(app));
        File file = app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // With no saved modes, the file records SEQUENTIAL and OFF.
        assertTrue(json, json.contains("Episode Two") && json.contains("\"shuffleMode\":\"SEQUENTIAL\"") && json.contains("\"repeatMode\":\"OFF\""));
        close(screen);

        // Within 24 hours: loaded from the file; the saved modes win, and the list is back at
        // the last row, where titles() left it when the screen paused
        app.getSharedPreferences("nl.talvetec.apps.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Index 2 is the last of the three rows, where titles() left the list before close paused
        // the screen.
        assertEquals(2, screen.get().getPreferences(0).getInt("listIndex", -1));
        screen = open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // With a window of one to two rows, row 2 can be the first fully visible one only if the
        // saved position was restored.
        assertEquals(2, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(expanded, titles(screen.get()));
        close(screen);

        // Older than the max age: stale, expanded again
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        screen = open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(PlaylistStatus.SAVED, Audio439964_PlaylistManager.readStatus(app));
    }

    @Test
    public void refreshSpinsUntilExpandedOrErrorExpanding() {
        ActivityController<Audio439964> screen = open();
        seen.clear();
        Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
        // Refresh shows a spinner as the item's action view, and it stays expanded until the
        // result broadcast arrives during the drain.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.drain();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        // With the stub server down the M3U request fails; the spinner still collapses, now on
        // ERROR_EXPANDING.
        stopStubServer();
        seen.clear();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.drain();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), seen);
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    /**
     * Starts the work; once the manager is inside it ({@code inside} returns), CANCEL arrives as
     * on a device, while the worker runs (the host cannot deliver it then, so it is done here).
     */
    private void cancelDuring(Intent work, Class<? extends Service> manager, Callable<Closeable> inside) throws Exception {
        Thread canceller = new Thread(() -> {
            // The Closeable returned by inside is closed only after CANCEL has been handed to the
            // manager, which is what releases the blocked worker.
            try (Closeable ignored = inside.call()) {
                // LOAD and EXPAND actions map to CANCEL with the same prefix, e.g. prefix +
                // "action.LOAD" becomes prefix + "action.CANCEL".
                Intent cancel = new Intent(work.getAction().replace("LOAD", "CANCEL").replace("EXPAND", "CANCEL"));
                host.service(manager).onStartCommand(cancel, 0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread cannot keep the test JVM alive if inside never returns.
        canceller.setDaemon(true);
        canceller.start();
        // The drain runs the worker on this thread and returns only when the worker ends, so
        // CANCEL has to come from the canceller thread.
        app.startService(work);
        host.drain();
        canceller.join(5000);
    }

    private void managerErrorsAndCancels(Class<? extends Service> manager, String prefix, Consumer<Playlist> setCurrent) throws Exception {
        String extra = "nl.talvetec.apps.PlaylistManager.extra.";
        seen.clear();
        // An empty filename gives ERROR_LOADING; with no current playlist, SAVE gives
        // ERROR_SAVING. One drain runs both jobs in order.
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(extra + "FILENAME", ""));
        setCurrent.accept(null);
        app.startService(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(extra + "FILENAME", FILE));
        host.drain();
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), seen);

        // The file is a pipe: the load waits in it until the canceller has sent CANCEL
        File pipe = app.getFileStreamPath("pipe.json");
        // Any leftover pipe is deleted first, because mkfifo fails when the path already exists.
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        seen.clear();
        cancelDuring(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(extra + "FILENAME", pipe.getName()),
                manager, () -> new FileOutputStream(pipe));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), seen);

        // The M3U server takes the request and never answers; after CANCEL it closes, so a
        // retried request is refused
        setCurrent.accept(new Playlist.PlaylistBuilder("Audio439964/playlist_865144_266178_439964", "Podcast").build());
        seen.clear();
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse lets the socket bind to AppHost.PORT right after the stub server on that port
            // has stopped.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("localhost", AppHost.PORT));
            cancelDuring(new Intent(prefix + "action.EXPAND", null, app, manager)
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio439964_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio439964_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio439964_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio439964_track_types), manager, () -> {
                    // Accepting the connection and reading the request line shows the manager is
                    // waiting for the M3U reply; CANCEL is sent only after that.
                    Socket request = silent.accept();
                    new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")).readLine();
                    // Closing both sockets after CANCEL means a retried request to the port is
                    // refused rather than left waiting.
                    return () -> {
                        request.close();
                        silent.close();
                    };
                });
        }
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), seen);
    }

    @Test
    public void managersReportErrorsAndCancelsInTheirBroadcasts() throws Exception {
        // The stub server is stopped so its port is free for the silent socket in
        // managerErrorsAndCancels.
        stopStubServer();
        managerErrorsAndCancels(Audio439964_PlaylistManager.class, Audio439964_PlaylistManager.getActionPrefix(),
                Audio439964_PlaylistManager::setCurrentPlaylist);
        managerErrorsAndCancels(Audio439965_PlaylistManager.class, Audio439965_PlaylistManager.getActionPrefix(),
                Audio439965_PlaylistManager::setCurrentPlaylist);
    }
}
