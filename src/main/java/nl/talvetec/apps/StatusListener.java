package nl.talvetec.apps;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
