package nl.talvetec.apps;

/**
 * The figures a SHOUTcast-style stream server reports on its status page {@code /7.html}: the
 * line {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * inside the page's html and body tags. {@link #empty()} stands for "no figures"; the screens
 * recognise it by identity.
 */
final class StreamMetadata {

    /**
     * The one instance that stands for no figures.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /**
     * The number of fields of a status line.
     */
    private static final int FIELDS = 7;

    /**
     * Listeners connected now.
     */
    int currentListeners;

    /**
     * Non-zero when the server has a source and is streaming.
     */
    int status;

    /**
     * The highest number of listeners connected at the same time.
     */
    int peakListeners;

    /**
     * The number of listeners the server accepts.
     */
    int maxListeners;

    /**
     * The number of different listeners connected now.
     */
    int uniqueListeners;

    /**
     * The stream's bitrate in kbit/s.
     */
    int bitrate;

    /**
     * The title of the song playing now; empty when the server names none.
     */
    private String songTitle = "";

    /**
     * Returns the shared instance that stands for no figures.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the text of a status page. The html and body tags are dropped; what is left must be
     * six whole numbers and the song title, separated by commas. The song title is the rest of the
     * line, so it may contain commas itself.
     *
     * @return the figures, or null when the text is no status line
     */
    static StreamMetadata parse(String page) {
        String line = page.replaceAll("(?i)</?(html|body)[^>]*>", "").trim();
        String[] fields = line.split(",", FIELDS);
        if (fields.length < FIELDS) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
