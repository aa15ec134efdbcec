package nl.talvetec.apps;

/**
 * Marks a component that keeps work queued for later, such as the downloads of the cache service.
 */
public interface PendingWork {
}
