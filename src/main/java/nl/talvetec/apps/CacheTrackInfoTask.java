package nl.talvetec.apps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the figures of a live stream in the background: it reads the status page
 * {@code /7.html} of the SHOUTcast-style server that serves the stream and reports the parsed
 * {@link StreamMetadata} to its listener on the main thread. A failed lookup reports the error
 * and then {@link StreamMetadata#empty()}, so the screen still shows the item. A cancelled task
 * reports nothing.
 */
class CacheTrackInfoTask extends BaseInfoTask<String, StreamMetadata> {

    /**
     * Error code: the server could not be reached or its page not be read.
     */
    static final int ERROR_UNREACHABLE = -1;

    /**
     * Error code: the server answered with an HTTP error status.
     */
    static final int ERROR_HTTP_STATUS = -2;

    /**
     * Error code: the page is no status line.
     */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Milliseconds to wait for the server to connect and to send.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Receives the result of a lookup.
     */
    interface Listener {
        /**
         * The stream's figures; {@link StreamMetadata#empty()} after an error.
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * The lookup for the stream URL failed with the given (negative) code.
         */
        void onError(String url, int code);
    }

    /**
     * The listener for the result.
     */
    private final Listener listener;

    /**
     * The stream URL being looked up.
     */
    private String url;

    /**
     * The error code of a failed lookup; 0 when it succeeded.
     */
    private int errorCode;

    CacheTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads and parses the status page of the server of the given stream URL.
     *
     * @return the figures, or null when the lookup failed
     */
    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast servers send the status page only to browsers; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamMetadata metadata = StreamMetadata.parse(Streams.readText(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return metadata;
        }
        catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        }
        else {
            listener.onError(url, errorCode);
            listener.onMetadata(StreamMetadata.empty());
        }
    }
}
