/*
 * Runs the info tasks directly, with their background work done inline, and records what each
 * listener receives. CacheTrackInfoTask is pointed at a local HttpServer whose status code and
 * body each test sets, or at a StreamServer with a real listener connected. The tests then check
 * the parsed StreamMetadata, or the error code reported before the empty metadata. MediaInfoTask
 * and AssetInfoTask read tags that were registered with ShadowMediaMetadataRetriever under the
 * same data source the task opens.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

/**
 * The track info tasks: tags of remote and asset tracks, and the stream server's 7.html lookup
 * with its error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What the listener was told, in order. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Set only by the listeners, and read after the main looper is idled.
     */
    private StreamMetadata metadata;
    private String[] tags;

    /** Serves {@link #pageCode} and {@link #pageBody} at every path. */
    private HttpServer pageServer;
    /**
     * Volatile because the server's threads read these while the test thread writes them.
     */
    private volatile int pageCode;
    private volatile String pageBody;
    private StreamServer streamServer;

    @Before
    public void runTasksInline() {
        // Each background step runs on the calling thread inside execute. Only the main looper
        // then has to be idled to deliver the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() {
        if (pageServer != null) {
            pageServer.stop(0);
        }
        if (streamServer != null) {
            streamServer.stop();
        }
    }

    /**
     * Returns the task so a test can cancel it before its result is delivered.
     */
    private CacheTrackInfoTask lookUp(String url) {
        CacheTrackInfoTask task = new CacheTrackInfoTask(new CacheTrackInfoTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata found) {
                calls.add("metadata");
                metadata = found;
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        });
        task.execute(url);
        return task;
    }

    private void lookUpAndWait(String url) {
        // Cleared first, so each lookup in a loop is checked on its own calls.
        calls.clear();
        lookUp(url);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the page server and returns a stream URL on it. */
    private String streamOnPageServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        pageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same answer, so whichever page the task asks for gets the body the
        // test set.
        pageServer.createContext("/", exchange -> {
            byte[] body = pageBody.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(pageCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pageServer.start();
        return "http://localhost:" + pageServer.getAddress().getPort() + "/stream";
    }

    private static int freePort() throws IOException {
        // Binds port 0 to learn a free port, then closes the socket so nothing is listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Stores the tags in the order the listener passes them: title, album, artist, year.
     */
    private final MediaInfoTask.Listener tagListener = (title, album, artist, year) ->
            tags = new String[] {title, album, artist, year};

    @Test
    public void statusLineIsParsedWithCommasInTheSongTitle() throws IOException {
        String url = streamOnPageServer();
        pageCode = 200;
        // The first six fields map to current 3, status 1, peak 5, max 32, unique 2 and bitrate
        // 128. The rest, "Artist, Song, Live", stays whole as the title, commas and all.
        pageBody = "<html><body>3,1,5,32,2,128,Artist, Song, Live</body></html>";

        lookUpAndWait(url);

        assertEquals(Arrays.asList("metadata"), calls);
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist, Song, Live", metadata.getSongTitle());
    }

    @Test
    public void brokenStatusPagesReportBadPageThenEmpty() throws IOException {
        String url = streamOnPageServer();
        pageCode = 200;
        for (String page : new String[] {
                "<html><body>3,1,5,32,2,128</body></html>",        // no song title field
                "<html><body>3,1,five,32,2,128,Song</body></html>", // a figure that is no number
                "<html><body><h1>Welcome</h1></body></html>",       // an ordinary web page
                ""}) {
            pageBody = page;

            lookUpAndWait(url);

            // Each broken page gives error -3 first, then the metadata call. The page text serves
            // as the assertion message, so a failure names its case.
            assertEquals(page, Arrays.asList("error " + url + " -3", "metadata"), calls);
            // assertSame: the fallback is the single StreamMetadata.empty() instance, not a copy.
            assertSame(page, StreamMetadata.empty(), metadata);
        }
    }

    @Test
    public void unreachableServerAndHttpErrorReportTheirCodesThenEmpty() throws IOException {
        // Nothing listens on this port, so the lookup reports -1.
        String down = "http://localhost:" + freePort() + "/live";
        lookUpAndWait(down);
        assertEquals(Arrays.asList("error " + down + " -1", "metadata"), calls);
        assertSame(StreamMetadata.empty(), metadata);

        // An HTTP error is reported with its own code, which the screens do not remember
        String url = streamOnPageServer();
        pageCode = 404;
        pageBody = "<html><body>3,1,5,32,2,128,Song</body></html>";
        lookUpAndWait(url);
        assertEquals(2, calls.size());
        String[] error = calls.get(0).split(" ");
        assertEquals("error " + url, error[0] + " " + error[1]);
        int code = Integer.parseInt(error[2]);
        // Only the sign is fixed: the 404 must map to a negative code other than -1 and -3.
        assertTrue(code < 0 && code != -1 && code != -3);
        assertSame(StreamMetadata.empty(), metadata);
    }

    @Test
    public void cancelledLookupReportsNothing() throws IOException {
        String url = streamOnPageServer();
        pageCode = 200;
        pageBody = "<html><body>3,1,5,32,2,128,Song</body></html>";

        // With the inline executor, the background work has already run. Cancelling before the
        // looper is idled sends the posted result to onCancelled, so neither listener method is
        // called.
        lookUp(url).cancel(true);
        ShadowLooper.idleMainLooper();

        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void liveListenerIsCountedOnTheStubStatusPage() throws IOException {
        int port = freePort();
        // A real StreamServer on a free port, so this test never meets the fixed port.
        streamServer = StreamServer.start(port, new File("stubs"));
        HttpURLConnection listener =
                (HttpURLConnection) new URL("http://localhost:" + port + "/live").openConnection();
        try (InputStream audio = listener.getInputStream()) {
            assertEquals("audio/wav", listener.getContentType());
            // Reading the first 44 bytes makes sure the stream is open and this connection is
            // counted as a listener.
            assertNotEquals(-1, audio.read(new byte[44]));

            // Looked up while the connection is still open, so the status line counts it.
            lookUpAndWait("http://localhost:" + port + "/live");
        }
        finally {
            listener.disconnect();
        }

        assertEquals(Arrays.asList("metadata"), calls);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(1, metadata.peakListeners);
        assertEquals(1, metadata.uniqueListeners);
        // The bitrate is the clip's byte rate times 8 over 1000, so 64 means 8000 bytes per
        // second.
        assertEquals(64, metadata.bitrate);
        // The title comes from the live clip's INAM tag.
        assertEquals("Live", metadata.getSongTitle());
    }

    @Test
    public void mediaTaskReportsTagsOfARemoteTrackOrNullsWhenUnreadable() {
        String track = "http://localhost:8765/media/interview.wav";
        // Keyed by the URL string, so the task's retriever finds these entries for the same URL.
        DataSource source = DataSource.toDataSource(track);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Interview");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Archive");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Talvetec");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        new MediaInfoTask(tagListener).execute(track);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {"The Interview", "Archive", "Radio Talvetec", "2019"}, tags);

        String broken = "http://localhost:8765/media/missing.wav";
        // The retriever throws for this source, and the task then reports four nulls.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("no media"));
        new MediaInfoTask(tagListener).execute(broken);
        ShadowLooper.idleMainLooper();
        // new String[4] holds four nulls, so the task reported every tag as null.
        assertArrayEquals(new String[4], tags);
    }

    @Test
    public void assetTaskReportsTagsOfTheAssetsPartOfTheFile() throws IOException {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio439965/playlist_865144_266178_439965/morning.wav");
        // The source covers only the asset's own part of the file: its descriptor, start offset
        // and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Talvetec");

        new AssetInfoTask(tagListener).execute(asset);
        ShadowLooper.idleMainLooper();

        // Album and year were never registered, so they come back null.
        assertArrayEquals(new String[] {"Morning", null, "Talvetec", null}, tags);
    }
}
