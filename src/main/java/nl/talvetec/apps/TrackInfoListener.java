package nl.talvetec.apps;

/**
 * Receives the tags read for a track; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
