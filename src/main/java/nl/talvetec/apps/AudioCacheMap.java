package nl.talvetec.apps;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records by track URI. It tells its status listener of every state or progress
 * change, deletes a file that is no longer complete when files are not kept, and is read from and
 * written to a cache file as JSON (one object per URI). Its methods may be called from worker
 * threads.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of an item.
     */
    public interface DeleteListener {
        /**
         * Called with the item's URI, the path of the file and whether it was deleted.
         */
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of each change of an item's state.
     */
    public StatusListener statusListener;

    /**
     * Told of each file deleted by the map.
     */
    public DeleteListener deleteListener;

    /**
     * The items by URI.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Constructor.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the URI, creating it when missing. Called with the lock held.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Returns true if the item's file has been completely downloaded.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.complete;
    }

    /**
     * Returns a copy of the item for the URI, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Returns true if the map has an item for the URI.
     */
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns the state of the item, NONE when there is no item.
     */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state of the item, creating it when missing, and tells the status listener when the
     * state changed.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = (item.state != state);
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Returns the path of the item's file, or an empty string when there is none.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    /**
     * Sets the path of the item's file, creating the item when missing.
     */
    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * Returns the path in the cache directory for the URI: a hash of the whole URI, which keeps the
     * name unique, followed by the last part of the URI's path.
     */
    public String buildPath(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = uri.indexOf('#');
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        String name = uri.substring(uri.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + File.separator + hash(uri) + (name.length() > 0 ? "_" + name : "");
    }

    /**
     * Returns the hex SHA-1 digest of the text.
     */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return String.format("%08x", text.hashCode());
        }
    }

    /**
     * Returns the directory of the cached files on external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/nl.talvetec.apps/cache/audio";
    }

    /**
     * Sets the complete flag of the item, creating it when missing. When a complete item is marked
     * incomplete and files are not kept, its file is deleted and the delete listener is told.
     */
    public void setComplete(String uri, boolean complete) {
        String path = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.complete && !complete && !CachePrefs.keepFiles()) {
                path = item.path;
            }
            item.complete = complete;
        }
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(uri, path, deleted);
                }
            }
        }
    }

    /**
     * Sets the playback progress of the item, creating it when missing. A changed progress is told
     * to the status listener with the item's state, so the change is saved like a state change.
     */
    public void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Copies the items of the other map into this one; they replace the items with the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Reads a map from a cache file. Throws an IOException when the file cannot be read or is not a
     * cache file.
     */
    static AudioCacheMap read(File file) throws IOException {
        String text = Streams.readText(new FileInputStream(file));
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.complete = entry.getBoolean("complete");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.path = entry.getString("file");
                item.progress = entry.getInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Not a cache file: " + file.getName(), ex);
        }
        return map;
    }

    /**
     * Writes the map to a cache file. The text goes to a temporary file first that then replaces the
     * file, so a failed write leaves the old file as it was.
     */
    void write(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("complete", item.complete);
                    value.put("state", item.state.name());
                    value.put("file", item.path);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            text = json.toString();
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getName());
        }
    }
}
