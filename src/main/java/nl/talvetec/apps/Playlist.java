package nl.talvetec.apps;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current row, a play order (row order, or a shuffled order) and the
 * repeat mode that next and previous follow. A {@link PlaylistBuilder} makes one from the resource
 * arrays, expanding M3U entries over HTTP; a {@link PlaylistFile} keeps one as JSON in the app's
 * files.
 */
public class Playlist {

    /**
     * What happens at the end of a track and at the ends of the list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The play order: row order or a shuffled order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * How the playlist came about.
     */
    public enum PlaylistType { AUTOMATIC }

    /**
     * Why the player moves on: the user asked for it, or the track ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The seed that {@link #prepareComparison()} gives the shuffle random source.
     */
    private static final long COMPARISON_SEED = 865144L;

    /**
     * The random source of every shuffle; shared, so that prepareComparison can reset it.
     */
    private static volatile Random shuffleRandom = new Random();

    public String id;
    public String title;
    public String description;
    public String info;
    public String creator;
    public String image;

    /**
     * The assets folder of the playlist's asset tracks.
     */
    public String folder;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * The player's state for this playlist, as the screens show it in the rows.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The items in row order.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * The current row, -1 when there is none.
     */
    private int currentIndex = -1;

    /**
     * The rows in shuffled play order; null until {@link #shuffle()} makes one.
     */
    private int[] shuffleOrder;

    /**
     * Playlists are made by {@link PlaylistBuilder} and {@link PlaylistFile}.
     */
    Playlist() {
    }

    /**
     * Tells whether the track arrays hold a playlist entry, which an expansion replaces by the
     * entries of its M3U list.
     *
     * @param context     for the resources
     * @param typesResId  the track types array
     * @param filesResId  the track files array
     * @return true when a playlist entry with a file is present
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the shared shuffle random source to a fixed seed, so that equal lists shuffled after
     * this come out in the same order.
     */
    public static void prepareComparison() {
        shuffleRandom = new Random(COMPARISON_SEED);
    }

    /**
     * @param other a playlist or null
     * @return true when other has the same id
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @param other any object
     * @return true when other is a playlist with the same id and the same item uris in the same
     * order
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            String uri = getUri(i);
            if (uri == null ? playlist.getUri(i) != null : !uri.equals(playlist.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param other a playlist or null
     * @return true when other plays its rows in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    public int size() {
        return items.size();
    }

    /**
     * @param index a row
     * @return the item, or null when the row is not valid
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @param index a row
     * @return the item's uri, or null when the row is not valid
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the current row; 0 for a new list with items, -1 for an empty one
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * @return the item on the current row, or null
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @param item an item
     * @return the first row whose item matches it (same uri and title), or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param uri a uri
     * @return the first row with that uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current row on in play order.
     * <ul>
     * <li>MANUAL: to the next row; at the end it wraps to the first only with ALL_TRACKS.</li>
     * <li>TRACK_ENDED: ONE_TRACK stays on the row, to replay it; ALL_TRACKS wraps at the end;
     * OFF stops at the end.</li>
     * </ul>
     *
     * @param reason why the player moves on
     * @return true when there is a row to play; false when the row stays because the end is
     * reached
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves the current row back in play order; at the start it wraps to the last row only with
     * ALL_TRACKS.
     *
     * @return true when the row moved
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /**
     * Makes a new shuffled play order: the current row first, the other rows in random order.
     */
    public void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rows.add(i);
            }
        }
        Collections.shuffle(rows, shuffleRandom);
        if (isValidIndex(currentIndex)) {
            rows.add(0, currentIndex);
        }
        int[] order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
        shuffleOrder = order;
    }

    /**
     * The rows in play order: row order when SEQUENTIAL, the shuffled order when SHUFFLE (made now
     * when the mode was set without a shuffle).
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int row) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. With a Context and a path the playlist's id, title and folder are the
     * path, and fromResources adds the array entries as they are. With an id and a title (an
     * expansion) the folder is the id, and addTracks fetches each playlist entry's M3U list and
     * adds its entries instead. An expansion can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * The steps of an expansion.
         */
        private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Id, title and folder of a playlist built with a Context.
         */
        public String path;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String info;
        public String creator;
        public String image;

        /**
         * The id and title given by the expansion constructor; null for a build from a path.
         */
        private String id;
        private String title;

        private final List<AudioItem> items = new ArrayList<>();

        private volatile BuildState state = BuildState.PENDING;

        /**
         * The connection of the M3U list being read, so that cancel can close it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Constructor for a playlist named by {@link #path}, made from the resource arrays.
         *
         * @param context the context the playlist is built in
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Constructor for an expansion of the playlist with this id and title.
         *
         * @param id    the playlist id, also its folder
         * @param title the playlist title
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the entries of the track arrays as items, playlist entries included; reads no
         * network.
         *
         * @return this builder
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, putting the entries of each playlist entry's M3U list (fetched over
         * HTTP) in its place as url items. A list that cannot be read fails the build; a cancel
         * stops it.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveState(BuildState.PENDING, BuildState.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        addListEntries(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                moveState(BuildState.RUNNING, BuildState.DONE);
            } catch (IOException e) {
                // After a cancel the closed connection throws too; the state stays CANCELLED.
                if (moveState(BuildState.RUNNING, BuildState.FAILED)) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                // The JDK's connection, disconnected by cancel while it sends the request, throws
                // a NullPointerException instead
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        /**
         * Reads an M3U list and adds its entries as url items: titled by their #EXTINF line, else
         * by their file name; relative entries resolve against the list's address.
         */
        private void addListEntries(String address) throws IOException {
            URL listUrl = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) listUrl.openConnection();
            connection = conn;
            try {
                if (state != BuildState.RUNNING) {
                    // Cancelled before the connection could be closed by cancel
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        URL entryUrl = new URL(listUrl, line);
                        String entryName = entryTitle != null && entryTitle.length() > 0 ? entryTitle : fileName(entryUrl);
                        items.add(new AudioItem(entryUrl.toString(), entryName, null, AudioItem.TrackType.URL));
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        private static String fileName(URL url) {
            String path = url.getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        }

        private synchronized boolean moveState(BuildState from, BuildState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * @return the playlist, or null when an expansion failed or was cancelled
         */
        public Playlist build() {
            if (state == BuildState.FAILED || state == BuildState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            if (id != null) {
                playlist.id = id;
                playlist.title = title;
                playlist.folder = id;
            } else {
                playlist.id = path;
                playlist.title = path;
                playlist.folder = path;
            }
            playlist.description = description;
            playlist.info = info;
            playlist.creator = creator;
            playlist.image = image;
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Stops the expansion; may be called from another thread. An M3U list being read is closed
         * at once.
         */
        public void cancel() {
            HttpURLConnection conn;
            synchronized (this) {
                state = BuildState.CANCELLED;
                conn = connection;
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * @return true before addTracks runs
         */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        /**
         * @return true while addTracks runs
         */
        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir. open reads a file and read turns it into a
     * playlist; save writes the playlist given to the constructor. The state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistFile {

        /**
         * The steps of an open or a save.
         */
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;

        /**
         * The modification time of the opened file, in milliseconds since the epoch.
         */
        public long lastModified;

        /**
         * The playlist to save.
         */
        private Playlist playlist;

        /**
         * The text of the opened file.
         */
        private String text;

        /**
         * Constructor for opening a file.
         */
        public PlaylistFile() {
        }

        /**
         * Constructor for saving a playlist.
         *
         * @param playlist the playlist to save
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its modification time.
         *
         * @param context  for the files dir
         * @param filename the file name
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException                   when it cannot be read
         */
        public void open(Context context, String filename) throws IOException {
            moveState(PlaylistFileState.PENDING, PlaylistFileState.RUNNING);
            File file = context.getFileStreamPath(filename);
            try {
                text = Streams.readText(new FileInputStream(file));
                lastModified = file.lastModified();
                moveState(PlaylistFileState.RUNNING, PlaylistFileState.DONE);
            } catch (IOException e) {
                moveState(PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
                throw e;
            }
        }

        /**
         * Turns the opened file into a playlist.
         *
         * @param context the context the playlist is used in
         * @return the playlist
         * @throws IOException when the file is no valid playlist JSON
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = optString(json, "id");
                result.title = optString(json, "title");
                result.description = optString(json, "description");
                result.info = optString(json, "info");
                result.creator = optString(json, "creator");
                result.image = optString(json, "image");
                result.folder = optString(json, "folder");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"),
                            optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    result.items.add(item);
                }
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist as JSON.
         *
         * @param context  for the files dir
         * @param filename the file name
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            moveState(PlaylistFileState.PENDING, PlaylistFileState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("info", playlist.info);
                json.put("creator", playlist.creator);
                json.put("image", playlist.image);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveState(PlaylistFileState.RUNNING, PlaylistFileState.DONE);
            } catch (JSONException e) {
                moveState(PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                moveState(PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
                throw e;
            }
        }

        /**
         * A missing or JSON null value reads as null.
         */
        private static String optString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        private synchronized void moveState(PlaylistFileState from, PlaylistFileState to) {
            if (state == from) {
                state = to;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }
    }
}
