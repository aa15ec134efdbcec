package nl.talvetec.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist and year) of a track bundled in the app's assets, given as
 * an asset file descriptor, in the background and reports them to a {@link MediaInfoTask.Listener}
 * on the main thread. The descriptor is closed when the tags are read.
 */
class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, Void> {

    /**
     * The listener for the tags.
     */
    private final MediaInfoTask.Listener listener;

    /**
     * The tags read in the background: title, album, artist, year.
     */
    private String[] tags = new String[4];

    AssetInfoTask(MediaInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the tags of the asset's part of the file behind the descriptor.
     */
    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            tags = MediaInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // The asset is no readable media: no tags
            e.printStackTrace();
        }
        finally {
            MediaInfoTask.release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
