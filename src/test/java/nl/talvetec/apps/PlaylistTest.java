/*
 * Unit tests of the Playlist model, its builder and its JSON file, run under Robolectric for a
 * Context and the app's resource arrays. Advancing and shuffling use asset-only lists from
 * assets(), which need no network. M3U expansion and cancellation go through a throwaway
 * HttpServer that serve() starts on a free localhost port; it is kept in server so the handlers
 * can build URLs from its port and so the @After method can stop it.
 */
package nl.talvetec.apps;

import android.content.Context;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static nl.talvetec.apps.Playlist.AdvanceReason.MANUAL;
import static nl.talvetec.apps.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.*;

/**
 * Tests of the playlist model: advancing, shuffling, comparing, the JSON file and M3U expansion
 * over a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Set by serve(); left null by tests that start no server, or nulled by a test that has
     * already stopped it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A list of asset tracks track0.wav ... built by the builder, with no network. */
    private static Playlist assets(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // The repeat mode is set on the builder before addTracks; the descriptions array holds
        // only nulls.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio/list", "List");
        b.repeatMode = repeatMode;
        return b.addTracks(files, titles, new String[size], types).build();
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port; the base URL is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    public void nextFollowsRepeatModeAndReason() {
        // An empty list has no current row (-1), and next reports that it cannot advance.
        assertEquals(-1, assets(0, Playlist.RepeatMode.ALL_TRACKS).getCurrentIndex());
        assertFalse(assets(0, Playlist.RepeatMode.ALL_TRACKS).next(MANUAL));

        // With OFF, both MANUAL and TRACK_ENDED stop at the last row: from 0 two steps reach 2,
        // and a third returns false and stays on 2.
        Playlist p = assets(3, Playlist.RepeatMode.OFF);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertTrue(p.next(TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(MANUAL));
        assertFalse(p.next(TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        // With ONE_TRACK, a track ending replays row 1, while MANUAL moves to row 2 and then stops
        // at the end without wrapping.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.next(TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // With ALL_TRACKS, both reasons wrap from row 2 to row 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertTrue(p.next(TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWithAllTracks() {
        // previous steps back from 2 to 1 in any mode, but from row 0 only ALL_TRACKS wraps to row
        // 2; ONE_TRACK returns false and stays.
        Playlist p = assets(3, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryRowOnceFromTheCurrentRow() {
        // Shuffling 20 rows from row 7 visits all 20 exactly once, even with OFF; previous then
        // goes back to the second-to-last row played.
        Playlist p = assets(20, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        while (p.next(MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        // Row order from row 7 would end after 13 rows
        assertEquals(20, played.size());
        assertEquals(20, new HashSet<>(played).size());
        assertTrue(p.previous());
        assertEquals(played.get(18), Integer.valueOf(p.getCurrentIndex()));

        // Back in SEQUENTIAL mode, next follows row order again: 3 goes to 4.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        assertTrue(p.next(MANUAL));
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void prepareComparisonMakesEqualListsShuffleAlike() {
        Playlist a = assets(20, Playlist.RepeatMode.OFF);
        Playlist b = assets(20, Playlist.RepeatMode.OFF);
        assertTrue(a.hasSameOrder(b));
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Calling prepareComparison before each shuffle makes two equal lists shuffle into the
        // same order; a second shuffle of b without it gives a different order. Twenty rows make
        // an equal order by chance unlikely.
        Playlist.prepareComparison();
        a.shuffle();
        Playlist.prepareComparison();
        b.shuffle();
        assertTrue(a.hasSameOrder(b));
        b.shuffle();
        assertFalse(a.hasSameOrder(b));
    }

    @Test
    public void isSamePlaylistComparesIdsAndMatchesComparesUrisToo() {
        Playlist a = assets(3, Playlist.RepeatMode.OFF);
        Playlist changed = assets(3, Playlist.RepeatMode.OFF);
        assertTrue(a.matches(changed));
        // Changing one row's uri keeps isSamePlaylist true, since the ids match, but makes matches
        // false, since it also compares uris.
        changed.getItem(1).uri = "other.wav";
        assertTrue(a.isSamePlaylist(changed));
        assertFalse(a.matches(changed));

        Playlist other = assets(3, Playlist.RepeatMode.OFF);
        other.id = "Audio/other";
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.matches(other));
        // matches given just the id string returns false.
        assertFalse(a.matches(a.id));
    }

    @Test
    public void playlistFileRoundTripAndErrors() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = assets(3, Playlist.RepeatMode.ONE_TRACK);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.description = "About";
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Someone";
        new Playlist.PlaylistFile(p).save(context, "test.json");
        File file = context.getFileStreamPath("test.json");
        // A fixed modification time lets the check below compare lastModified exactly.
        assertTrue(file.setLastModified(1500000000000L));

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.open(context, "test.json");
        assertEquals(1500000000000L, in.lastModified);
        Playlist r = in.read(context);
        // The read list matches the saved one, and title, folder, description, both modes, the
        // current index and a row's artist all survive the round trip.
        assertTrue(r.matches(p));
        assertEquals("List", r.title);
        assertEquals("Audio/list", r.folder);
        assertEquals("About", r.description);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, r.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, r.shuffleMode);
        assertEquals(2, r.getCurrentIndex());
        assertTrue(r.getItem(1).matches(p.getItem(1)));
        assertEquals("Someone", r.getItem(1).artist);
        assertTrue(r.getItem(0).isAsset());

        OutputStream out = new FileOutputStream(file);
        // Truncated JSON still opens; the IOException comes from read.
        out.write("{\"id\": broken".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.open(context, "test.json");
        try {
            bad.read(context);
            fail("bad JSON read");
        } catch (IOException expected) {
        }

        try {
            // A missing file fails in open with FileNotFoundException.
            new Playlist.PlaylistFile().open(context, "missing.json");
            fail("missing file opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void resourceArraysGiveExpandabilityAndAPlaylistNamedByPath() {
        Context context = RuntimeEnvironment.getApplication();
        // The Audio439964 arrays count as expandable and the Audio439965 arrays do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio439964_track_types, R.array.Audio439964_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio439965_track_types, R.array.Audio439965_track_files));

        // A builder made from a Context with only path set takes that path as the list's id, title
        // and folder.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(context);
        b.path = "Audio439965/playlist_865144_266178_439965";
        Playlist p = b.fromResources(context, R.array.Audio439965_track_files, R.array.Audio439965_track_titles,
                R.array.Audio439965_track_descriptions, R.array.Audio439965_track_types).build();
        assertEquals(b.path, p.id);
        assertEquals(b.path, p.title);
        assertEquals(b.path, p.folder);
        String[] files = context.getResources().getStringArray(R.array.Audio439965_track_files);
        String[] types = context.getResources().getStringArray(R.array.Audio439965_track_types);
        assertEquals(files.length, p.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], p.getUri(i));
            // Each row's type enum name, lower-cased, equals the type string in the resource
            // array.
            assertEquals(types[i], p.getItem(i).type.name().toLowerCase());
        }
    }

    @Test
    public void addTracksPutsTheM3uEntriesInPlaceOfThePlaylistEntry() throws IOException {
        String base = serve(exchange -> {
            // The first entry has an EXTINF title and an absolute URL; the blank line produces no
            // row; the last entry is a relative path with no EXTINF line.
            byte[] body = ("#EXTM3U\n#EXTINF:3,Episode One\nhttp://localhost:" + server.getAddress().getPort()
                    + "/media/one.wav\n\nmedia/two.wav\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio/x", "X");
        // A new builder is pending until addTracks has run.
        assertTrue(b.isPending());
        Playlist p = b.addTracks(new String[] {"welcome.wav", base + "/lists/a.m3u", base + "/live"},
                new String[] {"Welcome", "Episodes", "Live"}, new String[3],
                new String[] {"asset", "playlist", "stream"}).build();
        assertFalse(b.isPending() || b.isRunning());
        assertEquals("Audio/x", p.id);
        assertEquals("Audio/x", p.folder);
        assertEquals("X", p.title);
        // Three entries with the playlist entry replaced by its two M3U rows give four rows:
        // Welcome, Episode One, two.wav, Live.
        assertEquals(4, p.size());
        assertEquals("Episode One", p.getItem(1).title);
        assertEquals(base + "/media/one.wav", p.getUri(1));
        // With no EXTINF line the title is the file name, and the relative path resolves against
        // the M3U URL: /lists/a.m3u plus media/two.wav gives /lists/media/two.wav.
        assertEquals("two.wav", p.getItem(2).title);
        assertEquals(base + "/lists/media/two.wav", p.getUri(2));
        // The row read from the M3U is downloadable; the stream row is not.
        assertTrue(p.getItem(2).isDownloadable());
        assertFalse(p.getItem(3).isDownloadable());
    }

    @Test
    public void unreachableM3uMakesBuildReturnNull() throws IOException {
        // Starting and then stopping the server yields a localhost port with no listener; server
        // is nulled so stopServer does not stop it a second time.
        String base = serve(exchange -> exchange.close());
        server.stop(0);
        server = null;
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio/x", "X");
        b.addTracks(new String[] {base + "/lists/a.m3u"}, new String[] {"Episodes"}, new String[1],
                new String[] {"playlist"});
        // A connection failure leaves the builder uncancelled, yet build still returns null.
        assertFalse(b.isCancelled());
        assertNull(b.build());
    }

    @Test
    public void cancelFromAnotherThreadStopsTheExpansion() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String base = serve(exchange -> {
            // A length of 0 sends a chunked reply that stays open; the flush delivers the headers
            // and first line, then the handler blocks until release.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("#EXTM3U\n".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio/x", "X");
        Thread expansion = new Thread(() -> b.addTracks(new String[] {base + "/lists/a.m3u", "after.wav"},
                new String[] {"Episodes", "After"}, new String[2], new String[] {"playlist", "asset"}));
        expansion.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(b.isRunning());
        // cancel comes from the test thread while the expansion thread is blocked reading the open
        // reply.
        b.cancel();
        expansion.join(5000);
        // Captured before release, so the check only passes if cancel alone ended the read, not
        // the server closing the reply.
        boolean stopped = !expansion.isAlive();
        release.countDown();
        assertTrue("the blocked M3U read went on", stopped);
        assertTrue(b.isCancelled());
        assertNull(b.build());
    }
}
