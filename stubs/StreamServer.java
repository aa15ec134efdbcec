package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast-style internet radio server and a plain web server, for development and
 * tests (no such server is available here). It listens on localhost only and serves:
 * <ul>
 * <li>{@code /live}: an endless live stream, the PCM of {@code media/live.wav} looped forever as
 * {@code audio/wav} at the clip's own byte rate, until the client disconnects. Each open
 * connection counts as a listener.</li>
 * <li>{@code /7.html}: the SHOUTcast status line
 * {@code <html><body>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}
 * from the real listener state; bitrate (kbit/s) and song title (the INAM tag) come from
 * {@code media/live.wav}.</li>
 * <li>any other path: the file of that name under the root folder (e.g. {@code /media/episode1.wav},
 * {@code /lists/episodes.m3u}), or 404.</li>
 * </ul>
 * By hand, from the project root: {@code java stubs/StreamServer.java [port]} serves {@code stubs/}
 * on the given port (default 8765) until killed.
 */
public final class StreamServer {

    /**
     * The port used when none is given on the command line.
     */
    static final int DEFAULT_PORT = 8765;

    /**
     * The number of listeners the live stream accepts at the same time.
     */
    static final int MAX_LISTENERS = 32;

    /**
     * Milliseconds of audio sent at a time on the live stream.
     */
    private static final int SLICE_MILLIS = 100;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private final Wav live;

    /**
     * Open live connections per client address.
     */
    private final Map<String, Integer> connected = new HashMap<>();
    private int current;
    private int peak;

    private StreamServer(HttpServer server, File root, Wav live) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool();
        this.root = root;
        this.live = live;
    }

    /**
     * Starts a server on the given localhost port that serves the files under root
     * ({@code stubs/}) and streams {@code root/media/live.wav}.
     */
    public static StreamServer start(int port, File root) throws IOException {
        Wav live = Wav.read(new File(root, "media/live.wav"));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final StreamServer streamServer = new StreamServer(http, root.getCanonicalFile(), live);
        http.createContext("/", exchange -> {
            try {
                streamServer.handle(exchange);
            }
            finally {
                exchange.close();
            }
        });
        http.setExecutor(streamServer.executor);
        http.start();
        return streamServer;
    }

    /**
     * Closes the port and every open connection, live streams included.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Returns the number of listeners connected to {@code /live} now.
     */
    public synchronized int listeners() {
        return current;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/live".equals(path)) {
            stream(exchange);
        }
        else if ("/7.html".equals(path)) {
            send(exchange, 200, "text/html; charset=UTF-8",
                    "<html><body>" + statusLine() + "</body></html>");
        }
        else {
            serveFile(exchange, path);
        }
    }

    /**
     * Returns {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
     * The status is 1: the live source is always on the air while the server runs.
     */
    private synchronized String statusLine() {
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + connected.size() + ","
                + live.byteRate * 8 / 1000 + "," + live.title;
    }

    /**
     * Counts a new listener from the address; false when the server is full.
     */
    private synchronized boolean join(String address) {
        if (current >= MAX_LISTENERS) {
            return false;
        }
        Integer count = connected.get(address);
        connected.put(address, count == null ? 1 : count + 1);
        current++;
        peak = Math.max(peak, current);
        return true;
    }

    private synchronized void leave(String address) {
        int count = connected.get(address);
        if (count == 1) {
            connected.remove(address);
        }
        else {
            connected.put(address, count - 1);
        }
        current--;
    }

    /**
     * Sends the live stream: a WAV header without an end, then the clip's PCM over and over, one
     * slice every {@link #SLICE_MILLIS} ms, until the client goes away or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            send(exchange, 503, "text/plain; charset=UTF-8", "Server full");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(live.streamHeader());
            out.flush();
            int slice = Math.max(live.blockAlign,
                    live.byteRate * SLICE_MILLIS / 1000 / live.blockAlign * live.blockAlign);
            int position = 0;
            while (true) {
                int left = slice;
                while (left > 0) {
                    int count = Math.min(left, live.pcm.length - position);
                    out.write(live.pcm, position, count);
                    position = (position + count) % live.pcm.length;
                    left -= count;
                }
                out.flush();
                Thread.sleep(SLICE_MILLIS);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener disconnected or the server stopped
        }
        finally {
            leave(address);
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The parts of a RIFF WAVE file the server needs: the format chunk, the PCM and the INAM tag.
     */
    private static final class Wav {
        byte[] format;
        byte[] pcm;
        int byteRate;
        int blockAlign;
        String title = "";

        static Wav read(File file) throws IOException {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.limit() < 12 || !"RIFF".equals(id(bytes, 0)) || !"WAVE".equals(id(bytes, 8))) {
                throw new IOException("Not a WAV file: " + file);
            }
            Wav wav = new Wav();
            for (int chunk = 12; chunk + 8 <= bytes.limit(); chunk += 8 + even(bytes.getInt(chunk + 4))) {
                String id = id(bytes, chunk);
                int size = bytes.getInt(chunk + 4);
                if ("fmt ".equals(id)) {
                    wav.format = slice(bytes, chunk + 8, size);
                    wav.byteRate = bytes.getInt(chunk + 16);
                    wav.blockAlign = bytes.getShort(chunk + 20);
                }
                else if ("data".equals(id)) {
                    wav.pcm = slice(bytes, chunk + 8, size);
                }
                else if ("LIST".equals(id) && "INFO".equals(id(bytes, chunk + 8))) {
                    for (int tag = chunk + 12; tag + 8 <= chunk + 8 + size; tag += 8 + even(bytes.getInt(tag + 4))) {
                        if ("INAM".equals(id(bytes, tag))) {
                            String text = new String(slice(bytes, tag + 8, bytes.getInt(tag + 4)), StandardCharsets.UTF_8);
                            wav.title = text.replace("\0", "").trim();
                        }
                    }
                }
            }
            if (wav.format == null || wav.pcm == null || wav.pcm.length == 0) {
                throw new IOException("No PCM in " + file);
            }
            return wav;
        }

        /**
         * A header for an endless stream: RIFF and data sizes at their largest.
         */
        byte[] streamHeader() {
            ByteBuffer header = ByteBuffer.allocate(28 + format.length).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
            header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(format.length).put(format);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            return header.array();
        }

        private static String id(ByteBuffer bytes, int offset) {
            return new String(slice(bytes, offset, 4), StandardCharsets.US_ASCII);
        }

        private static byte[] slice(ByteBuffer bytes, int offset, int length) {
            byte[] part = new byte[length];
            ((ByteBuffer) bytes.duplicate().position(offset)).get(part);
            return part;
        }

        private static int even(int size) {
            return size + (size & 1);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, new File("stubs"));
        System.out.println("Serving stubs/ on http://localhost:" + port + "/ (live stream at /live, "
                + "status at /7.html); stop with Ctrl-C");
    }
}
