package nl.talvetec.apps;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
