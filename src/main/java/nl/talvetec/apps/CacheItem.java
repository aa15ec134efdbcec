package nl.talvetec.apps;

/**
 * The cache's record of one track: whether its download is complete, its current state, the path of
 * the cached file and the playback progress.
 */
public class CacheItem {

    /**
     * The states a cached track can be in: download states, and the play states the screens mark
     * on the rows.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when the file has been completely downloaded.
     */
    public boolean complete;

    /**
     * The current state of the item.
     */
    public CacheState state = CacheState.NONE;

    /**
     * The path of the cached file, or an empty string when none has been assigned.
     */
    public String path = "";

    /**
     * The playback progress of the item.
     */
    public int progress;

    /**
     * Returns a new item with nothing cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a copy of this item.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.state = state;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
