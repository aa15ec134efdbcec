package nl.talvetec.apps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist and year) of a remote or file track in the background and
 * reports them to its listener on the main thread.
 */
class MediaInfoTask extends BaseInfoTask<String, Void> {

    /**
     * Receives the tags of a track. A tag the track does not have, or every tag of a track that
     * cannot be read, is null.
     */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * The listener for the tags.
     */
    private final Listener listener;

    /**
     * The tags read in the background: title, album, artist, year.
     */
    private String[] tags = new String[4];

    MediaInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the tags of the track at the given uri (an http(s) link, a file: uri or a file path).
     */
    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            tags = readTags(retriever);
        }
        catch (RuntimeException e) {
            // The track cannot be opened or is no media: no tags
            e.printStackTrace();
        }
        finally {
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * Returns the title, album, artist and year tags of the retriever's data source, in that
     * order.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Releases the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
