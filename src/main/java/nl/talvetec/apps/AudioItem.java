package nl.talvetec.apps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset file name or a web address), what it is called
 * and what kind of track it is. Parcelable, so a screen can keep it in its instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named after the strings of the track type arrays
     * (asset, url, stream, playlist).
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream. */
        STREAM,
        /** The address of an M3U list that an expansion replaces by its entries. */
        PLAYLIST;

        /**
         * @return true for a live stream
         */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Turns a track type string of the resource arrays into its type.
         *
         * @param name asset, url, stream or playlist
         * @return the type
         */
        static TrackType fromName(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    /**
     * The asset file name (relative to the playlist folder) or the web address.
     */
    public String uri;

    /**
     * The title shown in the list.
     */
    public String title;

    /**
     * The description shown in the track info.
     */
    public String description;

    /**
     * The artist, as far as known.
     */
    public String artist;

    /**
     * The album, as far as known.
     */
    public String album;

    /**
     * The year, as far as known.
     */
    public String year;

    /**
     * The kind of track.
     */
    public TrackType type = TrackType.URL;

    /**
     * Constructor for an item with nothing set.
     */
    public AudioItem() {
    }

    /**
     * Constructor.
     *
     * @param uri         the asset file name or web address
     * @param title       the title
     * @param description the description
     * @param type        the kind of track
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return true when the track is a file in the app's assets
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return true when the uri is an http or https address
     */
    public boolean isWebLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A web link that is not a live stream can be downloaded into the cache.
     *
     * @return true when the track can be downloaded
     */
    public boolean isDownloadable() {
        return isWebLink() && !type.isStream();
    }

    /**
     * Two items match when they have the same uri and the same title.
     *
     * @param other the other item, may be null
     * @return true when they match; false for null
     */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null-safe {@link #matches(AudioItem)}: two nulls are the same too.
     *
     * @param a an item or null
     * @param b an item or null
     * @return true when both are null or a matches b
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * @return an item without uri or title, which matches no track
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /**
     * Makes items from parcels written by {@link #writeToParcel(Parcel, int)}.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
