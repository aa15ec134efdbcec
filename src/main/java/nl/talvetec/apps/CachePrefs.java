package nl.talvetec.apps;

/**
 * The cache settings: whether downloading into the cache is enabled, whether completed files are
 * kept, and whether queued downloads are resumed. All are on unless changed.
 */
final class CachePrefs {

    /**
     * True when downloads into the cache are allowed.
     */
    static boolean enabled = true;

    /**
     * True when completed files are kept; when false a file is deleted once its item is marked
     * incomplete.
     */
    static boolean keepFiles = true;

    /**
     * True when downloads left queued are started again.
     */
    static boolean resumeQueued = true;

    private CachePrefs() {
    }

    /**
     * Returns true when downloads into the cache are allowed.
     */
    static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true when completed files are kept.
     */
    static boolean keepFiles() {
        return keepFiles;
    }

    /**
     * Returns true when queued downloads are resumed.
     */
    static boolean resumeQueued() {
        return resumeQueued;
    }
}
