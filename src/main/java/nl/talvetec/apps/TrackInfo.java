package nl.talvetec.apps;

/**
 * The tags of a track that the track info dialog shows besides its title: artist, album and
 * year. A missing tag is null or empty.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
