/*
 * Keeps per-URL download state for cached audio and persists it. Setters create the entry on first
 * use through computeIfAbsent and then notify listener with the stored state, while getters never
 * create entries and fall back to an empty item. load and save both take a CacheDownloadTask so a
 * service can cut them short. File paths are built from the external storage cache folder plus
 * each entry's stored file name.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per episode URL. The main thread, the screens' worker
 * threads and the saver use it at once, so the entries live in a ConcurrentHashMap. An index file
 * in the app's files dir holds an entry count, then per entry its key, file name, keep flag, state
 * name and progress.
 */
public class AudioCacheMap {
    /** Stands for no map until AudioCacheService.onCreate replaces it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Told of every change to an entry, with the entry's state. */
    PlaylistSource.Listener listener;

    /** Kept for AudioCacheService; the map deletes no files itself. */
    DeleteListener deleteListener;

    /**
     * ConcurrentHashMap accepts no null keys or values, so a null URL passed to a setter throws.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    AudioCacheMap() {
    }

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean containsFile(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item: NONE, not kept, no file, progress -1.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is never put into the map, so lookups leave the entries unchanged.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    int getProgress(String key) {
        return getItem(key).progress;
    }

    boolean isCached(String key) {
        return getItem(key).keepFile;
    }

    void setStatus(String key, CacheItem.CacheState status) {
        // Like every setter, this creates the entry when the key is unknown, so setting any field
        // adds the key.
        entry(key).state = status;
        changed(key);
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
        changed(key);
    }

    void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = status;
        changed(key);
    }

    void setKeepFile(String key, boolean keepFile) {
        entry(key).keepFile = keepFile;
        changed(key);
    }

    /**
     * Only the name part of path is kept; the file lives in getCacheDir().
     */
    void setPath(String key, String path) {
        // getName keeps the text after the last separator, e.g. /x/cache/ep.mp3 is stored as
        // ep.mp3.
        entry(key).fileName = new File(path).getName();
        changed(key);
    }

    /**
     * Takes an entry's key or a CacheItem.fileName, as the list screens pass. Gives "" for an
     * entry without a file.
     */
    String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A string that is not a key is taken to be the file name itself.
        String fileName = (item != null) ? item.fileName : keyOrFileName;
        // e.g. ep.mp3 resolves inside getCacheDir(), while an empty file name yields the empty
        // string rather than the folder itself.
        return (fileName.length() > 0) ? new File(getCacheDir(), fileName).getAbsolutePath() : "";
    }

    /**
     * The app's own folder on external storage; no Context reaches the map.
     */
    String getCacheDir() {
        // Rebuilt on every call from the external storage root, so it follows wherever that root
        // is mounted.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev453956.app976468/cache").getAbsolutePath();
    }

    /**
     * A path in getCacheDir() named after the URL. A name another entry already uses gets a
     * number in front, e.g. "1_episode.mp3".
     */
    String createFilePath(String key) {
        // guessFileName derives the name from the URL's path; no content disposition or MIME type
        // is given.
        String name = URLUtil.guessFileName(key, null, null);
        String fileName = name;

        // Tries name, then 1_name, 2_name and so on until no other key holds that file name; the
        // entry's own key never blocks its current name.
        for (int i = 1; isTaken(fileName, key); i++) {
            fileName = i + "_" + name;
        }

        return new File(getCacheDir(), fileName).getAbsolutePath();
    }

    private boolean isTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * On the same key the entry of other wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then hold the very same CacheItem objects.
        items.putAll(other.items);
    }

    /**
     * Adds the entries of the file. A missing file throws FileNotFoundException. Stops between
     * entries once task is cancelled.
     */
    void load(Context context, String filename, CacheDownloadTask task) throws IOException {
        // try-with-resources closes the stream even when a read fails part way.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The leading int is the entry count, and a count of 0 or less reads nothing more.
            // Cancellation is checked once before each entry.
            for (int count = in.readInt(); (count > 0) && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.keepFile = in.readBoolean();
                // valueOf throws IllegalArgumentException for a state name the enum lacks, and
                // load does not catch it.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Each entry is added as soon as it is read, so a cancelled load keeps the entries
                // read before it.
                items.put(key, item);
            }
        }
    }

    /**
     * States are written as they are, QUEUED and PLAYING too. The entries are written to memory
     * first, so a save cancelled part way leaves the file as it was.
     */
    void save(Context context, String filename, CacheDownloadTask task) throws IOException {
        // A snapshot, so the count written first matches the number of entries written even if
        // another thread adds keys meanwhile.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());

        for (Map.Entry<String, CacheItem> entry : entries) {
            if (task.isCancelled()) {
                return;
            }

            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.keepFile);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }

        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    private CacheItem entry(String key) {
        // computeIfAbsent adds the new item atomically, so two threads setting the same new key
        // share one entry.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    private void changed(String key) {
        PlaylistSource.Listener listener = this.listener;

        if (listener != null) {
            listener.onStatusChanged(key, items.get(key).state);
        }
    }
}
